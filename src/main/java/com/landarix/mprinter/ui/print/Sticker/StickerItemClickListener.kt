/*
 * Opens a text editor for a table cell on a double tap: a tap counts only 50 to 600 ms after the
 * stored tap time, and the edited text is written back to the cell and to the current table
 * sticker.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.AdapterView

import com.blankj.utilcode.util.ActivityUtils
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.ui.EditViewDialogFragment
import com.landarix.mprinter.widget.MyGridView

class StickerItemClickListener(private val fragment: StickerFragment) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val space = System.currentTimeMillis() - fragment.lastTapTime
        // Taps at 1000 and 1300 ms give 300 and proceed; a tap at 1020 gives 20, is ignored and
        // becomes the new reference. A successful tap leaves lastTapTime unchanged.
        if (50 > space || 600 < space) { // 小于50毫秒,大于600毫秒不作处理
            fragment.lastTapTime = System.currentTimeMillis()
            return
        }

        fragment.clearCheck()
        val gv = parent as MyGridView
        gv.dataSource.forEach {
            it.selected = false
        }
        gv.dataSource[position].selected = true
        gv.update()

        val itemData: MyGridView.ItemData = gv.dataSource[position]
        EditViewDialogFragment().also {
            it.setOnConfirm { text ->
                // 顺便更新dataSource
                gv.dataSource[position].text = text
                (fragment.currentMoveLayout?.tag as Sticker.Table).strings = gv.dataString
                gv.update()
            }
            it.setOnCancel { view!!.isEnabled = false }
            it.setText(itemData.text)
            it.show((ActivityUtils.getTopActivity() as FragmentActivity).supportFragmentManager)
        }
    }

}
