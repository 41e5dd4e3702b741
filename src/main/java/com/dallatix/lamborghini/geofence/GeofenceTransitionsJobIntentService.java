/*
 * Processes geofencing events on a background job and, on the first entry into a geofence, records
 * preference flags and posts two notifications. A broadcast calls enqueueWork, which queues the
 * intent under a fixed job id, and onHandleWork later parses it into a GeofencingEvent. Error
 * events are only logged. Enter transitions build a log line from the triggering geofence ids. The
 * shared AppPreference timer-started flag gates the notifications, so later entries only log.
 */
package com.dallatix.lamborghini.geofence;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.dallatix.lamborghini.R;
import com.dallatix.lamborghini.activity.BoutiqueActivity;
import com.dallatix.lamborghini.activity.NearMuseumActivity;
import com.dallatix.lamborghini.notification.NotificationHelper;
import com.dallatix.lamborghini.support.AppPreference;
import com.dallatix.lamborghini.support.LamborghiniApplication;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * as the output.
 */

public class GeofenceTransitionsJobIntentService extends JobIntentService {

    /**
     * Every enqueue for this service uses the same id, which JobIntentService expects for one
     * service class.
     */
    private static final int JOB_ID = 573;
    private static final String TAG = GeofenceTransitionsJobIntentService.class.getSimpleName();

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GeofenceTransitionsJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An event with an error carries no usable transition, so processing stops after logging
        // it.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Only enter transitions are acted on; exit and any other value fall to the invalid-type
        // log.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            String geofenceTransitionDetails = getGeofenceTransitionDetails(
                    geofenceTransition,
                    geofencingEvent.getTriggeringGeofences()
            );

            // This flag is set on every enter, even when the notifications below are skipped.
            AppPreference.INSTANCE.setNotificationRangeSent(true);

            // The first enter sets the timer and AR-unlock flags and posts the notifications;
            // while the timer flag stays true, later enters skip this block.
            if(!AppPreference.INSTANCE.isTimerStarted()) {
                AppPreference.INSTANCE.setTimerStarted(true);
                AppPreference.INSTANCE.setArUnlocked(true);

                LamborghiniApplication.sendFirebaseEvent("Notifica Prossimità Ricevuta");

                NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
                notificationHelper.createNotification(getString(R.string.notification_title), getString(R.string.notification_distance_description), NearMuseumActivity.class);

                notificationHelper = new NotificationHelper(getApplicationContext());

                // The extra argument is the current time plus 40 × 60 × 1000 = 2,400,000 ms, forty
                // minutes ahead.
                notificationHelper.createNotification(getString(R.string.notification_discount_title), getString(R.string.notification_discount_description), BoutiqueActivity.class, Calendar.getInstance().getTimeInMillis() + 40 * 60 * 1000);
            }

            Log.i(TAG, geofenceTransitionDetails);
        } else {
            Log.e(TAG, "Invalid geofence type " + geofenceTransition);
        }
    }

    /**
     * Joins the transition label and the request ids, e.g. ids "a" and "b" on enter give "Entered:
     * a, b"; an empty list gives "Entered: ".
     */
    private String getGeofenceTransitionDetails(
            int geofenceTransition,
            List<Geofence> triggeringGeofences
    ) {
        String geofenceTransitionString = getTransitionString(geofenceTransition);

        List<String> triggeredGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeredGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeredGeofencesIdsString = TextUtils.join(", ", triggeredGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeredGeofencesIdsString;
    }

    /**
     * Any code other than enter or exit maps to "Unknown transition".
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Entered";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exited";
            default:
                return "Unknown transition";
        }
    }
}
