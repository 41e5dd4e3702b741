/*
 * Covers the geofence around the museum and the notifications that follow from it, using
 * Robolectric shadows for alarms, notifications, jobs and logs. Splash requests fine location and
 * then registers a broadcast PendingIntent aimed at GeofenceBroadcastReceiver. deliver sends a
 * built geofence event through that intent. Because the receiver only enqueues a job, deliver
 * cancels the job and calls GeofenceTransitionsJobIntentService.onHandleWork directly with the
 * broadcast. An enter sets AppPreference flags, shows a notification and schedules an alarm. The
 * alarm from NotificationHelper starts NotificationService, which runNotificationService runs
 * until it stops itself.
 */
package com.dallatix.lamborghini

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.core.app.JobIntentService
import com.dallatix.lamborghini.TestSupport.app
import com.dallatix.lamborghini.activity.BoutiqueActivity
import com.dallatix.lamborghini.activity.NearMuseumActivity
import com.dallatix.lamborghini.activity.SplashActivity
import com.dallatix.lamborghini.geofence.GeofenceBroadcastReceiver
import com.dallatix.lamborghini.geofence.GeofenceTransitionsJobIntentService
import com.dallatix.lamborghini.notification.NotificationHelper
import com.dallatix.lamborghini.notification.NotificationService
import com.dallatix.lamborghini.support.AppPreference
import com.dallatix.lamborghini.support.Constants
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProximityTest {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    /**
     * Read from the application on each access, so each test sees its own alarm and notification
     * state.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun splashRegistersTheGeofenceOnceAllowedAndTheFirstEnterNotifiesNowAndInFortyMinutes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Splash asks only for fine location. With FLAG_NO_CREATE, getBroadcast returns null while
        // no matching PendingIntent exists, which shows nothing is registered before the grant.
        assertEquals(listOf(fine), shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())
        assertNull(geofenceIntent(PendingIntent.FLAG_NO_CREATE))
        shadowOf(app).grantPermissions(fine)
        // The grant is applied to the app and then passed to splash's callback with request code
        // 1.
        splash.onRequestPermissionsResult(1, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // no Play services here: the registration fails and onComplete logs it
        TestSupport.waitFor { ShadowLog.getLogsForTag("GeofenceHandler").isNotEmpty() }
        // Exactly one entry is logged, at error level.
        assertEquals(Log.ERROR to "Unknown geofence", ShadowLog.getLogsForTag("GeofenceHandler").map { it.type to it.msg }.single())

        // AR is locked first so the enter event can be seen unlocking it.
        AppPreference.setArUnlocked(false)
        // The time is taken before delivery so it serves as the lower bound for the alarm's
        // trigger time.
        val now = System.currentTimeMillis()
        deliver(geofenceIntent(PendingIntent.FLAG_NO_CREATE)!!, event(Geofence.GEOFENCE_TRANSITION_ENTER))
        assertTrue(AppPreference.isNotificationRangeSent() && AppPreference.isTimerStarted() && AppPreference.isArUnlocked())
        val shown = notifications.single()
        assertEquals(app.getString(R.string.notification_title), shadowOf(shown).contentTitle)
        // The notification's content intent opens NearMuseumActivity with the flag marking it as
        // coming from a notification.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(NearMuseumActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("IS_FROM_NOTIFICATION", false))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The trigger must be 40 × 60000 = 2,400,000 ms after now, with 5 s of slack for the time
        // spent delivering.
        assertTrue(alarm.triggerAtTime - now in 40 * 60000L..40 * 60000L + 5000)
        // The alarm's PendingIntent carries the title and the destination class name as extras,
        // which NotificationService reads when the alarm fires.
        val extras = shadowOf(alarm.operation).savedIntent.extras!!
        assertEquals(app.getString(R.string.notification_discount_title), extras.getString("notificationTitle"))
        assertEquals(BoutiqueActivity::class.java.name, extras.getString("notificationDestinationClassName"))
    }

    @Test
    fun theFiredAlarmShowsTheDiscountNoticeAndUnlocksTheBoutique() {
        // The alarm is set one second ahead. Firing it and idling the looper results in
        // NotificationService being started, which is then run here.
        NotificationHelper(app).createNotification("Sconto", "In boutique", BoutiqueActivity::class.java, System.currentTimeMillis() + 1000)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedService
        assertEquals(NotificationService::class.java.name, started.component!!.className)
        runNotificationService(started)
        val shown = notifications.single()
        // The notification uses the title and text given to createNotification and opens
        // BoutiqueActivity, and showing it unlocks the boutique.
        assertEquals("Sconto" to "In boutique", shadowOf(shown).contentTitle to shadowOf(shown).contentText)
        assertEquals(BoutiqueActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        assertTrue(AppPreference.isBoutiqueUnlocked())
    }

    @Test
    fun notificationServiceWithoutDestinationShowsNothing() {
        // With a title but no destination class, nothing is shown and the boutique stays locked.
        runNotificationService(Intent(app, NotificationService::class.java).putExtra("notificationTitle", "Sconto"))
        assertTrue(notifications.isEmpty())
        assertFalse(AppPreference.isBoutiqueUnlocked())
    }

    @Test
    fun splashRegistersNothingOnceTheRangeNoticeIsSent() {
        // Once the range notice is sent, splash neither asks for permission nor registers the
        // geofence, even on a second start with the permission already granted.
        AppPreference.setNotificationRangeSent(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(shadowOf(splash).lastRequestedPermission)
        shadowOf(app).grantPermissions(fine)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertNull(geofenceIntent(PendingIntent.FLAG_NO_CREATE))
    }

    @Test
    fun errorAndExitEventsChangeNothingAndALaterEnterOnlySetsTheRangeFlag() {
        // FLAG_UPDATE_CURRENT creates the PendingIntent here, since no splash has registered one
        // in this test.
        val pending = geofenceIntent(PendingIntent.FLAG_UPDATE_CURRENT)!!
        // An event carrying an error code and an exit event are each only logged. Neither one sets
        // the range flag or starts the timer.
        deliver(pending, event(Geofence.GEOFENCE_TRANSITION_ENTER).putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE))
        deliver(pending, event(Geofence.GEOFENCE_TRANSITION_EXIT))
        assertFalse(AppPreference.isNotificationRangeSent() || AppPreference.isTimerStarted())
        assertEquals(listOf("Geofence not available", "Invalid geofence type 2"),
            ShadowLog.getLogsForTag("GeofenceTransitionsJobIntentService").map { it.msg })

        // With the timer already started, a later enter sets only the range flag: AR stays locked,
        // and no notification or alarm is created.
        AppPreference.setTimerStarted(true)
        AppPreference.setArUnlocked(false)
        deliver(pending, event(Geofence.GEOFENCE_TRANSITION_ENTER))
        assertTrue(AppPreference.isNotificationRangeSent())
        assertFalse(AppPreference.isArUnlocked())
        assertTrue(notifications.isEmpty() && alarms.scheduledAlarms.isEmpty())
    }

    private fun geofenceIntent(flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(app, 0, Intent(app, GeofenceBroadcastReceiver::class.java), flags)

    /** What Location Services fills in: transition, the triggering geofences as parcels, the location. */
    private fun event(transition: Int): Intent {
        // REGIONS has exactly one entry. Its id and centre build a circular geofence of 3000 m
        // radius with the given transition.
        val (id, at) = Constants.REGIONS.entries.single()
        val fence = Geofence.Builder().setRequestId(id).setCircularRegion(at.latitude, at.longitude, 3000f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()
        // The geofence is written into a Parcel and marshalled to bytes, and the list of byte
        // arrays goes under the geofence list key.
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        return Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
            .putExtra("com.google.android.location.intent.extra.triggering_location", Location("fused"))
    }

    /** Sends [event] through [pending]; Robolectric's JobScheduler only keeps the job the receiver enqueues, so its work is run here. */
    private fun deliver(pending: PendingIntent, event: Intent) {
        // JobIntentService keeps the JobScheduler of the first test's application in a static map
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        pending.send(app, 0, event)
        ShadowLooper.idleMainLooper()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // The receiver must have enqueued exactly one job, and that job's service must require
        // BIND_JOB_SERVICE.
        val job = scheduler.allPendingJobs.single()
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.packageManager.getServiceInfo(job.service, 0).permission)
        // Cancelling the job lets the next deliver again find a single job. The work then runs
        // through a reflective call to onHandleWork, using the last broadcast intent, which is the
        // one the receiver got.
        scheduler.cancelAll()
        val service = Robolectric.buildService(GeofenceTransitionsJobIntentService::class.java).create().get()
        GeofenceTransitionsJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, shadowOf(app).broadcastIntents.last())
    }

    /** Starts the IntentService and waits until its worker thread has handled the intent. */
    private fun runNotificationService(intent: Intent) {
        // startCommand runs onStartCommand with flags 0 and start id 1. The service stops itself
        // once its worker has handled the intent, and waitFor polls for that.
        val service = Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1).get()
        TestSupport.waitFor { shadowOf(service).isStoppedBySelf }
    }
}
