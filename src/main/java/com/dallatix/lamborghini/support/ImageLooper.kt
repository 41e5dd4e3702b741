/*
 * Cycles through a list of image file paths in an ImageSwitcher, cross-fading on the main thread.
 * The constructor installs a factory for center-cropped, full-size ImageViews and sets fade-in and
 * fade-out animations of the given duration. startSwitch runs the runnable once; each run decodes
 * the next file, shows it, passes the index to the listener and reposts itself every switchEvery
 * ms. stopSwitch removes the pending run. setCurrentImageIndex picks which image the next run
 * shows.
 */
package com.dallatix.lamborghini.support

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView

class ImageLooper constructor(
        private val images: ArrayList<String>,
        val imageSwitcher: ImageSwitcher,
        val switchEvery: Long = 5000,
        imageAnimDuration: Long = 500,
        val listener: ((currentImage: Int) -> Unit)? = null
) {
    /**
     * Starts at -1 so that the first call to next() yields index 0.
     */
    var currentImage = -1
    val mainHandler = Handler(Looper.getMainLooper())
    val switchRunnable = object : Runnable {
        override fun run() {
            val bitmap = BitmapFactory.decodeFile(next())
            imageSwitcher.setImageDrawable(BitmapDrawable(imageSwitcher.context.resources, bitmap))
            listener?.invoke(currentImage)
            mainHandler.postDelayed(this, switchEvery)
        }
    }

    init {
        val fadeInAnimation =
            AnimationUtils.loadAnimation(imageSwitcher.context, android.R.anim.fade_in).apply {
                duration = imageAnimDuration
            }
        val fadeOutAnimation =
            AnimationUtils.loadAnimation(imageSwitcher.context, android.R.anim.fade_out).apply {
                duration = imageAnimDuration
            }

        // Set image factory in which the inflated view can be configured.
        imageSwitcher.setFactory {
            return@setFactory ImageView(imageSwitcher.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }

        // Set in animation and out animation to the image switcher.
        imageSwitcher.inAnimation = fadeInAnimation
        imageSwitcher.outAnimation = fadeOutAnimation
    }

    fun next(): String {
        currentImage += 1
        // Past the last image, so wrap around to the first one.
        if (currentImage >= images.size) currentImage = 0
        // With an empty list the index becomes 0 and getOrNull returns null, so an empty path is
        // returned. decodeFile then gives a null bitmap.
        return images.getOrNull(currentImage) ?: ""
    }

    // Sets the current image index
    fun setCurrentImageIndex(currentImageIndex: Int) {
        // Stores one less because next() increments before reading. For example, passing 3 makes
        // the next run show image 3.
        currentImage = currentImageIndex - 1
    }

    fun startSwitch(): ImageLooper {
        // The first image is shown synchronously on the calling thread. Later runs come from the
        // main looper.
        switchRunnable.run()
        return this
    }

    fun stopSwitch() {
        mainHandler.removeCallbacks(switchRunnable)
    }
}
