/*
 * Shared steps that put the app in a ready state and drive it. signIn writes the preferences a
 * login would write and grants permissions. startMain builds the main screen, open follows a tap
 * to the activity it starts, and until polls with a deadline. connectPrinter and disconnect pair a
 * StandInPrinter with the QYAPI connection, and tests call disconnect in finally.
 */
package com.landarix.mprinter.me

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.preference.PreferenceManager
import android.view.View
import com.google.gson.Gson
import com.landarix.mprinter.App
import com.landarix.mprinter.api.responder.UserInfo
import com.landarix.mprinter.ui.MainActivity
import com.landarix.qyapi.QYAPI
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.printer.StandInPrinter
import stub.server.StubServer
import java.io.File

/** Steps the Me-tab, profile, material and holiday tests share. */
object MeSteps {
    const val PHONE = "13800000007"

    /** A user signed in on [server] (token and user info stored as the login screen stores them), guides seen, permissions allowed, Bluetooth on. */
    fun signIn(server: StubServer) {
        // Both shadows are set before any activity exists: Bluetooth reads as enabled, and the
        // listed storage, camera and location permissions as granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // server.signIn gives the token for PHONE; it is stored twice, on its own and inside the
        // UserInfo JSON.
        val token = server.signIn(PHONE)
        App.instance.preferences.edit().putBoolean("app_is_logined", true).putString("user_token_string", token)
            .putString("user_info_string", Gson().toJson(UserInfo().apply { this.token = token; userName = "Tester"; userPhone = PHONE }))
            .putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE", true).putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE_1", true)
            .putBoolean("MAIN_RBMATERAL_SHOWED_GUIDE_3", true).apply()
    }

    /**
     * setup runs create, start and resume, then 1000 ms of idle lets queued work and early
     * requests run before the caller reads views.
     */
    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.idle(1000) }

    /** Lets the phone work until [done] holds ([ms] at most) and asserts it. */
    fun until(ms: Long = 10_000, done: () -> Boolean) = assertTrue(Host.until(ms, done))

    /** Taps [view] and opens the screen it starts. */
    fun open(from: Activity, view: View): Activity {
        // The click must be handled; otherwise the wait below could only time out.
        assertTrue(view.performClick())
        until { shadowOf(from).peekNextStartedActivity() != null }
        // Host.next builds the started activity, and the 500 ms idle lets it settle before use.
        return Host.next(from)!!.also { Host.idle(500) }
    }

    fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView

    /** The stand-in printer, switched on and connected. */
    fun connectPrinter(dir: String): StandInPrinter {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The job folder is wiped first, so jobs() lists only this test's prints.
        val printer = StandInPrinter(File(Host.top, "app/target/stand-in-printer/$dir").apply { deleteRecursively() }).install()
        QYAPI.getInstance().connect(printer.address)
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // The connection counts as done once the device number stored under QYAPI.DEVICE_NUMBER
        // matches the printer's.
        until { prefs.getString(QYAPI.DEVICE_NUMBER, "") == printer.deviceNumber }
        return printer
    }

    fun disconnect(printer: StandInPrinter) {
        // The API side disconnects before the printer is closed.
        QYAPI.getInstance().disconnect()
        printer.close()
    }
}
