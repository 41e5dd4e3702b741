/*
 * Extra keys that NotificationHelper, AlarmReceiver and NotificationService must all use alike,
 * plus the notification channel id and name.
 */
package com.dallatix.lamborghini.notification

class Constants {
    companion object {
        const val notificationTitle = "notificationTitle"
        const val notificationMessage = "notificationMessage"
        const val notificationDestinationClassName = "notificationDestinationClassName"
        const val IS_FROM_NOTIFICATION = "IS_FROM_NOTIFICATION"
        const val notificationChannelId = "10001"
        const val notificationChannelName = "MUDETEC"
    }
}
