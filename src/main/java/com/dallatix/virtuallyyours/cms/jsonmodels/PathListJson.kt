package com.dallatix.virtuallyyours.cms.jsonmodels

import android.content.Context
import com.dallatix.virtuallyyours.core.support.Db

/** The CMS path list of one language (Gson-parsed; defaults give Gson a no-arg constructor). */
data class PathListJson(val lastUpdate: String = "", val paths: List<PathJson> = emptyList()) {

    data class PathJson(val id: Long = 0, val uuid: String = "", val tag: String = "", val lastContentUpdate: String = "")

    /** Writes the paths and, for [languageId], each path's last content update. */
    fun toVirtually(languageId: Long) = Db.transaction {
        for (p in paths) {
            Db.exec("INSERT OR REPLACE INTO path(id, uuid, tag) VALUES(?, ?, ?)", p.id, p.uuid, p.tag)
            Db.exec(
                "INSERT OR REPLACE INTO path_text(path_id, language_id, last_update) VALUES(?, ?, ?)",
                p.id, languageId, p.lastContentUpdate
            )
        }
    }

    /** The last update applied per language, kept in shared preferences. */
    companion object {
        private fun key(langCode: String) = "lastUpdate_$langCode"

        fun getLastUpdate(context: Context, langCode: String): String? = Db.prefs(context).getString(key(langCode), null)

        fun setLastUpdate(context: Context, lastUpdate: String, langCode: String) =
            Db.prefs(context).edit().putString(key(langCode), lastUpdate).apply()

        fun removeLastUpdate(context: Context, langCode: String) = Db.prefs(context).edit().remove(key(langCode)).apply()
    }
}
