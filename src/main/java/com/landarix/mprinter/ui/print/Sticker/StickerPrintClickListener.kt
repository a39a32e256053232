/*
 * Handles the print button: after a fast-click guard it rejects empty content, hides editing
 * decorations, works out the content height and refuses overly tall pages before handing the drag
 * view to printIt, whose callback saves a history entry stamped with the current time.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.text.TextUtils
import android.view.View

import com.blankj.utilcode.util.ToastUtils
import com.landarix.draglayout.DragView
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.widget.MyGridView

import io.github.mthli.knife.KnifeText

class StickerPrintClickListener(private val fragment: StickerFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.isClickFast(fragment)) {
            return
        }
        // 编辑框内容为空时提示用户
        if (!fragment.isStickerChanged &&
            fragment.view!!.findViewById<DragView>(R.id.drag_view).moveLayoutCount <= 0 &&
            TextUtils.isEmpty(fragment.view!!.findViewById<KnifeText>(R.id.edittext).text)
        ) {
            // Reached only when nothing changed, the drag view holds no layouts and the first edit
            // box is empty.
            ToastUtils.showLong(fragment.resources.getString(R.string.edit_pice_content_empty_tips))
            return
        }
        fragment.currentMoveLayout?.setBorderVisiable(false)
        fragment.view!!.findViewById<KnifeText>(R.id.edittext).isCursorVisible = false
        fragment.view!!.findViewById<KnifeText>(R.id.edittext2).isCursorVisible = false

        // 关闭表格选择状态, 避免绘制到bitmap上
        fragment.view!!.findViewById<DragView>(R.id.drag_view).moveLayouts.forEach {
            if (it.tag is Sticker.Table) {
                (it.contentView as MyGridView).clearSelected()
            }
        }

        // Height is the larger of dragViewBottom and edittext2's height, e.g. 800 and 1200 give
        // 1200.
        var contentHeight = fragment.view!!.findViewById<DragView>(R.id.drag_view).dragViewBottom
        if (contentHeight < fragment.view!!.findViewById<KnifeText>(R.id.edittext2).height) {
            contentHeight = fragment.view!!.findViewById<KnifeText>(R.id.edittext2).height
        }
        // The limit is checked on the drag view's own height, and the progress indicator is
        // dismissed before returning.
        if (fragment.view!!.findViewById<DragView>(R.id.drag_view).height > 56683) {
            ToastUtils.showLong(R.string.word_page_height_too_long_tips)
            ProgressUtils.dismiss()
            return
        }
        fragment.printIt(
            fragment.view!!.findViewById<DragView>(R.id.drag_view),
            fragment.view!!.findViewById<DragView>(R.id.drag_view).width,
            contentHeight
        ) {
            fragment.saveHistory(System.currentTimeMillis())
        }
    }

}
