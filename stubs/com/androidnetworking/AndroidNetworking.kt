// Stand-in for the android-networking library's entry point (that library is served by no
// registry): GET requests run on OkHttp's threads, answers are parsed with Gson and handed to the
// listener on the main thread. Written for this project from its callers.
package com.androidnetworking

import android.os.Handler
import android.os.Looper
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object AndroidNetworking {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    private val gson = Gson()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Bumped by [forceCancelAll]: answers of requests started before it are dropped. */
    private val generation = AtomicInteger()

    fun get(url: String): ANRequest.GetRequestBuilder = ANRequest.GetRequestBuilder(url)

    /** Cancels every pending request; their listeners hear nothing more. */
    fun forceCancelAll() {
        generation.incrementAndGet()
        client.dispatcher.cancelAll()
    }

    internal fun <T> enqueue(url: String, type: Type, listener: ParsedRequestListener<T>) {
        val started = generation.get()
        fun deliver(block: () -> Unit) = mainHandler.post { if (generation.get() == started) block() }

        val request = try {
            Request.Builder().url(url).get().build()
        } catch (e: IllegalArgumentException) {
            deliver { listener.onError(ANError(null, "Bad URL: $url", e)) }
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver { listener.onError(ANError(null, "Connection error: ${e.message}", e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val text = try {
                    response.use { it.body?.string() ?: "" }
                } catch (e: IOException) {
                    deliver { listener.onError(ANError(response, "Connection error: ${e.message}", e)) }
                    return
                }
                if (!response.isSuccessful) {
                    deliver { listener.onError(ANError(response, "Server error: HTTP ${response.code}")) }
                    return
                }
                val parsed: T? = try {
                    gson.fromJson<T>(text, type)
                } catch (e: RuntimeException) {
                    deliver { listener.onError(ANError(response, "Parse error: ${e.message}", e)) }
                    return
                }
                if (parsed == null) {
                    deliver { listener.onError(ANError(response, "Parse error: empty answer")) }
                } else {
                    deliver { listener.onResponse(parsed) }
                }
            }
        })
    }
}
