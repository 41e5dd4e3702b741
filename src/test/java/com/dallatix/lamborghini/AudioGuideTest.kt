/*
 * Drives the audio guide screen under Robolectric, reaching it the way a user does: content is
 * downloaded from a local CMS server, Home's label is clicked, and the intent Home started is
 * replayed into a new SheetActivity. Each test reads the paired car and background pagers, the
 * player controls and the time labels through the synthetic view properties. Asynchronous work is
 * advanced by idling the main looper or by polling with TestSupport.waitFor. The controller is
 * kept in a field so that a test can later close the guide and check what stops.
 */
package com.dallatix.lamborghini

import android.Manifest
import android.content.Intent
import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.daasuu.ei.EasingInterpolator
import com.dallatix.lamborghini.activity.HomeActivity
import com.dallatix.lamborghini.activity.SheetActivity
import com.dallatix.lamborghini.fragments.QrCodeReaderFragment
import kotlinx.android.synthetic.main.activity_sheet.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioGuideTest {

    /**
     * Set by openGuide. It is kept so the first test can take the guide through pause, stop and
     * destroy, and then check that the time label stops updating.
     */
    private lateinit var guideController: ActivityController<SheetActivity>

    /** Downloads the content, then opens the audio guide from Home's label as a user does. */
    private fun openGuide(): SheetActivity {
        val server = TestSupport.startCms()
        TestSupport.downloadContent(server)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<TextView>(R.id.lblAudioGuide).performClick()
        // waitForStart returns the intent Home started. Building SheetActivity from it gives the
        // guide the same extras a real launch would, and setup runs it through create, start and
        // resume.
        val intent = TestSupport.waitForStart(home, SheetActivity::class.java)
        guideController = Robolectric.buildActivity(SheetActivity::class.java, intent).setup()
        return guideController.get()
    }

    /**
     * Drawables are compared by constant state, so two separate loads of the same resource count
     * as equal and a different resource does not.
     */
    private fun shows(view: ImageView, res: Int) =
        assertEquals(view.context.getDrawable(res)!!.constantState, view.drawable.constantState)

    /**
     * Both indices are listed together because every navigation step is expected to move the two
     * pagers in step; a mismatch shows up as two different numbers.
     */
    private fun pages(guide: SheetActivity) = listOf(guide.vpCar.currentItem, guide.vpBackground.currentItem)

    @Test
    fun audioGuidePagesTheCarsAndPlaysTheirAudio() {
        val guide = openGuide()
        // The downloaded content holds three cars, and each pager has one page per car.
        assertEquals(3, guide.vpCar.adapter!!.count)
        assertEquals(3, guide.vpBackground.adapter!!.count)
        // texts collects the visible texts under the background pager; the first two are the first
        // page's title and year.
        assertEquals(listOf("Coupé 350", "1964"), TestSupport.texts(guide.vpBackground).take(2))

        // the car's 2 s .wav is prepared by ExoPlayer; once ready the labels show its length
        TestSupport.waitFor { guide.lblTotalTimeIndicator.text == "00:02" }
        // At position zero the remaining time equals the whole length.
        assertEquals("00:02", guide.lblRemainingTimeIndicator.text)
        // dragging the bar to its middle seeks to 1 s; the next update moves bar and label there
        guide.seekbar.progress = 500
        val now = SystemClock.uptimeMillis()
        guide.seekbar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0f, 0f, 0))
        // Idling 600 ms of looper time lets the activity's scheduled label update run after the
        // seek.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        TestSupport.waitFor { guide.lblRemainingTimeIndicator.text == "00:01" }
        assertEquals(500, guide.seekbar.progress)
        // The first click starts playback and shows the pause icon; the second click pauses and
        // shows the play icon again.
        guide.btnPlayPause.performClick()
        shows(guide.btnPlayPause, R.drawable.pausa)
        guide.btnPlayPause.performClick()
        shows(guide.btnPlayPause, R.drawable.play)
        // millisToString is private, so it is reached by reflection. 125000 ms is 2 min 5 s,
        // giving 02:05. 3725000 ms is 62 min 5 s, giving 62:05, so minutes are not carried over
        // into hours.
        val format = SheetActivity::class.java.getDeclaredMethod("millisToString", Long::class.java)
        format.isAccessible = true
        assertEquals("02:05", format.invoke(guide, 125000L))
        assertEquals("62:05", format.invoke(guide, 3725000L))

        // next: both pagers move, with the set scroll duration and easing
        guide.btnNext.performClick()
        assertEquals(listOf(1, 1), pages(guide))
        // mScroller is ViewPager's private scroller. Reading it, and Scroller's private
        // mInterpolator, confirms that the car pager scrolls in 700 ms through an
        // EasingInterpolator.
        val scroller = ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }.get(guide.vpCar) as Scroller
        assertEquals(700, scroller.duration)
        assertTrue(Scroller::class.java.getDeclaredField("mInterpolator").apply { isAccessible = true }.get(scroller) is EasingInterpolator)

        // Share starts an ACTION_SEND whose text is the current car's description followed by its
        // image URL on the local server. The regex leaves the port open because it changes from
        // run to run.
        guide.btnShare.performClick()
        val share = shadowOf(guide).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.matches(
            Regex("Un'auto storica della collezione, esposta al piano 0\\. http://127\\.0\\.0\\.1:\\d+/media/car2\\.png")))

        // the time label follows the track until the guide is closed, then no more
        guide.lblRemainingTimeIndicator.text = ""
        // The label is cleared and then waited on until it refills, which shows the periodic
        // update is still running while the guide is open.
        TestSupport.waitFor { guide.lblRemainingTimeIndicator.text.isNotEmpty() }
        guideController.pause().stop().destroy()
        // After destroy the label is cleared again and a full second of looper time passes; if it
        // stays empty, no update reached the view.
        guide.lblRemainingTimeIndicator.text = ""
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("", guide.lblRemainingTimeIndicator.text)
    }

    @Test
    fun floorButtonsJumpToTheFloorAndArrowsStopAtTheEnds() {
        val guide = openGuide()
        // On the first page the previous arrow is hidden, and a click on it anyway leaves both
        // pagers on page 0.
        assertEquals(View.INVISIBLE, guide.btnPrevious.visibility)
        guide.btnPrevious.performClick()
        assertEquals(listOf(0, 0), pages(guide))

        // Floor 1 jumps both pagers to page 2. The selected floor button becomes fully opaque and
        // the other drops to 0.4 alpha.
        guide.btnFloor1.performClick()
        assertEquals(listOf(2, 2), pages(guide))
        assertEquals(listOf(0.4f, 1f), listOf(guide.btnFloor0.alpha, guide.btnFloor1.alpha))
        // Page 2 is the last of three, so both next controls are hidden and only the previous-car
        // arrow remains.
        assertEquals(View.INVISIBLE, guide.btnNext.visibility)
        assertEquals(View.INVISIBLE, guide.btnNextCar.visibility)
        assertEquals(View.VISIBLE, guide.btnPreviousCar.visibility)
        // The hidden next-car button still takes the click, but it does not move past the last
        // page.
        guide.btnNextCarHidden.performClick()
        assertEquals(listOf(2, 2), pages(guide))

        // Floor 0 returns to page 0 and swaps the two alpha values.
        guide.btnFloor0.performClick()
        assertEquals(listOf(0, 0), pages(guide))
        assertEquals(listOf(1f, 0.4f), listOf(guide.btnFloor0.alpha, guide.btnFloor1.alpha))
    }

    @Test
    fun qrReaderMovesToTheScannedCarOrShowsNotFound() {
        val guide = openGuide()
        // without the camera permission the button asks for it
        guide.btnQr.performClick()
        // Without the grant, the click only requests CAMERA, and no reader fragment is added. The
        // fragment is looked up by the tag made of its simple class name.
        assertEquals(Manifest.permission.CAMERA, shadowOf(guide).lastRequestedPermission.requestedPermissions[0])
        val tag = QrCodeReaderFragment::class.java.simpleName
        assertNull(guide.supportFragmentManager.findFragmentByTag(tag))

        // a phone with a camera (whose driver cannot open here) and the permission granted
        shadowOf(TestSupport.app.packageManager).setSystemFeature("android.hardware.camera", true)
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.CAMERA)
        // Opens the reader, which turns the menu button into the close icon. It then feeds a code
        // straight to onQRCodeRead as the camera would, and checks that the reader is removed and
        // the menu icon is back.
        fun scan(code: String) {
            guide.btnQr.performClick()
            // The fragment transaction runs on the main looper, so the looper is idled before the
            // fragment is looked up.
            ShadowLooper.idleMainLooper()
            shows(guide.btnMenu, R.drawable.chiudi_bianco)
            (guide.supportFragmentManager.findFragmentByTag(tag) as QrCodeReaderFragment).onQRCodeRead(code, arrayOf<PointF>())
            ShadowLooper.idleMainLooper()
            assertNull(guide.supportFragmentManager.findFragmentByTag(tag))
            shows(guide.btnMenu, R.drawable.menu)
        }
        // The code CAR-003 moves both pagers to index 2, the third car.
        scan("CAR-003")
        assertEquals(listOf(2, 2), pages(guide))
        // An unknown code leaves the pages where they were and shows the not-found toast instead.
        scan("CAR-999")
        assertEquals(listOf(2, 2), pages(guide))
        assertEquals(guide.getString(R.string.qrcode_not_found), ShadowToast.getTextOfLatestToast())
    }
}
