package com.dallatix.virtuallyyours.core.models

import android.database.Cursor
import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.str

/** A content language: [code] is the ISO 639 code, [description] its name in itself. */
data class Language(val id: Long, val code: String, val description: String) {

    object QueryManager {
        private fun read(c: Cursor) = Language(c.getLong(0), c.str(1), c.str(2))

        fun getLanguage(code: String?): Language? = code?.let {
            Db.query("SELECT id, code, description FROM language WHERE code = ?", it) { c -> read(c) }.firstOrNull()
        }

        /** Every language in the DB, in insertion order. */
        fun getAllAvailableLanguages(): ArrayList<Language> =
            ArrayList(Db.query("SELECT id, code, description FROM language ORDER BY id") { read(it) })

        internal fun addLanguage(code: String, description: String) =
            Db.exec("INSERT OR IGNORE INTO language(code, description) VALUES(?, ?)", code, description)
    }
}
