/*
 * toVirtually turns Gson-parsed CMS content into rows inside one Db.transaction. It writes the
 * path row, calls Db.deletePathRows, then writes sheets, galleries, POIs, QR codes and relations,
 * with store resolving each media to a media_file id by uuid. allMedia feeds UpdateHandler's
 * download and clean-up lists.
 */
package com.dallatix.virtuallyyours.cms.jsonmodels

import com.dallatix.virtuallyyours.cms.support.getLastPathSegment
import com.dallatix.virtuallyyours.core.support.Db

/** One whole path of one language as the CMS sends it (Gson-parsed). Item order = position. */
data class PathFull(
    val id: Long = 0,
    val uuid: String = "",
    val tag: String = "",
    val sheets: List<SheetJson> = emptyList(),
    val galleries: List<GalleryJson> = emptyList(),
    val pois: List<PoiJson> = emptyList(),
    val qrCodes: List<QrCodeJson> = emptyList(),
    val relations: List<RelationJson> = emptyList()
) {
    /**
     * Every field has a default, so Kotlin generates a no-argument constructor. Gson uses that
     * constructor, and fields missing from the JSON keep these defaults.
     */
    data class SheetJson(
        val id: Long = 0, val uuid: String = "", val title: String? = null, val subtitle: String? = null,
        val description: String? = null, val media: MediaFileJson? = null, val items: List<ItemJson> = emptyList()
    )

    /**
     * Each item is written as a sheet_item row whose position is its index in items.
     */
    data class ItemJson(val id: Long = 0, val uuid: String? = null)

    data class GalleryJson(val id: Long = 0, val uuid: String = "", val tag: String = "", val items: List<GalleryItemJson> = emptyList())

    data class GalleryItemJson(
        val id: Long = 0, val title: String? = null, val subtitle: String? = null,
        val description: String? = null, val media: MediaFileJson? = null
    )

    data class PoiJson(val id: Long = 0, val categories: List<CategoryJson> = emptyList())

    data class CategoryJson(val id: Long = 0, val tag: String = "")

    data class QrCodeJson(val id: Long = 0, val scanInfo: String = "")

    /**
     * inputType, inputId and poiId may be null in the JSON and are passed to Db.exec as null.
     */
    data class RelationJson(
        val id: Long = 0, val entryPoint: Boolean = false, val inputType: String? = null, val inputId: Long? = null,
        val outputType: String = "", val outputId: Long = 0, val poiId: Long? = null
    )

    /** Every media of the path's sheets and gallery items. */
    internal fun allMedia(): List<MediaFileJson> =
        sheets.mapNotNull { it.media } + galleries.flatMap { g -> g.items.mapNotNull { it.media } }

    /**
     * Writes the path for [languageId]: its structure is replaced, its texts in that language
     * written (other languages' texts stay), its media added or updated by uuid.
     */
    fun toVirtually(languageId: Long) = Db.transaction {
        // Db.deletePathRows runs after the path row is written and before every child insert, so
        // it cannot remove rows written by this call.
        Db.exec("INSERT OR REPLACE INTO path(id, uuid, tag) VALUES(?, ?, ?)", id, uuid, tag)
        Db.deletePathRows(id)
        for (s in sheets) {
            Db.exec("INSERT OR REPLACE INTO sheet(id, uuid, path_id) VALUES(?, ?, ?)", s.id, s.uuid, id)
            // store runs before this insert to supply media_id; a sheet without media gets null.
            Db.exec(
                "INSERT OR REPLACE INTO sheet_text(sheet_id, language_id, title, subtitle, description, media_id) VALUES(?, ?, ?, ?, ?, ?)",
                s.id, languageId, s.title, s.subtitle, s.description, s.media?.let { store(it) }
            )
            // position is the index in items, so the first item gets 0 and the third gets 2.
            s.items.forEachIndexed { i, item ->
                Db.exec("INSERT OR REPLACE INTO sheet_item(id, sheet_id, position) VALUES(?, ?, ?)", item.id, s.id, i.toLong())
            }
        }
        for (g in galleries) {
            Db.exec("INSERT OR REPLACE INTO gallery(id, uuid, tag, path_id) VALUES(?, ?, ?, ?)", g.id, g.uuid, g.tag, id)
            // Gallery items are numbered the same way, by index within their gallery.
            g.items.forEachIndexed { i, item ->
                Db.exec("INSERT OR REPLACE INTO gallery_item(id, gallery_id, position) VALUES(?, ?, ?)", item.id, g.id, i.toLong())
                // Only the text for languageId is written here; rows for other languages are left
                // untouched.
                Db.exec(
                    "INSERT OR REPLACE INTO gallery_item_text(item_id, language_id, title, subtitle, description, media_id) VALUES(?, ?, ?, ?, ?, ?)",
                    item.id, languageId, item.title, item.subtitle, item.description, item.media?.let { store(it) }
                )
            }
        }
        for (p in pois) {
            Db.exec("INSERT OR REPLACE INTO poi(id, path_id) VALUES(?, ?)", p.id, id)
            for (c in p.categories) {
                // A category row is shared, so each POI listing it rewrites the tag, and the last
                // one written wins.
                Db.exec("INSERT OR REPLACE INTO category_poi(id, tag) VALUES(?, ?)", c.id, c.tag)
                Db.exec("INSERT OR REPLACE INTO poi_category(poi_id, category_id) VALUES(?, ?)", p.id, c.id)
            }
        }
        for (q in qrCodes) {
            Db.exec("INSERT OR REPLACE INTO qr_code(id, scan_info, path_id) VALUES(?, ?, ?)", q.id, q.scanInfo, id)
        }
        for (r in relations) {
            Db.exec(
                "INSERT OR REPLACE INTO relation(id, path_id, entry_point, input_type, input_id, output_type, output_id, poi_id) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
                r.id, id, if (r.entryPoint) 1L else 0L, r.inputType, r.inputId, r.outputType, r.outputId, r.poiId
            )
        }
    }

    /**
     * Returns the media_file id for the media's uuid. An unknown uuid is inserted and its new id
     * read back. A known uuid keeps its id, and its file name, url and size are rewritten only
     * when the url differs.
     */
    private fun store(media: MediaFileJson): Long {
        val fileName = getLastPathSegment(media.url)
        val found = Db.query("SELECT id, url FROM media_file WHERE uuid = ?", media.uuid) { Pair(it.getLong(0), it.getString(1)) }
            .firstOrNull()
        if (found == null) {
            Db.exec("INSERT INTO media_file(uuid, file_name, url, size) VALUES(?, ?, ?, ?)", media.uuid, fileName, media.url, media.size)
            // The new id is read back by uuid; first() throws if no row is found.
            return Db.query("SELECT id FROM media_file WHERE uuid = ?", media.uuid) { it.getLong(0) }.first()
        }
        // With the same url but a new size nothing is written, so the stored size stays as it was.
        if (found.second != media.url) {
            Db.exec("UPDATE media_file SET file_name = ?, url = ?, size = ? WHERE id = ?", fileName, media.url, media.size, found.first)
        }
        return found.first
    }
}
