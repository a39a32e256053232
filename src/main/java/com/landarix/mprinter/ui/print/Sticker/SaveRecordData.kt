/*
 * Stores the sticker screen as one record. It renders the drag view to a bitmap file and inserts a
 * Record with the given id, type and that preview path. It then inserts the editor's text sticker
 * and the sticker held as each move layout's tag, all linked by recordId. Each layout's sticker is
 * updated in place with the view's current geometry before it is inserted. onComplete runs on the
 * main thread at the end.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.view.ViewGroup
import com.landarix.draglayout.DragView
import com.landarix.mprinter.R
import com.landarix.mprinter.data.dao.StickerDao
import com.landarix.mprinter.data.entity.Record
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.utils.SaveViewUtil
import io.github.mthli.knife.KnifeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRecordData(fragment: StickerFragment, dao: StickerDao, recordId: Long, recordType: Int, onComplete: (() -> Unit)?) {
    val filePath = SaveViewUtil.saveBitmap(fragment.requireView().findViewById<DragView>(R.id.drag_view))

    val content = withContext(Dispatchers.Main) { fragment.requireView().findViewById<KnifeText>(R.id.edittext).text.toString() }
    val record = Record(
        id = recordId,
        type = recordType,
        previewPath = filePath
    )
    dao.insert(record)

    val textContent = fragment.requireView().findViewById<KnifeText>(R.id.edittext)
    // The edit text's tag must be a Sticker.Text, or this cast throws and nothing after the Record
    // is saved.
    val text = textContent.tag as Sticker.Text
    text.recordId = recordId
    dao.insert(text)

    val dragView = fragment.requireView().findViewById<DragView>(R.id.drag_view)
    for (moveLayout in dragView.moveLayouts) {
        val layoutParams = moveLayout.layoutParams as ViewGroup.MarginLayoutParams
        moveLayout.tag.let {
            it as Sticker
            it.recordId = recordId
            // Rotation is cut to an Int, so 45.7 degrees is stored as 45. Position comes from the
            // layout's left and top margins rather than from its translation.
            it.rotation = moveLayout.rotation.toInt()
            it.left = layoutParams.leftMargin
            it.top = layoutParams.topMargin
            it.width = layoutParams.width
            it.height = layoutParams.height
            // The when picks the type-specific dao insert for each sticker subtype.
            when (it) {
                is Sticker.Text -> dao.insert(it)
                is Sticker.Image -> dao.insert(it)
                is Sticker.Table -> dao.insert(it)
                is Sticker.QrCode -> dao.insert(it)
                is Sticker.Emoji -> dao.insert(it)
            }
        }
    }
    // The callback is switched to Main because callers show toasts and touch views from it.
    withContext(Dispatchers.Main) { onComplete?.invoke() }
}
