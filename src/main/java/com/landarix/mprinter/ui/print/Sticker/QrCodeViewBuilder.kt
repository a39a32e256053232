/*
 * Recreates a QR code sticker from a saved Sticker.QrCode record and a bitmap that is already
 * rendered, and places it in the fragment's drag container. Double-clicking it opens a text dialog
 * filled with the stored QR text. On confirm, the new text and the same MoveLayout go back to the
 * fragment's loadQrCode.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.blankj.utilcode.util.ImageUtils
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.ui.EditViewDialogFragment

class QrCodeViewBuilder(private val bitmap: Bitmap,
                        private val qrCodeParam: Sticker.QrCode,
                        private val loader: RecordLoader) {

    fun build() {
        val qrCodeView = ImageView(loader.fragment.context)
        // 给 ImageView 设置 bitmap
        qrCodeView.background = ImageUtils.bitmap2Drawable(bitmap)
        // 将图片添加至收纳的容器中
        val dragView = loader.fragment.view!!.findViewById<View>(R.id.drag_view) as DragView
        dragView.addDragView(qrCodeView, qrCodeParam.left,
                qrCodeParam.top, qrCodeParam.width, qrCodeParam.height,
                qrCodeParam.rotation, qrCodeParam, MoveLayout.ZoomMode.PROPORTION,
                object : MoveLayout.OnMoveLayoutDoubleClickListener {
                    override fun onDoubleClick(moveLayout: MoveLayout) {
                        loader.fragment.clearCheck()
                        // 打开二维码编辑框
                        val dialog = EditViewDialogFragment()
                        // The callback keeps the clicked MoveLayout, so loadQrCode gets the layout
                        // along with the new text.
                        dialog.setOnConfirm { text -> loader.fragment.loadQrCode(text, moveLayout) }
                        // The text is read back from the layout's tag. The tag must hold a
                        // Sticker.QrCode, or the cast throws.
                        dialog.setText((moveLayout.tag as Sticker.QrCode).text)
                        dialog.show(loader.fragment.fragmentManager!!)
                    }
                })
    }
}
