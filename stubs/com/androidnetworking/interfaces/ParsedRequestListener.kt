// Stand-in for the android-networking library's ParsedRequestListener (that library is served by
// no registry): receives a parsed answer or an error, on the main thread.
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError

interface ParsedRequestListener<T> {
    fun onResponse(response: T)
    fun onError(anError: ANError)
}
