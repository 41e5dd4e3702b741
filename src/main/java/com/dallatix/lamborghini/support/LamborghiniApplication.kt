/*
 * Sets up the whole process once at startup. It installs the default-font interceptor and creates
 * the analytics instance, then points the content library at the app's external downloads
 * directory. It registers Italian and English with Italian as the default, stores the version and
 * starts the AR check only when no result is saved. The companion holds the application instance
 * and the analytics object as lateinit statics, so they must not be read before the constructor
 * and onCreate have run.
 */
package com.dallatix.lamborghini.support

import android.app.Application
import android.content.Context
import android.os.Environment
import com.dallatix.lamborghini.R
import com.dallatix.utilities.ARCoreSupport
import com.dallatix.virtuallyyours.core.AppStatus
import com.dallatix.virtuallyyours.core.support.Configurator
import com.dallatix.virtuallyyours.core.support.LanguageManager
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursSupport
import com.google.firebase.analytics.FirebaseAnalytics
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import java.util.Locale

open class LamborghiniApplication : Application() {

    init {
        // Assigned in the constructor, before onCreate, so applicationContext() works as soon as
        // the Application object exists.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        ViewPump.init(ViewPump.builder().addInterceptor(CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(R.string.Roboto)
                                ).setFontAttrId(R.attr.fontPath)
                                .build()))
                .build())

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        //Init the root directory
        val configurator = Configurator.Builder().rootDirectory(applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)).create()
        VirtuallyYoursConfigurator.init(this, configurator)

        // This has to happen before any activity attaches, because
        // LamborghiniActivity.attachBaseContext reads the current language.
        LanguageManager.getInstance(applicationContext).setLanguages(listOf(Locale("it"), Locale("en")), Locale("it"), 0)

        VirtuallyYoursSupport.usingAllTypes(0)

        AppStatus().set("version", VERSION.toString())

        //Init the AR Check Support
        val arCoreSupport = ARCoreSupport(applicationContext)
        // A stored SUPPORTED or UNSUPPORTED result is reused, and ARCore is only queried while the
        // stored value reads as UNKNOWN.
        if (arCoreSupport.isArSupported() == ARCoreSupport.ARSUPPORT.UNKNOWN) {
            arCoreSupport.checkArSupport()
        }
        AppPreference.setArUnlocked(true)
    }

    override fun onTerminate() {
        super.onTerminate()
        VirtuallyYoursConfigurator.destroy()
    }

    companion object {
        /**
         * Assigned here in onCreate and again in each LamborghiniActivity.onCreate. Reading it
         * before then throws UninitializedPropertyAccessException.
         */
        lateinit var firebaseAnalytics: FirebaseAnalytics
        lateinit var instance: LamborghiniApplication

        const val VERSION = 0

        fun applicationContext(): Context {
            return instance.applicationContext
        }

        @JvmStatic
        fun sendFirebaseEvent(event: String) {
            // "<br />" and "<br/>" become spaces, then spaces become underscores. For example,
            // "Our cars<br/>Now" is logged as "Our_cars_Now".
            firebaseAnalytics.logEvent(event.replace("<br />", " ").replace("<br/>", " ").replace(" ", "_"), null)

        }
    }
}
