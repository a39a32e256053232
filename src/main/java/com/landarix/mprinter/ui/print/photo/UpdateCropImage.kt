/*
 * Shows a bitmap as an image view's background and resizes its container to the bitmap plus 22dp
 * in each dimension. The container keeps its horizontal center and top margin, and the filter list
 * is refreshed afterwards.
 */
package com.landarix.mprinter.ui.print.photo

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ImageUtils
import com.landarix.mprinter.R

fun PhotoImageParamFragment.updateCropImage(imageView: ImageView, layout: View, bitmap: Bitmap) {
    imageView.background = ImageUtils.bitmap2Drawable(bitmap)

    val params = layout.layoutParams as ViewGroup.MarginLayoutParams
    // layout.width is the laid-out width, so it is 0 if the container has not been measured yet.
    val centerX = params.leftMargin + layout.width / 2

    val width = bitmap.width + ConvertUtils.dp2px(22f)
    val height = bitmap.height + ConvertUtils.dp2px(22f)

    // Example: leftMargin 100 and width 300 give centerX 250; at 3x density, 22dp is 66px, so a
    // 400px bitmap gives width 466 and left 250 - 233 = 17.
    val left = centerX - width / 2
    val top = params.topMargin

    params.topMargin = top
    params.leftMargin = left
    params.width = width
    params.height = height

    layout.layoutParams = params

    filterView.findViewById<RecyclerView>(R.id.recyclerview).adapter?.notifyDataSetChanged()
}
