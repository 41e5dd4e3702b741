/*
 * Typed view accessors for the home layout, each looked up on every read and asserted non-null.
 * imageSwitcherTop and imageSwitcher share their names and ids with the boutique package, so the
 * import decides which declaration a file uses.
 */
package kotlinx.android.synthetic.main.activity_home

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.TextView
import com.dallatix.lamborghini.R

// Hand-written view accessors for layout/activity_home.xml (the synthetic plugin no longer runs).
val Activity.imageSwitcherTop: FrameLayout get() = findViewById<FrameLayout>(R.id.imageSwitcherTop)!!
val Activity.imageSwitcherBottom: FrameLayout get() = findViewById<FrameLayout>(R.id.imageSwitcherBottom)!!
val Activity.imageSwitcher: ImageSwitcher get() = findViewById<ImageSwitcher>(R.id.imageSwitcher)!!
val Activity.lblAudioGuide: TextView get() = findViewById<TextView>(R.id.lblAudioGuide)!!
val Activity.lblAr: TextView get() = findViewById<TextView>(R.id.lblAr)!!
val Activity.lblBoutique: TextView get() = findViewById<TextView>(R.id.lblBoutique)!!
