/*
 * Registering this object on a MoveLayout leaves its double-click without effect; one instance
 * serves every sticker.
 */
package com.landarix.mprinter.ui.print.Sticker

import com.landarix.draglayout.MoveLayout

/**
 * Shared stateless listener: double-clicks on these stickers do nothing.
 */
internal object EmojiNoOpDoubleClick : MoveLayout.OnMoveLayoutDoubleClickListener {
    override fun onDoubleClick(view: MoveLayout) {}
}
