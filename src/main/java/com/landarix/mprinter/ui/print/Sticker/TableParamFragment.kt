/*
 * Provides the settings panel for table stickers placed on the parent StickerFragment's DragView.
 * Each control writes its change twice: into the MyGridView shown inside the selected MoveLayout,
 * and into the Sticker.Table kept as that layout's tag. When the selection changes, or the panel
 * first appears, initTable copies the table's values back into the controls. The column and row
 * counters are shared state: they size the selected table and any new table. Double tapping a cell
 * opens a text editor whose result is joined into the table's strings.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.ScreenUtils
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.dialog.LineSelectDialog
import com.landarix.mprinter.ui.EditViewDialogFragment
import com.landarix.mprinter.widget.MyGridView

import io.github.mthli.knife.KnifeText

/**
 * Every action targets currentMoveLayout. A change takes effect only when that layout's tag is a
 * Sticker.Table; otherwise it is dropped, or, for the counters, kept for the next table created.
 */
class TableParamFragment : Fragment() {

    /**
     * Kept between 1 and 8 by the add and reduce methods. Used as the size of a newly created
     * table and replaced by the selected table's size in initTable.
     */
    private var mColumnCount: Int = 4
    private var mRowCount: Int = 4


    /**
     * The list position is the line type. Indexes 0 to 3 match the branches in the line dialog
     * callbacks and the innerLineType and outerLinerType values stored on the table, so initTable
     * can show the right icon again.
     */
    val drawables: ArrayList<Drawable> by lazy {
        arrayListOf(
            resources.getDrawable(R.drawable.shape_line1),
            resources.getDrawable(R.drawable.shape_line2),
            resources.getDrawable(R.drawable.shape_line3),
            resources.getDrawable(R.drawable.shape_line4)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_table_param, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Defaults to solid black lines. These match the style that iv_createTable gives a new
        // grid.
        requireView().findViewById<ImageView>(R.id.iv_innerLine)
            .apply { isSelected = true }
        requireView().findViewById<ImageView>(R.id.iv_outLine)
            .apply { isSelected = true }
        requireView().findViewById<RadioButton>(R.id.rb_outcolor_black)
            .apply { isChecked = true }
        requireView().findViewById<RadioButton>(R.id.rb_innercolor_black)
            .apply { isChecked = true }
        // Each counter button changes the counter first and then calls updateColumnRow. At a limit
        // the counter stays the same, and the selected table gets its current size again.
        requireView().findViewById<ImageView>(R.id.iv_columnAdd).setOnClickListener {
            addColumn()
            updateColumnRow()
        }
        requireView().findViewById<ImageView>(R.id.iv_columnReduce).setOnClickListener {
            reduceColumn()
            updateColumnRow()
        }
        requireView().findViewById<ImageView>(R.id.iv_rowAdd).setOnClickListener {
            addRow()
            updateColumnRow()
        }
        requireView().findViewById<ImageView>(R.id.iv_rowReduce).setOnClickListener {
            reduceRow()
            updateColumnRow()
        }
        requireView().findViewById<LinearLayout>(R.id.layout_inline).setOnClickListener {
            // The callback receives the chosen drawable index. It updates the preview icon, then
            // restyles the inner lines of the selected table.
            LineSelectDialog(requireContext(), drawables, { index: Int ->
                requireView().findViewById<ImageView>(R.id.iv_innerLine)
                    .apply { background = drawables[index] }
                requireView().findViewById<ImageView>(R.id.iv_innerLine)
                    .apply { isSelected = true }
                if (currentMoveLayout.tag is Sticker.Table) {
                    val table = currentMoveLayout.tag as Sticker.Table
                    val grid = currentMoveLayout.contentView as MyGridView
                    // Indexes 0 and 1 are solid lines, 1.5dp and 3dp wide, and null clears any
                    // effect arguments. Indexes 2 and 3 keep those widths and add two effect
                    // values. For example, index 2 gives width 3dp with arguments 3dp and 7dp, and
                    // index 3 gives 1.5dp with 1.5dp and 7dp. An index outside 0 to 3 leaves the
                    // grid as it was, but that index is still stored on the table.
                    when (index) {
                        0 -> {
                            grid.innerLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
                            grid.setInnerLineEffectArgs(null)
                        }
                        1 -> {
                            grid.innerLineWidth = ConvertUtils.dp2px(3.0f).toFloat()
                            grid.setInnerLineEffectArgs(null)
                        }
                        2 -> {
                            grid.innerLineWidth = ConvertUtils.dp2px(3.0f).toFloat()
                            grid.setInnerLineEffectArgs(
                                floatArrayOf(
                                    ConvertUtils.dp2px(3.0f).toFloat(),
                                    ConvertUtils.dp2px(7.0f).toFloat()
                                ))
                        }
                        3 -> {
                            grid.innerLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
                            grid.setInnerLineEffectArgs(
                                floatArrayOf(
                                    ConvertUtils.dp2px(1.5f).toFloat(),
                                    ConvertUtils.dp2px(7.0f).toFloat()
                                ))
                        }
                    }
                    // The grid is redrawn before the type is saved on the table. The saved index
                    // is what initTable uses to restore the icon.
                    grid.update()
                    table.innerLineType = index
                }
            }).show()
        }
        requireView().findViewById<LinearLayout>(R.id.layout_outline).setOnClickListener {
            // Same as the inner line handler above, with the same index to width and effect
            // mapping. It sets the outer line fields and stores the index in outerLinerType.
            LineSelectDialog(requireContext(), drawables, { index: Int ->
                requireView().findViewById<ImageView>(R.id.iv_outLine)
                    .apply { background = drawables[index] }
                requireView().findViewById<ImageView>(R.id.iv_outLine)
                    .apply { isSelected = true }

                if (currentMoveLayout.tag is Sticker.Table) {
                    val table = currentMoveLayout.tag as Sticker.Table
                    val grid = currentMoveLayout.contentView as MyGridView
                    when (index) {
                        0 -> {
                            grid.outLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
                            grid.setOutLineEffectArgs(null)
                        }
                        1 -> {
                            grid.outLineWidth = ConvertUtils.dp2px(3.0f).toFloat()
                            grid.setOutLineEffectArgs(null)
                        }
                        2 -> {
                            grid.outLineWidth = ConvertUtils.dp2px(3.0f).toFloat()
                            grid.setOutLineEffectArgs(
                                floatArrayOf(
                                    ConvertUtils.dp2px(3.0f).toFloat(),
                                    ConvertUtils.dp2px(7.0f).toFloat()
                                ))
                        }
                        3 -> {
                            grid.outLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
                            grid.setOutLineEffectArgs(
                                floatArrayOf(
                                    ConvertUtils.dp2px(1.5f).toFloat(),
                                    ConvertUtils.dp2px(7.0f).toFloat()
                                ))
                        }
                    }
                    grid.update()
                    table.outerLinerType = index
                }
            }).show()
        }

        // Fires when a radio button is checked by the user, and also when initTable calls check()
        // with a different id. The color is then written to the grid shown by currentMoveLayout.
        requireView().findViewById<RadioGroup>(R.id.rg_outColor)
            .setOnCheckedChangeListener { group, checkedId ->
                if (currentMoveLayout.tag is Sticker.Table) {
                    val table = currentMoveLayout.tag as Sticker.Table
                    val grid = currentMoveLayout.contentView as MyGridView
                    when (checkedId) {
                        R.id.rb_outcolor_black -> {
                            grid.outLineColor = resources.getColor(R.color.black)
                        }
                        R.id.rb_outcolor_gray -> {
                            grid.outLineColor = resources.getColor(R.color.dart_gray)
                        }
                        R.id.rb_outcolor_white -> {
                            grid.outLineColor = resources.getColor(R.color.white)
                        }
                    }
                    // The value is read back from the grid. If the checked id matched no branch,
                    // the table keeps the grid's current color.
                    table.outerLinerColor = grid.outLineColor
                    grid.update()
                }
            }
        requireView().findViewById<RadioGroup>(R.id.rg_innerColor)
            .setOnCheckedChangeListener { group, checkedId ->
                if (currentMoveLayout.tag is Sticker.Table) {
                    val table = currentMoveLayout.tag as Sticker.Table
                    val grid = currentMoveLayout.contentView as MyGridView
                    when (checkedId) {
                        R.id.rb_innercolor_black -> {
                            grid.innerLineColor = resources.getColor(R.color.black)
                        }
                        R.id.rb_innercolor_gray -> {
                            grid.innerLineColor = resources.getColor(R.color.dart_gray)
                        }
                        R.id.rb_innercolor_white -> {
                            grid.innerLineColor = resources.getColor(R.color.white)
                        }
                    }
                    table.innerLinerColor = grid.innerLineColor
                    grid.update()
                }
            }
        // Builds a new grid with solid black 1.5dp inner and outer lines, sized from the current
        // counters. Its Sticker.Table records the same counts, but its line fields are not set
        // here.
        requireView().findViewById<ImageView>(R.id.iv_createTable).setOnClickListener {
            val grid = MyGridView(requireContext())
            // Takes focus away from the parent's two KnifeText editors before the table is added.
            parentFragment!!.requireView().findViewById<KnifeText>(R.id.edittext2).clearFocus()
            parentFragment!!.requireView().findViewById<KnifeText>(R.id.edittext).clearFocus()
            grid.outLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
            grid.setOutLineEffectArgs(null)
            grid.outLineColor = Color.BLACK
            grid.innerLineWidth = ConvertUtils.dp2px(1.5f).toFloat()
            grid.setInnerLineEffectArgs(null)
            grid.innerLineColor = Color.BLACK
            grid.initMyGridView(mColumnCount, mRowCount)
            // The width leaves a 31dp margin from the screen. For example, on a 1080px wide screen
            // at density 3, 31dp is 93px, so the width is 987.
            val width = ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(31.0f)
            val table = Sticker.Table()
            table.colCount = mColumnCount
            table.rowCount = mRowCount
            dragView.addDragView(
                grid,
                width,
                600,
                table,
                MoveLayout.ZoomMode.NORMAL,
                MoveLayout.OnMoveLayoutDoubleClickListener { v: MoveLayout? -> }
            )
            // Scroll to the bottom so the newly added table is visible
            Handler().post {
                parentFragment?.requireView()?.findViewById<ScrollView>(R.id.scroll_view)
                    ?.fullScroll(View.FOCUS_DOWN)
            }
            // Only grids created by this button get the double tap cell editor.
            grid.onItemClickListener = onItemDoubleClickListener
        }

        // Selecting another item on the drag view reloads the panel's controls from that item.
        dragView.setOnMoveLayoutSelectedListener { layout -> initTable(layout) }
        requireView().findViewById<ImageView>(R.id.iv_confirm).setOnClickListener {
            // Removes every fragment managed by this fragment's manager, this panel included. The
            // parent's check is then cleared.
            FragmentUtils.removeAll(fragmentManager!!)
            (parentFragment as StickerFragment).clearCheck()
        }
        // Sync the controls with whatever is selected when the panel opens, once the view is attached.
        view.post { initTable(currentMoveLayout) }
    }

    /**
     * Copies a table's stored values into the controls and loads its size into the counters. It
     * does nothing while the panel is not visible or the layout holds no Sticker.Table.
     */
    private fun initTable(layout: MoveLayout) {
        if (isVisible) {
            if (layout.tag is Sticker.Table) {
                val table = layout.tag as Sticker.Table
                val grid = layout.contentView as MyGridView
                val outColor_black = resources.getColor(R.color.black)
                val outColor_gray = resources.getColor(R.color.dart_gray)
                val outColor_white = resources.getColor(R.color.white)

                requireView().findViewById<RadioGroup>(R.id.rg_outColor).setEnabled(false)
                // A stored color is matched against the three palette colors. A color that matches
                // none of them selects the black button.
                if (table.outerLinerColor == outColor_black) {
                    requireView().findViewById<RadioGroup>(R.id.rg_outColor)
                        .check(R.id.rb_outcolor_black)
                } else if (table.outerLinerColor == outColor_gray) {
                    requireView().findViewById<RadioGroup>(R.id.rg_outColor)
                        .check(R.id.rb_outcolor_gray)
                } else if (table.outerLinerColor == outColor_white) {
                    requireView().findViewById<RadioGroup>(R.id.rg_outColor)
                        .check(R.id.rb_outcolor_white)
                } else {
                    requireView().findViewById<RadioGroup>(R.id.rg_outColor)
                        .check(R.id.rb_outcolor_black)
                }
                requireView().findViewById<RadioGroup>(R.id.rg_outColor).setEnabled(true)

                val innerColor_black = resources.getColor(R.color.black)
                val innerColor_gray = resources.getColor(R.color.dart_gray)
                val innerColor_white = resources.getColor(R.color.white)
                requireView().findViewById<RadioGroup>(R.id.rg_innerColor).setEnabled(false)
                if (table.innerLinerColor == innerColor_black) {
                    requireView().findViewById<RadioGroup>(R.id.rg_innerColor)
                        .check(R.id.rb_innercolor_black)
                } else if (table.innerLinerColor == innerColor_gray) {
                    requireView().findViewById<RadioGroup>(R.id.rg_innerColor)
                        .check(R.id.rb_innercolor_gray)
                } else if (table.innerLinerColor == innerColor_white) {
                    requireView().findViewById<RadioGroup>(R.id.rg_innerColor)
                        .check(R.id.rb_innercolor_white)
                } else {
                    requireView().findViewById<RadioGroup>(R.id.rg_innerColor)
                        .check(R.id.rb_innercolor_black)
                }
                requireView().findViewById<RadioGroup>(R.id.rg_innerColor).setEnabled(true)

                requireView().findViewById<TextView>(R.id.tv_columnCount)
                    .setText(table.colCount.toString())
                requireView().findViewById<TextView>(R.id.tv_rowCount)
                    .setText(table.rowCount.toString())
                // Later add and reduce presses continue from the selected table's size, not from
                // the previous counter values.
                mColumnCount = table.colCount
                mRowCount = table.rowCount
                // The size check skips the icon update for a stored type that is not a valid list
                // index. The icon then keeps its previous drawable.
                if (drawables.size > table.outerLinerType) {
                    requireView().findViewById<ImageView>(R.id.iv_outLine)
                        .apply { background = drawables[table.outerLinerType] }
                    requireView().findViewById<ImageView>(R.id.iv_outLine)
                        .apply { isSelected = true }
                }
                if (drawables.size > table.innerLineType) {
                    requireView().findViewById<ImageView>(R.id.iv_innerLine)
                        .apply { background = drawables[table.innerLineType] }
                    requireView().findViewById<ImageView>(R.id.iv_innerLine)
                        .apply { isSelected = true }
                }
            }
        }
    }

    /**
     * Pushes the shared counters into the selected grid and its table. If nothing is selected,
     * only the counters change, and they wait for the next iv_createTable press.
     */
    private fun updateColumnRow() {
        if (currentMoveLayout.tag is Sticker.Table) {
            val table = currentMoveLayout.tag as Sticker.Table
            val grid = currentMoveLayout.contentView as MyGridView
            grid.setColRow(mColumnCount, mRowCount)
            grid.update()
            table.colCount = mColumnCount
            table.rowCount = mRowCount
        }
    }


    /**
     * The upper limit is 8. The pre-increment updates the field before the new value is shown, so
     * a press at 7 displays 8 and the next press returns early.
     */
    private fun addColumn() {
        if (mColumnCount == 8) return
        requireView().findViewById<TextView>(R.id.tv_columnCount).setText((++mColumnCount).toString())
    }

    /**
     * The lower limit is 1, so a table can never have zero columns. The same limit applies to rows
     * in reduceRow.
     */
    private fun reduceColumn() {
        if (mColumnCount == 1) return
        requireView().findViewById<TextView>(R.id.tv_columnCount).setText((--mColumnCount).toString())
    }

    private fun addRow() {
        if (mRowCount == 8) return
        requireView().findViewById<TextView>(R.id.tv_rowCount).setText((++mRowCount).toString())
    }

    private fun reduceRow() {
        if (mRowCount == 1) return
        requireView().findViewById<TextView>(R.id.tv_rowCount).setText((--mRowCount).toString())
    }

    /**
     * Falls back to a new, unattached MoveLayout when nothing is selected, so callers always get a
     * non-null layout. Each access without a selection creates a new instance, and the callers' is
     * Sticker.Table checks decide whether anything happens.
     */
    val currentMoveLayout: MoveLayout
        get() = if (dragView.currentMoveLayout != null) dragView.currentMoveLayout else MoveLayout(
            context
        )
    /**
     * Looked up each time it is read. It throws if the parent is not a StickerFragment or its view
     * is not yet created.
     */
    val dragView: DragView
        get() = (parentFragment as StickerFragment).requireView()
            .findViewById<DragView>(R.id.drag_view)

    /**
     * Shared by every grid and cell. A tap on one cell followed quickly by a tap on another opens
     * the editor for the second cell.
     */
    private var lastTapTime: Long = 0
    val onItemDoubleClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        // Two taps between 50 and 600 ms apart count as a double tap
        val timeSpan = System.currentTimeMillis() - lastTapTime
        // A gap under 50ms or over 600ms counts as a first tap and records the time. For example,
        // taps at 1000 and 1300 differ by 300, so the second tap opens the editor. The time is
        // updated only in this branch.
        if (50 > timeSpan || 600 < timeSpan) {
            lastTapTime = System.currentTimeMillis()
        } else {
            (parentFragment as StickerFragment).clearCheck()
            // Clears the highlight from every cell, marks the tapped cell and redraws, so only one
            // cell appears selected while editing.
            val gridView = parent as MyGridView
            val list = gridView.dataSource
            for (itemData in list) {
                itemData.selected = false
            }
            (list[position] as MyGridView.ItemData).selected = true
            gridView.update()
            val fragment = EditViewDialogFragment()
            fragment.setOnConfirm { text: String ->
                val gridView = parent as MyGridView
                (gridView.dataSource[position] as MyGridView.ItemData).text = text
                // The table comes from currentMoveLayout, not from the grid that was tapped. The
                // strings are rebuilt from every cell in grid order.
                val table = currentMoveLayout.tag as Sticker.Table
                val list = ArrayList<String>()
                for (v in gridView.dataSource) {
                    list.add(v.text)
                }
                // Cells are joined with commas, and empty cells keep their position. For example,
                // cells "a", "", "b", "" give "a,,b,".
                table.strings = TextUtils.join(",", list)
                // The hint is shown only when every cell's text is empty. Any non-empty cell hides
                // it.
                var isHint = true
                for (v in gridView.dataSource) {
                    if (!TextUtils.isEmpty(v.text)) isHint = false
                }
                gridView.isShowHint = isHint
                gridView.update()
            }
            // Cancelling disables the view of the tapped cell.
            fragment.setOnCancel { view.isEnabled = false }
            fragment.setText((gridView.dataSource[position] as MyGridView.ItemData).text)
            // Shown through the top activity's support fragment manager, not this fragment's
            // manager.
            val activity: FragmentActivity = ActivityUtils.getTopActivity() as FragmentActivity
            fragment.show(activity.supportFragmentManager)
            fragment.setOnSoftInputChangedListener { height: Int ->
                if (height > 0) {
                    parentFragment?.requireView()?.findViewById<ScrollView>(R.id.scroll_view)
                        ?.smoothScrollTo(
                            0,
                            (dragView.currentMoveLayout.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                        )
                }
            }
        }
    }
}
