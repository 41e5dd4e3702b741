package com.dallatix.lamborghini.support

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager whose page scroll takes a set duration and follows a set interpolator. ViewPager keeps
 * its Scroller in the private field mScroller, which is replaced here by reflection.
 */
class ViewPagerCustomDuration @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var scrollDuration: Int? = null
    private var scrollInterpolator: Interpolator? = null

    fun setScrollDuration(duration: Int) {
        scrollDuration = duration
        installScroller()
    }

    fun setScrollInterpolator(interpolator: Interpolator) {
        scrollInterpolator = interpolator
        installScroller()
    }

    private fun installScroller() {
        try {
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, DurationScroller(context, scrollInterpolator, scrollDuration))
        } catch (e: ReflectiveOperationException) {
            // Without the field the pager keeps its own scroller.
        }
    }

    private class DurationScroller(context: Context, interpolator: Interpolator?, private val fixedDuration: Int?) :
        Scroller(context, interpolator) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, fixedDuration ?: duration)
        }
    }
}
