/*
 * Re-decodes the image and restores a saved filter choice. The bitmaps are decoded from
 * getImageParam().imgPath, but the filter index comes from the imageParam argument. On the main
 * thread, it marks only the saved filter selected, refreshes the filter list, and sets the
 * fragment's GPUImage to the default filters plus the saved one. Any exception ends the load
 * silently, possibly after originalBitmap or smallBitmap were already replaced.
 */
package com.landarix.mprinter.ui.print.photo

import android.support.v7.widget.RecyclerView
import com.blankj.utilcode.util.ImageUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.extensions.getBitmap
import com.landarix.mprinter.ui.print.photo.PhotoImageParamFragment.FilterItem
import com.landarix.mprinter.utils.GPUImageUtil
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.zibin.luban.Luban

suspend fun PhotoImageParamFragment.loadImageParam(imageParam: Sticker.Image) {
    // Returns early if the fragment is not attached, since context!! below would throw otherwise.
    if (!isAdded) return
    try {
        originalBitmap = Luban.with(context!!).getBitmap(getImageParam().imgPath)
        smallBitmap = ImageUtils.scale(originalBitmap, 200, 200)
        withContext(Dispatchers.Main) {

            // 加载已选的滤镜
            if (imageParam.filterFlag < filterList.size) {
                val iter = filterList.iterator()
                while (iter.hasNext()) {
                    val i = iter.next()
                    i.selected = false
                }
                filterList[imageParam.filterFlag].selected = true
                (filterView.findViewById<RecyclerView>(R.id.recyclerview).adapter
                        as BaseQuickAdapter<FilterItem, BaseViewHolder>).notifyDataSetChanged()

                // From here on, this local list shadows the fragment's filterList property.
                val filterList = mutableListOf<GPUImageFilter>()
                filterList.addAll(defaultFilterList)
                filterList.add(GPUImageUtil.getFilter(imageParam.filterFlag))
                gpuImage.setFilter(GPUImageFilterGroup(filterList))
            }

        }
    } catch (e: Exception) {
        // Loading failures are ignored
    }
}
