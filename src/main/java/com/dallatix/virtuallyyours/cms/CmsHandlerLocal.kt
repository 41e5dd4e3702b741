/*
 * Runs a CMS content update in stages and reports each stage to a CmsHandlerListener.
 * checkForUpdate fetches a path list for each language and compares each list's lastUpdate with
 * the stored one. If any differs, getPathFulls fetches the full paths, compares CMS media with
 * stored media, and reports the download size. The caller then calls startUpdate or skipUpdate:
 * startUpdate checks disk space, makes a backup, deletes old files and downloads; writeOnVirtually
 * then stores the data and timestamps. Earlier stages fill shared fields that later stages read,
 * and all failures go through onRemoteFailed.
 */
package com.dallatix.virtuallyyours.cms

import android.content.Context
import android.util.Log
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.dallatix.utilities.FileSystemUtilities
import com.dallatix.utilities.NetworkUtilities
import com.dallatix.virtuallyyours.cms.downloadManager.DownloadableFile
import com.dallatix.virtuallyyours.cms.downloadManager.FileDownloadManager
import com.dallatix.virtuallyyours.cms.jsonmodels.MediaFileJson
import com.dallatix.virtuallyyours.cms.jsonmodels.PathFull
import com.dallatix.virtuallyyours.cms.jsonmodels.PathListJson
import com.dallatix.virtuallyyours.cms.support.getExtension
import com.dallatix.virtuallyyours.core.models.Language
import com.dallatix.virtuallyyours.core.models.MediaFile
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator
import java.io.File
import kotlinx.coroutines.runBlocking

class CmsHandlerLocal(
    private val context: Context,
    private val apiEndpointUrl: String,
    private val mCmsHandlerListener: CmsHandlerListener
) {
    /**
     * Becomes true only after every step inside writeOnVirtually's blocking section has finished.
     */
    private var mExecuted = false

    /**
     * Holds the CMS lastUpdate of the last language found to need an update; it is the fallback
     * timestamp when a language has no path list.
     */
    private var mLastUpdate = ""
    /**
     * Languages are read once, at construction; every loop and completion count below uses this
     * list.
     */
    private val mAllAvailableLanguage: ArrayList<Language> = Language.QueryManager.getAllAvailableLanguages()
    /**
     * Replaced as a whole, and only after responses for all languages have arrived, so readers
     * never see a partial map.
     */
    private var mStringPathListJsonMap = HashMap<String, PathListJson>()
    private var mStringListMap = HashMap<String, List<PathFull>>()

    /**
     * Filled by getPathFulls; startUpdate reads these two lists, so calling it earlier downloads
     * and deletes nothing.
     */
    private var mMediaToDownload = ArrayList<MediaFileJson>()
    private var mAllMediaToDelete = ArrayList<MediaFile>()

    fun checkForUpdate() {
        // check if network is available
        if (NetworkUtilities.isNetworkConnected(context)) {
            mCmsHandlerListener.onRequestStarted()
            /*
            CMS DOWNLOAD PHASE
             */
            val stringPathListJsonMap = HashMap<String, PathListJson>()
            // Counts successful responses only. Requests run concurrently, so completion is
            // detected by count, not by order.
            var networkCall = 0
            // iterates for all languages
            for (language in mAllAvailableLanguage) {
                NetworkHandler.getPathList(
                    ApiEndpoint(apiEndpointUrl).getPathListUrl(language.code),
                    object : ParsedRequestListener<PathListJson> {
                        override fun onResponse(pathListJson: PathListJson) {
                            // store the information in a map
                            stringPathListJsonMap[language.code] = pathListJson
                            networkCall++

                            // check if handle all the requests
                            if (networkCall >= mAllAvailableLanguage.size) {
                                mStringPathListJsonMap = stringPathListJsonMap
                                getPathListFinished()
                            }
                        }

                        override fun onError(anError: ANError) {
                            Log.e(
                                CmsHandlerLocal::class.java.name,
                                "onError: ${anError.response}"
                            )
                            // Cancels the requests for the other languages, so one failure ends
                            // the whole check.
                            AndroidNetworking.forceCancelAll()
                            onRemoteFailed(anError.errorDetail)
                        }
                    })
            }
        } else {
            onRemoteFailed("No network available")
        }
    }

    private fun getPathListFinished() {
        // every entry is visited, so the last one needing an update sets mLastUpdate
        val updateRequired = mStringPathListJsonMap.count { (key, value) ->
            val lastUpdate = PathListJson.getLastUpdate(context, key)
            // A language with no stored timestamp always needs an update. Otherwise any difference
            // counts, e.g. stored "A" and CMS "B".
            val updateIsRequired = lastUpdate == null || lastUpdate != value.lastUpdate
            if (updateIsRequired) {
                // Throws if the CMS sent no lastUpdate for a language that needs an update.
                mLastUpdate = value.lastUpdate!!
            }
            return@count updateIsRequired
        } > 0
        if (updateRequired) {
            getPathFulls()
        } else {
            // Still passes through downloadExecuted, which confirms that stored content exists for
            // every language.
            downloadExecuted(UpdateStatus.NOUPDATEAVAILABLE)
        }
    }

    private fun getPathFulls() {
        // Counter for this second round of requests, one per language, as in checkForUpdate.
        var networkCall = 0
        val stringListMap = HashMap<String, List<PathFull>>()
        //iterates for all languages
        for (language in mAllAvailableLanguage) {
            NetworkHandler.getPathFull(
                ApiEndpoint(apiEndpointUrl).getPathFullUrl(language.code),
                object : NetworkHandler.HandlerInterface<List<PathFull>> {
                    override fun onComplete(t: List<PathFull>) {
                        stringListMap[language.code] = t
                        // increase the number of call
                        networkCall++
                        if (networkCall >= mAllAvailableLanguage.size) {
                            mStringListMap = stringListMap
                            // The same stored snapshot is compared with the CMS list in both
                            // diffs, so the download and delete lists match each other.
                            val stored = MediaFile.QueryManager.getAllMedia()
                            val fromCMS: List<MediaFileJson> =
                                UpdateHandler.getAllMediaFromJson(mStringPathListJsonMap, mStringListMap)
                            mMediaToDownload = UpdateHandler.getAllMediaToDownload(stored, fromCMS)
                            mAllMediaToDelete = UpdateHandler.getAllMediaToDelete(stored, fromCMS)
                            mCmsHandlerListener.onRequestEnded()
                            // Reports the total byte size of the pending downloads; the caller
                            // must then call startUpdate or skipUpdate.
                            mCmsHandlerListener.onUpdateAvailable(getTotalSize(mMediaToDownload))
                        }
                    }

                    override fun onError(e: Throwable) {
                        Log.e(
                            CmsHandlerLocal::class.java.name,
                            "onError: ${e.message}"
                        )
                        AndroidNetworking.forceCancelAll()
                        onRemoteFailed(e.toString())
                    }
                })
        }
    }


    fun skipUpdate() {
        // Reports SKIPPED only if every language already has a stored timestamp; otherwise it
        // reports an error.
        downloadExecuted(UpdateStatus.SKIPPED)
    }


    fun startUpdate() {
        mCmsHandlerListener.onRequestStarted()
        val downloadableFiles = ArrayList<DownloadableFile>()
        mMediaToDownload.forEach {
            downloadableFiles.add(
                DownloadableFile(
                    it.url,
                    "${it.uuid}.${getExtension(it.url)}",
                    it.size
                )
            )
        }

        //check the available space
        if (FileSystemUtilities.getAvailableSpace(VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath) < DownloadableFile.getSize(
                downloadableFiles
            )
        ) {
            mCmsHandlerListener.onRequestEnded()
            mCmsHandlerListener.onLowDiskSpace()
            return
        }

        // Nothing is deleted unless the backup was created first; a failed backup ends the request
        // as a failed update.
        if (runBlocking { BackupManager.createBackup() }) {
            UpdateHandler.deleteAll()

            // Remove old files
            mAllMediaToDelete.forEach {
                // Each stale media file is removed from the content folder by its stored file
                // name.
                File(
                    VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath,
                    it.fileName
                ).delete()
            }
            mCmsHandlerListener.onRequestEnded()
            startDownloadTask(downloadableFiles)
        } else {
            mCmsHandlerListener.onRequestEnded()
            onRemoteFailed("Failed to create backup")
        }
    }


    private fun startDownloadTask(files: List<DownloadableFile>) {
        mCmsHandlerListener.onDownloadStarted()
        // The flag stays true from here until writeOnVirtually finishes, so a true value marks a
        // download or save that did not complete.
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("updatestarted", true).apply()
        NetworkHandler.downloadFiles(
            VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath.toString(),
            files, object : FileDownloadManager.MultipleDownloadHandler {
                override fun onDownloadFailed() {
                    // The failure is reported before onDownloadEnded(false), and no data is
                    // written.
                    onRemoteFailed("Error while downloading media")
                    mCmsHandlerListener.onDownloadEnded(false)
                }

                override fun onDownloadCompleted() {
                    mCmsHandlerListener.onDownloadEnded(true)
                    writeOnVirtually()
                }

                override fun onDownloadProgress(
                    bytesWritten: Long,
                    totalSize: Long,
                    percentage: Double
                ) {

                    // The progress is computed from bytes, not from the percentage argument. For
                    // example, 512 of 2048 bytes gives 25.0, reported as 25. An unknown total of
                    // zero gives -1.
                    val progressPercentage: Double = if (totalSize > 0) {
                        bytesWritten * 1.0 / totalSize * 100
                    } else {
                        -1.0
                    }
                    mCmsHandlerListener.onDownloadPercentage(progressPercentage.toInt())
                }

            })
    }

    private fun writeOnVirtually() {
        // Blocks the calling thread until all database writes below are done.
        runBlocking {
            // add pathlist
            mStringPathListJsonMap.forEach { (key, value) ->
                Language.QueryManager.getLanguage(key)?.let { value.toVirtually(it.id) }
            }

            // add paths
            mStringListMap.forEach { (key, value) ->
                value.forEach {
                    // Paths for a language code that is not in the database are skipped.
                    Language.QueryManager.getLanguage(key)?.let { language -> it.toVirtually(language.id) }
                }
            }
            renameFileMediaOnDB()

            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(
                    "updatestarted",
                    false
                ).apply()

            // Save the last update time
            mAllAvailableLanguage.forEach {
                // Each language gets the lastUpdate the CMS sent for it.
                PathListJson.setLastUpdate(
                    context,
                    mStringPathListJsonMap[it.code]?.lastUpdate ?: mLastUpdate,
                    it.code
                )
            }
            // The backup is removed only after the data and timestamps are saved.
            BackupManager.removeBackup()
            mExecuted = true
        }

        if (mExecuted) {
            downloadExecuted(UpdateStatus.UPDATED)
        } else {
            onRemoteFailed("Failed to save data on DB")
        }
    }

    private fun renameFileMediaOnDB() {
        MediaFile.QueryManager.getAllMedia().forEach {
            // For example, uuid "abc" with file name "old.jpg" becomes "abc.jpg"; records already
            // in this form are left as they are.
            val newFileName = "${it.uuid}.${getExtension(it.fileName)}"
            if (newFileName != it.fileName) {
                MediaFile.QueryManager.renameFile(it, newFileName)
            }
        }
    }


    private fun getTotalSize(mediaFileJsons: ArrayList<MediaFileJson>): Long {
        // Sums the sizes, e.g. 100, 200 and 300 give 600. It throws if any size is null.
        return mediaFileJsons.fold(0L) { acc, mediaFileJson -> acc + mediaFileJson.size!! }
    }

    private fun onRemoteFailed(errorDetail: String) {
        // Earlier content exists only if every language has a stored timestamp, as downloadExecuted
        // asks, so the two never call each other in turn.
        val lastUpdate =
            mAllAvailableLanguage.map { PathListJson.getLastUpdate(context, it.code) }

        // Any language without a timestamp has no earlier content, so the error is reported with
        // true. Otherwise the old content remains usable and is reported as NOTUPDATED.
        if (lastUpdate.any { it == null || it.isEmpty() }) {
            mCmsHandlerListener.onUpdateError(errorDetail, true)
        } else {
            mCmsHandlerListener.onUpdateError(errorDetail, false)
            downloadExecuted(UpdateStatus.NOTUPDATED)
        }
    }


    private fun downloadExecuted(updateStatus: UpdateStatus) {
        // all stops at the first language without a timestamp, so onRemoteFailed is called at most
        // once here.
        val allLastUpdateArePresent = mAllAvailableLanguage.all {
            val lastUpdate =
                PathListJson.getLastUpdate(context, it.code)
            if (lastUpdate == null || lastUpdate.isEmpty()) {
                onRemoteFailed("No data are present")
                return@all false
            }
            return@all true
        }

        if (allLastUpdateArePresent) {
            mCmsHandlerListener.onUpdateExecuted(updateStatus)
        }
    }

}
