/*
 * Hosts the AR section: on creation it shows one of two fragments, chosen by whether AR is
 * unlocked in the stored preferences. As the during-visit fragment's listener it opens
 * UnityLoaderActivity once camera permission is held. A start without that permission asks for it
 * first, and the grant callback re-enters the same start path.
 */
package com.dallatix.lamborghini.activity

import android.content.Intent
import android.os.Bundle

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.activity.PermissionActivity.PermissionRequest
import com.dallatix.lamborghini.fragments.ArDuringVisitFragment
import com.dallatix.lamborghini.fragments.ArPrevisitFragment
import com.dallatix.lamborghini.support.AppPreference
import com.dallatix.lamborghini.support.LamborghiniActivity
import com.dallatix.lamborghini.support.LamborghiniApplication

class ArActivity : LamborghiniActivity(), ArDuringVisitFragment.IArDuringVisitListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ar)

        this.openArFragment()
    }

    /**
     * Runs the start flow again for whichever request was granted, so with the camera now allowed
     * the check below passes and the AR loader opens.
     */
    override fun onPermissionGranted(permissionRequest: PermissionRequest) {
        super.onPermissionGranted(permissionRequest)

        onStartArClicked()
    }

    override fun onStartArClicked() {
        // Sent before the permission check, so a start that needs the permission prompt logs this
        // event twice: once now and once on the re-run after the grant.
        LamborghiniApplication.sendFirebaseEvent("Esperienza_AR")

        if (!checkPermission(PermissionRequest.CAMERA)) {
            requestPermission(PermissionRequest.CAMERA, R.string.permission_rationale_camera_ar)
            return
        }
        val intent = Intent(this, UnityLoaderActivity::class.java)
        startActivity(intent)
    }

    fun openArFragment() {
        if (AppPreference.isArUnlocked()) {
            this.openFragment(ArDuringVisitFragment.newInstance(), ArDuringVisitFragment::class.java.simpleName, false, false, false)
        } else {
            this.openFragment(ArPrevisitFragment.newInstance(), ArPrevisitFragment::class.java.simpleName, false, false, false)
        }
    }
}
