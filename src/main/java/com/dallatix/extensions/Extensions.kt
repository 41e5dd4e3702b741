package com.dallatix.extensions

import android.content.res.Resources
import android.text.Spanned
import androidx.core.text.HtmlCompat

/** Dp to pixels with the screen density, e.g. 25 dp is 50 px at density 2. */
val Int.convertDpToPixel: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val String.fromHtml: Spanned
    get() = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
