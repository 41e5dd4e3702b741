package com.dallatix.virtuallyyours.cms.jsonmodels

/** A media file as the CMS sends it; stored locally as "uuid.ext". */
data class MediaFileJson(val uuid: String = "", val url: String = "", val size: Long = 0)
