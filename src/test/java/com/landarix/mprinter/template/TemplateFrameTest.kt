/*
 * Opens the sticky note, decoration and timetable editors on a made-up template and checks in
 * pixels where each lays out its views. The template's picture is a blank 660 x 440 PNG. Its
 * picture frame sits at 30, 20 with size 600 x 400, and its edit frame sits at 90, 60 with size
 * 480 x 300. Each editor is built in a BackAbleActivity from its fragment's own bundle, and view
 * positions are read after one second of app time.
 */
package com.landarix.mprinter.template

import android.graphics.Bitmap
import android.support.v4.app.Fragment
import android.view.View
import android.widget.GridView
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Frame
import com.landarix.mprinter.api.responder.ImgTemplate
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.print.template.fragment.DecorateFragment
import com.landarix.mprinter.ui.print.template.fragment.StickyNoteFragment
import com.landarix.mprinter.ui.print.template.fragment.SyllabusFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Where a template's frames put things: the picture's frame plus frameX on each side fills the
 * screen width less 30dp (here 720 - 60 px for 600 + 2 * 30 units, so one unit is one pixel), and
 * the edit frame, given in the picture's coordinates, places the text, drawing, band or grid area.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TemplateFrameTest {

    private val picture = File(RuntimeEnvironment.getApplication().cacheDir, "frame.png").apply {
        // 660 x 440 is the picture frame plus 30 on each side and 20 above and below.
        outputStream().use { Bitmap.createBitmap(660, 440, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    private val template = ImgTemplate(picture.path, picture.path, null,
        Frame(30, 20, 600, 400), Frame(90, 60, 480, 300), 3, 4, 2)

    private fun open(page: Class<out Fragment>, bundle: android.os.Bundle): View {
        val activity = Robolectric.buildActivity(BackAbleActivity::class.java,
            BackAbleActivity.newIntent(page, bundle)).setup().get()
        Phone.idle(1000)
        return activity.window.decorView
    }

    /**
     * The left, top, width and height of the view found by id, relative to its parent.
     */
    private fun View.box(of: Int) = findViewById<View>(of).let { listOf(it.left, it.top, it.width, it.height) }

    @Test
    fun stickyNoteTextAndDrawingShareTheEditFrame() {
        val screen = open(StickyNoteFragment::class.java, StickyNoteFragment.newBundle(template))
        assertEquals(listOf(30 + 30, 20, 600, 400), screen.box(R.id.sticky_note_bg)) // 30 px of centring
        // The edit frame is placed relative to the picture frame: 90 - 30 = 60 across and 60 - 20
        // = 40 down.
        assertEquals(listOf(90 - 30, 60 - 20, 480, 300), screen.box(R.id.editView))
        assertEquals(screen.box(R.id.editView), screen.box(R.id.photoEditorView))
    }

    @Test
    fun decorateCutsThePictureIntoBandsAroundTheEditFrame() {
        val screen = open(DecorateFragment::class.java, DecorateFragment.newBundle(template))
        assertEquals(600, screen.findViewById<View>(R.id.sticky_note_bg).width)
        // The band above the edit frame is 40 px (60 - 20), and the band below takes the remaining
        // 400 - 300 - 40 = 60 px.
        assertEquals(60 - 20, screen.findViewById<View>(R.id.tv_top).height)
        assertEquals(400 - 300 - (60 - 20), screen.findViewById<View>(R.id.tv_bottom).height)
        assertEquals(90 - 30, screen.findViewById<View>(R.id.sticky_note_et_content).paddingLeft)
        // The note field is as tall as the edit frame (300), not as wide (480).
        assertEquals(300, screen.findViewById<View>(R.id.sticky_note_et_content).height)
    }

    @Test
    fun timetableGridHasRowsTimesColumnsCellsInTheEditFrame() {
        val screen = open(SyllabusFragment::class.java, SyllabusFragment.newBundle(template))
        val grid = screen.findViewById<GridView>(R.id.grid_view)
        assertEquals(3 * 4, grid.adapter.count)
        assertEquals(listOf(480, 300), screen.box(R.id.grid_view).drop(2))
        val cell = grid.getChildAt(0).findViewById<View>(R.id.text_view)
        // Each of the 12 cells gets an equal share of the edit frame: 480 / 4 = 120 px wide and
        // 300 / 3 = 100 px tall.
        assertEquals(listOf(480 / 4, 300 / 3), listOf(cell.width, cell.height))
    }
}
