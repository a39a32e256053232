/*
 * Shared steps for the material tests. They open the square, hand back a channel fragment once it
 * has data, and hand back a list cell once it is laid out. They also count dark pixels in a
 * printed job image. Each step waits through MeSteps.until, so callers get views that already
 * exist.
 */
package com.landarix.mprinter.material

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.landarix.mprinter.R
import com.landarix.mprinter.me.MeSteps
import com.landarix.mprinter.ui.MainActivity
import com.landarix.mprinter.ui.material.ChannelListFragment
import com.landarix.mprinter.ui.material.adapter.ChannelPagerAdapter
import stub.server.StubServer
import java.io.File
import javax.imageio.ImageIO

/** Steps the material square tests share. */
object MaterialSteps {
    const val IMAGES = "/material/v1/listMaterialImg"

    /** The channel page [index] of the square, once its first page of images has come. */
    fun channel(main: MainActivity, index: Int): ChannelListFragment {
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        // The pager's adapter fills after the channel list arrives, so index must be below its
        // count before getItem is called.
        MeSteps.until { (pager.adapter?.count ?: 0) > index }
        val page = (pager.adapter as ChannelPagerAdapter).getItem(index) as ChannelListFragment
        // Returns only after the first image page has landed in the adapter.
        MeSteps.until { page.mAdapter!!.data.isNotEmpty() }
        return page
    }

    fun openSquare(server: StubServer): MainActivity {
        MeSteps.signIn(server)
        val main = MeSteps.startMain()
        // Tapping rb_material switches the main screen to the square tab.
        main.findViewById<View>(R.id.rb_material).performClick()
        return main
    }

    fun cell(page: ChannelListFragment, position: Int): View {
        val list = page.view!!.findViewById<RecyclerView>(R.id.recycle_view)
        // findViewHolderForAdapterPosition stays null until the row is laid out, hence the wait
        // before the !! below.
        MeSteps.until { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The black dots on the paper of a printed job. */
    fun dots(job: File) = ImageIO.read(job).let { png -> (0 until png.height).sumOf { y -> (0 until png.width).count { x -> png.getRGB(x, y) and 0xFF < 128 } } }
}
