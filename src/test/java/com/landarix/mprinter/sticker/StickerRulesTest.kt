/*
 * Writes one draft record holding a sticker of every kind straight into Room, reopens it through
 * the record screen and checks that each kind comes back on the editor with its settings. The
 * records are inserted before the editor opens, so the record screen finds them on its first load.
 * The editor then sends the body text to its typing field and turns the other five stickers into
 * drag view items, in load order. The table's line widths, dash pattern and colour are read back
 * from its grid view in pixels.
 */
package com.landarix.mprinter.sticker

import android.graphics.Color
import stub.host.Host.first
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.landarix.draglayout.DragView
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Record
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.widget.MyGridView
import io.github.mthli.knife.KnifeText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.host.Host

/** Rules of T8: a reopened record restores every item kind, tables with their line types. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StickerRulesTest : StickerSteps() {

    @Test
    fun reopeningRestoresEachItemKindAndTableLines() {
        val photo = putPhoto("rules.jpg")
        val main = openMain("rules")
        val dao = AppDatabase.getInstance().stickerDao()
        // Gives every sticker record 7, a left of 20 and a 300 x 200 box. apply returns the
        // sticker itself, so it can be inserted directly.
        fun <T : Sticker> T.at(id: Long, top: Int) = apply {
            this.id = id; recordId = 7; left = 20; this.top = top; width = 300; height = 200
        }
        db {
            dao.insert(Record(7, type = Record.DRAFT, previewPath = photo.path))
            // The text with resId Int.MIN_VALUE is the one expected back in the typing field. The
            // other text, which has a bubble image, is expected as an item.
            dao.insert(Sticker.Text().apply { text = "Body"; resId = Int.MIN_VALUE; align = 2; isBold = true }.at(1, 0))
            dao.insert(Sticker.Text().apply { text = "Bubble"; resId = R.mipmap.bianjizt1_bigico01 }.at(2, 100))
            dao.insert(Sticker.Table().apply {
                // Four comma-separated cells for a 2 x 2 table, with the third one empty. The
                // final check expects that empty cell to be kept.
                colCount = 2; rowCount = 2; strings = "a,b,,d"; outerLinerType = 3; innerLineType = 1
                outerLinerColor = Color.GRAY
            }.at(3, 300))
            dao.insert(Sticker.Image().apply { imgPath = photo.path }.at(4, 500))
            dao.insert(Sticker.Emoji().apply { imgResId = R.mipmap.animal3 }.at(5, 700))
            dao.insert(Sticker.QrCode().apply { text = "qr text"; rotation = 90 }.at(6, 900))
        }

        main.findViewById<View>(R.id.tv_edit_paper).performClick()
        val editor = Host.next(main)!!
        editor.findViewById<View>(R.id.iv_right_2).performClick()
        val records = Host.next(editor)!!
        // The record screen's first RecyclerView holds the draft rows. One row means only record 7
        // exists, since openMain cleared the tables.
        assertTrue(waitFor { first<RecyclerView>(records.window.decorView)?.childCount == 1 })
        first<RecyclerView>(records.window.decorView)!!.getChildAt(0).findViewById<View>(R.id.ll_content).performClick()
        returnResult(editor, records)
        val drag = editor.findViewById<DragView>(R.id.drag_view)
        // Six stickers give five items, because the body text is not an item.
        assertTrue(waitFor { drag.moveLayoutCount == 5 })
        frames(editor)
        Host.shot(editor, screens, "T8-reopened")

        // the body text goes back into the typing field with its style; the rest become items,
        // loaded kind by kind: bubble text, table, image, emoji, QR code
        val body = editor.findViewById<KnifeText>(R.id.edittext)
        assertEquals("Body", body.text.toString())
        assertEquals(2, (body.tag as Sticker.Text).align)
        val (bubble, table, image, emoji, qr) = drag.moveLayouts
        assertEquals("Bubble", bubble.contentView.findViewById<EditText>(R.id.textview).text.toString())
        assertEquals(photo.path, (image.tag as Sticker.Image).imgPath)
        assertTrue(image.contentView.background != null)
        assertEquals(R.mipmap.animal3, (emoji.tag as Sticker.Emoji).imgResId)
        assertEquals("qr text", (qr.tag as Sticker.QrCode).text)
        assertEquals(90f, qr.rotation, 0f)
        // The QR code's stored top of 900 comes back as the item's top margin in the drag view.
        assertEquals(900, (qr.layoutParams as android.view.ViewGroup.MarginLayoutParams).topMargin)

        // table line types: 1 = solid 3 dp, 3 = dotted 1.5 dp (1.5 on, 7 off); colours and cells kept
        val grid = table.contentView as MyGridView
        // At xhdpi dp is 2, so the expected widths are 6 px inner and 3 px outer. The dash pattern
        // is 3 px on and 14 px off, each within 0.5.
        val dp = editor.resources.displayMetrics.density
        assertEquals(3 * dp, grid.innerLineWidth, 0.5f)
        assertNull(grid.getInnerLineEffectArgs())
        assertEquals(1.5f * dp, grid.outLineWidth, 0.5f)
        assertArrayEquals(floatArrayOf(1.5f * dp, 7 * dp), grid.getOutLineEffectArgs(), 0.5f)
        assertEquals(Color.GRAY, grid.outLineColor)
        assertEquals(listOf("a", "b", "", "d"), grid.dataSource.map { it.text })
    }
}
