/*
 * Pins two rules behind the material square. A channel fetches images 20 at a time and asks for
 * the same page again after a failed load. Image URLs get a resize suffix whose width is capped at
 * 1080. The paging test reads the channel fragment's own fields next to the server's request log,
 * and the suffix test calls the private scaleImageStr by reflection on both classes.
 */
package com.landarix.mprinter.material

import android.support.v7.widget.RecyclerView
import com.landarix.mprinter.R
import com.landarix.mprinter.me.MeSteps
import com.landarix.mprinter.ui.material.ChannelListFragment
import com.landarix.mprinter.ui.material.preview.ImagePreviewActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.server.StubServer

/** The rules under the material square: channel paging and the image-size suffix of image URLs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
class MaterialRulesTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun up() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    @Test
    fun pagesOf20AndAFailedPageIsAskedAgain() {
        val main = MaterialSteps.openSquare(server)
        val page = MaterialSteps.channel(main, 0)
        // Only the next image request fails, which after the first page is the request for page 2.
        server.injectStatus(MaterialSteps.IMAGES, 5010, 1)
        page.view!!.findViewById<RecyclerView>(R.id.recycle_view).scrollToPosition(page.mAdapter!!.itemCount - 1)
        // Two gid 1 requests means page 1 plus the failed page 2; mLoadingMore false means the
        // failure was handled, so the list still holds 20.
        MeSteps.until { server.requestsTo(MaterialSteps.IMAGES).count { it.fields["gid"] == "1" } == 2 && !page.mLoadingMore }
        assertEquals(20, page.mAdapter!!.data.size)
        // Calls the retry path directly instead of tapping the row.
        page.onLoadMoreRequested() // the load-more row's "tap to retry"
        MeSteps.until { page.mAdapter!!.data.size == 24 }
        val asked = server.requestsTo(MaterialSteps.IMAGES).filter { it.fields["gid"] == "1" }
        // Worked trace: page 1 brings 20, page 2 fails, the retry asks for page 2 again and brings
        // 4 more for 24, which leaves page 3 as the next page.
        assertEquals(listOf("1", "2", "2"), asked.map { it.fields["page"] })
        assertEquals(setOf("20"), asked.map { it.fields["limit"] }.toSet())
        assertEquals(3, page.mNextRequestPage)
    }

    /** The code's own scaleImageStr (private in both classes that ask for images). */
    private fun suffixed(owner: Any, width: Int) = owner.javaClass
        .getDeclaredMethod("scaleImageStr", String::class.java, Int::class.java)
        .apply { isAccessible = true }.invoke(owner, "http://h/p.png", width)

    @Test
    fun imageUrlsAskForScreenWidthUpTo1080() {
        // get without setup gives an instance whose private method can be called without running
        // the activity lifecycle.
        val preview = org.robolectric.Robolectric.buildActivity(ImagePreviewActivity::class.java).get()
        for (owner in listOf(ChannelListFragment(), preview)) {
            assertEquals("http://h/p.png?x-oss-process=image/resize,m_lfit,w_720", suffixed(owner, 720))
            assertEquals("http://h/p.png?x-oss-process=image/resize,m_lfit,w_1080", suffixed(owner, 1080))
            // 1440 is above the cap, so the suffix keeps w_1080, while 720 and 1080 pass through
            // unchanged.
            assertEquals("http://h/p.png?x-oss-process=image/resize,m_lfit,w_1080", suffixed(owner, 1440))
        }
    }
}
