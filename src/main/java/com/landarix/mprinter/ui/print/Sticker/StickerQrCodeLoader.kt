/*
 * Builds a QR code bitmap from the given text and places it on the sticker canvas, either as a new
 * draggable sticker or by refreshing an existing one. load() is a suspend function: the bitmap is
 * made on the caller's dispatcher, and all view work then runs on the main thread. For a new
 * sticker it adds the image, tags it with a Sticker.QrCode holding the text, and opens a dialog.
 * The dialog's confirmed content goes back to the fragment's loadQrCode together with the drag
 * view's current layout.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.widget.ImageView
import com.blankj.utilcode.util.ImageUtils
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.ui.EditViewDialogFragment
import com.landarix.mprinter.utils.QrCodeCreator
import com.landarix.mprinter.widget.MyImageView
import io.github.mthli.knife.KnifeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 导入二维码贴纸
 */
class StickerQrCodeLoader(private val fragment: StickerFragment, private val text: String, private val layout: MoveLayout?) {
    /** The fragment this loader works for, as its double-click and keyboard listeners read it. */
    internal val owner: StickerFragment get() = fragment

    suspend fun load() {
        // The size is fixed at 400 by 400, and a new sticker is sized from this bitmap's width and
        // height.
        val bitmap = QrCodeCreator.createQRCode(text, 400, 400, null)
        withContext(Dispatchers.Main) {
            // A null layout means a new sticker is added; otherwise only the existing sticker's
            // image and stored text change.
            if (layout == null) {
                val iv = MyImageView(fragment.context!!)
                iv.background = ImageUtils.bitmap2Drawable(bitmap)
                val newMoveLayout = fragment.view!!.findViewById<DragView>(R.id.drag_view).addDragView(iv, bitmap!!.width, bitmap.height,
                        Sticker.QrCode(), StickerFragmentLoadQrCodeListener(this@StickerQrCodeLoader))
                (newMoveLayout.tag as Sticker.QrCode).text = text
                // Both text fields lose focus before the dialog opens, and they lose it again when
                // the dialog is confirmed.
                fragment.view!!.findViewById<KnifeText>(R.id.edittext).clearFocus()
                fragment.view!!.findViewById<KnifeText>(R.id.edittext2).clearFocus()

                // 弹出二维码内容输入对话框
                val dialog = EditViewDialogFragment.newInstance(fragment.resources.getString(R.string.image_seleted_confirm), "")
                dialog.setOnConfirm { content ->
                    fragment.view!!.findViewById<KnifeText>(R.id.edittext).clearFocus()
                    fragment.view!!.findViewById<KnifeText>(R.id.edittext2).clearFocus()
                    val dragView = fragment.view!!.findViewById<DragView>(R.id.drag_view)
                    fragment.loadQrCode(content, dragView.getCurrentMoveLayout())
                }
                dialog.show(fragment.fragmentManager!!)
                // The soft-input listener receives the new sticker's layout and this loader, and
                // it is registered only after the dialog is shown.
                dialog.setOnSoftInputChangedListener(StickerFragmentLoadQrCodeScrollListener(newMoveLayout, this@StickerQrCodeLoader))
            } else {
                (layout.contentView as ImageView).background = ImageUtils.bitmap2Drawable(bitmap)
                (layout.tag as Sticker.QrCode).text = text
            }
        }
    }
}
