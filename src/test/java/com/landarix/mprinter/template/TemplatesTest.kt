/*
 * Opens the template market from MainActivity against the stub server. On each of its four tabs,
 * it opens the first template, uses that editor's own tools, prints it and checks that the printed
 * job has ink. Each tab is selected and given time to load, and its list must hold two templates.
 * The first template is also saved to the gallery, which is checked by a PNG appearing in the
 * Pictures folder. ink samples the printed bitmap, and stroke drags a finger across a view.
 */
package com.landarix.mprinter.template

import android.graphics.BitmapFactory
import android.os.Environment
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.print.template.fragment.TemplateBazaarFragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.host.Host
import stub.server.StubServer
import java.io.File

/** T10: the template market from the print hub; each template is edited, printed, one saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TemplatesTest {
    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() {
            server = StubServer().apply { start() }
            System.setProperty("mprinter.api.url", server.baseUrl)
        }
        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    /** Black dots in a printed job. */
    private fun ink(job: File): Int {
        val b = BitmapFactory.decodeFile(job.path)
        // Samples every second pixel in both directions, a quarter of the image, and counts those
        // whose lowest byte, the blue channel, is below 128. The infix and binds tighter than <,
        // so the mask is applied first.
        return (0 until b.height step 2).sumOf { y -> (0 until b.width step 2).count { x -> b.getPixel(x, y) and 0xFF < 128 } }
    }

    private fun stroke(view: View, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, y, 0))
        // A horizontal line from x 20 to 270 at height y: ten moves of 25 px each, 10 ms apart,
        // ending with the up at 200 ms.
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20f + i * 25, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 270f, y, 0))
    }

    @Test
    fun eachTemplateFromTheMarketPrintsItsArea() {
        val printer = Phone.printer("templates")
        val main = Phone.main(server, printer)
        main.findViewById<View>(R.id.tv_model_market).performClick()
        val market = Host.next(main)!!
        Phone.idle(1500)
        Host.shot(market, Phone.screens, "t10-market")
        // The market loads its groups with one request to this endpoint, not one per tab.
        assertEquals(1, server.requestsTo("material/v1/queryttimggroupswithchild").size)
        val bazaar = Phone.fragment(market) as TemplateBazaarFragment
        val pager = market.findViewById<ViewPager>(R.id.view_pager)

        for (tab in 0 until 4) {
            pager.currentItem = tab
            Phone.idle(500)
            // The tab's list is read through the bazaar's own fragment list rather than through
            // the pager's children.
            val list = bazaar.fragments!![tab].view!!.findViewById<RecyclerView>(R.id.tempList)
            assertEquals(2, list.adapter!!.itemCount)
            // Opens the first of the tab's two templates.
            list.getChildAt(0).performClick()
            val editor = Host.next(market)!!
            Phone.idle(1500)
            when (tab) {
                0 -> { // sticky note: draw two strokes, undo, redo, erase, then type
                    val brush = editor.findViewById<View>(R.id.photoEditorView)
                    editor.findViewById<View>(R.id.largeBtn).performClick()
                    stroke(brush, 60f); stroke(brush, 140f)
                    editor.findViewById<View>(R.id.revokeTv).performClick()
                    // After one undo, redo becomes enabled. After the redo it is disabled again,
                    // with nothing left to redo.
                    assertTrue(editor.findViewById<View>(R.id.revokeCancelTv).isEnabled)
                    editor.findViewById<View>(R.id.revokeCancelTv).performClick()
                    assertFalse(editor.findViewById<View>(R.id.revokeCancelTv).isEnabled)
                    editor.findViewById<View>(R.id.eraserTv).performClick()
                    stroke(brush, 140f)
                    editor.findViewById<View>(R.id.keyboardTv).performClick()
                    editor.findViewById<EditText>(R.id.editView).setText("Buy milk")
                }
                1 -> for (item in listOf("Wash car", "Read book")) { // to-do list
                    editor.findViewById<EditText>(R.id.edit_text).setText(item)
                    editor.findViewById<View>(R.id.confirm).performClick()
                }
                2 -> editor.findViewById<EditText>(R.id.sticky_note_et_content).setText("Happy birthday")
                3 -> { // timetable: a double tap on a cell opens its title editor
                    val grid = editor.findViewById<GridView>(R.id.grid_view)
                    // Two clicks on cell 0, 150 ms apart, form the double tap. The title editor is
                    // then looked up among the visible fragment's child fragments.
                    grid.performItemClick(grid.getChildAt(0), 0, 0)
                    Thread.sleep(150)
                    grid.performItemClick(grid.getChildAt(0), 0, 0)
                    Phone.idle(500)
                    val editorDialog = Phone.fragment(editor).childFragmentManager.fragments
                        .first { it is DialogFragment } as DialogFragment
                    editorDialog.dialog.findViewById<EditText>(R.id.edit_text).setText("Math")
                    editorDialog.dialog.findViewById<View>(R.id.btn_save).performClick()
                    Phone.idle(300)
                    // The saved title shows in the first cell.
                    assertEquals("Math", grid.getChildAt(0).findViewById<TextView>(R.id.text_view).text.toString())
                }
            }
            Phone.idle(500)
            Host.shot(editor, Phone.screens, "t10-template-$tab")
            if (tab == 0) { // saved to the gallery
                editor.findViewById<View>(R.id.ll_more).performClick()
                val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // Passes once any PNG appears in the Pictures folder. Phone.until fails the test
                // after its 150 checks.
                Phone.until { pictures.list()?.any { it.endsWith(".png") } == true }
            }
            editor.findViewById<View>(R.id.ll_right).performClick()
            Phone.idle(1500)
            // ll_right opens the print dialog, and confirmPrint taps its confirm button and
            // returns the new job.
            val job = Phone.confirmPrint(printer)
            // More than 50 dark sample points means the job carries the edited area and not a
            // blank sheet.
            assertTrue("template $tab printed blank", ink(job) > 50)
        }
    }
}
