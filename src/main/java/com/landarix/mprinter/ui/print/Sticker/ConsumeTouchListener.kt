package com.landarix.mprinter.ui.print.Sticker

import android.view.MotionEvent
import android.view.View

/**
 * Returning true consumes every event before the view's own touch handling.
 */
object ConsumeTouchListener : View.OnTouchListener {
    // A empty Touch Listener, set it to view, view can consume the touch event.
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
}
