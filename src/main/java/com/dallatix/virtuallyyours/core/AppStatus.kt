package com.dallatix.virtuallyyours.core

import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator

/** App-wide key/value status (e.g. "version"), kept in the store's shared preferences. */
class AppStatus {

    fun set(key: String, value: String) {
        Db.prefs(VirtuallyYoursConfigurator.getInstance().context).edit().putString("status_$key", value).apply()
    }
}
