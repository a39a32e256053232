/*
 * Soft-keyboard callback that clears focus from both text editors. When the keyboard opens, it
 * scrolls the page to the layout given at construction.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.util.Log
import android.view.ViewGroup
import android.widget.ScrollView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import io.github.mthli.knife.KnifeText

/**
 * 软键盘弹出时滚动到新增的二维码
 */
class StickerFragmentLoadQrCodeScrollListener(private val lay: MoveLayout, private val owner: StickerQrCodeLoader) : (Int) -> Unit {
    override fun invoke(it: Int) {
        Log.i("currentMoveLayout", it.toString())
        // Only a positive value, treated as the keyboard being shown, triggers the scroll.
        if (it > 0) {
            owner.owner.view!!.findViewById<KnifeText>(R.id.edittext).clearFocus()
            owner.owner.view!!.findViewById<KnifeText>(R.id.edittext2).clearFocus()
            val scrollView = owner.owner.view!!.findViewById<ScrollView>(R.id.scroll_view)
            // Scrolls to the captured layout, not to the drag view's current selection.
            scrollView.smoothScrollTo(0, (lay.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        }
    }
}
