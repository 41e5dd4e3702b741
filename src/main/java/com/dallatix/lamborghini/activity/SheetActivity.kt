/*
 * Shows a paged guide of sheet items from DataProvider and plays each item's audio track. Two
 * pagers, vpCar and vpBackground, show the same item list and keep each other on the same page.
 * Each time a page is selected, onCarSelected records the item, highlights its floor, loads its
 * audio paused and sends an analytics event. While a track is prepared, a Handler loop moves the
 * seek bar and remaining-time label every 500 ms. A QR reader fragment can jump to the item whose
 * id matches a scanned code.
 */
package com.dallatix.lamborghini.activity

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.daasuu.ei.Ease
import com.daasuu.ei.EasingInterpolator
import com.dallatix.extensions.convertDpToPixel
import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.dataSource.DataProvider
import com.dallatix.lamborghini.dataSource.Floor
import com.dallatix.lamborghini.dataSource.SheetItemViewModel
import com.dallatix.lamborghini.dataSource.SheetViewModel
import com.dallatix.lamborghini.fragments.CarFragment
import com.dallatix.lamborghini.fragments.GalleryFragment
import com.dallatix.lamborghini.fragments.QrCodeReaderFragment
import com.dallatix.lamborghini.support.AppMediaSource
import com.dallatix.lamborghini.support.LamborghiniActivity
import com.dallatix.lamborghini.support.LamborghiniApplication
import com.dallatix.lamborghini.support.ViewPagerCustomDuration
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource

import io.github.inflationx.calligraphy3.CalligraphyUtils

import kotlinx.android.synthetic.main.activity_sheet.*

import java.util.Locale
import java.util.concurrent.TimeUnit

class SheetActivity : LamborghiniActivity(), QrCodeReaderFragment.IQrCodeReaderListener {

    private lateinit var mSheetViewModel: SheetViewModel
    private lateinit var simpleExoPlayer: SimpleExoPlayer
    private lateinit var adapterViewPager: GalleryPagerAdapter
    private lateinit var adapterViewPagerCar: CarPagerAdapter
    /**
     * True while the QR reader fragment is shown; qrToolbar flips it after each open or close, and
     * the menu button checks it.
     */
    private var isQrOpened = false
    private val mGalleryFragments = arrayListOf<GalleryFragment>()
    private val mCarFragments = arrayListOf<CarFragment>()
    /**
     * Null until the first onCarSelected; onAudioPlayerStateChanged uses its title for events and
     * skips the event while it is null.
     */
    private var mCurrentSheetItem: SheetItemViewModel? = null
    /**
     * Also serves as a flag: null means no progress loop is running, and the player listener
     * starts one only then. setAudio and onHomeClicked reset it to null.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    /**
     * Serves a list built once in onCreate; it has one fragment per item, in the same order as
     * itemViewModelList, so page indexes match item indexes.
     */
    class GalleryPagerAdapter(fragmentManager: FragmentManager, private val galleryFragment: ArrayList<GalleryFragment>) : FragmentPagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            return galleryFragment[position]
        }

        override fun getCount(): Int {
            return galleryFragment.size
        }

    }

    /**
     * Same as GalleryPagerAdapter but for the car pages; both lists come from the same loop, so
     * both adapters have the same count.
     */
    class CarPagerAdapter(fragmentManager: FragmentManager, private val carFragment: ArrayList<CarFragment>) : FragmentPagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            return carFragment[position]
        }

        override fun getCount(): Int {
            return carFragment.size
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sheet)

        // floor 0
        btnFloor0.setOnClickListener {
            moveToFirst(Floor.ZERO)
            btnFloorSelected(Floor.ZERO)
        }

        // floor 1
        btnFloor1.setOnClickListener {
            moveToFirst(Floor.FIRST)
            btnFloorSelected(Floor.FIRST)
        }

        // share
        btnShare.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                // Shares the description and image URL, separated by a space, of the item on the
                // background pager's current page.
                putExtra(Intent.EXTRA_TEXT, mSheetViewModel.itemViewModelList[vpBackground.currentItem].description + " " + mSheetViewModel.itemViewModelList[vpBackground.currentItem].imageUrl)
                type = "text/plain"
            }
            startActivity(sendIntent)
        }

        // play/pause
        btnPlayPause.setOnClickListener {
            simpleExoPlayer.playWhenReady = !simpleExoPlayer.playWhenReady
        }

        // previous
        btnPrevious.setOnClickListener {
            setPage(vpCar.currentItem - 1)
        }

        // next
        btnNext.setOnClickListener {
            setPage(vpCar.currentItem + 1)
        }

        // previous
        btnPreviousCar.setOnClickListener {
            setPage(vpCar.currentItem - 1)
        }

        // next
        btnNextCarHidden.setOnClickListener {
            setPage(vpCar.currentItem + 1)
        }

        // qr code reader: opens over the guide (with the camera permission) and closes again
        btnQr.setOnClickListener {
            val tag = QrCodeReaderFragment::class.java.simpleName
            // While the reader is open the button closes it; otherwise it opens the reader if the
            // camera permission is held, or asks for it.
            if (isQrOpened) {
                supportFragmentManager.findFragmentByTag(tag)?.let { closeFragmentAtomic(it) }
            } else if (checkPermission(PermissionActivity.PermissionRequest.CAMERA)) {
                openFragment(QrCodeReaderFragment.newInstance(), tag, false, false, false)
            } else {
                requestPermission(PermissionActivity.PermissionRequest.CAMERA, R.string.permission_rationale_camera_qr)
                // Returns before qrToolbar, so isQrOpened stays false when only a permission
                // request was made.
                return@setOnClickListener
            }
            qrToolbar()
        }

        // The two fragment lists are filled in item order, one GalleryFragment and one CarFragment
        // per item.
        mSheetViewModel = DataProvider.getSheetViewModel()
        mSheetViewModel.itemViewModelList.forEach {
            mGalleryFragments.add(GalleryFragment.newInstance(it))
            mCarFragments.add(CarFragment.newInstance(it))
        }
        adapterViewPager = GalleryPagerAdapter(supportFragmentManager, mGalleryFragments)
        adapterViewPagerCar = CarPagerAdapter(supportFragmentManager, mCarFragments)

        // vpCar
        vpCar.adapter = adapterViewPagerCar
        vpCar.setScrollDuration(700)
        vpCar.pageMargin = 300.convertDpToPixel
        vpCar.setScrollInterpolator(EasingInterpolator(Ease.QUAD_IN_OUT))
        vpCar.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Moves the background to the same page; its own listener then sets vpCar to this
            // position, which is already current, so the two listeners do not loop.
            override fun onPageSelected(position: Int) {
                onCarSelected(mSheetViewModel.itemViewModelList[position])
                handleArrows(position)
                vpBackground.currentItem = position
            }
        })

        // vpBackground
        vpBackground.adapter = adapterViewPager
        vpBackground.setScrollDuration(700)
        vpBackground.setScrollInterpolator(EasingInterpolator(Ease.QUAD_OUT))
        vpBackground.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Mirror of the vpCar listener, so paging either pager, or setting vpBackground after
            // a QR scan, moves both pagers.
            override fun onPageSelected(position: Int) {
                onCarSelected(mSheetViewModel.itemViewModelList[position])
                handleArrows(position)
                vpCar.currentItem = position
            }
        })

        // seekbar: dragging seeks the audio, other touches are consumed
        seekbar.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                // The seek bar runs from 0 to 1000, so progress is a fraction of the duration; for
                // example, progress 250 of a 200000 ms track seeks to 50000 ms.
                simpleExoPlayer.seekTo(seekbar.progress * simpleExoPlayer.duration / 1000)
                false
            } else {
                true
            }
        }

        // audio
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(context)
        // The player must exist before onCarSelected below, because setAudio calls it.
        simpleExoPlayer.addListener(playerListener)

        // Setting the adapters does not call onPageSelected for the first page, so item 0 is
        // selected by hand; the item list must not be empty.
        onCarSelected(mSheetViewModel.itemViewModelList[0])
        handleArrows(0)
    }

    override fun onHomeClicked() {
        super.onHomeClicked()
        // Stops the track and cancels the progress loop when leaving for home.
        simpleExoPlayer.stop(true)
        if (handler != null) {
            handler?.removeCallbacks(runnable!!)
            handler = null
        }
    }

    override fun onCodeDetected(code: String) {
        // closes the reader the way its button does (onBackPressed does nothing on this screen)
        btnQr.performClick()
        // Marks the current item's floor as selected.
        val sheetIdFromDynamicLink = DataProvider.getSheetIdFromQrCode(code)
        // indexOfFirst gives -1 when no item has the scanned id: not found as well.
        val index = mSheetViewModel.itemViewModelList.indexOfFirst { it.id == sheetIdFromDynamicLink }
        // Only a non-null id that matches an item moves the pagers; setting vpBackground also
        // moves vpCar through the listeners.
        if (sheetIdFromDynamicLink != null && index >= 0) {
            vpBackground.currentItem = index
        } else {
            Toast.makeText(this, getString(R.string.qrcode_not_found), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called once per prepared track, when the player first reaches STATE_READY; both time labels
     * start at the full duration.
     */
    private fun setProgressBar(audioDuration: Long) {

        // prepare seekBar
        lblRemainingTimeIndicator.text = "-${millisToString(audioDuration)}"
        lblTotalTimeIndicator.text = millisToString(audioDuration)
        seekbar.max = 1000
        // The Handler and runnable are stored so setAudio, onHomeClicked and onDestroy can cancel
        // the loop.
        handler = Handler()
        runnable = object : Runnable {
            override fun run() {
                val currentPosition = simpleExoPlayer.currentPosition
                // Maps the position onto the 0 to 1000 scale; for example, 30000 ms into a 120000
                // ms track gives 250.
                seekbar.progress = (1000 * currentPosition / audioDuration).toInt()
                lblRemainingTimeIndicator.text = millisToString(audioDuration - currentPosition)
                // Reposts itself every 500 ms until removeCallbacks is called.
                handler!!.postDelayed(this, 500)
            }
        }
        handler!!.postDelayed(runnable!!, 0)
    }

    /**
     * Formats as minutes and seconds; for example, 125000 ms gives 2 minutes, then 125 − 120 = 5
     * seconds, so "02:05".
     */
    private fun millisToString(millis: Long): String {
        return String.format(Locale.getDefault(), "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(millis),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
    }

    /**
     * Same split as millisToString, but for event names; 125000 ms gives "02Min05Sec".
     */
    private fun millisToStringFirebase(millis: Long): String {
        return String.format(Locale.getDefault(), "%02dMin%02dSec",
            TimeUnit.MILLISECONDS.toMinutes(millis),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
    }

    private val playerListener = object : Player.EventListener {

        // Every state change updates the play/pause icon and sends an event, before the playback
        // state is handled.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            onAudioPlayerStateChanged(playWhenReady)
            when(playbackState) {
                Player.STATE_READY -> {
                    // The handler == null check makes sure only one progress loop runs per track,
                    // even if STATE_READY occurs again after buffering.
                    if (handler == null) {
                        setProgressBar(simpleExoPlayer.duration)
                    }
                }
                // At the end of the track, playback is paused and rewound, so the next play starts
                // from the beginning.
                Player.STATE_ENDED -> {
                    simpleExoPlayer.playWhenReady = false
                    simpleExoPlayer.seekTo(0)
                }
                else -> {}
            }
        }

    }

    /**
     * The selected floor's button gets full alpha and the bold font, and the other gets 0.4 alpha
     * and italic; any floor other than ZERO counts as the first floor.
     */
    private fun btnFloorSelected(floor: Floor) {
        if (floor == Floor.ZERO)  {
            btnFloor0.alpha = 1f
            btnFloor1.alpha = 0.4f
            CalligraphyUtils.applyFontToTextView(btnFloor0, Typeface.createFromAsset(assets, getString(R.string.RobotoBold)))
            CalligraphyUtils.applyFontToTextView(btnFloor1, Typeface.createFromAsset(assets, getString(R.string.RobotoItalic)))
        } else {
            btnFloor1.alpha = 1f
            btnFloor0.alpha = 0.4f
            CalligraphyUtils.applyFontToTextView(btnFloor0, Typeface.createFromAsset(assets, getString(R.string.RobotoItalic)))
            CalligraphyUtils.applyFontToTextView(btnFloor1, Typeface.createFromAsset(assets, getString(R.string.RobotoBold)))
        }
    }

    /**
     * indexOfFirst returns -1 when no item is on that floor, and setPage ignores that value.
     */
    private fun moveToFirst(floor: Floor) {
        setPage(mSheetViewModel.itemViewModelList.indexOfFirst { it.floor == floor })
    }

    /**
     * Ignores pages outside 0 until count − 1. It checks the gallery adapter's count but moves
     * vpCar; both counts are equal. Moving vpCar then updates the background through the
     * listeners.
     */
    private fun setPage(page: Int) {
        if (page < 0) {
            return
        }
        if (page >= adapterViewPager.count) {
            return
        }
        vpCar.currentItem = page
    }

    /**
     * Hides the back arrows on the first page and the forward arrows on the last; with a single
     * item, both are hidden.
     */
    private fun handleArrows(page: Int) {
        btnPreviousCar.visibility = if (page == 0) View.INVISIBLE else View.VISIBLE
        btnNextCar.visibility = if (page == adapterViewPager.count - 1) View.INVISIBLE else View.VISIBLE
        btnPrevious.visibility = btnPreviousCar.visibility
        btnNext.visibility = btnNextCar.visibility
    }

    /**
     * Called from both pager listeners and once from onCreate; it loads the item's audio but does
     * not play it.
     */
    fun onCarSelected(sheetItemViewModel: SheetItemViewModel) {
        mCurrentSheetItem = sheetItemViewModel
        btnFloorSelected(sheetItemViewModel.floor)
        setAudio(sheetItemViewModel.audioPath, false)
        LamborghiniApplication.sendFirebaseEvent("Modello ${sheetItemViewModel.title}")
    }

    /**
     * Called on every selection: it stops the previous track and its progress loop before
     * preparing the new media source.
     */
    private fun setAudio(audioPath: String, playWhenReady: Boolean) {
        simpleExoPlayer.stop(true)
        if (handler != null) {
            handler?.removeCallbacks(runnable!!)
            handler = null
        }
        val audioUri = Uri.parse(audioPath)
        val mediaSource: MediaSource = AppMediaSource.buildMediaSource(audioUri)
        simpleExoPlayer.prepare(mediaSource)
        simpleExoPlayer.playWhenReady = playWhenReady
        // Updates the icon right away, without waiting for a player callback.
        onAudioPlayerStateChanged(playWhenReady)
    }

    /**
     * Sends the current playback position, formatted by millisToStringFirebase, together with the
     * item title.
     */
    private fun onAudioPlayerStateChanged(isPlaying: Boolean) {
        btnPlayPause.setImageResource(if (isPlaying) R.drawable.pausa else R.drawable.play)
        mCurrentSheetItem?.let {
            LamborghiniApplication.sendFirebaseEvent(
                "Secondi ${millisToStringFirebase(simpleExoPlayer.currentPosition)}_${it.title}"
            )
        }
    }

    /**
     * Cancels a pending progress update and releases the player, since the runnable would still
     * use it.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacks(runnable!!)
        simpleExoPlayer.stop()
        simpleExoPlayer.release()
    }

    /**
     * Only calls the default when the fragment back stack is empty.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            super.onBackPressed()
        }
    }

    /**
     * Always pauses the audio; the default menu action runs only while the QR reader is closed.
     */
    override fun onMenuClicked() {
        simpleExoPlayer.playWhenReady = false
        if (!isQrOpened) {
            super.onMenuClicked()
        }
    }

    /**
     * The menu button shows the close icon while the reader is open and the menu icon otherwise.
     */
    private fun qrToolbar() {
        isQrOpened = !isQrOpened
        btnMenu.setImageResource(if (isQrOpened) R.drawable.chiudi_bianco else R.drawable.menu)
    }

    /**
     * Does nothing here; after a grant, the user must press the QR button again to open the
     * reader.
     */
    override fun onPermissionGranted(permissionRequest: PermissionActivity.PermissionRequest) {
    }
}
