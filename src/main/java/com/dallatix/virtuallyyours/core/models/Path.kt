package com.dallatix.virtuallyyours.core.models

import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.str

/** A visit path. */
data class Path(val id: Long, val uuid: String, val tag: String) {

    /** Per-language row: [lastUpdate] is the path's lastContentUpdate in that language. */
    data class Text(val lastUpdate: String?)

    /** The row of the current language (lastUpdate null when missing). */
    val toLanguage: Text by lazy {
        Db.query("SELECT last_update FROM path_text WHERE path_id = ? AND language_id = ?", id, Db.languageId()) {
            Text(it.getString(0))
        }.firstOrNull() ?: Text(null)
    }

    object QueryManager {
        fun getPaths(): List<Path> =
            Db.query("SELECT id, uuid, tag FROM path ORDER BY id") { Path(it.getLong(0), it.str(1), it.str(2)) }

        /** The path with [tag]; an empty one (id -1, nothing related) when none. */
        fun getPathFromTag(tag: String): Path =
            Db.query("SELECT id, uuid, tag FROM path WHERE tag = ? ORDER BY id", tag) {
                Path(it.getLong(0), it.str(1), it.str(2))
            }.firstOrNull() ?: Path(-1, "", tag)
    }
}
