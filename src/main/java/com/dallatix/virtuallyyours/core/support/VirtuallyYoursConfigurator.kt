package com.dallatix.virtuallyyours.core.support

import android.content.Context
import java.io.File

/**
 * Holds the content store: the [configurator] and the open SQLite database.
 * [init] once at application start (again replaces it), [destroy] at the end.
 */
class VirtuallyYoursConfigurator private constructor(val context: Context, val configurator: Configurator?) {

    internal val database = VirtuallyYoursDb(context)

    /** The DB file, in the app's databases folder. */
    internal val databaseFile: File
        get() = context.getDatabasePath(VirtuallyYoursDb.NAME)

    companion object {
        private var instance: VirtuallyYoursConfigurator? = null

        /** Opens (creating if needed) the database. */
        @JvmStatic
        @Synchronized
        fun init(context: Context, configurator: Configurator?) {
            val app = context.applicationContext ?: context
            if (configurator != null && configurator.rootDirectory == null) configurator.rootDirectory = app.filesDir
            instance?.database?.close()
            instance = VirtuallyYoursConfigurator(app, configurator).also { it.database.writableDatabase }
        }

        @JvmStatic
        fun getInstance(): VirtuallyYoursConfigurator =
            instance ?: throw IllegalStateException("VirtuallyYoursConfigurator.init was not called")

        /** Closes the database. */
        @JvmStatic
        @Synchronized
        fun destroy() {
            instance?.database?.close()
            instance = null
        }
    }
}
