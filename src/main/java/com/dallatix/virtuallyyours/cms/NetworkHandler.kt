/*
 * These wrappers build AndroidNetworking GET requests or a FileDownloadManager. Each returns at
 * once and reports through the listener or handler it is given.
 */
package com.dallatix.virtuallyyours.cms

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.dallatix.virtuallyyours.cms.downloadManager.DownloadableFile
import com.dallatix.virtuallyyours.cms.downloadManager.FileDownloadManager
import com.dallatix.virtuallyyours.cms.jsonmodels.PathFull
import com.dallatix.virtuallyyours.cms.jsonmodels.PathListJson
import com.google.gson.reflect.TypeToken

/**
 * The CMS calls. Requests run in the background; every callback comes on the main thread.
 */
object NetworkHandler {

    /**
     * getPathFull passes its ANError, which is a Throwable, to onError.
     */
    interface HandlerInterface<T> {
        fun onComplete(t: T)
        fun onError(throwable: Throwable)
    }

    /**
     * The listener goes straight to AndroidNetworking, so errors reach its own onError as ANError.
     */
    fun getPathList(url: String, listener: ParsedRequestListener<PathListJson>) {
        AndroidNetworking.get(url).build().getAsObject(PathListJson::class.java, listener)
    }

    fun getPathFull(url: String, handler: HandlerInterface<List<PathFull>>) {
        // The anonymous TypeToken subclass keeps the List<PathFull> element type, which a plain
        // class literal would lose to erasure.
        AndroidNetworking.get(url).build().getAsParsed(
            object : TypeToken<List<PathFull>>() {},
            object : ParsedRequestListener<List<PathFull>> {
                override fun onResponse(response: List<PathFull>) = handler.onComplete(response)
                override fun onError(anError: ANError) = handler.onError(anError)
            })
    }

    fun downloadFiles(
        destDir: String,
        files: List<DownloadableFile>,
        handler: FileDownloadManager.MultipleDownloadHandler
    ) {
        // This starts the background download and returns; results arrive through handler.
        FileDownloadManager(destDir, files, handler).start()
    }
}
