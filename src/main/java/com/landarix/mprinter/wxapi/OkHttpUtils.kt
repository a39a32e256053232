/*
 * Runs a GET on one shared OkHttp client and delivers the outcome on the main thread. get enqueues
 * the call, and OkHttp's callback checks the status and reads the body. The body is then either
 * passed through as a String or parsed with Gson into the type taken from the ResultCallback
 * subclass. Every outcome is posted to the main looper's Handler before the callback sees it, and
 * the response is closed in every case.
 */
package com.landarix.mprinter.wxapi

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * Small HTTP helper for the WeChat sign-in calls: an asynchronous GET whose result is handed to a
 * [ResultCallback] on the main thread.
 */
object OkHttpUtils {

    /**
     * The client is built on first use and shared by all calls, with 15 s to connect and 15 s for
     * each read.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * OkHttp calls back on its own threads; posting through this handler moves the ResultCallback
     * methods onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val gson = Gson()

    /**
     * Requests [url]. A successful response's body is given to [callback] as a String, or parsed by
     * Gson into the callback's type argument; a failed request, a non-2xx answer or a parse error
     * reaches `onFailure`.
     */
    fun <T> get(url: String, callback: ResultCallback<T>) {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback.onFailure(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (!response.isSuccessful) {
                        // A non-2xx status reaches onFailure as an IOException such as "HTTP 404".
                        throw IOException("HTTP " + response.code())
                    }
                    // A missing body is treated as empty text.
                    val body = response.body()?.string() ?: ""
                    @Suppress("UNCHECKED_CAST")
                    val result: T = if (callback.type == String::class.java) {
                        body as T
                    } else {
                        gson.fromJson<T>(body, callback.type)
                    }
                    mainHandler.post { callback.onSuccess(result) }
                } catch (e: Exception) {
                    mainHandler.post { callback.onFailure(e) }
                } finally {
                    // Runs on both the success and failure paths, after the outcome has been
                    // posted.
                    response.close()
                }
            }
        })
    }

    /**
     * Receives the outcome of [get]; both methods run on the main thread. The result type is read
     * from the subclass's type argument.
     */
    abstract class ResultCallback<T> {
        /**
         * For object : ResultCallback<Token>() this is Token; a subclass that gives no type
         * argument falls back to String and gets the raw body.
         */
        internal val type: Type = (javaClass.genericSuperclass as? ParameterizedType)
            ?.actualTypeArguments?.get(0) ?: String::class.java

        abstract fun onSuccess(response: T)

        abstract fun onFailure(e: Exception)
    }
}
