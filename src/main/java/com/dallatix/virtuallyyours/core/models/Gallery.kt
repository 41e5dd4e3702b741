/*
 * Loads a gallery row by id and, lazily on first read, its item ids sorted by position. Each item
 * lazily loads its texts and media through LocalizedText.load, using whichever language is current
 * at that first read.
 */
package com.dallatix.virtuallyyours.core.models

import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.str

/** A tagged gallery of items, in order. */
class Gallery(val id: Long, val uuid: String, val tag: String) {

    /**
     * Queried once per instance, so gallery_item rows written later are not seen by it.
     */
    val galleryItemList: List<GalleryItem> by lazy {
        Db.query("SELECT id FROM gallery_item WHERE gallery_id = ? ORDER BY position", id) { GalleryItem(it.getLong(0)) }
    }

    object QueryManager {
        fun getGallery(id: Long): Gallery? =
            Db.query("SELECT id, uuid, tag FROM gallery WHERE id = ?", id) {
                Gallery(it.getLong(0), it.str(1), it.str(2))
            }.firstOrNull()
    }
}

class GalleryItem(val id: Long) {

    /** Texts and media in the current language. */
    val toLanguage: LocalizedText by lazy {
        LocalizedText.load("SELECT title, subtitle, description, media_id FROM gallery_item_text WHERE item_id = ? AND language_id = ?", id)
    }
}
