/*
 * Host of the app on this machine: Robolectric stands in for the phone. This file starts the
 * stand-in server, lets activities start one another as Android would, and writes what a screen
 * shows to a PNG file. Used by RunApp (the README's start command) and the tests.
 */
package stub.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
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

    /** Starts the activity that [from] started last, as Android would, or null if it started none. */
    fun next(from: Activity): Activity? {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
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
