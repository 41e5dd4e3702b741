/*
 * Returns true only when an active network exists and reports connected; a missing manager gives
 * false.
 */
package com.dallatix.utilities

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtilities {

    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
