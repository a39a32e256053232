/*
 * Renders each filter option as a preview thumbnail and applies the tapped filter to the
 * fragment's full image. Each row rotates the fragment's smallBitmap by its current rotation, runs
 * it through that item's filter on a new GPUImage, and shows the result. A tap marks only that
 * item selected, stores its id as the image param's filterFlag, and rebuilds the fragment's
 * GPUImage filter group as the default filters plus the chosen one. It then refreshes the main
 * view and the list. smallBitmap must be set before any row binds.
 */
package com.landarix.mprinter.ui.print.photo

import android.support.constraint.ConstraintLayout
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ImageUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.print.photo.PhotoImageParamFragment.FilterItem
import com.landarix.mprinter.utils.GPUImageUtil
import com.landarix.mprinter.utils.ProgressUtils
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

class FilterAdapter(
    private val fragment: PhotoImageParamFragment,
    layoutId: Int
) : BaseQuickAdapter<FilterItem, BaseViewHolder>(layoutId) {
    override fun convert(helper: BaseViewHolder, item: FilterItem) {
        val pos = helper.layoutPosition
        helper.setText(R.id.tv_title, item.title)
        val gpuImage = GPUImage(mContext)
        val rotation = fragment.currentRotation
        // Rotates about the bitmap's center so the previews match the orientation shown in the
        // editor; the !! throws if smallBitmap is still null.
        val bitmap = ImageUtils.rotate(
            fragment.smallBitmap!!, rotation,
            fragment.smallBitmap!!.width / 2f,
            fragment.smallBitmap!!.height / 2f
        )
        gpuImage.setImage(bitmap)
        gpuImage.setFilter(GPUImageUtil.getFilter(item.id))
        val imageView = helper.getView<ImageView>(R.id.imageview)
        val params = imageView.layoutParams as ConstraintLayout.LayoutParams
        params.rightMargin = ConvertUtils.dp2px(20f)
        imageView.layoutParams = params
        imageView.setImageBitmap(gpuImage.bitmapWithFilterApplied)
        imageView.setOnClickListener {
            ProgressUtils.show(fragment.context!!)
            if (fragment.isImage()) {
                val param = fragment.getImageParam()
                val view = fragment.getImageView()
                // Clears every item's flag first so exactly one filter shows as selected after
                // notifyDataSetChanged redraws the rows.
                val iter = fragment.filterList.iterator()
                while (iter.hasNext()) {
                    val i = iter.next()
                    i.selected = false
                }
                item.selected = true
                param.filterFlag = item.id
                val filterList = mutableListOf<GPUImageFilter>()
                // The default filters come first and the chosen filter last, so the group applies
                // the chosen filter to their output.
                filterList.addAll(fragment.defaultFilterList)
                filterList.add(GPUImageUtil.getFilter(item.id))
                fragment.gpuImage.setFilter(GPUImageFilterGroup(filterList))

                val bitmap = fragment.getBitmapWithFilterApplied()
                view.background = ImageUtils.bitmap2Drawable(bitmap)
                fragment.filterBitmap = bitmap
                notifyDataSetChanged()
            }
            // Runs whether or not the image branch ran, so the progress dialog shown above is
            // closed on both paths.
            ProgressUtils.dismiss()
        }
    }
}
