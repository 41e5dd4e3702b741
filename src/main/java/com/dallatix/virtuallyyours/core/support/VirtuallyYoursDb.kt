/*
 * Defines the SQLite schema of the content store and Db, the helper every model uses to read and
 * write it. Db reaches the open helper through VirtuallyYoursConfigurator.getInstance, so init
 * must run before any query. languageId follows LanguageManager's current language. prefs returns
 * the single preferences file that holds status, language and last-update keys. deletePathRows
 * leaves text rows behind, and deleteOrphanTexts removes them once their owners are gone.
 */
package com.dallatix.virtuallyyours.core.support

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The content store: one SQLite file in the app's databases folder. Ids come from the CMS. */
internal class VirtuallyYoursDb(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    init {
        // Rollback journal: between transactions the single DB file is whole, so BackupManager can copy it.
        setWriteAheadLoggingEnabled(false)
    }

    override fun onCreate(db: SQLiteDatabase) = SCHEMA.forEach { db.execSQL(it) }

    /**
     * Keeps no data. Every content table and language are dropped and recreated empty, so after a
     * VERSION bump the languages and all content must be written again.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        (CONTENT_TABLES + "language").forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
        onCreate(db)
    }

    companion object {
        const val NAME = "virtuallyyours.db"
        /**
         * Raising this makes the next open of an existing file run onUpgrade.
         */
        private const val VERSION = 1

        /** Every table but language; UpdateHandler.deleteAll empties them. */
        val CONTENT_TABLES = listOf(
            "path", "path_text", "sheet", "sheet_text", "sheet_item", "gallery", "gallery_item",
            "gallery_item_text", "media_file", "poi", "poi_category", "category_poi", "qr_code", "relation"
        )

        /**
         * Only language and media_file generate their own ids. The other tables take the CMS id as
         * given, and writers such as PathListJson use INSERT OR REPLACE keyed on it. language.code
         * is UNIQUE, so addLanguage's INSERT OR IGNORE keeps the first description.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE language(id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL UNIQUE, description TEXT NOT NULL)",
            "CREATE TABLE path(id INTEGER PRIMARY KEY, uuid TEXT NOT NULL, tag TEXT)",
            "CREATE TABLE path_text(path_id INTEGER NOT NULL, language_id INTEGER NOT NULL, last_update TEXT, PRIMARY KEY(path_id, language_id))",
            "CREATE TABLE sheet(id INTEGER PRIMARY KEY, uuid TEXT, path_id INTEGER NOT NULL)",
            "CREATE TABLE sheet_text(sheet_id INTEGER NOT NULL, language_id INTEGER NOT NULL, title TEXT, subtitle TEXT, description TEXT, media_id INTEGER, PRIMARY KEY(sheet_id, language_id))",
            "CREATE TABLE sheet_item(id INTEGER PRIMARY KEY, sheet_id INTEGER NOT NULL, position INTEGER NOT NULL)",
            "CREATE TABLE gallery(id INTEGER PRIMARY KEY, uuid TEXT, tag TEXT, path_id INTEGER NOT NULL)",
            "CREATE TABLE gallery_item(id INTEGER PRIMARY KEY, gallery_id INTEGER NOT NULL, position INTEGER NOT NULL)",
            "CREATE TABLE gallery_item_text(item_id INTEGER NOT NULL, language_id INTEGER NOT NULL, title TEXT, subtitle TEXT, description TEXT, media_id INTEGER, PRIMARY KEY(item_id, language_id))",
            "CREATE TABLE media_file(id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE, file_name TEXT NOT NULL, url TEXT NOT NULL, size INTEGER NOT NULL)",
            "CREATE TABLE poi(id INTEGER PRIMARY KEY, path_id INTEGER NOT NULL)",
            "CREATE TABLE poi_category(poi_id INTEGER NOT NULL, category_id INTEGER NOT NULL, PRIMARY KEY(poi_id, category_id))",
            "CREATE TABLE category_poi(id INTEGER PRIMARY KEY, tag TEXT NOT NULL)",
            "CREATE TABLE qr_code(id INTEGER PRIMARY KEY, scan_info TEXT NOT NULL, path_id INTEGER NOT NULL)",
            "CREATE TABLE relation(id INTEGER PRIMARY KEY, path_id INTEGER NOT NULL, entry_point INTEGER NOT NULL, input_type TEXT, input_id INTEGER, output_type TEXT NOT NULL, output_id INTEGER NOT NULL, poi_id INTEGER)"
        )
    }
}

/** Query helpers over the open store; every value goes in as a bound argument. */
internal object Db {
    private const val PREFS = "virtuallyyours"

    /** The [SQLiteOpenHelper] keeps it open; reopened on demand after a close. */
    private val db: SQLiteDatabase
        get() = VirtuallyYoursConfigurator.getInstance().database.writableDatabase

    /**
     * The file name is fixed, so any Context of the app reads and writes the same values.
     */
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Id of LanguageManager's current language. */
    fun languageId(): Long = LanguageManager.getInstance().currentLanguage.id

    /** The rows of [sql], each mapped by [map]; the cursor is closed before returning. */
    fun <T> query(sql: String, vararg args: Any, map: (Cursor) -> T): List<T> =
        db.rawQuery(sql, Array(args.size) { args[it].toString() }).use { c ->
            val rows = ArrayList<T>()
            // Arguments are bound as their toString(), so 5L goes in as "5", and SQLite's INTEGER
            // column affinity compares it as a number. The cursor starts before the first row, so
            // an empty result gives an empty list. map must read only the current row and must not
            // move the cursor.
            while (c.moveToNext()) rows.add(map(c))
            rows
        }

    /**
     * Unlike query, null arguments are allowed and bind SQL NULL. No rows come back.
     */
    fun exec(sql: String, vararg args: Any?) = db.execSQL(sql, args)

    /**
     * Changes commit only if block returns. An exception skips setTransactionSuccessful, so
     * endTransaction rolls everything back and the exception propagates to the caller.
     */
    fun <T> transaction(block: () -> T): T {
        val d = db
        d.beginTransaction()
        try {
            val result = block()
            d.setTransactionSuccessful()
            return result
        } finally {
            d.endTransaction()
        }
    }

    /** Removes a path's structure (sheets, items, galleries, POIs, QR codes, relations); texts stay. */
    fun deletePathRows(pathId: Long) = listOf(
        "DELETE FROM sheet_item WHERE sheet_id IN (SELECT id FROM sheet WHERE path_id = ?)",
        "DELETE FROM sheet WHERE path_id = ?",
        "DELETE FROM gallery_item WHERE gallery_id IN (SELECT id FROM gallery WHERE path_id = ?)",
        "DELETE FROM gallery WHERE path_id = ?",
        "DELETE FROM poi_category WHERE poi_id IN (SELECT id FROM poi WHERE path_id = ?)",
        "DELETE FROM poi WHERE path_id = ?",
        "DELETE FROM qr_code WHERE path_id = ?",
        "DELETE FROM relation WHERE path_id = ?"
    ).forEach { exec(it, pathId) }

    /** Removes text rows whose owner row is gone. */
    fun deleteOrphanTexts() = listOf(
        "DELETE FROM path_text WHERE path_id NOT IN (SELECT id FROM path)",
        "DELETE FROM sheet_text WHERE sheet_id NOT IN (SELECT id FROM sheet)",
        "DELETE FROM gallery_item_text WHERE item_id NOT IN (SELECT id FROM gallery_item)"
    ).forEach { exec(it) }
}

/**
 * Turns SQL NULL into "" so model fields stay non-null. Where NULL matters, callers use getString
 * directly, as Path.Text and Relation.inputType do.
 */
internal fun Cursor.str(index: Int): String = getString(index) ?: ""

/**
 * Used where NULL carries meaning, such as a missing media_id or poi_id.
 */
internal fun Cursor.longOrNull(index: Int): Long? = if (isNull(index)) null else getLong(index)
