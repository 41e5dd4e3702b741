/*
 * Keeps the app's boolean flags in shared preferences. The CMS update flag lives in the
 * preferences named after the package, and the other flags live in PreferenceHelper's default
 * preferences. Every getter returns false for a key that was never written. Each call fetches the
 * preferences again from the application context, so the object itself holds no state.
 */
package com.dallatix.lamborghini.support

import android.content.Context
import com.dallatix.utilities.PreferenceHelper
import com.dallatix.utilities.PreferenceHelper.set

object AppPreference {

    /**
     * These strings are the stored keys, so changing one makes flags saved under the old key read
     * as false.
     */
    object Const {
        const val VIRTUALLY_CMS_UPDATE_STARTED = "updatestarted"
        const val IS_NOTIFICATION_SENT = "IS_NOTIFICATION_SENT"
        const val IS_TIMER_STARTED = "IS_TIMER_STARTED"
        const val IS_BOUTIQUE_UNLOCKED = "IS_BOUTIQUE_UNLOCKED"
        const val IS_AR_UNLOCKED = "IS_AR_UNLOCKED"
    }

    fun setVirtuallyCmsUpdateStarted(started: Boolean) {
        cmsPrefs().set(Const.VIRTUALLY_CMS_UPDATE_STARTED,started)
    }

    /**
     * Reads the same package-named file that setVirtuallyCmsUpdateStarted writes to, not the
     * default preferences.
     */
    fun getVirtuallyCmsUpdateStarted() = cmsPrefs().getBoolean(Const.VIRTUALLY_CMS_UPDATE_STARTED,false)

    /** The CMS handler keeps its update flag in the preferences named after the package. */
    private fun cmsPrefs() = LamborghiniApplication.applicationContext()
        .let { it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE) }

    /**
     * Getter and setter share the IS_NOTIFICATION_SENT key, so a value written by
     * setNotificationRangeSent is what this reads back.
     */
    fun isNotificationRangeSent() =
        PreferenceHelper.defaultPrefs(LamborghiniApplication.applicationContext())
            .getBoolean(Const.IS_NOTIFICATION_SENT,false)

    fun setNotificationRangeSent(sent: Boolean) =
        PreferenceHelper.defaultPrefs(LamborghiniApplication.applicationContext())
            .set(Const.IS_NOTIFICATION_SENT,sent)

    fun isTimerStarted() =
        PreferenceHelper.defaultPrefs(LamborghiniApplication.applicationContext())
            .getBoolean(Const.IS_TIMER_STARTED,false)

    fun setTimerStarted(started: Boolean) =
        PreferenceHelper.defaultPrefs(LamborghiniApplication.applicationContext())
            .set(Const.IS_TIMER_STARTED,started)

    fun isBoutiqueUnlocked() =
        PreferenceHelper.defaultPrefs(LamborghiniApplication.applicationContext())
            .getBoolean(Const.IS_BOUTIQUE_UNLOCKED,false)

    /**
     * This overload writes the boutique flag, while the no-argument isBoutiqueUnlocked reads it.
     */
    fun isBoutiqueUnlocked(unlocked: Boolean) =
        PreferenceHelper.defaultPrefs(LamborghiniApplication.applicationContext())
            .set(Const.IS_BOUTIQUE_UNLOCKED,unlocked)

    fun isArUnlocked() =
        PreferenceHelper.defaultPrefs(LamborghiniApplication.applicationContext())
            .getBoolean(Const.IS_AR_UNLOCKED,false)

    fun setArUnlocked(unlocked: Boolean) =
        PreferenceHelper.defaultPrefs(LamborghiniApplication.applicationContext())
            .set(Const.IS_AR_UNLOCKED,unlocked)
}
