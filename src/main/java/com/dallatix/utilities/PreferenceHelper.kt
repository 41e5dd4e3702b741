/*
 * defaultPrefs opens the app's default preferences, and the set operator picks the typed put from
 * the value's runtime type.
 */
package com.dallatix.utilities

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

object PreferenceHelper {

    fun defaultPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * prefs[key] = value stores a String, Int, Boolean, Float or Long; null removes the key.
     */
    operator fun SharedPreferences.set(key: String, value: Any?) {
        val editor = edit()
        // Any other type, such as Double or Set, throws before apply, so nothing is written.
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> throw UnsupportedOperationException("Unsupported preference type: ${value.javaClass}")
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply()
    }
}
