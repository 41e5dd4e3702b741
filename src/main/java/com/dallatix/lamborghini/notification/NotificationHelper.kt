/*
 * Shows notifications, either at once or later through an alarm. The four-argument
 * createNotification stores title, message and class name on an alarm that wakes AlarmReceiver,
 * which hands them to NotificationService, which in turn calls the three-argument form. That form
 * builds a notification whose tap opens the given class, flagged as coming from a notification.
 */
package com.dallatix.lamborghini.notification

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.support.Constants.NOTIFICATION_REQUEST_CODE
import com.dallatix.lamborghini.support.LamborghiniApplication

import java.util.Calendar

class NotificationHelper(private val mContext: Context) {

    private var mNotificationManager: NotificationManager? = null
    private var mBuilder: NotificationCompat.Builder? = null

    /**
     * afterDelay is set directly as the calendar's epoch milliseconds, so it acts as an absolute
     * wall-clock time, not an offset; zero or negative values schedule nothing.
     */
    fun createNotification(title: String, message: String, cls: Class<*>, afterDelay: Long) {
        if (afterDelay > 0) {
            val alarmManager = LamborghiniApplication.applicationContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intentService = Intent(LamborghiniApplication.applicationContext().applicationContext, AlarmReceiver::class.java)
            intentService.putExtra(Constants.notificationTitle, title)
            intentService.putExtra(Constants.notificationMessage, message)
            intentService.putExtra(Constants.notificationDestinationClassName, cls.name)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = afterDelay
            // FLAG_CANCEL_CURRENT with a fixed request code cancels any earlier PendingIntent for
            // this receiver, so only the latest scheduled alarm still delivers.
            val alarmReceiver = PendingIntent.getBroadcast(LamborghiniApplication.applicationContext(), NOTIFICATION_REQUEST_CODE, intentService, PendingIntent.FLAG_CANCEL_CURRENT)
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, alarmReceiver)
        }
    }

    fun createNotification(title: String, message: String, cls: Class<*>) {
        val intent = Intent(mContext, cls)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(Constants.IS_FROM_NOTIFICATION, true)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per destination class
        // and overwrites its extras.
        val pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        mBuilder = NotificationCompat.Builder(mContext, Constants.notificationChannelId)
        mBuilder!!.setSmallIcon(R.mipmap.ic_launcher)

        mBuilder!!.setContentTitle(title)
                .setContentText(message).setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent)
        mNotificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        /*** Check if we are in Oreo and above mode ***/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel does not change its importance, lights or vibration,
            // so only the first call's settings take effect.
            val notificationChannel = NotificationChannel(Constants.notificationChannelId, Constants.notificationChannelName, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            assert(mNotificationManager != null)
            mBuilder!!.setChannelId(Constants.notificationChannelId)
            mNotificationManager!!.createNotificationChannel(notificationChannel)
        }
        assert(mNotificationManager != null)
        // The fixed id 0 makes each new notification replace the one shown before.
        mNotificationManager!!.notify(0, mBuilder!!.build())
    }
}
