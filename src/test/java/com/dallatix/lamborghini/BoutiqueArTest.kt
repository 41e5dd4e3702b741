/*
 * Checks the boutique and AR screens under Robolectric, after content has been downloaded from a
 * local CMS server. openFromHome clicks a Home label and replays the intent Home started, so each
 * screen opens with the extras a real launch carries. The boutique tests read the discount labels,
 * the image indicator bars and the unlock flag kept in AppPreference. The AR tests set up ARCore's
 * package and the stored support state through ARCoreSupport. They then follow the start button to
 * a permission request, the Unity loader, ARCore's install screen or a toast.
 */
package com.dallatix.lamborghini

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.dallatix.lamborghini.activity.ArActivity
import com.dallatix.lamborghini.activity.BoutiqueActivity
import com.dallatix.lamborghini.activity.HomeActivity
import com.dallatix.lamborghini.activity.UnityLoaderActivity
import com.dallatix.lamborghini.dataSource.DataProvider
import com.dallatix.lamborghini.fragments.ArDuringVisitFragment
import com.dallatix.lamborghini.fragments.ArPrevisitFragment
import com.dallatix.lamborghini.support.AppPreference
import com.dallatix.utilities.ARCoreSupport
import com.google.ar.core.InstallActivity
import kotlinx.android.synthetic.main.activity_boutique.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BoutiqueArTest {

    /** Downloads the content, then opens [cls] from Home's [label] as a user does. */
    private fun <T : Activity> openFromHome(label: Int, cls: Class<T>): ActivityController<T> {
        TestSupport.downloadContent(TestSupport.startCms())
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<TextView>(label).performClick()
        // setup runs the activity through create, start and resume. The controller is returned so
        // a test can drive later lifecycle steps.
        return Robolectric.buildActivity(cls, TestSupport.waitForStart(home, cls)).setup()
    }

    @Test
    fun boutiqueShowsTheDiscountCyclesItsImagesAndUnlocks() {
        val controller = openFromHome(R.id.lblBoutique, BoutiqueActivity::class.java)
        val boutique = controller.get()
        val visit = boutique.getString(R.string.boutique_visit_museum)
        // These are all the window's texts in order: the title and subtitle, the discount split
        // into its percentage and the rest, then the locked visit notice.
        assertEquals(listOf("Boutique", "Lo shop del museo", "20%", "di sconto", visit), TestSupport.texts(boutique.window.decorView))

        // one bar per image, the bar of the image shown in the accent colour
        val bars = boutique.indicatorContainer.children.toList()
        val accent = boutique.getColor(R.color.colorAccent)
        // Maps each bar to whether its background is the accent colour. Exactly one bar is
        // expected to be lit at a time.
        fun lit() = bars.map { (it.background as ColorDrawable).color == accent }
        assertEquals(listOf(true, false, false), lit())
        // After five seconds of looper time the switcher has moved on one image, so the second bar
        // is lit.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(listOf(false, true, false), lit())
        // Clicking a bar selects its image directly; here that is back to the first.
        bars[0].performClick()
        assertEquals(listOf(true, false, false), lit())
        // The shown bitmap is compared pixel by pixel with the decoded files of the first two
        // images from DataProvider. This confirms the switcher shows image 0 and not image 1.
        val shown = ((boutique.imageSwitcher.currentView as ImageView).drawable as BitmapDrawable).bitmap
        val images = DataProvider.getBoutiqueViewModel().imageSwitcher.itemViewModelList.map { it.imagePath }
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(images[0])))
        assertTrue(!shown.sameAs(BitmapFactory.decodeFile(images[1])))

        // the discount notice unlocks it: the instructions replace the lock
        AppPreference.isBoutiqueUnlocked(true)
        // Pausing and resuming makes the activity read the unlock flag again without being
        // recreated.
        controller.pause().resume()
        assertEquals(View.INVISIBLE, boutique.visitMuseumLayout.visibility)
        // Once unlocked, the last text on screen is the instruction to show the screen at the
        // till.
        assertEquals("Mostra questo schermo alla cassa per lo sconto.", TestSupport.texts(boutique.window.decorView).last())
    }

    @Test
    fun discountWithoutSeparatorShowsTheWholeTextInBothLabels() {
        TestSupport.downloadContent(TestSupport.startCms())
        // The app's database is opened by name, and every gallery description is replaced with a
        // text that has no separator. The boutique is then built directly, without going through
        // Home.
        TestSupport.app.openOrCreateDatabase("virtuallyyours.db", 0, null)
            .execSQL("UPDATE gallery_item_text SET description = '-15%'")
        val boutique = Robolectric.buildActivity(BoutiqueActivity::class.java).setup().get()
        // With nothing to split on, the percentage label and the discount label both get the whole
        // text.
        assertEquals(listOf("-15%", "-15%"), listOf(boutique.lblPercentage.text.toString(), boutique.lblDiscount.text.toString()))
    }

    @Test
    fun startArOnADeviceWithArCoreOpensUnityAfterTheCameraPermission() {
        // ARCore installed: the start-up check (as in the Application) finds the device supported
        val arCore = PackageInfo().apply {
            packageName = "com.google.ar.core"
            versionCode = 262000000
            applicationInfo = ApplicationInfo().also { it.packageName = packageName }
        }
        shadowOf(TestSupport.app.packageManager).installPackage(arCore)
        ARCoreSupport(TestSupport.app).run {
            // Starting from UNKNOWN, checkArSupport reports SUPPORTED once the package is present.
            // It is called here the same way the start-up check calls it.
            setArSupported(ARCoreSupport.ARSUPPORT.UNKNOWN)
            assertEquals(ARCoreSupport.ARSUPPORT.SUPPORTED, checkArSupport())
        }

        val ar = openFromHome(R.id.lblAr, ArActivity::class.java).get()
        ar.findViewById<Button>(R.id.btnStartAr).performClick()
        // The start button asks for the camera first. The grant is applied to the app and then
        // passed to the activity's callback, as the system would do after the dialog.
        assertEquals(Manifest.permission.CAMERA, shadowOf(ar).lastRequestedPermission.requestedPermissions[0])
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.CAMERA)
        ar.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The Unity loader is built from the intent the AR screen started; its only text is "AR".
        val unity = Robolectric.buildActivity(UnityLoaderActivity::class.java,
            TestSupport.waitForStart(ar, UnityLoaderActivity::class.java)).setup().get()
        assertEquals(listOf("AR"), TestSupport.texts(unity.window.decorView))
    }

    @Test
    fun arScreenFollowsTheUnlockFlagAndWhatArCoreReports() {
        AppPreference.setArUnlocked(false)
        // While AR is locked, only the previsit fragment is attached. Each fragment is looked up
        // by its simple class name.
        val before = Robolectric.buildActivity(ArActivity::class.java).setup().get().supportFragmentManager
        assertNotNull(before.findFragmentByTag(ArPrevisitFragment::class.java.simpleName))
        assertNull(before.findFragmentByTag(ArDuringVisitFragment::class.java.simpleName))

        // this host has no ARCore, so the start-up check stored "unsupported"
        AppPreference.setArUnlocked(true)
        val ar = Robolectric.buildActivity(ArActivity::class.java).setup().get()
        val start = ar.findViewById<Button>(R.id.btnStartAr)
        start.performClick()
        // Unsupported devices get a toast and no activity is started.
        assertEquals(ar.getString(R.string.device_not_supported), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(ar).nextStartedActivity)

        // supported but ARCore missing: ARCore's install screen opens, not the AR experience
        ARCoreSupport(ar).setArSupported(ARCoreSupport.ARSUPPORT.SUPPORTED)
        start.performClick()
        // Reading nextStartedActivity consumes it. The null that follows shows that only ARCore's
        // InstallActivity was started.
        assertEquals(InstallActivity::class.java.name, shadowOf(ar).nextStartedActivity.component!!.className)
        assertNull(shadowOf(ar).nextStartedActivity)
    }
}
