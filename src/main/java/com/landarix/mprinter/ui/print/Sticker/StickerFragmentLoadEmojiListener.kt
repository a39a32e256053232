/*
 * Double-click listener for a move layout that ignores the event and returns without acting.
 */
package com.landarix.mprinter.ui.print.Sticker

import com.landarix.draglayout.MoveLayout

class StickerFragmentLoadEmojiListener : MoveLayout.OnMoveLayoutDoubleClickListener {
    override fun onDoubleClick(lay: MoveLayout) {
        return
    }
}
