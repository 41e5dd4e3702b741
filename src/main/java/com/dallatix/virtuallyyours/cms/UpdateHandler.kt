package com.dallatix.virtuallyyours.cms

import com.dallatix.virtuallyyours.cms.jsonmodels.MediaFileJson
import com.dallatix.virtuallyyours.cms.jsonmodels.PathFull
import com.dallatix.virtuallyyours.cms.jsonmodels.PathListJson
import com.dallatix.virtuallyyours.cms.support.getExtension
import com.dallatix.virtuallyyours.core.models.MediaFile
import com.dallatix.virtuallyyours.core.models.Path
import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursDb
import java.io.File

/** Media diffs between the store and the CMS, and the DB clean-ups an update needs. */
object UpdateHandler {

    private val contents: File
        get() = VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath

    /** Every media of every language's full paths, distinct by uuid (first seen wins). */
    @Suppress("UNUSED_PARAMETER")
    fun getAllMediaFromJson(pathLists: Map<String, PathListJson>, pathFulls: Map<String, List<PathFull>>): List<MediaFileJson> =
        pathFulls.values.flatten().flatMap { it.allMedia() }.distinctBy { it.uuid }

    /** CMS media not stored under its uuid, stored with another url, or whose "uuid.ext" file is missing. */
    fun getAllMediaToDownload(stored: List<MediaFile>, fromCMS: List<MediaFileJson>): ArrayList<MediaFileJson> {
        val byUuid = stored.associateBy { it.uuid }
        val dir = contents
        return fromCMS.filterTo(ArrayList()) { m ->
            byUuid[m.uuid]?.pathUrl != m.url || !File(dir, "${m.uuid}.${getExtension(m.url)}").exists()
        }
    }

    /** Stored media whose uuid the CMS no longer sends, or sends with another url. */
    fun getAllMediaToDelete(stored: List<MediaFile>, fromCMS: List<MediaFileJson>): ArrayList<MediaFile> {
        val urls = fromCMS.associate { it.uuid to it.url }
        return stored.filterTo(ArrayList()) { urls[it.uuid] != it.pathUrl }
    }

    /** Empties every content table (languages stay). */
    fun deleteAll() = Db.transaction { VirtuallyYoursDb.CONTENT_TABLES.forEach { Db.exec("DELETE FROM $it") } }

    /**
     * One language's media to download: those of [pathFull], plus stored media whose file is
     * missing (so deleted files come back even when no path changed).
     */
    @Suppress("UNUSED_PARAMETER")
    fun getMediaFileToDownload(pathListJson: PathListJson, pathFull: List<PathFull>): ArrayList<MediaFileJson> {
        val stored = MediaFile.QueryManager.getAllMedia()
        val fromCMS = pathFull.flatMap { it.allMedia() }.distinctBy { it.uuid }.toMutableList()
        val sent = fromCMS.map { it.uuid }.toSet()
        stored.filter { it.uuid !in sent }.mapTo(fromCMS) { MediaFileJson(it.uuid, it.pathUrl, it.size) }
        return getAllMediaToDownload(stored, fromCMS)
    }

    /**
     * Before one language's update: drops from [pathFull] and from the DB the paths no longer in
     * [pathListJson], texts of languages not in [availableLanguages] and orphan texts; deletes and
     * returns the media rows no text references and [pathFull] does not use (their files are the
     * caller's to delete).
     */
    fun normalizeDB(pathListJson: PathListJson, pathFull: ArrayList<PathFull>, availableLanguages: ArrayList<Long>): List<MediaFile> =
        Db.transaction {
            val listed = pathListJson.paths.map { it.uuid }.toSet()
            pathFull.removeAll { it.uuid !in listed }
            for (path in Path.QueryManager.getPaths()) {
                if (path.uuid !in listed) {
                    Db.deletePathRows(path.id)
                    Db.exec("DELETE FROM path WHERE id = ?", path.id)
                }
            }
            if (availableLanguages.isNotEmpty()) {
                val marks = availableLanguages.joinToString(", ") { "?" }
                for (table in listOf("path_text", "sheet_text", "gallery_item_text")) {
                    Db.exec("DELETE FROM $table WHERE language_id NOT IN ($marks)", *availableLanguages.toTypedArray())
                }
            }
            Db.deleteOrphanTexts()
            val used = pathFull.flatMap { it.allMedia() }.map { it.uuid }.toSet()
            val unused = Db.query(
                "SELECT id, uuid, file_name, url, size FROM media_file WHERE " +
                    "id NOT IN (SELECT media_id FROM sheet_text WHERE media_id IS NOT NULL) AND " +
                    "id NOT IN (SELECT media_id FROM gallery_item_text WHERE media_id IS NOT NULL)"
            ) { MediaFile.QueryManager.read(it) }.filter { it.uuid !in used }
            unused.forEach { Db.exec("DELETE FROM media_file WHERE id = ?", it.id) }
            unused
        }
}
