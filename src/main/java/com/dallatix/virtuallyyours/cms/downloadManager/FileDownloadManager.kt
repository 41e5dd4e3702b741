/*
 * Build one manager per batch and call start. Only the worker thread touches the byte counters,
 * and results reach the handler through posts to the main looper. The completed callback comes
 * only after every file has been renamed into place. The first exception ends the batch and
 * produces a single failed callback.
 */
package com.dallatix.virtuallyyours.cms.downloadManager

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads [files] one after the other into [destDir] on a background thread, each first to
 * "<fileName>.part" and then renamed. Progress is counted over all files against their declared
 * sizes. Every callback runs on the main thread; after a failure nothing more is downloaded.
 */
class FileDownloadManager(
    private val destDir: String,
    private val files: List<DownloadableFile>,
    private val handler: MultipleDownloadHandler
) {

    interface MultipleDownloadHandler {
        fun onDownloadCompleted()
        fun onDownloadFailed()
        fun onDownloadProgress(totalBytesWritten: Long, totalBytes: Long, percentage: Double)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val totalBytes = DownloadableFile.getSize(files)
    private var written = 0L
    private var lastReported = -1L

    fun start() {
        Thread({ runAll() }, "FileDownloadManager").apply { isDaemon = true }.start()
    }

    private fun runAll() {
        try {
            val dir = File(destDir)
            // The batch fails before any request when the folder neither exists nor can be
            // created.
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create $destDir")
            // Files are fetched in order. A throw skips the rest, and files already renamed stay
            // on disk.
            for (file in files) download(dir, file)
            mainHandler.post { handler.onDownloadCompleted() }
        } catch (e: Exception) {
            Log.e(TAG, "Download failed: $e")
            mainHandler.post { handler.onDownloadFailed() }
        }
    }

    private fun download(dir: File, file: DownloadableFile) {
        val target = File(dir, file.fileName)
        val part = File(dir, file.fileName + ".part")
        val request = Request.Builder().url(file.url).build()
        try {
            // use closes the response, and with it the connection, even when reading throws.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${file.url}")
                val body = response.body ?: throw IOException("No body for ${file.url}")
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            // written counts the bytes actually received, so it can pass
                            // totalBytes when a server sends more than declared; the percentage
                            // then goes above 100.
                            written += read
                            report()
                        }
                    }
                }
            }
            // The old file is removed only after the new one has fully downloaded, so a failed
            // download leaves it in place.
            if (target.exists() && !target.delete()) throw IOException("Cannot replace $target")
            if (!part.renameTo(target)) throw IOException("Cannot rename $part")
        } finally {
            // After a successful rename the .part file no longer exists; on any failure this
            // removes the partial download.
            part.delete()
        }
    }

    /** Posts progress each time the whole percentage changes. */
    private fun report() {
        // With no declared size the percentage is -1, which equals the initial lastReported, so no
        // progress is posted.
        val percentage = if (totalBytes > 0) written * 100.0 / totalBytes else -1.0
        // Truncating to whole percents limits posting. For example, with 1,000,000 declared bytes,
        // totals of 16,384 and 32,768 give steps 1 and 3 and both are posted, but a read that
        // stays within one step posts nothing.
        val step = percentage.toLong()
        if (step == lastReported) return
        lastReported = step
        // The value is copied before posting because written keeps changing on the worker thread.
        val bytes = written
        mainHandler.post { handler.onDownloadProgress(bytes, totalBytes, percentage) }
    }

    companion object {
        private const val TAG = "FileDownloadManager"
        private const val BUFFER_SIZE = 16 * 1024
        /**
         * One client is shared by every manager and built on first use.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }
    }
}
