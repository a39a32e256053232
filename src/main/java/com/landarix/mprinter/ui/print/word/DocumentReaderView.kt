/*
 * Converts a Word file on a plain background thread and loads the resulting HTML file in this
 * WebView. Each show() tags its work with a fresh object in current, and the result is loaded only
 * if that object is still current, so an older, slower conversion never replaces a newer one.
 */
package com.landarix.mprinter.ui.print.word

import android.content.Context
import android.os.Environment
import android.util.AttributeSet
import android.webkit.WebView
import com.landarix.mprinter.utils.WordUtil
import java.io.File

/**
 * The document reader of WordDisplayFragment: [show] converts a .doc/.docx file to HTML
 * ([WordUtil.convert2Html], into mprinter/html under external storage, off the main thread) and
 * loads the page; [stop] stops a conversion not yet shown and any loading.
 */
class DocumentReaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    /** The request being converted; a newer show() or stop() replaces it. */
    @Volatile
    private var current: Any? = null

    fun show(path: String) {
        stop()
        val outDir = Environment.getExternalStorageDirectory().absolutePath + File.separator + "mprinter" + File.separator + "html"
        val request = Any()
        current = request
        Thread {
            // A failed conversion is printed and leaves the page already shown as it is.
            val html = try {
                WordUtil.convert2Html(path, outDir)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            post {
                if (current === request && html != null) {
                    loadUrl("file://$html")
                }
            }
        }.start()
    }

    /**
     * The worker thread keeps running; clearing current only makes its result be ignored.
     */
    fun stop() {
        current = null
        stopLoading()
    }
}
