/*
 * Drives each screen activity under Robolectric by clicking its views, then checks the texts it
 * shows, the intents it starts and whether it finishes. Tests that need downloaded content first
 * start the local CMS server through cms() or withContent(). The server is kept in a field so that
 * the @After method can stop it after every test. Started intents are taken one at a time from
 * Robolectric's queue through started(), so each check has to follow the order of its taps. The
 * map test puts reflection proxies built by fake() in place of the Play services delegates; they
 * record every call, so the markers, bounds and camera moves can be asserted.
 */
package com.dallatix.lamborghini

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ViewAnimator
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cmsserver.CmsServer
import com.dallatix.lamborghini.activity.*
import com.dallatix.lamborghini.fragments.MapFragment
import com.dallatix.virtuallyyours.cms.jsonmodels.PathListJson
import com.dallatix.virtuallyyours.core.models.Language
import com.dallatix.virtuallyyours.core.support.LanguageManager
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.internal.maps.zzt
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.shadows.ShadowToast

/** Jobs 4-7, 12-15, 18, 19: the screens reached from Home, each started as the user reaches it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    /**
     * Set by cms(); it stays null in tests that never start the server, and then stopCms does
     * nothing.
     */
    private var server: CmsServer? = null

    @After
    fun stopCms() {
        server?.stop()
    }

    /**
     * also stores the new server in the field, so that stopCms can stop it even when the test
     * fails midway.
     */
    private fun cms() = TestSupport.startCms().also { server = it }

    /**
     * downloadContent asserts that the update ends as UPDATED, so a failed download fails the
     * calling test at this point.
     */
    private fun withContent() = TestSupport.downloadContent(cms())

    /**
     * setup() takes the activity through create, start and resume, so the returned screen is
     * resumed and its views are laid out; the extras are copied into a fresh intent aimed at cls.
     */
    private fun <T : Activity> start(cls: Class<T>, extras: Intent = Intent()): T =
        Robolectric.buildActivity(cls, Intent(TestSupport.app, cls).putExtras(extras)).setup().get()

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so repeated calls
     * give successive starts and null once none are left.
     */
    private fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Because started() consumes the intent, one screen can be checked for several entries in a
     * row without older starts getting in the way.
     */
    private fun Activity.opens(id: Int, cls: Class<*>) {
        tap(id)
        assertEquals(cls.name, started()?.component?.className)
    }

    /**
     * Only visible, non-blank TextView texts are collected, in the order of the view tree.
     */
    private fun Activity.texts() = TestSupport.texts(window.decorView)

    /**
     * The order matters: index i is matched with the i-th screen class in the tests below and with
     * the i-th image of the bottom cycle.
     */
    private val labels = listOf(R.id.lblAudioGuide, R.id.lblAr, R.id.lblBoutique)

    /**
     * RealViewAnimator runs the real ViewAnimator code, so the switcher's currentView follows the
     * image that ImageSwitcher has just filled.
     */
    @Test
    @Config(shadows = [RealViewAnimator::class])
    fun homeShowsTheIntroCyclesTheTopImagesAndOpensTheLabelledScreens() {
        withContent()
        val home = start(HomeActivity::class.java)
        assertEquals(listOf("Museo dell'Automobile", "Una storia di motori", "Audioguida", "AR", "Boutique"), home.texts())
        // Pixel (1, 1) of the shown bitmap serves as a fingerprint of which top image is on
        // screen, so the images being compared must differ at that pixel.
        val top = {
            val switcher = home.findViewById<View>(R.id.imageSwitcherTop).findViewById<ImageSwitcher>(R.id.imageSwitcher)
            ((switcher.currentView as ImageView).drawable as BitmapDrawable).bitmap.getPixel(1, 1)
        }
        val first = top()
        // Five seconds of idling must swap the image, and another five must bring the first one
        // back.
        idleMainLooper(5, SECONDS)
        assertNotEquals(first, top())
        idleMainLooper(5, SECONDS)
        assertEquals(first, top())
        // Each label opens the screen at the same index, for example lblAr at index 1 opens
        // ArActivity.
        listOf(SheetActivity::class.java, ArActivity::class.java, BoutiqueActivity::class.java)
            .forEachIndexed { i, cls -> home.opens(labels[i], cls) }
    }

    @Test
    fun bottomCycleSelectsTheLabelOfItsImageOnlyWhileResumed() {
        withContent()
        // The controller is kept so the test can pause and resume the same activity.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val selected = { labels.filter { controller.get().findViewById<View>(it).isSelected } }
        // The selection starts on labels[0] and moves on by one every 5 s, wrapping after the
        // third: 0, 1, 2, then 0 again.
        for (i in listOf(0, 1, 2, 0)) {
            assertEquals(listOf(labels[i]), selected())
            idleMainLooper(5, SECONDS)
        }
        // After the loop's last 5 s the selection is on labels[1]; while paused, 10 s more must
        // leave it there.
        controller.pause()
        idleMainLooper(10, SECONDS)
        assertEquals(listOf(labels[1]), selected())
        // Resuming advances the cycle one step at once, from labels[1] to labels[2], without
        // waiting another 5 s.
        controller.resume()
        assertEquals(listOf(labels[2]), selected())
    }

    @Test
    fun headerOpensTheMenuTheAssistantOnlyOnlineAndHomeFromOtherScreens() {
        withContent()
        val home = start(HomeActivity::class.java)
        home.tap(R.id.btnMenu)
        // The menu intent carries the simple name of the calling screen under "calling_class"; the
        // menu uses it to dim that screen's entry (see menuDimsOnlyTheEntryOfTheCallingScreen).
        val menu = home.started()!!
        assertEquals(MenuActivity::class.java.name, menu.component!!.className)
        assertEquals("HomeActivity", menu.getStringExtra("calling_class"))
        home.opens(R.id.btnAssistant, AssistantActivity::class.java)
        // On Home itself the home button starts nothing.
        home.tap(R.id.btnHome)
        assertNull(home.started())
        // A null active network makes the app see no connection, so the assistant is not opened
        // and a toast is shown instead.
        shadowOf(home.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        home.tap(R.id.btnAssistant)
        assertNull(home.started())
        assertEquals("Connessione non disponibile", ShadowToast.getTextOfLatestToast())

        val info = start(InfoActivity::class.java)
        info.tap(R.id.btnHome)
        val back = info.started()!!
        assertEquals(HomeActivity::class.java.name, back.component!!.className)
        // The flags clear the task, so Home comes back as the only screen and the Info screen
        // finishes.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, back.flags)
        assertTrue(info.isFinishing)
    }

    @Test
    fun homeLogoNeedsALastUpdateOfTheCurrentLanguage() {
        // No content has been downloaded here, so the home button is inert and the screen stays
        // open.
        val info = start(InfoActivity::class.java)
        assertFalse(info.hasContent())
        info.tap(R.id.btnHome)
        assertNull(info.started())
        assertFalse(info.isFinishing)
        // withContent() starts the server and downloads content, after which the same screen
        // reports content.
        withContent()
        assertTrue(info.hasContent())
        PathListJson.setLastUpdate(TestSupport.app, "", "en")
        LanguageManager.getInstance().currentLanguage = Language.QueryManager.getLanguage("en")!!
        assertFalse(info.hasContent())
        // Removing it's entry and switching back to it also fails the check, so the check reads
        // the entry of whichever language is current.
        PathListJson.removeLastUpdate(TestSupport.app, "it")
        LanguageManager.getInstance().currentLanguage = Language.QueryManager.getLanguage("it")!!
        assertFalse(info.hasContent())
    }

    @Test
    fun menuLocksTheContentEntriesUntilTheDownloadThenOpensEveryEntry() {
        // Only the server is started; nothing is downloaded, so the content entries start out
        // locked.
        cms()
        val locked = start(MenuActivity::class.java)
        // compoundDrawables is ordered left, top, right, bottom, so index 2 is the drawable at the
        // end of each content entry, shown while there is no content.
        labels.forEach { assertNotNull(locked.findViewById<TextView>(it).compoundDrawables[2]) }
        locked.opens(R.id.lblInfo, InfoActivity::class.java)
        locked.opens(R.id.lblLanguage, LanguageActivity::class.java)
        locked.opens(R.id.btnPrivacy, PrivacyActivity::class.java)
        // A locked entry first asks for the download; confirming the dialog downloads it's content
        // and leads to Home.
        locked.tap(R.id.lblAr)
        // waitForButtonDialog passes over the loading dialog by waiting for an AlertDialog whose
        // negative button is visible.
        TestSupport.waitForButtonDialog().getButton(BUTTON_POSITIVE).performClick()
        // waitForStart skips other starts, such as permission requests, until Home is started.
        TestSupport.waitForStart(locked, HomeActivity::class.java)
        assertNotNull(PathListJson.getLastUpdate(TestSupport.app, "it"))

        // A fresh menu built after the download shows no end drawables, and each entry opens its
        // screen.
        val menu = start(MenuActivity::class.java)
        labels.forEach { assertNull(menu.findViewById<TextView>(it).compoundDrawables[2]) }
        listOf(SheetActivity::class.java, ArActivity::class.java, BoutiqueActivity::class.java)
            .forEachIndexed { i, cls -> menu.opens(labels[i], cls) }
        // The menu button on the menu closes it.
        menu.tap(R.id.btnMenu)
        assertTrue(menu.isFinishing)
    }

    @Test
    fun menuDimsOnlyTheEntryOfTheCallingScreen() {
        val entries = mapOf(
            SheetActivity::class.java to R.id.lblAudioGuide, ArActivity::class.java to R.id.lblAr,
            BoutiqueActivity::class.java to R.id.lblBoutique, InfoActivity::class.java to R.id.lblInfo,
            LanguageActivity::class.java to R.id.lblLanguage
        )
        // Home has no entry of its own, so entries[Home] is null and no entry is dimmed for it.
        for (caller in entries.keys + HomeActivity::class.java) {
            // The extra holds the simple class name, the same form Home sends in
            // headerOpensTheMenu.
            val menu = start(MenuActivity::class.java, Intent().putExtra("calling_class", caller.simpleName))
            for (id in entries.values) {
                // For caller ArActivity, only lblAr is dimmed: alpha 0.5 and not clickable; every
                // other entry keeps alpha 1 and stays clickable.
                val dimmed = entries[caller] == id
                assertEquals(if (dimmed) 0.5f else 1f, menu.findViewById<View>(id).alpha)
                assertEquals(!dimmed, menu.findViewById<View>(id).isClickable)
            }
        }
    }

    @Test
    fun languageTapDownloadsThatLanguageAndOpensHomeInIt() {
        cms()
        val screen = start(LanguageActivity::class.java)
        assertEquals(listOf("Scegli la lingua", "Italiano", "English"), screen.texts())
        // Child 1 is the second row, English, since the texts list Italiano before English.
        screen.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).performClick()
        TestSupport.waitForButtonDialog().getButton(BUTTON_POSITIVE).performClick()
        TestSupport.waitForStart(screen, HomeActivity::class.java)
        // The language screen finishes once Home has been started in the chosen language.
        assertTrue(screen.isFinishing)
        assertEquals("en", LanguageManager.getInstance().currentLanguage.code)
        // A new Home now shows the English texts.
        assertEquals(listOf("Car Museum", "A story of engines", "Audio guide", "AR", "Boutique"), start(HomeActivity::class.java).texts())
    }

    @Test
    fun languageStaysWhenItsDownloadFails() {
        withContent()
        // The download has already happened, so stopping the server makes only the new language's
        // download fail; server!! holds because withContent() has set it.
        server!!.stop()
        val screen = start(LanguageActivity::class.java)
        screen.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).performClick()
        // Home is still reached without any confirmation being tapped, but the current language
        // stays it.
        TestSupport.waitForStart(screen, HomeActivity::class.java)
        assertEquals("it", LanguageManager.getInstance().currentLanguage.code)
    }

    @Test
    fun infoOpensBookingDialerAndMap() {
        val info = start(InfoActivity::class.java)
        info.tap(R.id.btnBook)
        val book = info.started()!!
        // Comparing pairs checks the action and the data URI in one assertion: a view intent for
        // booking and a dial intent for the phone number.
        assertEquals(Intent.ACTION_VIEW to "https://booking.example/", book.action to book.dataString)
        info.tap(R.id.btnCall)
        val call = info.started()!!
        assertEquals(Intent.ACTION_DIAL to "tel:+39 000 0000000", call.action to call.dataString)
        info.opens(R.id.btnMap, MapsActivity::class.java)
    }

    /** Answers every call of a Play services delegate, recording it; interfaces get fakes in turn. */
    private fun <T> fake(type: Class<T>, calls: MutableList<Pair<String, Array<Any?>>>, answer: (String) -> Any? = { null }): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
            calls.add(m.name to (a ?: arrayOf()))
            // The call is recorded before answer runs, so an answer can read its own arguments as
            // calls.last().
            answer(m.name) ?: when {
                // A dynamic proxy may not return null for a primitive return type (it throws
                // NullPointerException), so boolean and int methods get false and 0.
                m.returnType == java.lang.Boolean.TYPE -> false
                m.returnType == Integer.TYPE -> 0
                // Interfaces returned by a delegate become fakes that share the same calls list,
                // so their calls are recorded too.
                m.returnType.isInterface -> fake(m.returnType, calls)
                else -> null
            }
        })

    @Test
    fun mapAddsTheGoogleMapThenFitsTheFourPinsAndOpensDirectionsFromAnInfoWindow() {
        // leaving the map screen before its map is added
        Robolectric.buildActivity(MapsActivity::class.java).setup().pause().stop().destroy()
        // Idling lets the destroyed screen's delayed work run; any exception thrown there would
        // fail the test.
        idleMainLooper(500, MILLISECONDS)
        val maps = start(MapsActivity::class.java)
        val fragment = maps.supportFragmentManager.findFragmentByTag("MapFragment") as MapFragment
        // The map fragment is not added during setup, only after a delay of up to 500 ms.
        assertNull(fragment.childFragmentManager.findFragmentById(R.id.mapContainer))
        idleMainLooper(500, MILLISECONDS)
        assertTrue(fragment.childFragmentManager.findFragmentById(R.id.mapContainer) is SupportMapFragment)
        // no Play services on this machine: the map fragment shows the library's notice
        assertTrue(maps.texts().single().contains("Google Play Services"))

        // what the map would hand to onMapReady, answered here in place of Play services
        val calls = mutableListOf<Pair<String, Array<Any?>>>()
        // Marker fakes in the order addMarker was called; pins[0] belongs to the first marker
        // added.
        val pins = mutableListOf<zzt>()
        // After these two calls, the factory calls the app makes are recorded in calls, which the
        // newLatLngBounds assertion below relies on.
        BitmapDescriptorFactory.zza(fake(zze::class.java, calls))
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate::class.java, calls))
        // For addMarker, the answer takes the MarkerOptions just recorded and returns a marker
        // fake whose getPosition gives that options' position; all other calls get the defaults
        // from fake.
        fragment.onMapReady(GoogleMap(fake(IGoogleMapDelegate::class.java, calls) { name ->
            if (name != "addMarker") null else {
                val options = calls.last().second[0] as MarkerOptions
                fake(zzt::class.java, calls) { if (it == "getPosition") options.position else null }.also { pins.add(it) }
            }
        }))
        val titles = calls.filter { it.first == "addMarker" }.map { (it.second[0] as MarkerOptions).title }
        // The first marker is the museum, followed by the three parking lots.
        assertEquals(listOf("Museo", "Parcheggio Fortuzzi", "Parcheggio Cimitero", "Parcheggio Turati"), titles)
        assertEquals(false, calls.single { it.first == "setMapToolbarEnabled" }.second[0])
        // Equality compares both corners: the museum's position (44.659167, 11.124972) lies on the
        // southern edge, between 11.121278 and 11.129944 in longitude.
        val bounds = LatLngBounds(LatLng(44.659167, 11.121278), LatLng(44.660556, 11.129944))
        assertEquals(bounds, calls.single { it.first == "newLatLngBounds" }.second[0])
        assertTrue(calls.any { it.first == "moveCamera" })

        // Takes the listener recorded for the named setter, invokes its only public method that
        // takes a single zzt, passing pins[0], and returns that method's result.
        val tap = { listener: String -> calls.single { it.first == listener }.second[0]!!.let { l ->
            l.javaClass.methods.single { it.parameterTypes.contentEquals(arrayOf(zzt::class.java)) }.apply { isAccessible = true }.invoke(l, pins[0]) } }
        // The marker click is consumed (true) and shows the marker's info window, which is the
        // last call recorded.
        assertEquals(true, tap("setOnMarkerClickListener"))
        assertEquals("showInfoWindow", calls.last().first)
        tap("setOnInfoWindowClickListener")
        // The info window click opens a maps search whose query is the museum's latitude and
        // longitude, separated by a comma and a space.
        assertEquals("https://www.google.com/maps/search/?api=1&query=44.659167, 11.124972", maps.started()!!.dataString)
        maps.tap(R.id.btnMenu)
        assertTrue(maps.isFinishing)
    }

    @Test
    fun privacyShowsItsTextInTheBundledFont() {
        val privacy = start(PrivacyActivity::class.java)
        val web = privacy.findViewById<WebView>(R.id.webViewPrivacy)
        val page = shadowOf(web).lastLoadDataWithBaseURL
        // The asset base URL lets the stylesheet's relative font path resolve inside the app's
        // assets.
        assertEquals("file:///android_asset/", page.baseUrl)
        assertTrue(page.data.contains("src: url(\"fonts/Roboto-Regular.ttf\")}body {font-family: CustomFont;"))
        assertTrue(page.data.endsWith("<body><h2>Privacy</h2><p>Testo segnaposto dell'informativa sulla privacy.</p></body>"))
        // open throws if the asset is missing, so this proves the font the page refers to is
        // bundled.
        privacy.assets.open("fonts/Roboto-Regular.ttf").close()
        assertTrue(web.settings.javaScriptEnabled)
        privacy.tap(R.id.btnMenu)
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun assistantLoadsItsPageWithJavaScript() {
        val assistant = start(AssistantActivity::class.java)
        val web = assistant.findViewById<WebView>(R.id.webView)
        // The assistant page is loaded by URL rather than as inline data.
        assertEquals("https://assistant.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // The assistant's own header hides the button that would open it again.
        assertEquals(View.GONE, assistant.findViewById<View>(R.id.btnAssistant).visibility)
        assistant.tap(R.id.btnMenu)
        assertTrue(assistant.isFinishing)
    }

    @Test
    fun nearMuseumTakesTheUserToTheMapsSearch() {
        // The screen is started as it would be from a notification, with IS_FROM_NOTIFICATION set
        // to true.
        val near = start(NearMuseumActivity::class.java, Intent().putExtra("IS_FROM_NOTIFICATION", true))
        assertEquals(listOf("Sei vicino al museo!", "Portami lì"), near.texts())
        near.tap(R.id.btnTakeMeThere)
        val maps = near.started()!!
        // The maps search uses the same museum coordinates and the same format as the map's info
        // window.
        assertEquals(Intent.ACTION_VIEW to "https://www.google.com/maps/search/?api=1&query=44.659167, 11.124972", maps.action to maps.dataString)
    }

    @Test
    fun locationIsAskedAtStartWithRationaleAndDenialOpensTheAppSettings() {
        // offline, so the splash's content check ends at once and leaves no request to later tests
        shadowOf(TestSupport.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = start(SplashActivity::class.java)
        // The splash asks for fine location as soon as it starts.
        val asked = shadowOf(splash).lastRequestedPermission
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), asked.requestedPermissions)
        // Denying the permission and idling brings up a snackbar with the rationale text and a
        // settings action.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        idleMainLooper()
        assertTrue(splash.texts().contains("La posizione serve per avvisarti quando sei vicino al museo"))
        splash.opensFromSnackbar("Impostazioni")
        // The splash can start other screens as well, so intents are taken until the app-details
        // settings one appears; first throws if it never comes.
        val settings = generateSequence { splash.started() }.first { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        assertEquals("package:" + splash.packageName, settings.dataString)

        // With the rationale flag set, a new splash does not ask straight away; it shows the
        // snackbar, and its OK action makes the request.
        shadowOf(TestSupport.app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        val again = start(SplashActivity::class.java)
        assertNull(shadowOf(again).lastRequestedPermission)
        idleMainLooper()
        again.opensFromSnackbar("OK")
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), shadowOf(again).lastRequestedPermission.requestedPermissions)
    }

    private fun Activity.opensFromSnackbar(action: String) {
        // The action button is looked up by Material's snackbar_action id, because the snackbar is
        // not part of the screen's own layout.
        val button = findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals(action, button.text.toString())
        button.performClick()
    }
}

/** Robolectric's ViewAnimator keeps its own shown child apart from the one ViewSwitcher fills next: run the real one. */
@Implements(ViewAnimator::class)
class RealViewAnimator : ShadowViewGroup()
