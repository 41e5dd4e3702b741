// Stand-in for the android-networking library's request (that library is served by no registry):
// a GET whose JSON answer is parsed with Gson. Only what NetworkHandler calls.
package com.androidnetworking.common

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.gson.reflect.TypeToken

class ANRequest private constructor(val url: String) {

    class GetRequestBuilder(private val url: String) {
        fun build(): ANRequest = ANRequest(url)
    }

    /** Parses the answer as [objectClass]. */
    fun <T> getAsObject(objectClass: Class<T>, listener: ParsedRequestListener<T>) {
        AndroidNetworking.enqueue(url, objectClass, listener)
    }

    /** Parses the answer as the (generic) type of [typeToken]. */
    fun <T> getAsParsed(typeToken: TypeToken<T>, listener: ParsedRequestListener<T>) {
        AndroidNetworking.enqueue(url, typeToken.type, listener)
    }
}
