package com.dallatix.virtuallyyours.core.models

import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.longOrNull
import com.dallatix.virtuallyyours.core.support.str

/** The text row of a sheet or gallery item in one language; empty when missing. */
data class LocalizedText(
    val title: String = "",
    val subtitle: String = "",
    val description: String = "",
    val mediaFile: MediaFile? = null
) {
    internal companion object {
        /** [sql] selects title, subtitle, description, media_id by owner id and language id. */
        fun load(sql: String, ownerId: Long): LocalizedText {
            val row = Db.query(sql, ownerId, Db.languageId()) { c ->
                Pair(LocalizedText(c.str(0), c.str(1), c.str(2)), c.longOrNull(3))
            }.firstOrNull() ?: return LocalizedText()
            return row.first.copy(mediaFile = row.second?.let { MediaFile.QueryManager.getMediaFile(it) })
        }
    }
}
