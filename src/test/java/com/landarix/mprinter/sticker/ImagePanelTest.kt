/*
 * Drives the two image-edit panels through the same steps and checks the sticker's stored settings
 * and the printed output. Each test puts a photo on the phone, opens its editor and places the
 * photo with pickPhoto. edit is then given a page lambda that maps 0, 1 and 2 to that screen's own
 * adjust, edit and filter buttons, so one sequence of steps serves both panels. printIt sends the
 * canvas through the print dialog and reads back the stub printer's first job. The shared steps
 * (openMain, tap, drag, frames, waitFor, printer) are inherited from StickerSteps.
 */
package com.landarix.mprinter.sticker

import android.app.Activity
import stub.host.Host.first
import android.graphics.drawable.BitmapDrawable
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SeekBar
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.dialog.PrinterControllerDialog
import com.theartofdev.edmodo.cropper.CropImageView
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
 * The image panels (T7's ImageParamFragment, T9's PhotoImageParamFragment): filter, brightness,
 * a quarter turn, crop, confirm, print. GPUImage draws through the host's stand-in renderer
 * (stub.natives.ShadowGPUImage), which hands the picture back unfiltered: the filter and slider
 * are followed to the sticker's stored settings, turn and crop to the picture on the canvas.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ImagePanelTest : StickerSteps() {

    @Test
    fun stickerImagePanelEditsThePhotoAndPrintsIt() {
        putPhoto("panel-photo.jpg")
        val main = openMain("image-panel")
        val st = openEditor(main)
        st.findViewById<View>(R.id.cb_select_img).performClick()
        val img = pickPhoto(st)
        tap(st, img.contentView)
        tap(st, img.contentView)
        edit(st, img, R.id.iv_filtered) { st.findViewById<View>(listOf(R.id.rb_adjust, R.id.rb_editer, R.id.rb_filter)[it]).performClick() }
        printIt(st)
    }

    @Test
    fun photoPanelEditsThePhotoAndPrintsIt() {
        putPhoto("panel-photo.jpg")
        val main = openMain("photo-panel")
        main.findViewById<View>(R.id.tv_picture_print).performClick()
        val editor = Host.next(main) as FragmentActivity
        val img = pickPhoto(editor)
        editor.findViewById<View>(R.id.cb_filter).performClick()
        edit(editor, img, R.id.imageview) { editor.findViewById<View>(listOf(R.id.iv_adjust, R.id.iv_selectMore, R.id.cb_filter)[it]).performClick() }
        printIt(editor)
    }

    private fun pickPhoto(a: Activity): MoveLayout {
        val picker = Host.next(a)!!
        // Waits until the picker list holds at least two rows, then picks the second one.
        assertTrue(waitFor { first<RecyclerView>(picker.window.decorView)!!.childCount > 1 })
        first<RecyclerView>(picker.window.decorView)!!.getChildAt(1).performClick()
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        // Sends the picker's result back to the editor, which must then place exactly one layout
        // on the drag view.
        returnResult(a, picker)
        val drag = a.findViewById<DragView>(R.id.drag_view)
        assertTrue(waitFor { drag.moveLayoutCount == 1 })
        // Lets frames pass so the new layout is measured before it is tapped or dragged.
        frames(a)
        return drag.moveLayouts[0]
    }

    /** In the open panel: brightness up, a quarter turn, the second filter, crop, confirm; [page] opens adjust (0), edit (1) or filter (2). */
    private fun edit(a: FragmentActivity, img: MoveLayout, filterImage: Int, page: (Int) -> Unit) {
        // The layout's tag is the Sticker.Image the panel writes to. The first path is kept so the
        // cropped file can be told apart from it later.
        val tag = img.tag as Sticker.Image
        val photo = tag.imgPath
        // The panel pages live in the child fragment manager of the editor's first fragment. This
        // manager is empty once confirm closes the panel.
        val panels = a.supportFragmentManager.fragments[0].childFragmentManager
        page(0)
        frames(a)
        val bar = first<SeekBar>(a.findViewById(R.id.bsb_light))!!
        val (x, y) = centre(bar)
        // Dragging the thumb a quarter of the bar's width to the right must raise the stored
        // brightness above 60.
        drag(a, x, y, x + bar.width / 4f, y)
        assertTrue("brightness ${tag.brightness}", tag.brightness > 60)
        page(1)
        frames(a)
        a.findViewById<View>(R.id.iv_rotate).performClick()
        frames(a)
        // the landscape photo now stands upright on the canvas
        assertEquals(90, tag.imgRotation)
        // Keeps the turned picture, whose width the cropped one must later fall below.
        val turned = (img.contentView.background as BitmapDrawable).bitmap
        assertTrue(turned.height > turned.width && img.height > img.width)
        Host.shot(a, screens, "panel-${a.supportFragmentManager.fragments[0].javaClass.simpleName}")
        page(2)
        frames(a)
        // The filter list sits in the first panel fragment. Clicking the image of its second row
        // must store filter flag 1.
        assertTrue(waitFor { first<RecyclerView>(panels.fragments[0].view!!)!!.childCount > 1 })
        first<RecyclerView>(panels.fragments[0].view!!)!!.getChildAt(1).findViewById<View>(filterImage).performClick()
        assertEquals(1, tag.filterFlag)
        page(1)
        frames(a)
        a.findViewById<View>(R.id.iv_cut).performClick()
        val crop = Host.next(a)!!
        // Waits until the crop view has produced an image before confirming.
        assertTrue(waitFor { first<CropImageView>(crop.window.decorView)!!.croppedImage != null })
        crop.findViewById<View>(R.id.iv_crop_confirm).performClick()
        returnResult(a, crop)
        // the cropped picture, still upright, replaces it
        assertTrue(waitFor { (img.contentView.background as BitmapDrawable).bitmap.width < turned.width })
        val cropped = (img.contentView.background as BitmapDrawable).bitmap
        assertTrue(tag.imgPath != photo && cropped.height > cropped.width)
        // the cropped file is turned already: the panel, opened on it again, must not turn it again
        assertEquals(0, tag.imgRotation)
        // Confirm must close the panel, leaving no fragments in the panel manager.
        a.findViewById<View>(R.id.iv_confirm).performClick()
        assertTrue(waitFor { panels.fragments.isEmpty() })
    }

    private fun printIt(a: Activity) {
        a.findViewById<View>(R.id.iv_right).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is PrinterControllerDialog })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.print_sure).performClick()
        // Waits up to 15000 ms for the stub printer to receive a job.
        assertTrue(waitFor(15000) { printer.jobs().isNotEmpty() })
        // the red disc prints black across the middle of the paper
        val png = ImageIO.read(printer.jobs()[0])
        assertEquals(384, png.width)
        // Column 192 is the middle of the 384-dot line. Some row there must have a blue channel of
        // zero.
        assertTrue((0 until png.height).any { png.getRGB(192, it) and 0xFF == 0 })
    }
}
