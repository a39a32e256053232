/*
 * Builds one sticker with every item kind, edits it with gestures and prints it, checking each
 * step through the Sticker tags on the canvas. Items are added in a fixed order (text bubble,
 * emoji, QR code, table, photo), so moveLayouts indexes 0 to 4 name them in the checks that
 * follow. Deleting the table leaves four layouts. The canvas sits in a ScrollView, so each gesture
 * first scrolls its target into view and lets frames pass. The print is read back and its dark
 * pixels counted band by band with dark.
 */
package com.landarix.mprinter.sticker

import stub.host.Host.first
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import com.landarix.mprinter.dialog.PrinterControllerDialog
import android.widget.EditText
import android.widget.SeekBar
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.widget.LineWheelView
import com.landarix.mprinter.widget.MyGridView
import io.github.mthli.knife.KnifeText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/** T7: the sticker editor from the print page: text, bubble, emoji, QR code, table, image; gestures; print. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StickerEditorTest : StickerSteps() {

    @Test
    fun editEveryItemKindMoveThemAndPrint() {
        putPhoto("sticker-photo.jpg")
        val main = openMain("sticker")
        val st = openEditor(main)
        val drag = st.findViewById<DragView>(R.id.drag_view)
        val edit = st.findViewById<KnifeText>(R.id.edittext)
        edit.setText("Hello sticker")
        // The text box carries its Sticker.Text as its tag, and the text panel's style choices are
        // read from it.
        val text = edit.tag as Sticker.Text

        // text panel: bold, centred, bigger, and a speech bubble
        st.findViewById<View>(R.id.cb_text).performClick()
        waitFor(200)
        st.findViewById<View>(R.id.rb_font_style).performClick()
        st.findViewById<View>(R.id.cb_textBlod).performClick()
        st.findViewById<View>(R.id.rb_alignment).performClick()
        st.findViewById<View>(R.id.rb_center).performClick()
        st.findViewById<View>(R.id.rb_text_size_typeface).performClick()
        frames(st)
        val size = first<SeekBar>(st.findViewById(R.id.isb))!!
        val (sx, sy) = centre(size)
        // A quarter-bar drag to the right must raise the size above 20.
        drag(st, sx, sy, sx + size.width / 4f, sy)
        assertTrue(text.isBold)
        assertEquals(Sticker.Text.CENTER, text.align)
        assertTrue("size ${text.size}", text.size > 20f)
        // The stored size is in sp. The view's pixel size divided by scaledDensity must match it
        // within 0.5.
        assertEquals(text.size, edit.textSize / st.resources.displayMetrics.scaledDensity, 0.5f)
        st.findViewById<View>(R.id.rb_bubbling).performClick()
        frames(st)
        st.findViewById<View>(R.id.iv_stickText1).performClick()
        // Choosing a bubble places the text on the canvas as the first layout.
        assertTrue(waitFor { drag.moveLayoutCount == 1 })
        frames(st)
        assertEquals(R.mipmap.bianjizt1_bigico01, (drag.moveLayouts[0].tag as Sticker.Text).resId)

        // emoji
        st.findViewById<View>(R.id.btn_select_emoji).performClick()
        val emoji = Host.next(st)!!
        waitFor(300)
        // Clicks the image of the first item on the pager's first page.
        first<RecyclerView>(emoji.findViewById(R.id.vp))!!.getChildAt(0).findViewById<View>(R.id.image).performClick()
        emoji.findViewById<View>(R.id.tv_confirm).performClick()
        returnResult(st, emoji)
        frames(st)
        assertEquals(R.mipmap.people0, (drag.moveLayouts[1].tag as Sticker.Emoji).imgResId)

        // QR code, its content typed into the dialog that opens with it
        st.findViewById<View>(R.id.btn_qrcode).performClick()
        assertTrue(waitFor { drag.moveLayoutCount == 3 })
        // The QR dialog is the editor's last fragment. Its confirm must store the typed text on
        // the third layout.
        val dialog = st.supportFragmentManager.fragments.last().view!!
        dialog.findViewById<EditText>(R.id.edit_text).setText("https://example.org/sticker")
        dialog.findViewById<View>(R.id.confirm).performClick()
        assertTrue(waitFor { (drag.moveLayouts[2].tag as Sticker.QrCode).text == "https://example.org/sticker" })
        frames(st)

        // table with a dashed outer line picked on the wheel
        st.findViewById<View>(R.id.cb_table).performClick()
        waitFor(200)
        st.findViewById<View>(R.id.iv_createTable).performClick()
        assertTrue(waitFor { drag.moveLayoutCount == 4 })
        frames(st)
        val table = drag.moveLayouts[3]
        tap(st, table.contentView)
        st.findViewById<View>(R.id.layout_outline).performClick()
        val lines = ShadowDialog.getLatestDialog()
        val wheel = lines.findViewById<LineWheelView>(R.id.wv_line)
        waitFor(200)
        val (wx, wy) = centre(wheel)
        // One wheel row is 48 dp. Dragging up by two rows in four moves must pick outer line type
        // 2.
        val row = 48 * st.resources.displayMetrics.density
        drag(lines.window!!.decorView, wx, wy, wx, wy - 2 * row, 4)
        waitFor(500)
        lines.findViewById<View>(R.id.bt_confirm).performClick()
        assertEquals(2, (table.tag as Sticker.Table).outerLinerType)
        // Type 2 draws a 3 dp line. At xhdpi, a density of 2, that is 6 px, checked within 1 px.
        assertEquals(3 * st.resources.displayMetrics.density, (table.contentView as MyGridView).outLineWidth, 1f)

        // a photo from the phone
        st.findViewById<View>(R.id.cb_select_img).performClick()
        val picker = Host.next(st)!!
        assertTrue(waitFor { first<RecyclerView>(picker.window.decorView)!!.childCount > 1 })
        first<RecyclerView>(picker.window.decorView)!!.getChildAt(1).performClick()
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        returnResult(st, picker)
        assertTrue(waitFor { drag.moveLayoutCount == 5 })
        frames(st)
        assertTrue((drag.moveLayouts[4].tag as Sticker.Image).imgPath.endsWith("sticker-photo.jpg"))
        Host.shot(st, screens, "T7-sticker-items")

        // move, resize and rotate the QR code by its body and corners; delete the table by its corner
        val scroll = st.findViewById<ScrollView>(R.id.scroll_view)
        val qr = drag.moveLayouts[2]
        // Scrolls so that the QR code sits 40 px below the top of the scroll view.
        scroll.scrollTo(0, qr.top - 40)
        frames(st, 3)
        tap(st, qr.contentView)
        val lp = qr.layoutParams as ViewGroup.MarginLayoutParams
        // The box's position is held in its margins. These are the values before any gesture.
        val (left, top, width) = Triple(lp.leftMargin, lp.topMargin, lp.width)
        val (qx, qy) = centre(qr)
        frames(st, 3)
        drag(st, qx, qy, qx - 60, qy + 30)
        // A drag of (-60, +30) must shift both margins by about the same amount, within 20 px.
        assertEquals(left - 60f, lp.leftMargin.toFloat(), 20f)
        assertEquals(top + 30f, lp.topMargin.toFloat(), 20f)
        // a slow drag, under a pixel per move, still carries the box as far as the finger goes
        frames(st, 3)
        val (mx, my) = centre(qr)
        val (left2, top2) = lp.leftMargin to lp.topMargin
        drag(st, mx, my, mx + 60, my - 30, 200)
        assertEquals(left2 + 60f, lp.leftMargin.toFloat(), 3f)
        assertEquals(top2 - 30f, lp.topMargin.toFloat(), 3f)
        val (bx, by) = centre(qr.findViewById(R.id.corner_right_bottom))
        drag(st, bx, by, bx + 40, by + 40)
        // Pulling the bottom-right corner out by 40 must widen the box by more than 40.
        assertTrue("width ${lp.width}", lp.width > width + 40)
        frames(st, 3)
        val (rx, ry) = centre(qr.findViewById(R.id.corner_right_top))
        drag(st, rx, ry, rx + 80, ry + 120)
        // Dragging the top-right corner must turn the box by more than 10 degrees.
        assertTrue("rotation ${qr.rotation}", qr.rotation > 10f)
        scroll.scrollTo(0, table.top - 40)
        frames(st, 3)
        tap(st, table.contentView)
        // Tapping the selected table's top-left corner deletes it, which leaves four layouts and
        // no table.
        tap(st, table.findViewById(R.id.corner_left_top))
        assertEquals(4, drag.moveLayoutCount)
        assertTrue(drag.moveLayouts.none { it.tag is Sticker.Table })

        // print: the canvas goes to the printer through the print dialog
        st.findViewById<View>(R.id.iv_right).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is PrinterControllerDialog })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.print_sure).performClick()
        assertTrue(waitFor(15000) { printer.jobs().isNotEmpty() })
        // the bold text on top, the emoji's disc in its middle rows, the photo's red disc printed black at the bottom
        val png = ImageIO.read(printer.jobs()[0])
        assertEquals(384, png.width)
        // Rows 0 to 100 hold the bold text and must have more than 500 dark pixels.
        assertTrue(dark(png, 0, 100) > 500)
        val smiley = drag.moveLayouts[1]
        // Scale from canvas pixels to print dots. For example, a 720 px canvas printed at 384 dots
        // gives about 0.53.
        val s = png.width / drag.width.toFloat()
        // Only the middle half of the emoji's height is mapped to print rows, so its edges and its
        // neighbours are left out.
        assertTrue(dark(png, ((smiley.top + smiley.height / 4) * s).toInt(), ((smiley.bottom - smiley.height / 4) * s).toInt()) > 2000)
        // The last 300 rows hold the photo and must have more than 10000 dark pixels.
        assertTrue(dark(png, png.height - 300, png.height) > 10000)
    }

    /**
     * Counts pixels in rows from up to, but not including, to whose blue channel is below 128.
     * from must be at least 0 and to at most the height, or getRGB throws.
     */
    private fun dark(png: BufferedImage, from: Int, to: Int): Int {
        var n = 0
        for (y in from until to) for (x in 0 until png.width) if (png.getRGB(x, y) and 0xFF < 128) n++
        return n
    }
}
