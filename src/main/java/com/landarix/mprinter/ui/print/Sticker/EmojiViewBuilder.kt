/*
 * Recreates an emoji sticker from its saved Sticker.Emoji record as an ImageView placed in the
 * fragment's drag container.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.view.View
import android.widget.ImageView
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker

class EmojiViewBuilder(private val emojiParam: Sticker.Emoji,
                       private val loader: RecordLoader) {
    fun build() {
        val emojiView = ImageView(loader.fragment.context)
        // 给 ImageView 设置资源
        emojiView.setBackgroundResource(emojiParam.imgResId)
        // 将图片添加至收纳的容器中
        val dragView = loader.fragment.view!!.findViewById<View>(R.id.drag_view) as DragView
        // Must run while the fragment's view exists, because view!! throws otherwise; the record
        // passed here stays attached to the new MoveLayout.
        dragView.addDragView(emojiView, emojiParam.left,
                emojiParam.top, emojiParam.width, emojiParam.height,
                emojiParam.rotation, emojiParam, MoveLayout.ZoomMode.PROPORTION, EmojiNoOpDoubleClick)
    }
}
