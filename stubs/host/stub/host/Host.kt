/*
 * Host of the app on this machine: Robolectric stands in for the phone. This file starts the
 * stand-in server, gives the app the providers and storage space a phone gives it, lets activities
 * start one another as Android would, and writes what a screen shows to a PNG file. Used by RunApp (the README's start command) and the tests.
 */
package stub.host

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

object Host {
    /** The repository's root: the folder above app/ (Maven runs the tests in app/). */
    val top: File = generateSequence(File("").absoluteFile) { it.parentFile }
        .first { File(it, "stubs").isDirectory }

    /**
     * Lets the phone work: runs the services the app started, the main looper's work that is due,
     * and then the time given (in steps, with a little real time for the app's own threads).
     */
    fun idle(millis: Long = 0) {
        prepare(RuntimeEnvironment.getApplication())
        var left = millis
        do {
            StartedServices.runIntentServices(RuntimeEnvironment.getApplication())
            val step = minOf(left, 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
            if (left > 0) Thread.sleep(10)
        } while (left > 0)
        ShadowLooper.idleMainLooper()
    }

    private var prepared: Application? = null

    /**
     * What a phone gives the app when its process starts and Robolectric doesn't, once per
     * application: the manifest's content providers (OkDownload takes its context from its own)
     * and free space on the external storage.
     */
    private fun prepare(app: Application) {
        if (prepared === app) return
        prepared = app
        // (FileProvider keeps the folders it read in a static cache, which a phone's new process
        // starts without; on this host it would still hold the last test's temporary folders.)
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 19, 1 shl 19)
    }

    /** Lets the phone work until [done] holds, [ms] of real time at most; whether it holds. */
    fun until(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { idle(100); Thread.sleep(20) }
        return done()
    }

    /** The texts shown in [view] and the views inside it, in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The text view showing [text] inside [root] (dialogs built in code have no ids). */
    fun viewWithText(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { viewWithText(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The text of the toast shown last (a plain one's, or the text in ToastUtils' own view). */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
        ?: ShadowToast.getLatestToast()?.view?.let { texts(it).firstOrNull() }

    /** The first view of type [T] in [v] or inside it. */
    inline fun <reified T : View> first(v: View): T? = first(v, T::class.java)

    fun <T : View> first(v: View, type: Class<T>): T? {
        if (type.isInstance(v)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) first(v.getChildAt(i), type)?.let { return it }
        return null
    }

    /** Starts the activity that [from] started last, as Android would, or null if it started none. */
    fun next(from: Activity): Activity? {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Hands [child]'s result back to [parent], as Android does when the child finishes. */
    fun returnResult(parent: Activity, child: Activity) {
        val started = shadowOf(parent).nextStartedActivityForResult ?: return
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** Draws the activity's window into dir/name.png and returns the file. */
    fun shot(activity: Activity, dir: File, name: String): File {
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        dir.mkdirs()
        val file = File(dir, "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
