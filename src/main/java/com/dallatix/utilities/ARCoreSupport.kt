/*
 * Finds out whether the device supports ARCore and caches the answer as an int in the default
 * shared preferences. checkArSupport asks ARCore only while nothing conclusive is cached, and it
 * retries while ARCore's answer is transient. isArSupported and setArSupported read and write that
 * cache. requestARCorePlayServicesInstall works apart from the cache.
 */
package com.dallatix.utilities

import android.app.Activity
import android.content.Context
import android.os.Handler
import androidx.preference.PreferenceManager
import com.google.ar.core.ArCoreApk

class ARCoreSupport(private val mContext: Context) {
    enum class ARSUPPORT {
        SUPPORTED,
        UNSUPPORTED,
        UNKNOWN
    }

    /**
     * Starts true so the first request may prompt the user. It turns false after an install
     * request, so a later call does not prompt again, and goes back to true if the request throws.
     */
    private var mUserRequestedInstall = true

    /*
     * Asks ARCore to install itself; returns null unless it is installed or the install was requested
     */
    fun requestARCorePlayServicesInstall(activity: Activity): ArCoreApk.InstallStatus? {
        var installStatus: ArCoreApk.InstallStatus? = null
        try {
            when (ArCoreApk.getInstance().requestInstall(activity, mUserRequestedInstall)) {
                ArCoreApk.InstallStatus.INSTALLED ->
                    installStatus = ArCoreApk.InstallStatus.INSTALLED
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    mUserRequestedInstall = false
                    installStatus = ArCoreApk.InstallStatus.INSTALL_REQUESTED
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            mUserRequestedInstall = true
        }
        return installStatus
    }


    fun checkArSupport(): ARSUPPORT {
        if (isArSupported() == ARSUPPORT.UNKNOWN) {
            val isSupported = checkArSupported(mContext)
            if (isSupported == null) {
                // Handler() binds to the calling thread's Looper, so the retry runs 3000 ms later
                // on that thread and repeats until ARCore gives a non-transient answer.
                val handler = Handler()
                handler.postDelayed({ checkArSupport() }, 3000)
                return ARSUPPORT.UNKNOWN
            } else {
                setArSupported(if (isSupported) ARSUPPORT.SUPPORTED else ARSUPPORT.UNSUPPORTED)
                return isArSupported()
            }
        } else {
            return isArSupported()
        }
    }


    fun isArSupported(): ARSUPPORT {
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        // The int is an ARSUPPORT ordinal: 0 means SUPPORTED and 1 means UNSUPPORTED. A missing
        // key gives -1 and a stored UNKNOWN gives 2, and both read as UNKNOWN, so reordering the
        // enum would change what saved values mean.
        val result = prefs.getInt(IS_AR_SUPPORTED, -1)
        when (result) {
            0 -> return ARSUPPORT.SUPPORTED
            1 -> return ARSUPPORT.UNSUPPORTED
            else -> return ARSUPPORT.UNKNOWN
        }

    }

    fun setArSupported(value: ARSUPPORT) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        val editor = prefs.edit()
        editor.putInt(IS_AR_SUPPORTED, value.ordinal)
        editor.apply()
    }

    /***
     * Check if Ar is Supported
     * @param context
     * @return null if the AR support is unknown (undefined)
     */
    private fun checkArSupported(context: Context): Boolean? {
        val availability = ArCoreApk.getInstance().checkAvailability(context)
        return if (availability.isTransient) {
            null
        } else availability.isSupported
    }

    companion object {

        private const val IS_AR_SUPPORTED = "IS_AR_SUPPORTED"
    }
}
