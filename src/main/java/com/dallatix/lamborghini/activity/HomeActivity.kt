/*
 * Builds the home screen from DataProvider's home data. The top looper cycles images under the
 * title and subtitle, and the bottom looper's current index highlights one of three feature
 * labels, which open SheetActivity, ArActivity and BoutiqueActivity. Both loopers start in
 * onResume, stop in onPause and are released in onDestroy. The home-button callback is overridden
 * to do nothing here.
 */
package com.dallatix.lamborghini.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageSwitcher
import android.widget.TextView

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.dataSource.DataProvider
import com.dallatix.lamborghini.support.ImageLooper
import com.dallatix.lamborghini.support.LamborghiniActivity
import com.dallatix.lamborghini.support.LamborghiniApplication

import io.github.inflationx.calligraphy3.CalligraphyUtils

import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : LamborghiniActivity() {
    private var imageLooperTop: ImageLooper? = null
    private var imageLooperBottom: ImageLooper? = null

    override fun onHomeClicked() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = DataProvider.getHomeViewModel()
        setContentView(R.layout.activity_home)

        imageSwitcherTop.findViewById<TextView>(R.id.lblTitle).text = data.title
        imageSwitcherTop.findViewById<TextView>(R.id.lblSubtitle).text = data.subtitle
        imageSwitcherBottom.setBackgroundColor(Color.WHITE)

        // the click event listener on the buttons
        lblAudioGuide.setOnClickListener {
            startActivity(Intent(this, SheetActivity::class.java))
        }

        // AR feature
        lblAr.setOnClickListener {
            startActivity(Intent(this, ArActivity::class.java))
        }

        lblBoutique.setOnClickListener {
            startActivity(Intent(context, BoutiqueActivity::class.java))
        }

        imageLooperTop = ImageLooper(
            images = data.topImages.itemViewModelList.map { it.imagePath } as ArrayList<String>,
            imageSwitcher = imageSwitcher
        )

        // The bottom switcher has its own title and subtitle views; hiding them leaves it showing
        // images only.
        imageSwitcherBottom.findViewById<TextView>(R.id.lblTitle).visibility = View.INVISIBLE
        imageSwitcherBottom.findViewById<TextView>(R.id.lblSubtitle).visibility = View.INVISIBLE

        // Index 0, 1 and 2 select the audio guide, AR and boutique labels, and any other index
        // leaves all three unselected. Each switch first resets every label to light italic and
        // then sets only the selected one to bold italic, which clears the previous highlight; the
        // typefaces are loaded from assets again on every callback.
        imageLooperBottom = ImageLooper(
            images = data.bottomImages.itemViewModelList.map { it.imagePath } as ArrayList<String>,
            imageSwitcher = imageSwitcherBottom.findViewById<ImageSwitcher>(R.id.imageSwitcher),
            listener = {

                lblAudioGuide.isSelected = it == 0
                lblAr.isSelected = it == 1
                lblBoutique.isSelected = it == 2

                listOf(lblAudioGuide, lblAr, lblBoutique).forEach { label ->
                    CalligraphyUtils.applyFontToTextView(label, Typeface.createFromAsset(assets, getString(R.string.RobotoLightItalic)))

                    if (label.isSelected) {
                        CalligraphyUtils.applyFontToTextView(label, Typeface.createFromAsset(assets, getString(R.string.RobotoBoldItalic)))
                    }
                }
            }
        )

        // Logged once per activity creation, not on each resume.
        LamborghiniApplication.sendFirebaseEvent("Homepage")
    }

    override fun onResume() {
        super.onResume()
        imageLooperTop?.startSwitch()
        imageLooperBottom?.startSwitch()
    }

    override fun onPause() {
        super.onPause()
        imageLooperTop?.stopSwitch()
        imageLooperBottom?.stopSwitch()
    }

    override fun onDestroy() {
        super.onDestroy()
        imageLooperTop = null
        imageLooperBottom = null
    }
}
