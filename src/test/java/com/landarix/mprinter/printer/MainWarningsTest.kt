/*
 * Checks how MainActivity reacts to status reports from the connected printer and to a finished
 * print. It also checks what the app sends the server when a printer is connected from the list.
 * Reports go in through printer.report, the shown warning is read from Robolectric's latest
 * dialog, and the paper state comes from App.instance. The warning sequence depends on its order:
 * each later report must replace the shown dialog, and the last reports show which warnings hold
 * others back.
 */
package com.landarix.mprinter.printer

import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.dialog.MessageDialog
import com.landarix.qyapi.DeviceState
import com.landarix.qyapi.QYAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.printer.Warning
import java.io.File
import javax.imageio.ImageIO

/** S3 MainActivity's printer warnings, the print-success toast and the connection report. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainWarningsTest : PrinterTestBase() {

    /**
     * Only a showing MessageDialog counts; any other latest dialog, or a dismissed one, gives
     * null.
     */
    private fun warning(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it is MessageDialog && it.isShowing }

    private fun warningTitle() = warning()?.findViewById<TextView>(R.id.tv_title)?.text?.toString()

    @Test
    fun warningsShowAndClearAndAPrintIsToasted() {
        connect()
        val main = startMain()
        // Each report in turn must bring up its own title, so a later warning replaces an earlier
        // one on screen; the paper state is still lacking after all five.
        for ((report, title) in listOf(
            Warning.PAPER_OUT to R.string.tip_lack_paper_title,
            Warning.BATTERY_10 to R.string.tip_energy_low_10_title,
            Warning.BATTERY_5 to R.string.tip_energy_low_5_title,
            Warning.COVER_OPEN to R.string.tip_cover_opening_title,
            Warning.OVERHEATED to R.string.tip_hot_title,
        )) {
            printer.report(report)
            until { warningTitle() == main.getString(title) }
        }
        assertEquals(DeviceState.PAPER_LACK, App.instance.paperState)
        shot(warning()!!, "s3-warning")

        // while the head is hot (and the cover open) the paper report is not shown
        printer.report(Warning.PAPER_IN)
        // Half a second gives the paper report time to be handled; the hot title must still be the
        // one shown.
        Host.idle(500)
        assertEquals(main.getString(R.string.tip_hot_title), warningTitle())
        printer.report(Warning.COOLED)
        until { warning() == null }
        // a closed cover asks the printer for its paper again, which is in now
        printer.report(Warning.COVER_CLOSED)
        until { App.instance.paperState == DeviceState.PAPER_HAVE && warning() == null }

        val image = File(Host.top, "app/target/s3-square.png")
        // A 64 by 64 one-bit image with every pixel zero is written as PNG for printIt. The wait
        // passes only when the printer holds one job and the print-success toast was shown.
        ImageIO.write(java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_BYTE_BINARY), "png", image)
        QYAPI.getInstance().printIt(2, 1, image.path)
        until { printer.jobs().size == 1 && Host.lastToast() == main.getString(R.string.print_success) }
    }

    @Test
    fun connectionIsReportedToTheServer() {
        // the printer was connected once before, so its firmware number is known
        connect()
        // Disconnected again so the connection reported below comes from the list tap.
        QYAPI.getInstance().disconnect()
        until { !printer.isConnected }
        val main = startMain()
        tap(main, R.id.tv_print)
        val devices = Host.next(main)!!
        val rows = devices.findViewById<RecyclerView>(R.id.recyclerView)
        until { rows.childCount == 1 }
        rows.getChildAt(0).findViewById<View>(R.id.root).performClick()
        // The endpoint may be called more than once; the wait is for a request with isConnecting
        // true, then the last request's mac, firmwareVersion and token are checked.
        until { server.requestsTo("endPoint/v1/connecting").any { it.fields["isConnecting"] == "true" } }
        val report = server.requestsTo("endPoint/v1/connecting").last()
        assertEquals(printer.address, report.fields["mac"])
        assertEquals(printer.firmwareVersion, report.fields["firmwareVersion"])
        assertFalse(report.token.isNullOrEmpty())
    }
}
