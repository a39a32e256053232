/*
 * Shows a full-width dialog pinned to the bottom of the screen that holds a wheel of drawables,
 * and hands the chosen index to onSelected when confirm is pressed. The wheel listener keeps
 * position current and highlights only the current wheel child, while cancel closes without
 * calling back.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.landarix.mprinter.R
import com.landarix.mprinter.widget.LineWheelView

class LineSelectDialog(context: Context, drawables: List<Drawable>, private val onSelected: (Index: Int) -> Unit) :
    Dialog(context, R.style.Dialog_Alert_Theme) {
    /**
     * Starts at 0, so confirming without scrolling the wheel reports 0.
     */
    private var position = 0

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_line_select, null)
        setContentView(contentView)
        val window = window!!
        // Removing the decor padding lets the MATCH_PARENT width reach the screen edges.
        window.decorView.setPadding(0, 0, 0, 0)
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        window.setWindowAnimations(R.style.window_anim)
        window.attributes = lp

        contentView.findViewById<LineWheelView>(R.id.wv_line).overScrollMode = View.OVER_SCROLL_NEVER

        findViewById<LineWheelView>(R.id.wv_line).setItems(drawables)

        findViewById<LineWheelView>(R.id.wv_line).onWheelViewListener =
            object : LineWheelView.OnWheelViewListener() {
                override fun onSelected(selectedIndex: Int, item: Drawable) {
                    super.onSelected(selectedIndex, item)
                    // Stored one lower than the wheel index, so wheel index 3 is reported as 2.
                    position = selectedIndex - 1
                    val viewTemp = findViewById<LineWheelView>(R.id.wv_line).views
                    // Every child is cleared first and then the child at selectedIndex is set, so
                    // only one child is ever shown as selected.
                    for (i in 0 until viewTemp.childCount) {
                        val childAt = viewTemp.getChildAt(i)
                        childAt.isSelected = false
                    }
                    val c = viewTemp.getChildAt(selectedIndex)
                    c.isSelected = true
                }
            }

        contentView.findViewById<Button>(R.id.bt_confirm).setOnClickListener {
            onSelected(position)
            dismiss()
        }

        contentView.findViewById<Button>(R.id.bt_cancel).setOnClickListener {
            dismiss()
        }
    }
}
