/*
 * Gives any Activity typed properties for the boutique layout's views. Each read calls
 * findViewById again and throws a NullPointerException when the current content view lacks the id,
 * so these work only after setContentView with that layout.
 */
package kotlinx.android.synthetic.main.activity_boutique

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.LinearLayout
import android.widget.TextView
import com.dallatix.lamborghini.R

// Hand-written view accessors for layout/activity_boutique.xml (the synthetic plugin no longer runs).
val Activity.imageSwitcherTop: FrameLayout get() = findViewById<FrameLayout>(R.id.imageSwitcherTop)!!
/**
 * An ImageSwitcher, while imageSwitcherTop is only a FrameLayout.
 */
val Activity.imageSwitcher: ImageSwitcher get() = findViewById<ImageSwitcher>(R.id.imageSwitcher)!!
val Activity.lblPercentage: TextView get() = findViewById<TextView>(R.id.lblPercentage)!!
val Activity.lblDiscount: TextView get() = findViewById<TextView>(R.id.lblDiscount)!!
val Activity.lblInstructions2: TextView get() = findViewById<TextView>(R.id.lblInstructions2)!!
val Activity.indicatorContainer: LinearLayout get() = findViewById<LinearLayout>(R.id.indicatorContainer)!!
val Activity.visitMuseumLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.visitMuseumLayout)!!
