/*
 * Runs the app's CMS update twice against a local server that serves a temporary copy of the
 * content folder, so that editing files does not touch the shared copy. Before each round, stamp
 * sets the language files' modification times far in the future, so they become each language's
 * newest publication. The first round downloads everything, and each stored lastUpdate must equal
 * that language's stamp. The second round renames one media file, changes one uuid and deletes one
 * local file, then checks the size offered, the stored media and the files left on disk. Each
 * round ends by checking that nothing more is offered.
 */
package com.dallatix.virtuallyyours

import cmsserver.CmsServer
import com.dallatix.lamborghini.TestSupport
import com.dallatix.virtuallyyours.cms.UpdateStatus
import com.dallatix.virtuallyyours.cms.jsonmodels.PathListJson
import com.dallatix.virtuallyyours.core.models.MediaFile
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Read anew each time from the configurator: the folder where downloaded media are stored.
     */
    private val contents get() = VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath

    @Test
    fun updateFetchesNewMovedAndMissingMediaDropsOldOnesAndKeepsTheLastUpdatePerLanguage() {
        val dir = tmp.newFolder()
        File("stubs/cmsserver/content").copyRecursively(dir)
        val media = File(dir, "media")
        // the CMS publishes it and en a day apart; each language's lastUpdate is its own publication
        fun stamp(day: Long) = listOf("it", "en").map { code ->
            val time = Instant.parse("2100-01-01T00:00:00Z").plus(day + if (code == "en") 1 else 0, DAYS)
            // stamp(0) gives it 2100-01-01T00:00:00Z and en 2100-01-02T00:00:00Z; whole-second
            // instants print the same way the server formats them, so the strings can be compared
            // directly.
            File(dir, "$code.json").setLastModified(time.toEpochMilli())
            time.toString()
        }
        val url = CmsServer(dir).start()
        var times = stamp(0)
        assertEquals(UpdateStatus.UPDATED, TestSupport.update(url).second)
        assertEquals(times, listOf("it", "en").map { PathListJson.getLastUpdate(TestSupport.app, it) })
        // An unchanged server offers nothing, so no size is reported.
        assertEquals(Pair(null, UpdateStatus.NOUPDATEAVAILABLE), TestSupport.update(url))

        // car1's image moves to another url, car2's gets a new uuid, car3's audio file is lost here
        for (code in listOf("it", "en")) {
            val json = File(dir, "$code.json")
            json.writeText(json.readText().replace("car1.png", "car1-v2.png").replace("\"m-car2\"", "\"m-car2-v2\""))
        }
        File(media, "car1.png").renameTo(File(media, "car1-v2.png"))
        // Only the local copy is removed, so the update has to notice the missing file and fetch
        // it again.
        File(contents, "m-car3-audio.wav").delete()
        // stamp(10) moves it to 2100-01-11 and en to 2100-01-12.
        times = stamp(10)
        // The size offered must be exactly these three files: the moved one, the one under its new
        // uuid and the lost one. Media that did not change add nothing.
        val size = listOf("car1-v2.png", "car2.png", "car3-audio.wav").sumOf { File(media, it).length() }
        assertEquals(Pair(size, UpdateStatus.UPDATED), TestSupport.update(url))
        val stored = MediaFile.QueryManager.getAllMedia()
        // The test expects 15 stored media whose file on disk has the recorded size, none of them
        // under the old car2 uuid.
        assertEquals(15, stored.count { File(contents, it.fileName).length() == it.size && it.uuid != "m-car2" })
        // The contents folder holds exactly the stored files, so media that are no longer
        // referenced have been deleted.
        assertEquals(stored.map { it.fileName }.sorted(), contents.list()!!.sorted())
        assertEquals(times, listOf("it", "en").map { PathListJson.getLastUpdate(TestSupport.app, it) })
        assertEquals(Pair(null, UpdateStatus.NOUPDATEAVAILABLE), TestSupport.update(url))
    }
}
