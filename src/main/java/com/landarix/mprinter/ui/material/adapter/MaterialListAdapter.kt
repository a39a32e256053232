/*
 * Lays out each material item as a grid cell: a square thumbnail a third of the screen width minus
 * a margin, over a bottom bar that keeps the cell at a fixed height-to-width ratio. GlideUtils
 * loads the thumbnail with a default placeholder, and the edit and print views are registered as
 * child clicks for the adapter's owner to handle.
 */
package com.landarix.mprinter.ui.material.adapter

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.fastcamera.utils.ScreenUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.ChannelInfoBean
import com.landarix.mprinter.utils.GlideUtils

class MaterialListAdapter(dataList: List<ChannelInfoBean.Data>)
    : BaseQuickAdapter<ChannelInfoBean.Data, BaseViewHolder>(R.layout.item_material_list, dataList) {

    companion object {
        /**
         * Ratio of cell height to thumbnail side; the bottom bar gets the height left over after
         * the square image.
         */
        private const val FRACTOR = 1.24
    }

    override fun convert(helper: BaseViewHolder?, item: ChannelInfoBean.Data?) {
        if (item == null) return

        val screenWidth = ScreenUtils.getScreenWidth(mContext)
        val imageLength = screenWidth / 3 - dip2Px(12)

        val defaultViewHeight = FRACTOR * imageLength
        // For example, a 1080 px screen at density 3 gives imageLength = 360 - 36 = 324, a cell
        // height of 401.76 and a bar height that truncates to 77.
        val bottomHeight = (defaultViewHeight - imageLength).toInt()

        val imageView: ImageView? = helper?.getView(R.id.imageView)
        val bottomBar: LinearLayout? = helper?.getView(R.id.bottomBar)

        if (imageView != null) {
            imageView.layoutParams = imageView.layoutParams.apply {
                width = imageLength
                height = imageLength
            }
        }

        var layoutParams: ViewGroup.LayoutParams? = bottomBar?.layoutParams
        layoutParams?.height = bottomHeight
        if (bottomBar != null) {
            bottomBar.layoutParams = layoutParams
        }

        GlideUtils.load(mContext, item.materialThumbPic, imageView, R.mipmap.ic_default)

        helper?.addOnClickListener(R.id.editView)?.addOnClickListener(R.id.printView)
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, so 12 dip at density 2.75 gives
     * 33.5, which becomes 33.
     */
    private fun dip2Px(dip: Int): Int {
        val scale = mContext?.resources?.displayMetrics?.density
        return (dip * scale!! + 0.5f).toInt()
    }
}
