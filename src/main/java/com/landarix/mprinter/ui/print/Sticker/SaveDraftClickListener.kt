/*
 * Saves the current sticker as a draft without leaving the screen. It refuses with a toast when
 * there is nothing to save. Otherwise it hides the border and the text cursor and calls saveDraft,
 * resetting sticker state only after the save succeeds.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.text.TextUtils
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.landarix.draglayout.DragView
import com.landarix.mprinter.R
import io.github.mthli.knife.KnifeText

internal class SaveDraftClickListener(private val fragment: StickerFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.hideSoftInput()
        var hasContent = true
        val knifeText: KnifeText = fragment.requireView().findViewById(R.id.edittext)
        // Content exists if the editor has text or the drag view holds at least one move layout.
        // For example, empty text with two layouts still saves, while empty text with zero layouts
        // shows the empty-content toast.
        if (TextUtils.isEmpty(knifeText.text)) {
            val view: DragView = fragment.requireView().findViewById(R.id.drag_view)
            if (view.moveLayoutCount <= 0) {
                hasContent = false
            }
        }
        if (!hasContent) {
            ToastUtils.showLong(fragment.resources.getString(R.string.edit_pice_content_empty_tips))
            return
        }
        fragment.currentMoveLayout?.setBorderVisiable(false)
        val text: KnifeText = fragment.requireView().findViewById(R.id.edittext)
        text.isCursorVisible = false
        // Unlike the exit flow, success only resets state and shows a toast, so editing can go on.
        fragment.saveDraft {
            // success
            fragment.resetStickerState()
            ToastUtils.showLong(fragment.resources.getString(R.string.save_draft_successful))
        }
    }
}
