/*
 * Adds the first selected image to the sticker canvas as a draggable view. The bitmap is decoded
 * and sized on the caller's coroutine context, then the work switches to the main thread to set
 * the view's background and register it with the drag view. A double-click on the added image
 * switches the editor to the image tab and scrolls it into view.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ScrollView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ScreenUtils
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.extensions.getBitmap
import com.landarix.mprinter.widget.MyImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.zibin.luban.Luban

/**
 * Only images[0] is used, so an empty list throws.
 */
suspend fun StickerFragment.loadImage(images: List<String>, imgView: MyImageView) {
    val luban = Luban.with(activity)
    val bitmap = luban.getBitmap(images[0])
    var width = 0
    var height = 0
    val degree = ImageUtils.getRotateDegree(images[0])
    // The rotated branch starts from the available height. With 987 px available and a 4000x3000
    // bitmap, width becomes 1316, then height becomes 987*987/1316 = 740 and width is reset to
    // 987.
    if (degree == 90 || degree == 270) {
        // 竖向图片
        height = ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(31f)
        width = (height.toFloat() / bitmap.height * bitmap.width).toInt()
        height= ( (height * (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(31f))).toFloat() / width).toInt()
        width=ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(31f)
    } else {
        // 横向图片
        width = ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(31f)
        // Keeps the bitmap's aspect ratio. With 987 px available and a 2000x1000 bitmap, height is
        // 493.
        height = (width.toFloat() / bitmap.width * bitmap.height).toInt()
    }
    // View and background changes must run on the main thread.
    withContext(Dispatchers.Main) {
        imgView.background = ImageUtils.bitmap2Drawable(bitmap)
        val dragView = view!!.findViewById<DragView>(R.id.drag_view)
        // The tag keeps the source path with the added view.
        val tag = Sticker.Image().apply {
            imgPath = images[0]
        }
        dragView.addDragView(
            imgView,
            width,
            height,
            tag,
            MoveLayout.OnMoveLayoutDoubleClickListener {
                // Ticks only the image checkbox before showing the image parameter panel.
                view!!.findViewById<CheckBox>(R.id.cb_select_img).isChecked = true
                view!!.findViewById<CheckBox>(R.id.cb_table).isChecked = false
                view!!.findViewById<CheckBox>(R.id.cb_text).isChecked = false
                showHide(ImageParamFragment::class.java)
                val scrollView = view!!.findViewById<ScrollView>(R.id.scroll_view)
                // Scrolls so that the double-clicked layout's top margin sits at the top.
                scrollView.smoothScrollTo(0, (it.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
            }
        )
        // Posting defers the scroll until after the new view is laid out, so the scroll reaches
        // the bottom that includes it.
        Handler().post {
            view!!.findViewById<ScrollView>(R.id.scroll_view)
                .fullScroll(View.FOCUS_DOWN)
        }
    }
}
