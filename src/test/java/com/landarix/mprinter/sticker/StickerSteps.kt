package com.landarix.mprinter.sticker

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.View
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.ui.MainActivity
import com.landarix.qyapi.QYAPI
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.host.Host
import stub.printer.StandInPrinter
import stub.server.StubServer
import java.io.File

/** What the sticker, draft and photo jobs share: the start as a logged-in user with the printer on. */
abstract class StickerSteps {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer().apply { start() }
            // Set before any activity is built, so the app's API calls go to the stub server.
            System.setProperty("mprinter.api.url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    val screens = File("target/screens")
    /**
     * Replaced by each openMain with a printer in its own cleared folder, so its job list starts
     * empty.
     */
    lateinit var printer: StandInPrinter

    /** The app's main screen, logged in, guides seen, connected to the stand-in printer. */
    fun openMain(name: String): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Bluetooth is switched on before the printer is installed and connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        printer = StandInPrinter(File("target/stand-in-printer/$name").apply { deleteRecursively() }).install()
        // Written before MainActivity is built, so the app starts logged in with its guide
        // overlays already marked as seen.
        App.instance.preferences.edit().putBoolean("app_is_logined", true)
            .putString("user_token_string", server.signIn("13800000007"))
            .putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE", true).putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE_1", true)
            .putBoolean("MAIN_RBMATERAL_SHOWED_GUIDE_3", true).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the app's Room database is a process-wide singleton that outlives one test
        db { AppDatabase.getInstance().clearAllTables() }
        QYAPI.getInstance().connect(printer.address)
        // The result of this wait is ignored, so openMain returns after about 5 s whether or not
        // the device connected.
        waitFor { QYAPI.getInstance().connectedDevice != null }
        return main
    }

    /** Lets the app (and its IO coroutines) work until [done] holds, or about [millis] at most. */
    fun waitFor(millis: Long = 5000, done: () -> Boolean = { false }): Boolean {
        // Polls on the wall clock. Each round runs the app for 50 ms, checks done, then sleeps 20
        // ms. With the default done, which is always false, waitFor(300) is just a pause of about
        // 300 ms that returns false. The condition is checked once more after the deadline, so one
        // met at the last moment still counts.
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) {
            Host.idle(50)
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /**
     * Draws the window a few times with time between, as the phone's frames do: scrolls and
     * pagers finish their animations in draw (computeScroll), which Robolectric doesn't run itself.
     */
    fun frames(a: Activity, count: Int = 12) {
        val root = a.window.decorView
        // The bitmap is at least 1 x 1, because Bitmap.createBitmap rejects a zero size, which a
        // window not yet laid out would give.
        val canvas = Canvas(Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888))
        // By default this is twelve rounds of 40 ms of app time, each followed by a full draw of
        // the window.
        repeat(count) {
            Host.idle(40)
            root.draw(canvas)
        }
    }

    /** Runs a Room query off the main thread, as Room demands. */
    fun <T> db(query: () -> T): T {
        var result: T? = null
        // The worker thread is joined before result is read, so the value it set is visible here.
        kotlin.concurrent.thread { result = query() }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Hands [child]'s result back to [parent] (Host.returnResult) and lets the parent take it. */
    fun returnResult(parent: Activity, child: Activity) {
        Host.returnResult(parent, child)
        // Runs the app for 300 ms so that the parent handles the result before the test reads it.
        waitFor(300)
    }

    /** Taps the print page's sticker tile and returns the editor it opens. */
    fun openEditor(main: Activity): FragmentActivity {
        main.findViewById<View>(R.id.tv_edit_paper).performClick()
        // The editor is expected to be a FragmentActivity, and the cast fails otherwise.
        return (Host.next(main) as FragmentActivity).also { waitFor(300) }
    }

    fun centre(v: View): FloatArray {
        val at = IntArray(2)
        v.getLocationOnScreen(at)
        // The view's centre in screen coordinates, matching the window-level touches that drag
        // sends.
        return floatArrayOf(at[0] + v.width / 2f, at[1] + v.height / 2f)
    }

    /** A finger on the window at (x0, y0), moved in steps to (x1, y1), lifted. */
    fun drag(a: Activity, x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 8) =
        drag(a.window.decorView, x0, y0, x1, y1, steps)

    fun drag(root: View, x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 8) {
        // All events share the down time t. The moves follow 20 ms apart, each at fraction i /
        // steps of the way, so with 8 steps the first move covers an eighth of the distance. With
        // steps 0 the loop is skipped, and a down and an up at one point make a tap, which tap
        // relies on.
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        for (i in 1..steps) {
            val f = i / steps.toFloat()
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE,
                x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0))
            Host.idle(16)
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * steps + 20, MotionEvent.ACTION_UP, x1, y1, 0))
        Host.idle()
    }

    fun tap(a: Activity, v: View) {
        val (x, y) = centre(v)
        drag(a, x, y, x, y, 0)
    }

    /** A photo in the phone's Pictures folder, where the picker lists it: a red disc on yellow. */
    fun putPhoto(name: String): File {
        // A 400 x 300 image, yellow with a red circle of radius 100 at its centre, saved as JPEG
        // at quality 90.
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.YELLOW)
            drawCircle(200f, 150f, 100f, Paint().apply { color = Color.RED })
        }
        // mkdirs runs first, so the file can be written even when the Pictures folder does not
        // exist yet.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        return File(dir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }
}
