/*
 * Recreates a table sticker from a saved Sticker.Table record as a MyGridView. The outer and inner
 * line types each pick a stroke width and an optional effect array. The colors are copied over,
 * and the grid is filled from the comma-separated cell strings before it is added to the drag
 * container.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.util.Log
import com.blankj.utilcode.util.ConvertUtils
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.widget.MyGridView

class TableViewBuilder(private val tableParam: Sticker.Table,
                       private val loader: RecordLoader) {
    fun build() {
        val gridView = MyGridView(loader.fragment.context!!)

        // Types 0 and 1 give solid 1.5dp and 3dp lines, and null clears any effect. A value
        // outside 0 to 3 matches no branch and leaves the grid's own defaults.
        when {
            tableParam.outerLinerType == 0 -> {
                gridView.outLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
                gridView.setOutLineEffectArgs(null)
            }
            tableParam.outerLinerType == 1 -> {
                gridView.outLineWidth = ConvertUtils.dp2px(3f).toFloat()
                gridView.setOutLineEffectArgs(null)
            }
            // Types 2 and 3 also pass a two-value effect array, converted to pixels like the
            // widths; for example, type 2 passes 3dp and 7dp.
            tableParam.outerLinerType == 2 -> {
                gridView.outLineWidth = ConvertUtils.dp2px(3f).toFloat()
                gridView.setOutLineEffectArgs(floatArrayOf(
                        ConvertUtils.dp2px(3f).toFloat(), ConvertUtils.dp2px(7f).toFloat()))
            }
            tableParam.outerLinerType == 3 -> {
                gridView.outLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
                gridView.setOutLineEffectArgs(floatArrayOf(
                        ConvertUtils.dp2px(1.5f).toFloat(), ConvertUtils.dp2px(7f).toFloat()))
            }
        }
        gridView.outLineColor = tableParam.outerLinerColor

        // Inner lines use the same four types, widths and effect arrays as the outer border.
        when {
            tableParam.innerLineType == 0 -> {
                gridView.innerLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
                gridView.setInnerLineEffectArgs(null)
            }
            tableParam.innerLineType == 1 -> {
                gridView.innerLineWidth = ConvertUtils.dp2px(3f).toFloat()
                gridView.setInnerLineEffectArgs(null)
            }
            tableParam.innerLineType == 2 -> {
                gridView.innerLineWidth = ConvertUtils.dp2px(3f).toFloat()
                gridView.setInnerLineEffectArgs(floatArrayOf(
                        ConvertUtils.dp2px(3f).toFloat(), ConvertUtils.dp2px(7f).toFloat()))
            }
            tableParam.innerLineType == 3 -> {
                gridView.innerLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
                gridView.setInnerLineEffectArgs(floatArrayOf(
                        ConvertUtils.dp2px(1.5f).toFloat(), ConvertUtils.dp2px(7f).toFloat()))
            }
        }
        gridView.innerLineColor = tableParam.innerLinerColor
        Log.i("tableParam", tableParam.strings)
        // Cell texts come from splitting on commas, so a cell whose text contains a comma becomes
        // two entries.
        gridView.initMyGridView(tableParam.colCount, tableParam.rowCount, tableParam.strings.split(","))
        // Unlike the image stickers, tables use NORMAL zoom and reach the container through the
        // fragment's dragView property.
        loader.fragment.dragView.addDragView(
                gridView, tableParam.left, tableParam.top,
                tableParam.width, tableParam.height,
                tableParam.rotation, tableParam, MoveLayout.ZoomMode.NORMAL, TableNoOpDoubleClick)
        // Cell clicks go to the fragment's shared onItemDoubleClickListener, which is attached
        // only after the grid is added.
        gridView.onItemClickListener = loader.fragment.onItemDoubleClickListener
    }
}
