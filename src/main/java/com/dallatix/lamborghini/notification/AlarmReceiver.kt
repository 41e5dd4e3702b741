/*
 * Relays a fired alarm to NotificationService by copying the title, message and destination class
 * name extras into a service intent; an absent extra is copied as null, which the service then
 * treats as an empty string.
 */
package com.dallatix.lamborghini.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, NotificationService::class.java)

        serviceIntent.putExtra(Constants.notificationTitle, intent.getStringExtra(Constants.notificationTitle))
        serviceIntent.putExtra(Constants.notificationMessage, intent.getStringExtra(Constants.notificationMessage))
        serviceIntent.putExtra(Constants.notificationDestinationClassName, intent.getStringExtra(Constants.notificationDestinationClassName))

        context.startService(serviceIntent)
    }
}
