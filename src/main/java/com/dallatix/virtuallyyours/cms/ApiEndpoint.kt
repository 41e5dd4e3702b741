package com.dallatix.virtuallyyours.cms

/**
 * The CMS URLs for one base address, e.g. "http://host/ncore/api/published/" gives
 * ".../published/it/path-list" and ".../published/it/path-full" for "it".
 */
class ApiEndpoint(baseUrl: String) {

    private val base: String = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

    fun getPathListUrl(langCode: String): String = base + "$langCode/path-list"

    fun getPathFullUrl(langCode: String): String = base + "$langCode/path-full"
}
