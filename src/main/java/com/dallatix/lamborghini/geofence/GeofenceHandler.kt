/*
 * Registers a fixed set of circular, enter-only geofences with Play services location and routes
 * their transitions to GeofenceBroadcastReceiver. Construction builds the geofence list from
 * Constants.REGIONS. addGeofences then wraps that list in a request, pairs it with a cached
 * broadcast PendingIntent and submits it. The result comes back to onComplete, which only logs
 * success or the mapped error text.
 */
package com.dallatix.lamborghini.geofence

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.dallatix.lamborghini.support.Constants
import com.dallatix.lamborghini.support.LamborghiniApplication
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class GeofenceHandler : OnCompleteListener<Void> {

    private var mGeofencePendingIntent: PendingIntent? = null
    private val mContext: Context = LamborghiniApplication.applicationContext()
    private var mGeofencingClient: GeofencingClient? = LocationServices.getGeofencingClient(mContext)
    /**
     * Declared before the init block so it is already assigned when populateGeofenceList runs,
     * since property initializers and init blocks execute in source order.
     */
    private var mGeofenceList: ArrayList<Geofence> = arrayListOf()

    init {
        populateGeofenceList()
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun getGeofencingRequest(): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        // With an enter initial trigger, a device already inside a region when the fences are
        // added gets an enter transition straight away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        builder.addGeofences(mGeofenceList)
        return builder.build()
    }

    private fun getGeofencePendingIntent(): PendingIntent? {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent
        }
        val intent = Intent(LamborghiniApplication.applicationContext(), GeofenceBroadcastReceiver::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT makes the system return one shared PendingIntent
        // for this receiver, with its extras refreshed, instead of a new one per call.
        mGeofencePendingIntent = PendingIntent.getBroadcast(
                LamborghiniApplication.applicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return mGeofencePendingIntent
    }

    @SuppressLint("MissingPermission")
    fun addGeofences() {
        mGeofencingClient!!.addGeofences(getGeofencingRequest(),
                getGeofencePendingIntent()).addOnCompleteListener(this)
    }

    override fun onComplete(task: Task<Void>) {
        when {
            task.isSuccessful -> {
                Log.i(GeofenceHandler::class.java.simpleName, "Geofence Added")
            }
            else -> {
                val errorString = GeofenceErrorMessages.getErrorString(mContext, task.exception)
                Log.e(GeofenceHandler::class.java.simpleName, errorString)
            }
        }
    }

    private fun populateGeofenceList() {
        for (entry in Constants.REGIONS.entries) {
            // Each map key becomes the request id reported back on transitions; every region uses
            // the same radius, never expires and fires only on entry.
            mGeofenceList.add(Geofence.Builder()
                    .setRequestId(entry.key)
                    .setCircularRegion(
                            entry.value.latitude,
                            entry.value.longitude,
                            Constants.GEOFENCE_RADIUS_IN_METERS
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build())
        }
    }

    companion object {
        private const val NO_INITIAL_TRIGGER = 0
    }
}
