// Stand-in for Fotoapparat (io.fotoapparat): where camera events are logged.
package io.fotoapparat.log

import android.util.Log

interface Logger {
    fun log(message: String)
}

/** Logs to android.util.Log under the tag "Fotoapparat". */
fun logcat(): Logger = object : Logger {
    override fun log(message: String) {
        Log.d("Fotoapparat", message)
    }
}

/** Logs nothing. */
fun none(): Logger = object : Logger {
    override fun log(message: String) {}
}
