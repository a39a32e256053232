/*
 * The README's start command: runs the app on this machine's host (Robolectric) from its launcher,
 * as a user starts it, with the stand-in server and printer, and writes a PNG of each screen it
 * reaches to app/target/screens/<build>/, for the "en" and the "zh" build. Not a test: surefire runs it only when named (-Dtest=RunApp).
 * The user's path: the launcher (BannerActivity) → storage permission granted → sign-in screen →
 * "use without an account" → the main screen and each of its tabs.
 */
package stub.host

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BannerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.printer.StandInPrinter
import stub.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    /** The international build ("en"). */
    @Test
    fun en() = tour("en")

    /** The other builds: "zh" (simplified Chinese resources), with the material tab. */
    @Test
    @Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
    fun zh() = tour("zh")

    private fun tour(build: String) {
        val screens = File(Host.top, "app/target/screens/$build")
        val server = StubServer(stateDir = File(Host.top, "app/target/stub-state/$build")).apply { start() }
        System.setProperty("mprinter.api.url", server.baseUrl)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val printer = StandInPrinter(File(screens, "printer")).install()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The user taps "allow" on the storage permission.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val banner = Robolectric.buildActivity(BannerActivity::class.java, launcher).setup().get()
            Host.shot(banner, screens, "01-launcher")
            var next = waitForNext(banner)
            Host.shot(next, screens, "02-" + next.javaClass.simpleName)
            next.findViewById<View>(R.id.off_line_btn)?.let {
                it.performClick()
                next = waitForNext(next)
                Host.shot(next, screens, "03-" + next.javaClass.simpleName)
            }
            for ((i, tab) in listOf(R.id.rb_print, R.id.rb_user, R.id.rb_material).withIndex()) {
                val button = next.findViewById<View>(tab) ?: continue
                if (button.visibility != View.VISIBLE) continue
                button.performClick()
                Host.idle(1000)
                Host.shot(next, screens, "04-tab${i + 1}-" + next.resources.getResourceEntryName(tab))
            }
            println("RunApp: screens in $screens")
        } finally {
            printer.close()
            server.stop()
        }
    }

    private fun waitForNext(from: android.app.Activity): android.app.Activity {
        repeat(100) {
            Host.idle(200)
            Host.next(from)?.let { Host.idle(1000); return it }
        }
        error("${from.javaClass.simpleName} opened no screen")
    }
}
