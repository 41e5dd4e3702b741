/*
 * Exercises the content download that the splash screen starts, against CMS servers that serve a
 * content folder. Dialogs are checked by their texts, media files on disk are checked against the
 * sizes stored in the database, and each language has a last-update marker. newerCms copies the
 * content folder into a temporary directory, lets the test edit it, starts a server on it and
 * saves its URL under DownloadFragment's preference key. next waits for a dialog with buttons, and
 * click presses a button and idles the main looper so the reaction runs before the next check. The
 * cases covered are the first download, refusal, no network, an unreachable server, too little
 * space and an update stopped after it began.
 */
package com.dallatix.lamborghini

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import cmsserver.CmsServer
import com.dallatix.lamborghini.activity.HomeActivity
import com.dallatix.lamborghini.activity.InfoActivity
import com.dallatix.lamborghini.activity.SplashActivity
import com.dallatix.lamborghini.fragments.DownloadFragment
import com.dallatix.lamborghini.support.AppPreference
import com.dallatix.utilities.FileSystemUtilities
import com.dallatix.utilities.PreferenceHelper
import com.dallatix.virtuallyyours.cms.jsonmodels.PathListJson
import com.dallatix.virtuallyyours.core.models.Language
import com.dallatix.virtuallyyours.core.models.MediaFile
import com.dallatix.virtuallyyours.core.models.Sheet
import com.dallatix.virtuallyyours.core.support.LanguageManager
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContentDownloadTest {
    /**
     * JUnit creates the folders under this rule for each test and deletes them afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = TestSupport.app
    /**
     * Resolved on each read from the configurator singleton, so it follows whatever configuration
     * the app set up.
     */
    private val contents get() = VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath
    /**
     * A sibling of the contents folder. The tests expect it to exist only while an update is under
     * way.
     */
    private val backup get() = File(contents.parentFile, "contents_backup")

    private fun start(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Index 0 is the dialog title; the message and button labels follow.
     */
    private fun text(dialog: Dialog) = TestSupport.texts(dialog.window!!.decorView)

    /** A CMS stand-in on a fresh copy of the content (new timestamps: an update is due), [edit]ed first. */
    private fun newerCms(edit: (File) -> Unit = {}): CmsServer {
        val dir = tmp.newFolder()
        File("stubs/cmsserver/content").copyRecursively(dir)
        edit(dir)
        val server = CmsServer(dir)
        // commit writes synchronously, so the splash started next already reads the new URL.
        PreferenceHelper.defaultPrefs(app).edit().putString(DownloadFragment.CMS_URL, server.start()).commit()
        return server
    }

    /** Waits for the next dialog with buttons and checks its title. */
    private fun next(title: String): AlertDialog = TestSupport.waitForButtonDialog().also { assertEquals(title, text(it)[0]) }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Keeps the media whose file in the contents folder has exactly the size recorded in the
     * database. A missing file has length 0, so it drops out unless its recorded size is also 0.
     */
    private fun stored() = MediaFile.QueryManager.getAllMedia().filter { File(contents, it.fileName).length() == it.size }

    @Test
    fun firstStartDownloadsBothLanguagesWithProgressThenNextStartFindsNoUpdate() {
        val server = TestSupport.startCms()
        val splash = start()
        // The first start finds no content, so the size dialog appears.
        val sizeDialog = next("Aggiornamento contenuti")
        val media = File("stubs/cmsserver/content/media").listFiles()!!
        // The expected message quotes the summed size of every media file, formatted by the app's
        // own helper with SI units.
        val size = FileSystemUtilities.humanReadableByteCount(media.sumOf { it.length() }, true)
        assertEquals("Sono disponibili nuovi contenuti ($size). Scaricarli ora?", text(sizeDialog)[1])
        click(sizeDialog, BUTTON_POSITIVE)
        // Exactly one progress dialog is shown. By the time Home starts it is closed and stands at
        // 100.
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().single()
        TestSupport.waitForStart(splash, HomeActivity::class.java)
        assertFalse(progress.isShowing)
        assertEquals(100, progress.progress)

        // every media on disk under its stored name, texts of both languages, last update of each
        assertEquals(media.size, stored().size)
        // Switching LanguageManager's current language selects which translation toLanguage
        // returns. Sheet 11's title in each language shows that both were stored.
        for ((code, title) in listOf("it" to "Museo dell'Automobile", "en" to "Car Museum")) {
            LanguageManager.getInstance().currentLanguage = Language.QueryManager.getLanguage(code)!!
            assertEquals(title, Sheet.QueryManager.getSheet(11)!!.toLanguage.title)
            assertNotNull(PathListJson.getLastUpdate(app, code))
        }
        // Restores Italian so the second start below runs in the language the test began with.
        LanguageManager.getInstance().currentLanguage = Language.QueryManager.getLanguage("it")!!

        // the next start: no size dialog, no download, Home again
        val shown = ShadowDialog.getShownDialogs().size
        TestSupport.waitForStart(start(), HomeActivity::class.java)
        assertTrue(ShadowDialog.getShownDialogs().drop(shown).none {
            it is ProgressDialog || it is AlertDialog && it.getButton(BUTTON_NEGATIVE)?.visibility == View.VISIBLE
        })
        server.stop()
    }

    @Test
    fun withoutContentCancelNoNetworkAndCmsDownBlockWithContentCmsDownOnlyToasts() {
        val server = TestSupport.startCms()
        val splash = start()
        // Refusing the update while no content exists leads to the blocking dialog. Its neutral
        // Riprova offers the update again, and its negative Annulla ends on InfoActivity.
        click(next("Aggiornamento contenuti"), BUTTON_NEGATIVE)
        val blocking = next("Download necessario")
        assertEquals(listOf("Per usare l'app è necessario scaricare i contenuti.", "Riprova", "Annulla"), text(blocking).drop(1))
        click(blocking, BUTTON_NEUTRAL)
        click(next("Aggiornamento contenuti"), BUTTON_NEGATIVE)
        click(next("Download necessario"), BUTTON_NEGATIVE)
        TestSupport.waitForStart(splash, InfoActivity::class.java)

        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = shadowOf(manager)
        val connected = manager.activeNetworkInfo
        // With no active network the check cannot run, so the start blocks. With the network back
        // but the server stopped, it blocks again.
        network.setActiveNetworkInfo(null)
        start()
        next("Download necessario").dismiss()
        network.setActiveNetworkInfo(connected)
        server.stop()
        start()
        next("Download necessario")

        // Once content exists from a server that is then stopped, the failed check only shows a
        // toast and Home opens.
        val other = TestSupport.startCms()
        TestSupport.downloadContent(other)
        other.stop()
        TestSupport.waitForStart(start(), HomeActivity::class.java)
        assertEquals("Impossibile verificare gli aggiornamenti", ShadowToast.getTextOfLatestToast())
        // a language without its last update: the content is not whole, so the error blocks
        PathListJson.removeLastUpdate(app, "en")
        start()
        next("Download necessario")
    }

    @Test
    fun notEnoughSpaceWarnsAndLeavesTheContentAsItWas() {
        TestSupport.downloadContent(TestSupport.startCms())
        val before = stored()
        newerCms { dir ->
            // a media larger than the free space (a sparse file takes no room)
            RandomAccessFile(File(dir, "media/car1.png"), "rw").use {
                // The file is grown to the free space plus 1L shl 30 bytes, one gibibyte, so the
                // announced size cannot fit.
                it.setLength(FileSystemUtilities.getAvailableSpace(contents) + (1L shl 30))
            }
        }
        val splash = start()
        click(next("Aggiornamento contenuti"), BUTTON_POSITIVE)
        var warning = next("Attenzione")
        assertEquals(listOf("Spazio insufficiente sul dispositivo", "Annulla", "Riprova"), text(warning).drop(1))
        // The warning comes before anything is touched: the media are unchanged, and there is no
        // backup folder and no update-started flag.
        assertEquals(before, stored())
        assertFalse(backup.exists() || AppPreference.getVirtuallyCmsUpdateStarted())

        // The positive Riprova runs the check again. Waiting for a different latest dialog makes
        // sure the next warning is a new one and not the one already handled.
        click(warning, BUTTON_POSITIVE)
        TestSupport.waitFor { ShadowDialog.getLatestDialog() !== warning }
        warning = next("Attenzione")
        // The negative Annulla goes on to Home with the old content intact.
        click(warning, BUTTON_NEGATIVE)
        TestSupport.waitForStart(splash, HomeActivity::class.java)
        assertEquals(before, stored())
    }

    @Test
    fun updateStoppedAfterItsDownloadBeganIsRestoredThenCheckedAfresh() {
        TestSupport.downloadContent(TestSupport.startCms())
        val before = stored()
        val newer = newerCms()
        start()
        val sizeDialog = next("Aggiornamento contenuti")
        // the CMS goes away as the download begins: flag set, backup taken, old content gone, no DB write
        newer.stop()
        click(sizeDialog, BUTTON_POSITIVE)
        // The flag is set, the old content has been moved aside into the backup folder, and the
        // media table has been emptied.
        assertTrue(AppPreference.getVirtuallyCmsUpdateStarted())
        assertTrue(backup.isDirectory)
        assertTrue(MediaFile.QueryManager.getAllMedia().isEmpty())
        assertTrue(before.none { File(contents, it.fileName).exists() })

        // the next start restores the backup, then checks afresh
        newerCms()
        start()
        next("Aggiornamento contenuti")
        // The restored media match the earlier set exactly, and both the backup folder and the
        // flag are cleared.
        assertEquals(before, stored())
        assertFalse(backup.exists() || AppPreference.getVirtuallyCmsUpdateStarted())
    }
}
