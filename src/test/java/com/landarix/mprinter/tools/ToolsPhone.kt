/*
 * Shared setup and waiting helpers for the print-tool tests. start grants storage and location
 * permissions, switches Bluetooth on, installs the printer, writes the signed-in and guide-seen
 * preferences, builds MainActivity and then connects QYAPI, in that order, so the activity starts
 * already signed in with no guides in the way. open, pause, until and confirmPrint then step
 * between screens and advance time through Host.
 */
package com.landarix.mprinter.tools

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.view.View
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.MainActivity
import com.landarix.qyapi.QYAPI
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.printer.StandInPrinter
import stub.server.StubServer
import java.io.File

/** The phone for the print-tool jobs: signed in, the stand-in printer connected, the hub shown. */
object ToolsPhone {
    val screens = File("target/screens")

    /** Starts MainActivity logged in (guides seen) with the printer "mr.in" connected. */
    fun start(server: StubServer, printer: StandInPrinter): Activity {
        // The permissions are granted before the activity exists, so no permission prompt
        // interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        printer.install()
        // The token comes from the stub server's sign-in. The preferences are written before
        // buildActivity so that MainActivity reads them as it starts.
        App.instance.preferences.edit().putBoolean("app_is_logined", true)
            .putString("user_token_string", server.signIn("13800000006"))
            .putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE", true).putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE_1", true)
            .putBoolean("MAIN_RBMATERAL_SHOWED_GUIDE_3", true).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        QYAPI.getInstance().connect(printer.address)
        // The test waits until both the app and the printer see the connection, then idles one
        // more second.
        until { QYAPI.getInstance().connectedDevice != null && printer.isConnected }
        pause(1000)
        return main
    }

    /**
     * Runs ms / 100 rounds, each idling Host for 100 ms and sleeping 20 ms of real time. For
     * example, 500 gives five rounds, and anything below 100 gives none.
     */
    fun pause(ms: Long) = repeat((ms / 100).toInt()) { Host.idle(100); Thread.sleep(20) }

    fun until(ms: Long = 10_000, condition: () -> Boolean) = Host.until(ms, condition)

    /** Taps the real view with that id and returns the screen it opened. */
    fun open(from: Activity, id: Int): Activity {
        from.findViewById<View>(id).performClick()
        return Host.next(from)!!
    }

    /** Waits for the print settings dialog, confirms it, and returns the printed job's PNG. */
    fun confirmPrint(printer: StandInPrinter): File {
        // The job count is noted first, so the wait below reacts only to a job created by this
        // confirmation.
        val before = printer.jobs().size
        // the showing print dialog (a progress dialog may have been shown after it)
        val sure = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.print_sure) != null }?.findViewById<View>(R.id.print_sure) }
        until { sure() != null }
        sure()!!.performClick()
        // Printing gets a longer 20-second limit than the default ten seconds.
        until(20_000) { printer.jobs().size > before }
        return printer.jobs().last()
    }
}
