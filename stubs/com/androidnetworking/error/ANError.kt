// Stand-in for the android-networking library's ANError (that library is served by no registry):
// the failure handed to a request listener. Written for this project from its callers.
package com.androidnetworking.error

import okhttp3.Response

/**
 * A failed request: [response] is the server's answer when there was one (its body already read),
 * [errorDetail] says what went wrong, [errorCode] is the HTTP status or 0.
 */
class ANError(
    val response: Response?,
    val errorDetail: String,
    cause: Throwable? = null
) : Exception(errorDetail, cause) {

    val errorCode: Int get() = response?.code ?: 0

    override fun toString(): String = "ANError(errorCode=$errorCode, errorDetail=$errorDetail)"
}
