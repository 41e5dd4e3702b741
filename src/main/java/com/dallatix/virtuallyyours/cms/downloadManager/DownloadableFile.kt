package com.dallatix.virtuallyyours.cms.downloadManager

/** One file to fetch from [url] and store as [fileName]; [size] is the size the CMS declared. */
data class DownloadableFile(val url: String, val fileName: String, val size: Long) {

    companion object {
        /** The sum of the declared sizes. */
        fun getSize(list: List<DownloadableFile>): Long = list.fold(0L) { acc, file -> acc + file.size }
    }
}
