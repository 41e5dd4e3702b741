/*
 * Base activity that wraps runtime permission requests for the camera and fine location.
 * requestPermission stores the rationale and explanation texts and asks the system, either at once
 * or after a snackbar when the platform says a rationale is due, using the enum ordinal as the
 * request code. onRequestPermissionsResult maps that code back to the enum and calls
 * onPermissionGranted or onPermissionDenied, which subclasses override. On denial, a snackbar
 * offers to open the app's settings page.
 */
package com.dallatix.lamborghini.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.View

import androidx.core.app.ActivityCompat

import com.dallatix.lamborghini.R
import com.dallatix.utilities.BaseActivity
import com.google.android.material.snackbar.Snackbar

open class PermissionActivity : BaseActivity() {

    /**
     * Order matters because the ordinal is the request code: CAMERA is 0 and POSITION is 1.
     * Reordering or inserting entries changes how results map back.
     */
    enum class PermissionRequest(val permission: String) {
        CAMERA(Manifest.permission.CAMERA),
        POSITION( Manifest.permission.ACCESS_FINE_LOCATION),
    }

    /**
     * Stored by requestPermission so that the denial snackbar, shown later from
     * onRequestPermissionsResult, can reuse the explanation text.
     */
    private var mPermissionRationale = ""
    private var mPermissionExplain = ""

    open fun onPermissionGranted(permissionRequest: PermissionRequest) {
    }

    open fun onPermissionDenied(permissionRequest: PermissionRequest) {
    }

    fun checkPermission(permissionRequest: PermissionRequest): Boolean {
        return ActivityCompat.checkSelfPermission(this, permissionRequest.permission) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(permissionRequest: PermissionRequest, permissionRationale: String, permissionExplain: String) {
        this.mPermissionRationale = permissionRationale
        this.mPermissionExplain = permissionExplain
        // When this is true, the request waits until the user taps OK on the rationale snackbar;
        // if the snackbar times out, no request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionRequest.permission)) {
            this.showSnackbar(permissionRationale, R.string.ok, View.OnClickListener {
                ActivityCompat.requestPermissions(this, arrayOf(permissionRequest.permission), permissionRequest.ordinal)
            })
        } else {
            Log.i(TAG, "Requesting permission")
            ActivityCompat.requestPermissions(this, arrayOf(permissionRequest.permission), permissionRequest.ordinal)
        }
    }

    fun requestPermission(permissionRequest: PermissionRequest, permissionRationale: Int ) {
        this.requestPermission(permissionRequest, this.getString(permissionRationale), this.getString(permissionRationale))
    }

    /**
     * Only the first result is read, since each request asks for one permission. requestCode is
     * used as an enum index, so code 1 resolves to POSITION; only codes from this class's own
     * requests are expected.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.i(TAG, "onRequestPermissionResult")
        // An empty result means the dialog was dismissed, and neither callback runs.
        if (grantResults.isEmpty()) {
            Log.i(TAG, "User interaction was cancelled.")
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted.")
            this.onPermissionGranted(PermissionRequest.values()[requestCode])
        } else {
            this.onPermissionDenied(PermissionRequest.values()[requestCode])
            this.showSnackbar(mPermissionExplain, R.string.permission_gotosettings, View.OnClickListener{
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", "com.lamborghini.mudetec", null)
                intent.data = uri
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                this.startActivity(intent)
            })
        }
    }

    private fun showSnackbar(mainTextString: String, actionStringId: Int, listener: View.OnClickListener) {
        Snackbar.make(
                this.findViewById(android.R.id.content),
                mainTextString,
                Snackbar.LENGTH_LONG)
                .setAction(this.getString(actionStringId), listener).show()
    }

    companion object {
        val TAG: String = PermissionActivity::class.java.simpleName
    }
}
