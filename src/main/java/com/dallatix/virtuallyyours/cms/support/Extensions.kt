package com.dallatix.virtuallyyours.cms.support

/**
 * The extension of the last path segment of a URL or file name, without query or fragment:
 * "http://h/media/car1.png?v=2" gives "png", "a/b.tar.gz" gives "gz", "noext" gives "".
 */
fun getExtension(url: String): String {
    var end = url.length
    val query = url.indexOf('?')
    if (query in 0 until end) end = query
    val fragment = url.indexOf('#')
    if (fragment in 0 until end) end = fragment
    val path = url.substring(0, end).trimEnd('/')
    val segment = path.substring(path.lastIndexOf('/') + 1)
    val dot = segment.lastIndexOf('.')
    return if (dot < 0) "" else segment.substring(dot + 1)
}

