package com.dallatix.virtuallyyours.core.models

import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.str

/** A content sheet; its items (in order) are the inputs of further relations. */
class Sheet(val id: Long, val uuid: String) {

    val sheetItemList: List<SheetItem> by lazy {
        Db.query("SELECT id FROM sheet_item WHERE sheet_id = ? ORDER BY position", id) { SheetItem(it.getLong(0)) }
    }

    /** Texts and media in the current language. */
    val toLanguage: LocalizedText by lazy {
        LocalizedText.load("SELECT title, subtitle, description, media_id FROM sheet_text WHERE sheet_id = ? AND language_id = ?", id)
    }

    object QueryManager {
        fun getSheet(id: Long): Sheet? =
            Db.query("SELECT id, uuid FROM sheet WHERE id = ?", id) { Sheet(it.getLong(0), it.str(1)) }.firstOrNull()
    }
}

data class SheetItem(val id: Long)
