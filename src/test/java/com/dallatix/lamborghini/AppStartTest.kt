/*
 * Checks under Robolectric what the application class has set up before any activity exists: the
 * content folder, the languages in id order with Italian current, and AR unlocked. It then drives
 * SplashActivity step by step. This shows the download fragment is absent after create and is
 * present, tagged with the current language code, only after start and the main looper has run.
 */
package com.dallatix.lamborghini

import com.dallatix.lamborghini.activity.SplashActivity
import com.dallatix.lamborghini.fragments.DownloadFragment
import com.dallatix.lamborghini.support.AppPreference
import com.dallatix.utilities.ARCoreSupport
import com.dallatix.virtuallyyours.core.models.Language
import com.dallatix.virtuallyyours.core.support.LanguageManager
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherRunsTheSplashThenOpensTheDownloadForTheCurrentLanguage() {
        // the application set up the content folder, the languages (it current) and the AR flag
        assertTrue(VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath.isDirectory)
        assertEquals(listOf("it", "en"), Language.QueryManager.getAllAvailableLanguages().map { it.code })
        assertEquals("it", LanguageManager.getInstance().currentLanguage.code)
        assertTrue(AppPreference.isArUnlocked())

        val controller = Robolectric.buildActivity(SplashActivity::class.java).create()
        val splash = controller.get()
        assertNull(splash.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG))
        controller.start().resume().visible()
        // Runs the main-looper tasks due within three seconds of simulated time. Work posted for
        // later stays queued, and the lookup below would then return null and fail the assertion.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val download = splash.supportFragmentManager.findFragmentByTag(DownloadFragment.TAG)!!
        assertEquals("it", download.requireArguments().getString("language_code"))
        // the AR support check started by the application has its answer cached by now
        assertEquals(ARCoreSupport.ARSUPPORT.UNSUPPORTED, ARCoreSupport(splash).isArSupported())
    }
}
