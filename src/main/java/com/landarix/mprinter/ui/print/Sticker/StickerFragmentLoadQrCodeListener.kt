/*
 * Shows an edit dialog when a QR code sticker is double-clicked. Confirming the dialog passes the
 * entered text and the same layout back to owner.owner.loadQrCode. When the soft keyboard opens,
 * text focus is cleared and the page scrolls to the drag view's current layout.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.view.ViewGroup
import android.widget.ScrollView
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.ui.EditViewDialogFragment
import io.github.mthli.knife.KnifeText

/**
 * 双击二维码时弹出编辑对话框
 */
class StickerFragmentLoadQrCodeListener(private val owner: StickerQrCodeLoader) : MoveLayout.OnMoveLayoutDoubleClickListener {
    override fun onDoubleClick(lay: MoveLayout) {
        val title = owner.owner.resources.getString(R.string.image_seleted_confirm)
        val fragment = EditViewDialogFragment.newInstance(title, "")
        // Passes the same layout back, not a new one.
        fragment.setOnConfirm {
            owner.owner.loadQrCode(it, lay)
        }
        // 取出二维码里的内容，显示在输入框
        (lay.tag as Sticker.QrCode).let { qrCode ->
            if (qrCode.text != owner.owner.resources.getString(R.string.qrcode_default_text)) {
                fragment.setText(qrCode.text)
            }
        }
        // Requires a fragment manager and throws if it is null.
        fragment.show(owner.owner.fragmentManager!!)

        // 监听软键盘显示事件
        fragment.setOnSoftInputChangedListener {
            // A positive value is treated as the keyboard being shown.
            if (it > 0) {
                owner.owner.view!!.findViewById<KnifeText>(R.id.edittext).clearFocus()
                owner.owner.view!!.findViewById<KnifeText>(R.id.edittext2).clearFocus()
                val scrollView =
                    owner.owner.view!!.findViewById<ScrollView>(R.id.scroll_view)
                val currentMoveLayout =
                    owner.owner.view!!.findViewById<DragView>(R.id.drag_view).currentMoveLayout
                // Uses the drag view's current layout rather than lay, and throws if there is
                // none.
                scrollView.smoothScrollTo(0, (currentMoveLayout!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
            }
        }
    }
}
