/*
 * Drives the holiday-image feature end to end under Robolectric against a StubServer. One test
 * makes the holiday list request fail and checks that the main screen hides the holiday icon. The
 * other waits for the icon and opens the grouped holiday screen, then opens an image's detail and
 * follows its edit button to the sticker editor. It then prints from the list to a StandInPrinter.
 * The server starts once per class and publishes its URL before any activity is built, and each
 * test signs in first.
 */
package com.landarix.mprinter.material

import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.landarix.mprinter.R
import com.landarix.mprinter.me.MeSteps
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.print.Sticker.StickerFragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.server.StubServer
import java.io.File

/** H2: holiday images, from the print tab's holiday icon. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
class HolidayTest {
    companion object {
        lateinit var server: StubServer
        /**
         * Runs once for the whole class: the base URL is set under mprinter.api.url before any
         * activity is built, and every test then shares this one server and its request log.
         */
        @BeforeClass @JvmStatic fun up() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun down() = server.stop()
        const val HOLIDAYS = "/material/v1/listHolidayMaterialWithGroup"
    }

    /**
     * Host.shot writes screenshots under app/target/screens/material, the same folder the square
     * tests use.
     */
    private val screens = File(Host.top, "app/target/screens/material")

    @Before
    fun signIn() = MeSteps.signIn(server)

    @Test
    fun iconHiddenWhenTheServerHasNoHolidays() {
        // Makes the next holiday list request fail, so the main screen meets a server that gives
        // no holidays.
        server.injectStatus(HOLIDAYS, 5010, 1)
        val main = MeSteps.startMain()
        MeSteps.until { server.requestsTo(HOLIDAYS).isNotEmpty() }
        // Seeing the request is not enough: the 500 ms idle lets the app handle the failed answer
        // before the icon's visibility is read.
        Host.idle(500)
        assertEquals(View.GONE, main.findViewById<View>(R.id.icon_holiday).visibility)
    }

    @Test
    fun browseOpenInStickerEditorAndPrint() {
        val main = MeSteps.startMain()
        val icon = main.findViewById<View>(R.id.icon_holiday)
        // Waits for the opposite outcome of the failing case: with a working list the icon turns
        // visible.
        MeSteps.until { icon.visibility == View.VISIBLE }
        val groups = MeSteps.open(main, icon)
        val pager = groups.findViewById<ViewPager>(R.id.view_pager)
        // At least three group pages must exist before a page is picked; the chosen page's list
        // fills later, hence the wait for its first row.
        MeSteps.until { (pager.adapter?.count ?: 0) >= 3 }
        val page = (pager.adapter as FragmentPagerAdapter).getItem(pager.currentItem)
        MeSteps.until { page.view?.findViewById<RecyclerView>(R.id.holidayList)?.findViewHolderForAdapterPosition(0) != null }
        Host.shot(groups, screens, "h2-holidays")
        val first = page.view!!.findViewById<RecyclerView>(R.id.holidayList).findViewHolderForAdapterPosition(0)!!.itemView

        // Open one, then edit it: the sticker editor gets the saved image.
        val detail = MeSteps.open(groups, first.findViewById(R.id.image_view))
        Host.shot(detail, screens, "h2-holiday-detail")
        detail.findViewById<View>(R.id.editor_btn).performClick()
        MeSteps.until(30_000) { shadowOf(detail).peekNextStartedActivity() != null }
        val editor = shadowOf(detail).nextStartedActivity
        // The editor is BackAbleActivity with StickerFragment's class under BUNDLE_KEY_PAGE; the
        // intent's text serves as the failure message.
        assertEquals(editor.toString(), StickerFragment::class.java, editor.getSerializableExtra(BackAbleActivity.BUNDLE_KEY_PAGE))

        // Print one from the list.
        val printer = MeSteps.connectPrinter("holiday")
        // The finally disconnects even when an assertion fails, so no printer stays connected into
        // the next test.
        try {
            first.findViewById<View>(R.id.print_btn).performClick()
            MeSteps.until(30_000) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.print_sure) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.print_sure).performClick()
            // Exactly one job must arrive; the dot count then separates a real picture from an
            // empty page.
            MeSteps.until(30_000) { printer.jobs().size == 1 }
            // the picture's shape in black, not a blank job
            assertTrue(MaterialSteps.dots(printer.jobs()[0]) > 10000)
        } finally {
            MeSteps.disconnect(printer)
        }
    }
}
