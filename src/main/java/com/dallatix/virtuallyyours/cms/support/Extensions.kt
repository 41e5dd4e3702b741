package com.dallatix.virtuallyyours.cms.support

/**
 * The last path segment of a URL or file name, without query or fragment:
 * "http://h/media/car1.png?v=2" gives "car1.png".
 */
fun getLastPathSegment(url: String): String =
    url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')

/**
 * The extension of the last path segment of a URL or file name, without query or fragment:
 * "http://h/media/car1.png?v=2" gives "png", "a/b.tar.gz" gives "gz", "noext" gives "".
 */
fun getExtension(url: String): String = getLastPathSegment(url).substringAfterLast('.', "")
