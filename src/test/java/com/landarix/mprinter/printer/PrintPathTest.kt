/*
 * Follows a print from a tool screen through PrinterControllerDialog to a job on the printer, and
 * pins down the rules around it. With no printer, the send button leads to the device list. A
 * printer with device number M001 gets no job. Every BaseFragment print entry fills the dialog
 * with one file per page. Jobs are read back from the printer as PNG files and checked pixel by
 * pixel; density and mileage are read from preferences.
 */
package com.landarix.mprinter.printer

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.USER_MILEAGE
import com.landarix.mprinter.dialog.PrinterControllerDialog
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.device.DevicesFragment
import com.landarix.qyapi.PrinterService
import com.landarix.qyapi.QYAPI
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stub.host.Host
import stub.printer.StandInPrinter
import java.io.File
import javax.imageio.ImageIO

/** P3 the shared print path, from a print tool to the paper, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PrintPathTest : PrinterTestBase() {

    /**
     * Home, then the tool box, then the small-text tool; the 300 ms idle lets the editor finish
     * laying out before text is typed.
     */
    private fun openSmallText(): android.app.Activity {
        val main = startMain()
        tap(main, R.id.tv_tool_box)
        val tools = Host.next(main)!!
        tap(tools, R.id.small_text_stv)
        return Host.next(tools)!!.also { Host.idle(300) }
    }

    @Test
    fun smallTextComesOutOfThePrinter() {
        connect()
        val small = openSmallText()
        small.findViewById<EditText>(R.id.edit_text).setText("HELLO PRINTER")
        tap(small, R.id.iv_right)
        until { ShadowDialog.getLatestDialog() is PrinterControllerDialog }
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog shows the expected paper length with a trailing m. One copy, say 0.12, and
        // then two copies, 0.24, are read; they must differ by a factor of two within 0.011, to
        // allow for the rounding of the shown value.
        val oneCopy = dialog.findViewById<TextView>(R.id.tv_expected_length).text.toString().removeSuffix("m").toFloat()
        dialog.findViewById<View>(R.id.plus).performClick()
        val length = dialog.findViewById<TextView>(R.id.tv_expected_length).text.toString().removeSuffix("m").toFloat()
        assertEquals(2 * oneCopy, length, 0.011f)
        // the user drags the density to its darkest step, 3, which the printer runs as density 4
        drag((dialog.findViewById<IndicatorSeekBar>(R.id.concentration_seek_bar).getChildAt(1)), 1f)
        assertEquals(3, App.instance.preferences.getInt("concentration", 0))
        shot(dialog, "p3-print-dialog")
        dialog.findViewById<View>(R.id.print_sure).performClick()

        until { printer.jobs().size == 1 }
        val job = printer.printJobs()[0]
        assertEquals(4, job.density)
        val png = ImageIO.read(job.file)
        // two copies of one line of small black text on white paper
        val h = png.height / 2
        // One flag per pixel of the row: true where the colour, ignoring alpha, is pure black.
        fun row(y: Int) = (0 until png.width).map { x -> png.getRGB(x, y) and 0xFFFFFF == 0 }
        assertTrue((0 until h).all { row(it) == row(it + h) })
        val black = (0 until h).sumOf { y -> row(y).count { it } }
        // Under 40 rows tall, more than 50 black pixels and less than a quarter of the top half
        // black: text was drawn, as one small line rather than a filled block.
        assertTrue(h < 40 && black > 50 && black < png.width * h / 4)
        job.file.copyTo(File(screens, "p3-small-text-job.png"), overwrite = true)
        // the mileage grew by the length the dialog showed
        assertEquals(length, prefs.getFloat(USER_MILEAGE, 0f), 0.01f)
    }

    @Test
    fun printWithoutAPrinterOpensTheDeviceList() {
        val small = openSmallText()
        small.findViewById<EditText>(R.id.edit_text).setText("no printer")
        tap(small, R.id.iv_right)
        // With no printer connected, the send button starts DevicesFragment's page in
        // BackAbleActivity instead of opening the print dialog.
        until { shadowOf(small).peekNextStartedActivity() != null }
        val next = shadowOf(small).nextStartedActivity
        assertEquals(DevicesFragment::class.java, next.getSerializableExtra(BackAbleActivity.BUNDLE_KEY_PAGE))
        assertTrue(ShadowDialog.getLatestDialog() !is PrinterControllerDialog)
    }

    @Test
    fun printerServicePrintsOnlyForADeviceNumberLongerThanItsModel() {
        // The printer from setUp is closed and replaced by one reporting device number M001 before
        // connecting, since connect waits for that number to be stored.
        printer.close()
        printer = StandInPrinter(printer.outDir, deviceNumber = "M001").install()
        connect()
        val image = File(Host.top, "app/target/p3-gate.png")
        ImageIO.write(java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_BYTE_BINARY), "png", image)
        // After printIt, main-looper idling, a real 600 ms sleep for other threads and another
        // idle must leave the printer with no job command and no job.
        QYAPI.getInstance().printIt(1, 2, image.path)
        Host.idle(1000)
        Thread.sleep(600)
        Host.idle(100)
        assertTrue("job" !in printer.commands())
        assertEquals(0, printer.jobs().size)
    }

    @Test
    fun everyPrintEntryRendersItsPagesIntoThePrintDialog() {
        connect()
        // PagesFragment in BackAbleActivity exposes BaseFragment's print entries. Each call must
        // open the dialog with that many non-empty files in its mData field.
        val activity = Robolectric.buildActivity(BackAbleActivity::class.java,
            BackAbleActivity.newIntent(PagesFragment::class.java)).setup().get()
        Host.idle(200)
        val f = activity.supportFragmentManager.fragments.first() as PagesFragment
        val page = f.view!!
        val bitmap = android.graphics.Bitmap.createBitmap(100, 40, android.graphics.Bitmap.Config.ARGB_8888)
        // A view, a document view and one bitmap each give one file; two bitmaps or two views give
        // two.
        val calls = listOf<Pair<Int, () -> Unit>>(
            1 to { f.printIt(page) }, 1 to { f.printDoc(page) }, 1 to { f.printIt(bitmap) },
            2 to { f.printBitmaps(listOf(bitmap, bitmap)) }, 2 to { f.printIt(listOf(page, page)) })
        var files = emptyArray<String>()
        for ((pages, call) in calls) {
            call()
            until { (ShadowDialog.getLatestDialog() as? PrinterControllerDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog()
            files = ReflectionHelpers.getField(dialog, "mData")
            assertEquals(pages, files.size)
            assertTrue(files.all { File(it).length() > 0 })
            // Cancelling closes each dialog, so the next wait sees the dialog from the next call.
            dialog.findViewById<View>(R.id.print_cancel).performClick()
        }
        // The last entry's two file paths go back in through the list-of-paths overload, which
        // must have the dialog showing at once, without idling.
        f.printIt(files.toList())
        assertTrue((ShadowDialog.getLatestDialog() as PrinterControllerDialog).isShowing)
    }

    /** A finger on [bar] from its left end to [fraction] of its width. */
    private fun drag(bar: View, fraction: Float) {
        // The finger goes down at the left padding edge, moves to paddingLeft plus fraction of the
        // padded width, and lifts there, 50 ms apart. For width 300, padding 20 on each side and
        // fraction 1, x = 20 + 260 = 280.
        val y = bar.height / 2f
        val t = SystemClock.uptimeMillis()
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.paddingLeft.toFloat(), y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0))
    }
}

/** A page that prints itself through BaseFragment's print entries. */
class PagesFragment : com.landarix.mprinter.ui.BaseFragment() {
    /**
     * A single TextView of 30 sp, giving the print entries something non-empty to draw.
     */
    override fun onCreateView(inflater: android.view.LayoutInflater, container: ViewGroup?, savedInstanceState: android.os.Bundle?): View =
        TextView(inflater.context).apply { text = "page"; textSize = 30f }
}
