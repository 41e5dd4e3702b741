/*
 * Typed accessors for the sheet layout's views, each looked up with findViewById on every read.
 * Code that reads one repeatedly should keep it in a local variable. A missing id throws a
 * NullPointerException from the assertion. Because findViewById is a generic cast, a layout widget
 * of another class throws a ClassCastException. btnFloor0 and btnFloor1 are TextViews, and btnQr
 * is a Button rather than an ImageButton. btnMenu also exists in the assistant package, so the
 * import picks it.
 */
package kotlinx.android.synthetic.main.activity_sheet

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.dallatix.lamborghini.support.ViewPagerCustomDuration
import com.dallatix.lamborghini.R

// Hand-written view accessors for layout/activity_sheet.xml (the synthetic plugin no longer runs).
val Activity.btnFloor0: TextView get() = findViewById<TextView>(R.id.btnFloor0)!!
val Activity.btnFloor1: TextView get() = findViewById<TextView>(R.id.btnFloor1)!!
val Activity.btnShare: ImageButton get() = findViewById<ImageButton>(R.id.btnShare)!!
val Activity.btnPlayPause: ImageButton get() = findViewById<ImageButton>(R.id.btnPlayPause)!!
val Activity.btnPrevious: ImageButton get() = findViewById<ImageButton>(R.id.btnPrevious)!!
val Activity.btnNext: ImageButton get() = findViewById<ImageButton>(R.id.btnNext)!!
val Activity.btnPreviousCar: ImageButton get() = findViewById<ImageButton>(R.id.btnPreviousCar)!!
val Activity.btnNextCar: ImageButton get() = findViewById<ImageButton>(R.id.btnNextCar)!!
val Activity.btnNextCarHidden: ImageButton get() = findViewById<ImageButton>(R.id.btnNextCarHidden)!!
val Activity.btnMenu: ImageButton get() = findViewById<ImageButton>(R.id.btnMenu)!!
val Activity.btnQr: Button get() = findViewById<Button>(R.id.btnQr)!!
/**
 * The layout must declare this project class exactly, or the cast fails at runtime.
 */
val Activity.vpCar: ViewPagerCustomDuration get() = findViewById<ViewPagerCustomDuration>(R.id.vpCar)!!
val Activity.vpBackground: ViewPagerCustomDuration get() = findViewById<ViewPagerCustomDuration>(R.id.vpBackground)!!
val Activity.seekbar: SeekBar get() = findViewById<SeekBar>(R.id.seekbar)!!
val Activity.lblRemainingTimeIndicator: TextView get() = findViewById<TextView>(R.id.lblRemainingTimeIndicator)!!
val Activity.lblTotalTimeIndicator: TextView get() = findViewById<TextView>(R.id.lblTotalTimeIndicator)!!
