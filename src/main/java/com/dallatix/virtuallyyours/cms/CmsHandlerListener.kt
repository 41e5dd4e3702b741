/*
 * Callbacks through which CmsHandler reports request activity, update availability and outcome,
 * download progress and low disk space.
 */
package com.dallatix.virtuallyyours.cms

interface CmsHandlerListener {

    fun onRequestStarted()
    fun onRequestEnded()


    fun onUpdateAvailable(size: Long)
    fun onUpdateError(errorDetail: String, isMandatory: Boolean)
    fun onUpdateExecuted(updateStatus: UpdateStatus)


    fun onDownloadStarted()
    fun onDownloadPercentage(percentage: Int)
    fun onDownloadEnded(successfully: Boolean)



    fun onLowDiskSpace()
}
