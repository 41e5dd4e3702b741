/*
 * Runs a content update for one language in two caller-driven phases. checkForUpdate fetches the
 * remote path list, compares its stamps with local data, fetches full path data when any path is
 * new or changed, and reports the total media size. startUpdate then builds the download list,
 * checks free space, blocks on a backup, downloads, and writeOnVirtually cleans the database,
 * writes the new data, removes the backup and stores the new stamp. The fields filled by
 * checkForUpdate are read by the later steps, so that call must complete first. Every outcome ends
 * in onRemoteFailed or downloadExecuted, which branch on whether a local stamp exists.
 */
package com.dallatix.virtuallyyours.cms

import android.content.Context
import android.util.Log
import android.util.TimingLogger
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
import com.dallatix.virtuallyyours.core.models.Path
import com.dallatix.virtuallyyours.core.support.VirtuallyYoursConfigurator
import java.io.File
import kotlinx.coroutines.runBlocking

class CmsHandler(
        val context: Context,
        private val apiEndpointUrl: String,
        internal var mLanguage: Language,
        internal val mCmsHandlerListener: CmsHandlerListener) {


    /**
     * Set only at the end of writeOnVirtually's block; nothing in this class resets it to false.
     */
    private var mExecuted = false

    /**
     * Null until checkForUpdate gets a response; startUpdate throws while it is null, and
     * writeOnVirtually dereferences it with !!.
     */
    internal var mPathListJson: PathListJson? = null
    /**
     * Remote stamp held in memory; it is saved to local storage only after writeOnVirtually has
     * written the data.
     */
    internal var mLastUpdate: String = ""
    /**
     * Keeps its previous value, initially empty, when no path needs updating, and the no-update
     * branch passes it on unchanged.
     */
    internal var mPathFull: List<PathFull> = emptyList()
    internal var mMediaToDownload: ArrayList<MediaFileJson> = ArrayList()



    //ApiEndpoints
    internal val apiEndpoint = ApiEndpoint(apiEndpointUrl)


    /**
     * Checks whether newer content is available and reports the result through the listener.
     */
    fun checkForUpdate() {
        // Without a network, the call goes straight to onRemoteFailed, with no request-started
        // callback.
        if (NetworkUtilities.isNetworkConnected(context)) {
            mCmsHandlerListener.onRequestStarted()
            val lang = mLanguage.code
            NetworkHandler.getPathList(apiEndpoint.getPathListUrl(lang), object : ParsedRequestListener<PathListJson> {
                override fun onResponse(pathListJson: PathListJson) {
                    mLastUpdate = pathListJson.lastUpdate
                    mPathListJson =pathListJson

                    //Newwork available and pathListJson download, lets check for update
                    val localLastUpdate = PathListJson.getLastUpdate(context, mLanguage.code)


                    // A missing local stamp, as on a first run, always leads to the per-path
                    // comparison.
                    if (localLastUpdate != null && localLastUpdate == pathListJson.lastUpdate) {
                        Log.i(CmsHandler::class.java.name, "No update available")
                        downloadExecuted(UpdateStatus.NOUPDATEAVAILABLE)
                    } else {


                        val paths = Path.QueryManager.getPaths()

                        //list for path that should be downloaded
                        val pathUpdate = ArrayList<String>()

                        // A remote path is queued when no local path has its uuid or when the
                        // local language stamp differs from lastContentUpdate. Example: remote A
                        // and B, local A with a matching stamp, gives [B].
                        for (pathJson in mPathListJson!!.paths!!) {

                            var isPresent = false
                            for (path in paths) {
                                if (path.uuid == pathJson.uuid) {

                                    //check if should be updated
                                    if (path.toLanguage.lastUpdate != pathJson.lastContentUpdate) {
                                        pathUpdate.add(pathJson.uuid)
                                    }

                                    isPresent = true
                                }

                            }

                            //Path not find on local db, should be downladed
                            if (!isPresent) pathUpdate.add(pathJson.uuid)

                        }


                        // Only emptiness matters here: the full-path URL is built from the
                        // language code alone, not from the collected uuids.
                        if (pathUpdate.size > 0) {

                            val lang = mLanguage.code
                            NetworkHandler.getPathFull(apiEndpoint.getPathFullUrl(lang),
                                    object: NetworkHandler.HandlerInterface<List<PathFull>> {
                                        override fun onComplete(pathFull: List<PathFull>) {

                                            mPathFull = pathFull

                                            // Media to fetch is worked out from both the path list
                                            // and the full path data just received.
                                            val updatedMedia = UpdateHandler.getMediaFileToDownload(pathListJson, mPathFull)

                                            //saving to handler global list
                                            mMediaToDownload = updatedMedia

                                            mCmsHandlerListener.onRequestEnded()
                                            mCmsHandlerListener.onUpdateAvailable(getTotalSize(mMediaToDownload))
                                        }

                                        override fun onError(throwable: Throwable) {
                                            Log.e(CmsHandler::class.java.name, "onError: " + throwable.message)
                                            onRemoteFailed(throwable.toString())
                                        }

                                    })
                        } else {
                            //there is no pathUpdate so we have to update with deleted file
                            mMediaToDownload = UpdateHandler.getMediaFileToDownload(pathListJson, mPathFull)

                            mCmsHandlerListener.onRequestEnded()
                            mCmsHandlerListener.onUpdateAvailable(getTotalSize(mMediaToDownload))

                        }

                    }

                }

                // A failed path-list request is handled like a missing network, through
                // onRemoteFailed.
                override fun onError(anError: ANError) {
                    Log.e(CmsHandler::class.java.name, "onError: " + anError)
                    onRemoteFailed(anError.toString())
                }
            })
        } else {
            onRemoteFailed("No network available")
        }
    }


    /**
     * If user decides to skip the update he can call this method.
     * Method ends with a call to onUpdateExecuted with UpdateStatus.SKIPPED
     *
     * checkForUpdate should have been called before calling this method
     * @see checkForUpdate
     */
    fun skipUpdate() {
        downloadExecuted(UpdateStatus.SKIPPED)
    }


    /**
     * Call this method to start the update
     *
     * checkForUpdate should have been called before calling this method
     * @see checkForUpdate
     */
    fun startUpdate() {
        mCmsHandlerListener.onRequestStarted()

        // The request-started callback has already fired when this throws.
        if (mPathListJson == null) {
            throw IllegalStateException("PathListJson is null, call checkForUpdate() " + "before calling skipUpdate()")
        }


        val filesToDownload = ArrayList<DownloadableFile>()
        for (mediaFileJson in mMediaToDownload) {

            val url = mediaFileJson.url

            // The stored name is uuid, a dot and the URL's extension: uuid "u1" with an extension
            // of "mp4" gives "u1.mp4".
            val fileName = mediaFileJson.uuid + "." + getExtension(mediaFileJson.url)

            val size = mediaFileJson.size
            filesToDownload.add(DownloadableFile(url, fileName, size))
        }

        mCmsHandlerListener.onRequestEnded()


        // Free space in the content directory is compared against the summed size of all queued
        // files.
        val availableMemory = FileSystemUtilities.getAvailableSpace(VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath)

        // When space is short, only onLowDiskSpace is reported; no backup or download starts.
        if (availableMemory < DownloadableFile.getSize(filesToDownload)) {
            //not enough space available
            mCmsHandlerListener.onLowDiskSpace()
        } else {
            this.downloadPathFullMedia(filesToDownload)
        }
    }


    private fun downloadPathFullMedia(files: List<DownloadableFile>) {

        mCmsHandlerListener.onRequestStarted()

        // Blocks the calling thread until the backup finishes. The download starts only after a
        // successful backup; a failed one ends the request as a failed update.
        val success = runBlocking {
            return@runBlocking BackupManager.createBackup()
        }

        if (success) {
            mCmsHandlerListener.onRequestEnded()
            startDownloadTask(files)
        } else {
            mCmsHandlerListener.onRequestEnded()
            onRemoteFailed("Failed to create backup")
        }
    }

    private fun startDownloadTask(files: List<DownloadableFile>) {
        //Start the real update here
        mCmsHandlerListener.onDownloadStarted()

        //saving start job info
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // Marks an update in progress; only writeOnVirtually sets it back to false, so it stays
        // true after a failed download.
        sharedPref.edit().putBoolean("updatestarted", true).apply()


        NetworkHandler.downloadFiles(VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath.toString(), files, object: FileDownloadManager.MultipleDownloadHandler {
            override fun onDownloadCompleted() {
                mCmsHandlerListener.onDownloadEnded(true)
                // The database write starts only after every file has downloaded.
                this@CmsHandler.writeOnVirtually()
            }

            // The failure is reported before the download-ended callback.
            override fun onDownloadFailed() {
                this@CmsHandler.onRemoteFailed("Error while downloading media")
                mCmsHandlerListener.onDownloadEnded(false)
            }

            override fun onDownloadProgress(totalBytesWritten: Long, totalBytes: Long, percentage: Double) {

                // Shadows the parameter and recomputes the value: 512 of 2048 bytes gives 25.0,
                // sent as 25; a total of 0 gives -1.
                var percentage = -1.0
                if (totalBytes > 0) {
                    percentage = totalBytesWritten * 1.0 / totalBytes *100
                }
                mCmsHandlerListener.onDownloadPercentage(percentage.toInt())
            }
        })
    }

    private fun writeOnVirtually() {

        runBlocking {


            val timingLogger = TimingLogger("writeOnVirtually", "writeOnVirtually")

            // Ids of all available languages, passed on so normalizeDB can check data in every
            // language.
            val availableLanguages = ArrayList<Long>()
            for (language in Language.QueryManager.getAllAvailableLanguages()) {
                availableLanguages.add(language.id)
            }


            //1. delete media file no more present on update
            val pathFullCopy = ArrayList<PathFull>(mPathFull.size)
            // normalizeDB gets its own list, so adding or removing entries there leaves mPathFull
            // intact for step 2.
            pathFullCopy.addAll(mPathFull)


            // Files returned here are removed from the content directory; File.delete just returns
            // false if a file is absent.
            val mediaFileToDelete = UpdateHandler.normalizeDB(mPathListJson!!, pathFullCopy, availableLanguages)

            for (fileToDelete in mediaFileToDelete) {
                val file = File(VirtuallyYoursConfigurator.getInstance().configurator!!.appContentsPath, fileToDelete.fileName)
                file.delete()
            }
            timingLogger.addSplit("normalizeDB")

            //2. write new data on Virtally
            mPathListJson!!.toVirtually(mLanguage.id)
            // Every full path is written under the current language id.
            for (pathFull in mPathFull) {
                pathFull.toVirtually(mLanguage.id)
            }
            timingLogger.addSplit("toVirtually")



            timingLogger.addSplit("copyAndDelete")


            //remove job info
            val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            // Cleared before the backup is removed.
            sharedPref.edit().putBoolean("updatestarted", false).apply()

            //3. remove backup
            BackupManager.removeBackup()
            timingLogger.addSplit("removeBackup")



            //4. store the new last update and rename media files to UUID.ext
            for (language in Language.QueryManager.getAllAvailableLanguages()) {
                // Stamps for every language are removed and only the current one is set again.
                // Other languages then read a null stamp next time, which makes checkForUpdate
                // compare their paths.
                PathListJson.removeLastUpdate(context, language.code)
            }
            PathListJson.setLastUpdate(context, mLastUpdate, mLanguage.code)


            // Runs after the new data is written, so newly stored media records are renamed too.
            renameFileMediaOnDB()




            //it's a success
            mExecuted = true

            timingLogger.addSplit("other")
            timingLogger.dumpToLog()


        }

        // mExecuted is true once the block above has run to its end.
        if (mExecuted) downloadExecuted(UpdateStatus.UPDATED) else onRemoteFailed("Failed to save data on DB")

    }

    /**
     * Brings each stored media file name to uuid plus its own extension: "photo.jpg" with uuid
     * "u1" becomes "u1.jpg"; names already in that form are left alone.
     */
    private fun renameFileMediaOnDB() {
        val mediaFiles = MediaFile.QueryManager.getAllMedia()
        for (mediaFile in mediaFiles) {
            val fileNameFinal = mediaFile.uuid + "." + getExtension(mediaFile.fileName)
            if (fileNameFinal != mediaFile.fileName) {
                MediaFile.QueryManager.renameFile(mediaFile, fileNameFinal)
            }
        }
    }

    /**
     * Each size is widened to Long before it is added; an empty list gives 0.
     */
    internal fun getTotalSize(mediaFileJsons: ArrayList<MediaFileJson>): Long {
        var totalSize: Long = 0
        for (mediaFileJson in mediaFileJsons) {
            totalSize += mediaFileJson.size.toLong()
        }
        return totalSize
    }


    /**
     * With no local stamp the error is reported as mandatory and nothing follows. With a stamp it
     * is non-mandatory, and the flow ends as NOTUPDATED. A null error throws at !!.
     */
    internal fun onRemoteFailed(error: String?) {
        val localLastUpdate = PathListJson.getLastUpdate(context, mLanguage.code)
        if (localLastUpdate == null || localLastUpdate.isEmpty()) {
            mCmsHandlerListener.onUpdateError(error!!, true)
        } else {
            mCmsHandlerListener.onUpdateError(error!!, false)
            downloadExecuted(UpdateStatus.NOTUPDATED)
        }
    }

    /**
     * Without a local stamp this hands off to onRemoteFailed, which then stops with a mandatory
     * error. That handoff cannot loop, because onRemoteFailed calls back here only when a stamp
     * exists.
     */
    internal fun downloadExecuted(updateStatus: UpdateStatus) {

        val localLastUpdate = PathListJson.getLastUpdate(context, mLanguage.code)
        if (localLastUpdate == null || localLastUpdate.isEmpty()) {
            onRemoteFailed("No data are present")
        } else {
            mCmsHandlerListener.onUpdateExecuted(updateStatus)
        }
    }

}
