/*
 * Turns a relayed alarm into a shown notification, then marks the boutique unlocked and logs an
 * analytics event; any missing extra becomes an empty string.
 */
package com.dallatix.lamborghini.notification

import android.app.IntentService
import android.content.Intent

import com.dallatix.lamborghini.support.AppPreference
import com.dallatix.lamborghini.support.LamborghiniApplication

class NotificationService : IntentService("NotificationService") {

    override fun onHandleIntent(intent: Intent?) {
        val title = intent?.getStringExtra(Constants.notificationTitle) ?: ""
        val message = intent?.getStringExtra(Constants.notificationMessage) ?: ""
        val className = intent?.getStringExtra(Constants.notificationDestinationClassName) ?: ""

        try {
            // An empty or unknown class name throws ClassNotFoundException, which skips the
            // notification, the unlock and the event together.
            val clazz = Class.forName(className)
            NotificationHelper(applicationContext).createNotification(title, message, clazz)
            AppPreference.isBoutiqueUnlocked(true)
            LamborghiniApplication.sendFirebaseEvent("Notifica Sconto Ricevuta")
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

    }
}
