/*
 * Plays a Lottie splash animation and, once it ends, opens DownloadFragment for the current
 * language. On every start it also registers geofences until the preference reports the
 * notification range as sent. If the position permission is missing, it asks for it and registers
 * from the grant callback instead.
 */
package com.dallatix.lamborghini.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle

import com.airbnb.lottie.LottieAnimationView
import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.fragments.DownloadFragment
import com.dallatix.lamborghini.geofence.GeofenceHandler
import com.dallatix.lamborghini.support.AppPreference
import com.dallatix.lamborghini.support.LamborghiniActivity
import com.dallatix.virtuallyyours.core.support.LanguageManager

class SplashActivity : LamborghiniActivity() {
    private val geofenceHandler = GeofenceHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        findViewById<LottieAnimationView>(R.id.animation_view).apply {
            addAnimatorListener(object : AnimatorListenerAdapter() {
                // Runs only after the animation completes, so the download screen follows the full
                // splash, and the language is read at that moment.
                override fun onAnimationEnd(animation: Animator) {
                    openFragment(DownloadFragment.newInstance(LanguageManager.getInstance().currentLanguage), "DownloadFragment", false, false, false)
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        if (!AppPreference.isNotificationRangeSent()) {
            if (!checkPermission(PermissionActivity.PermissionRequest.POSITION)) {
                requestPermission(PermissionActivity.PermissionRequest.POSITION, R.string.permission_rationale_position)
            } else {
                if (!AppPreference.isNotificationRangeSent()) geofenceHandler.addGeofences()
            }
        }
    }

    override fun onBackPressed() {
        // Back navigation is disabled on the splash screen
    }

    /**
     * Reached after onStart requests the permission; the sent-flag check is repeated so geofences
     * are not added once the range was sent.
     */
    override fun onPermissionGranted(permissionRequest: PermissionActivity.PermissionRequest) {
        if (!AppPreference.isNotificationRangeSent()) geofenceHandler.addGeofences()
    }
}
