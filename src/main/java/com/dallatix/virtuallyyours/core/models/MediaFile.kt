package com.dallatix.virtuallyyours.core.models

import android.database.Cursor
import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.str

/** A media file: [fileName] under appContentsPath, downloaded from [pathUrl]. */
data class MediaFile(val id: Long, val uuid: String, val fileName: String, val pathUrl: String, val size: Long) {

    object QueryManager {
        private const val COLUMNS = "SELECT id, uuid, file_name, url, size FROM media_file"

        internal fun read(c: Cursor) = MediaFile(c.getLong(0), c.str(1), c.str(2), c.str(3), c.getLong(4))

        fun getMediaFile(id: Long): MediaFile? = Db.query("$COLUMNS WHERE id = ?", id) { read(it) }.firstOrNull()

        fun getAllMedia(): List<MediaFile> = Db.query("$COLUMNS ORDER BY id") { read(it) }

        /** Changes the stored file name only (the file on disk is not touched). */
        fun renameFile(mediaFile: MediaFile, newName: String) =
            Db.exec("UPDATE media_file SET file_name = ? WHERE id = ?", newName, mediaFile.id)
    }
}
