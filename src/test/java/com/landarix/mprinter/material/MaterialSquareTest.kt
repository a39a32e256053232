/*
 * Checks the material square tab: channel tabs with paged image grids, switching channels, the
 * full-screen preview with save, and printing one image, including a picture that fails to
 * download. Every test starts from MaterialSteps.openSquare, a signed-in main screen on the square
 * tab. Channel fragments are read through MaterialSteps.channel, which waits for their first page.
 * The server and its request log last for the whole class, while each printing test connects its
 * own printer folder and always disconnects in finally.
 */
package com.landarix.mprinter.material

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.landarix.mprinter.R
import com.landarix.mprinter.me.MeSteps
import com.landarix.mprinter.ui.MainActivity
import com.landarix.mprinter.ui.material.ChannelListFragment
import com.landarix.mprinter.ui.material.adapter.ChannelPagerAdapter
import com.landarix.mprinter.ui.material.preview.ImagePreviewActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.server.StubServer
import java.io.File

/** H1: the material square, the third tab of the "zh" build's main screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
class MaterialSquareTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun up() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    private val screens = File(Host.top, "app/target/screens/material")
    /**
     * Set before each test; every test reads its views from this activity.
     */
    private lateinit var main: MainActivity

    @Before
    fun open() { main = MaterialSteps.openSquare(server) }

    @Test
    fun channelsAsTabsWithPagedGrids() {
        // channel returns only once channel 0 holds its first page, so the size check below can be
        // made at once.
        val animals = MaterialSteps.channel(main, 0)
        val titles = Host.texts(main.findViewById(R.id.magic_indicator))
        assertEquals(listOf("动物", "边框", "表情"), titles)
        // One page is 20 images, even though this channel holds 24.
        assertEquals(20, animals.mAdapter!!.data.size)
        Host.shot(main, screens, "h1-square")
        // Scrolling to the end asks for the next page (24 images in this channel).
        val list = animals.view!!.findViewById<RecyclerView>(R.id.recycle_view)
        list.scrollToPosition(animals.mAdapter!!.itemCount - 1)
        MeSteps.until { animals.mAdapter!!.data.size == 24 }
        // Another channel's tab shows that channel's images.
        Host.viewWithText(main.findViewById(R.id.magic_indicator), "边框")!!.performClick()
        val frames = MaterialSteps.channel(main, 1)
        // Tapping the tab moves the pager to page 1, and every image there carries materialGroupId
        // 2, so nothing from channel 0 shows in it.
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(setOf("2"), frames.mAdapter!!.data.map { it.materialGroupId }.toSet())
    }

    @Test
    fun previewShowsTheTappedImageAndSavesIt() {
        val page = MaterialSteps.channel(main, 0)
        val preview = MeSteps.open(main, MaterialSteps.cell(page, 2)) as ImagePreviewActivity
        // The preview opens on the tapped cell, position 2, and pages over the 20 images loaded so
        // far.
        assertEquals(2, preview.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(20, preview.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        Host.shot(preview, screens, "h1-preview")
        preview.findViewById<View>(R.id.button_save).performClick()
        // Saving is reported by a toast; the wait ends once the last toast is the save-success
        // text.
        MeSteps.until { Host.lastToast() == preview.getString(R.string.save_successfully) }
    }

    @Test
    fun printOneImage() {
        val printer = MeSteps.connectPrinter("material")
        try {
            val page = MaterialSteps.channel(main, 0)
            // Printing goes through a confirm dialog whose print_sure button must be tapped; both
            // waits allow 30 s.
            MaterialSteps.cell(page, 0).findViewById<View>(R.id.printView).performClick()
            MeSteps.until(30_000) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.print_sure) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.print_sure).performClick()
            MeSteps.until(30_000) { printer.jobs().size == 1 }
            // the picture's shape in black, not a blank job
            assertTrue(MaterialSteps.dots(printer.jobs()[0]) > 10000)
        } finally {
            MeSteps.disconnect(printer)
        }
    }

    @Test
    fun printOfAPictureThatFailsToLoadSaysSo() {
        val printer = MeSteps.connectPrinter("material-missing")
        try {
            val page = MaterialSteps.channel(main, 0)
            // the first picture is gone from the server (404)
            page.mAdapter!!.data[0] = page.mAdapter!!.data[0].copy(materialPic = server.baseUrl + "/files/material/missing.png")
            MaterialSteps.cell(page, 0).findViewById<View>(R.id.printView).performClick()
            MeSteps.until(30_000) { Host.lastToast() == main.getString(R.string.fail_download_picture) }
            // A failed download must produce no print job at all.
            assertEquals(0, printer.jobs().size)
        } finally {
            MeSteps.disconnect(printer)
        }
    }
}
