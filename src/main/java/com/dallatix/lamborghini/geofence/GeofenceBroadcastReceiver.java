package com.dallatix.lamborghini.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Geofence Transition Intents.
 */

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Runs on the main thread with little time allowed, so the work is handed to a
     * JobIntentService.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Enqueues the JobIntentService passing the context and intent as parameters
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
