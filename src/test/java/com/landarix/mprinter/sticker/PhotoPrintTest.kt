/*
 * Walks the photo print path once: from the main screen to the editor, through the picker, onto
 * the canvas, to the printer and into the history table. The editor opens the picker without a
 * tap, so Host.next is called twice in a row. The printed image is read back from the stub
 * printer's first job and its centre pixel checked. The sticker DAO is then polled for the history
 * record.
 */
package com.landarix.mprinter.sticker

import android.support.v7.widget.RecyclerView
import stub.host.Host.first
import android.view.View
import com.landarix.draglayout.DragView
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Record
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.dialog.PrinterControllerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import javax.imageio.ImageIO

/**
 * T9: photo print from the print page: the picker opens, the photo lands on the canvas, it prints
 * and is saved to history. The filter/adjust/edit panel (PhotoImageParamFragment) is in ImagePanelTest.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhotoPrintTest : StickerSteps() {

    @Test
    fun pickPhotoPrintItAndKeepItInHistory() {
        val photo = putPhoto("photo-print.jpg")
        val main = openMain("photo")
        main.findViewById<View>(R.id.tv_picture_print).performClick()
        val editor = Host.next(main)!!
        val picker = Host.next(editor)!!
        // Waits until the picker list holds at least two rows, then picks the second one.
        assertTrue(waitFor { first<RecyclerView>(picker.window.decorView)!!.childCount > 1 })
        first<RecyclerView>(picker.window.decorView)!!.getChildAt(1).performClick()
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        returnResult(editor, picker)
        val drag = editor.findViewById<DragView>(R.id.drag_view)
        assertTrue(waitFor { drag.moveLayoutCount == 1 })
        // The placed image keeps the path of the file the test wrote.
        assertEquals(photo.path, (drag.moveLayouts[0].tag as Sticker.Image).imgPath)
        Host.shot(editor, screens, "T9-photo")

        editor.findViewById<View>(R.id.iv_right).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is PrinterControllerDialog })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.print_sure).performClick()
        // Waits up to 15000 ms for the stub printer to receive a job.
        assertTrue(waitFor(15000) { printer.jobs().isNotEmpty() })
        val png = ImageIO.read(printer.jobs()[0])
        assertEquals(384, png.width)
        // the red disc prints black in the middle of the photo
        assertEquals(0, png.getRGB(192, png.height / 2) and 0xFF)
        val dao = AppDatabase.getInstance().stickerDao()
        // The record count is polled through db until exactly one HISTORY record exists.
        assertTrue(waitFor { db { dao.getRecordByType(Record.HISTORY) } == 1 })
    }
}
