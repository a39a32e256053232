/*
 * Recreates an image sticker from a saved Sticker.Image record. The bitmap in a shared reference
 * becomes the background of a new ImageView, which goes into the fragment's drag container at the
 * recorded position, size and rotation. Double-clicking the sticker checks the image checkbox and
 * opens the image parameter panel.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.graphics.Bitmap
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.ImageUtils
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import kotlin.jvm.internal.Ref

/**
 * The bitmap comes through a Ref.ObjectRef, so build uses whatever the reference holds when it
 * runs.
 */
class ImageViewBuilder(
        private val bitmap: Ref.ObjectRef<Bitmap?>,
        private val imageParam: Sticker.Image, private val loader: RecordLoader) {
    fun build() {
        val imageView = ImageView(loader.fragment.context)

        imageView.background = ImageUtils.bitmap2Drawable(bitmap.element)

        // 将图片添加至收纳的容器中
        val dragView = loader.fragment.view!!.findViewById<View>(R.id.drag_view) as DragView
        dragView.addDragView(imageView, imageParam.left,
                imageParam.top, imageParam.width, imageParam.height,
                imageParam.rotation, imageParam, MoveLayout.ZoomMode.PROPORTION,
                object : MoveLayout.OnMoveLayoutDoubleClickListener {
                    // Existing checks are cleared before the image checkbox is set.
                    override fun onDoubleClick(moveLayout: MoveLayout) {
                        loader.fragment.clearCheck()

                        (loader.fragment.view!!.findViewById<View>(R.id.cb_select_img) as CheckBox).isChecked = true
                        // 图片参数面板未显示时将其显示
                        val fragment = FragmentUtils.findFragment(
                                loader.fragment.childFragmentManager,
                                ImageParamFragment::class.java)
                        // The panel is shown only when the child fragment manager does not already
                        // hold it, so a second double-click does not call showHide again.
                        if (fragment == null) {
                            loader.fragment.showHide(ImageParamFragment::class.java)
                        }
                    }
                })
    }
}
