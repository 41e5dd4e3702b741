package com.dallatix.virtuallyyours.cms

import android.content.Context
import android.util.Log
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursDb
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Backup of the content store taken before an update: the DB file and every media file, in a
 * "contents_backup" folder beside appContentsPath.
 */
object BackupManager {

    private const val TAG = "BackupManager"

    private val contents: File
        get() = VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath

    private val backupDir: File
        get() = File(contents.parentFile, "contents_backup")

    /** Replaces any earlier backup; runs on the IO dispatcher. True on success. */
    suspend fun createBackup(): Boolean = withContext(Dispatchers.IO) {
        try {
            removeBackup()
            val media = File(backupDir, "contents").apply { mkdirs() }
            contents.listFiles()?.filter { it.isFile }?.forEach { it.copyTo(File(media, it.name)) }
            // The DB copy goes last: its presence marks a whole backup.
            VirtuallyYoursConfigurator.getInstance().databaseFile.copyTo(File(backupDir, VirtuallyYoursDb.NAME))
            true
        } catch (e: IOException) {
            Log.e(TAG, "createBackup failed", e)
            false
        }
    }

    /**
     * Puts the DB and media back as they were at the backup (media not in it are deleted); the DB
     * is closed around the copy and reopened. Does nothing without a whole backup.
     */
    fun restoreBackup(context: Context) {
        val dbCopy = File(backupDir, VirtuallyYoursDb.NAME)
        if (!dbCopy.exists()) return
        val vy = VirtuallyYoursConfigurator.getInstance()
        try {
            val saved = File(backupDir, "contents").listFiles()?.filter { it.isFile }.orEmpty()
            val names = saved.map { it.name }.toSet()
            val dir = contents
            dir.listFiles()?.filter { it.isFile && it.name !in names }?.forEach { it.delete() }
            saved.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
            vy.database.close()
            val dbFile = context.getDatabasePath(VirtuallyYoursDb.NAME)
            listOf("-journal", "-wal", "-shm").forEach { File(dbFile.path + it).delete() }
            dbCopy.copyTo(dbFile, overwrite = true)
        } catch (e: IOException) {
            Log.e(TAG, "restoreBackup failed", e)
        } finally {
            vy.database.writableDatabase
        }
    }

    fun removeBackup() {
        backupDir.deleteRecursively()
    }
}
