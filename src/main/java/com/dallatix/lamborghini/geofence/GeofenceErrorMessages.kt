/*
 * Turns geofencing failures into short log text: an ApiException is mapped by its status code,
 * while any other exception, or null, yields a generic message.
 */
package com.dallatix.lamborghini.geofence

import android.content.Context

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes

import kotlin.jvm.JvmStatic

object GeofenceErrorMessages {
    fun getErrorString(context: Context, e: Exception?): String {
        return when (e) {
            is ApiException -> getErrorString(e.statusCode)
            else -> "Unknown geofence error"
        }
    }

    @JvmStatic
    fun getErrorString(errorCode: Int) = when (errorCode) {
        GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "Geofence not available"
        GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "Too many geofence"
        GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "Too many pending intents"
        else -> "Unknown geofence"
    }
}
