package com.dallatix.utilities

import java.io.File
import java.util.Locale

object FileSystemUtilities {

    /**
     * 1536 gives "1.5 kB" with si (powers of 1000) and "1.5 KiB" without (powers of 1024).
     */
    fun humanReadableByteCount(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000.0 else 1024.0
        if (bytes < unit) return "$bytes B"
        var value = bytes.toDouble()
        var exp = 0
        while (value >= unit && exp < 6) {
            value /= unit
            exp++
        }
        val prefix = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + (if (si) "" else "i")
        return String.format(Locale.US, "%.1f %sB", value, prefix)
    }

    /**
     * Usable bytes on the volume of the file, measured at its nearest existing folder.
     */
    fun getAvailableSpace(file: File): Long {
        var existing: File? = file.absoluteFile
        while (existing != null && !existing.exists()) existing = existing.parentFile
        return existing?.usableSpace ?: 0L
    }
}
