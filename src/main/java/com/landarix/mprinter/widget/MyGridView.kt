/*
 * A GridView that sizes each cell so a fixed number of columns and rows fills the view, keeps one
 * ItemData per cell in dataSource, and draws its own grid lines over the children. initMyGridView
 * fills dataSource and builds an anonymous FitGridAdapter, but only stores it; updateAdapter, run
 * from onSizeChanged or update(), pushes the row and column counts and the cell size from
 * remeasure into that adapter and then attaches it. Each bound cell is enabled only when its item
 * is selected, and clearSelected undoes this. While a finger is down, touches ask the parent not
 * to intercept.
 */
package com.landarix.mprinter.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView

import com.landarix.mprinter.R

class MyGridView : GridView {

    /**
     * Row count read by remeasure and passed to the adapter; GridView itself never sees it.
     */
    var numRows = 0
    /**
     * Last bound view whose item was selected; clearSelected disables it.
     */
    var seleView: View? = null
    /**
     * Indexed by adapter position, one entry per cell.
     */
    var dataSource: MutableList<ItemData> = mutableListOf()
        private set
    /**
     * Mirrors the GridView column count through the overridden setNumColumns, and getNumColumns
     * returns it.
     */
    private var column = 0
    /**
     * Per-cell size from remeasure or setDimension, given to the adapter for each inflated cell's
     * layout params.
     */
    private var itemWidth = 0
    private var itemHeight = 0
    private val mPaint = Paint()
    private val mPath = Path()
    /**
     * Dash intervals for DashPathEffect; null draws solid lines.
     */
    private var outLineEffectArgs: FloatArray? = null
    private var innerLineEffectArgs: FloatArray? = null
    var outLineWidth = 3f
    var innerLineWidth = 3f
    var outLineColor = Color.BLACK
    var innerLineColor = Color.BLACK
    /**
     * Kept apart from the GridView adapter so updateAdapter can reconfigure it and attach it
     * again.
     */
    private var fitGridAdapter: MyGridView.FitGridAdapter? = null
    var isShowHint = true
    /**
     * Every view bound at position 0, collected so clearSelected can disable them, after which the
     * list is emptied.
     */
    var firstView: MutableList<View> = mutableListOf()

    fun getOutLineEffectArgs(): FloatArray? {
        return outLineEffectArgs
    }

    fun setOutLineEffectArgs(outLineEffectArgs: FloatArray?) {
        this.outLineEffectArgs = outLineEffectArgs
    }

    fun getInnerLineEffectArgs(): FloatArray? {
        return innerLineEffectArgs
    }

    fun setInnerLineEffectArgs(innerLineEffectArgs: FloatArray?) {
        this.innerLineEffectArgs = innerLineEffectArgs
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Any action other than ACTION_UP makes the parent stop intercepting, so an enclosing scroller
     * does not take gestures meant for the grid.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP) {
            parent.requestDisallowInterceptTouchEvent(false)
        } else {
            val action = true
            parent.requestDisallowInterceptTouchEvent(action)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Joins each item's text with a comma after it, so texts "a" and "b" give "a,b,"; an empty
     * dataSource gives "".
     */
    val dataString: String
        get() {
            var res = ""
            if (dataSource.isEmpty()) {
                return res
            }
            for (itemData in dataSource) {
                res += "" + itemData.text
                res += ","
            }
            res.substring(0, res.length - 2)
            return res
        }

    /**
     * Unselects every item and disables the tracked views, but leaves views for other selected
     * cells untouched until they are bound again.
     */
    fun clearSelected() {
        for (itemData in dataSource) {
            itemData.selected = false
        }
        seleView?.isEnabled = false
        for (view in firstView) {
            view.isEnabled = false
        }
        firstView.clear()
    }

    /**
     * Pads with empty items when the grid grows, e.g. 2x3 with 4 items adds 2; otherwise keeps
     * only the first col*row items. Cell sizes are not recomputed here; update() does that.
     */
    fun setColRow(col: Int, row: Int) {
        val n = col * row - dataSource.size
        if (n > 0) {
            for (i in 1 until n + 1) {
                dataSource.add(ItemData(""))
            }
        } else {
            dataSource = dataSource.subList(0, col * row)
        }
        numColumns = col
        numRows = row
    }

    /**
     * The given data is used only when it holds at least col*row strings, and then all of it is
     * copied, extras included; e.g. 3x2 with 5 strings gives six empty cells instead.
     */
    fun initMyGridView(col: Int, row: Int, data: List<String>? = null) {
        dataSource.clear()
        if (data != null && data.isNotEmpty() && data.size >= col * row) {
            for (s in data) {
                dataSource.add(ItemData(s))
            }
        } else {
            for (i in 1 until col * row + 1) {
                dataSource.add(ItemData(""))
            }
        }

        numColumns = col
        numRows = row

        // The adapter is built only while the GridView has none, so later calls just refill
        // dataSource and the counts.
        if (adapter == null) {
            val adapter = object : FitGridAdapter(context, R.layout.gridview_item) {
                override fun onBindView(position: Int, view: View) {
                    val textView = view.findViewById<View>(R.id.text_view) as TextView
                    textView.text = dataSource[position].text
                    view.isEnabled = dataSource[position].selected
                    if (dataSource[position].selected) {
                        seleView = view
                    }
                    // Only the first cell shows the double-click hint, and only while isShowHint
                    // is true.
                    if (position == 0) {
                        firstView.add(view)
                        if (isShowHint) {
                            textView.hint = resources.getString(R.string.print_double_click)
                        } else {
                            textView.hint = ""
                        }
                    }
                    Log.i("FitGridAdapter", position.toString() + " " + dataSource[position].text);
                }
            }
            // res stays true only if every item's text is empty, so the hint shows only on a blank
            // grid.
            var res = true
            for (data1 in dataSource) {
                if (!TextUtils.isEmpty(data1.text)) {
                    res = false
                }
            }
            isShowHint = res != false
            // Stored only; updateAdapter attaches it once a size is known.
            setFitGridAdapter(adapter)
        }
    }

    /**
     * Columns are found as the view width divided by the first child's width, e.g. 300 / 100 = 3.
     * Cells in the first row get an outer top line, first-column cells an outer left line,
     * last-row cells an outer bottom line and last-column cells an outer right line; all other
     * bottom and right edges use the inner style.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val view = getChildAt(0)
        val width = width
        val size = width / view.width
        val count = childCount
        var i = 0
        while (i < count) {
            val cell = getChildAt(i)
            // Reset before each edge so a dash set for one line does not carry into a solid one.
            mPaint.pathEffect = null

            if (i < size) {
                mPaint.strokeWidth = outLineWidth
                mPaint.color = outLineColor
                if (outLineEffectArgs != null) {
                    mPaint.pathEffect = DashPathEffect(outLineEffectArgs, 0F)
                }
                drawLine(cell.left + outLineWidth, cell.top + outLineWidth, cell.right + outLineWidth, cell.top + outLineWidth, canvas, mPaint)
            }
            mPaint.pathEffect = null
            if (i % size == 0) {
                mPaint.strokeWidth = outLineWidth
                mPaint.color = outLineColor
                if (outLineEffectArgs != null) {
                    mPaint.pathEffect = DashPathEffect(outLineEffectArgs, 0F)
                }
                drawLine(cell.left + outLineWidth, cell.top + outLineWidth, cell.left + outLineWidth, cell.bottom + outLineWidth, canvas, mPaint)
            }
            mPaint.pathEffect = null
            // With 6 children and 3 columns, count / size - 1 is 1, so i = 3..5 is the last row.
            if (i / size == count / size - 1) {
                mPaint.strokeWidth = outLineWidth
                mPaint.color = outLineColor
                if (outLineEffectArgs != null) {
                    mPaint.pathEffect = DashPathEffect(outLineEffectArgs, 0F)
                }
                drawLine(cell.left.toFloat() - outLineWidth, cell.bottom.toFloat() - outLineWidth, (cell.right - outLineWidth), (cell.bottom - outLineWidth), canvas, mPaint)
            } else {
                mPaint.strokeWidth = innerLineWidth
                mPaint.color = innerLineColor
                if (innerLineEffectArgs != null) {
                    mPaint.pathEffect = DashPathEffect(innerLineEffectArgs, 0F)
                }
                drawLine(cell.left.toFloat() - innerLineWidth, cell.bottom.toFloat() - innerLineWidth, (cell.right - innerLineWidth), (cell.bottom - innerLineWidth), canvas, mPaint)
            }
            mPaint.pathEffect = null
            if ((i + 1) % size == 0) {
                mPaint.strokeWidth = outLineWidth
                mPaint.color = outLineColor
                if (outLineEffectArgs != null) {
                    mPaint.pathEffect = DashPathEffect(outLineEffectArgs, 0F)
                }
                drawLine(cell.right.toFloat() - outLineWidth, cell.top.toFloat() - outLineWidth, (cell.right - outLineWidth), (cell.bottom - outLineWidth), canvas, mPaint)
            } else {
                mPaint.strokeWidth = innerLineWidth
                mPaint.color = innerLineColor
                if (innerLineEffectArgs != null) {
                    mPaint.pathEffect = DashPathEffect(innerLineEffectArgs, 0F)
                }
                drawLine(cell.right.toFloat() - innerLineWidth, cell.top.toFloat() - innerLineWidth, (cell.right - innerLineWidth), (cell.bottom - innerLineWidth), canvas, mPaint)
            }
            i += 1
        }
    }

    /**
     * Reuses one Path for every segment, so each call resets it first.
     */
    private fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, canvas: Canvas, paint: Paint) {
        mPath.reset()
        mPath.moveTo(startX, startY)
        mPath.lineTo(stopX, stopY)
        canvas.drawPath(mPath, paint)
    }

    /**
     * Stroke style makes drawPath outline the segment; column is still 0 here, so numColumns
     * starts at 0.
     */
    private fun init() {
        mPaint.color = Color.BLACK
        mPaint.style = Paint.Style.STROKE
        mPaint.isAntiAlias = true
        stretchMode = GridView.STRETCH_COLUMN_WIDTH
        numColumns = column
    }

    /**
     * A new size changes the cell size, so the adapter is refreshed and attached again to rebuild
     * the cells.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        remeasure(w, h)
        updateAdapter()
    }

    /**
     * Uses the spec sizes whatever their mode, replacing the size super computed, so the grid
     * takes all the space offered.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        remeasure(width, height)
        setMeasuredDimension(width, height)
    }

    /**
     * Assigning the adapter makes the GridView rebuild its children, so new cells are inflated
     * with the current size.
     */
    private fun updateAdapter() {
        if (fitGridAdapter == null) {
            return
        }
        fitGridAdapter!!.setNumRows(numRows)
        fitGridAdapter!!.setNumColumns(column)
        fitGridAdapter!!.setColumnHeight(itemHeight)
        fitGridAdapter!!.setColumnWidth(itemWidth)
        adapter = fitGridAdapter
    }

    /**
     * Recomputes cell size from the last measured size; call after changing rows or columns.
     */
    fun update() {
        remeasure(measuredWidth, measuredHeight)
        updateAdapter()
    }

    /**
     * Divides a given display size instead of the measured one, with no guard for zero rows or
     * columns.
     */
    fun setDimension(displayWidth: Float, displayHeight: Float) {
        itemWidth = displayWidth.toInt() / column
        itemHeight = displayHeight.toInt() / numRows
        updateAdapter()
    }

    /**
     * A zero count divides by 1, so the cell takes the full size; e.g. width 300 with 3 columns
     * gives 100.
     */
    private fun remeasure(width: Int, height: Int) {
        itemWidth = width / if (column == 0) 1 else column
        itemHeight = height / if (numRows == 0) 1 else numRows
    }

    override fun getNumColumns(): Int {
        return column
    }

    /**
     * Stores the count before passing it to GridView so getNumColumns and remeasure see it.
     */
    override fun setNumColumns(column: Int) {
        this.column = column
        super.setNumColumns(column)
    }

    fun setFitGridAdapter(fitGridAdapter: FitGridAdapter) {
        this.fitGridAdapter = fitGridAdapter
    }

    data class ItemData(var text: String, var selected: Boolean = false)

    /**
     * Inflates cells from a layout id, sizes them from its stored width and height, and leaves
     * binding to onBindView.
     */
    abstract class FitGridAdapter : BaseAdapter {

        private var size: Int = 0
        private var itemId: Int = 0
        private var column: Int = 0
        private var columnWidth: Int = 0
        private var columnHeight: Int = 0
        private var row: Int = 0
        private var context: Context? = null

        constructor(context: Context) {
            this.context = context
        }

        constructor(context: Context, itemId: Int) {
            this.context = context
            this.itemId = itemId
        }

        constructor(context: Context, itemId: Int, size: Int) {
            this.context = context
            this.itemId = itemId
            this.size = size
        }

        constructor(context: Context, itemId: Int, row: Int, column: Int) {
            this.context = context
            this.itemId = itemId
            this.row = row
            this.column = column
            this.size = row * column
        }

        /**
         * Binding happens only when a new view is inflated; a convertView passed in is returned
         * unchanged.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(itemId, parent, false)
                // The cell size is fixed when the cell is inflated, so a size change needs a new
                // adapter attach to take effect.
                val lp = AbsListView.LayoutParams(columnWidth, columnHeight)
                convertView!!.layoutParams = lp
                onBindView(position, convertView)
            }
            return convertView
        }

        /**
         * A nonzero size wins; the two-argument constructor leaves it 0, so the count follows
         * setNumRows times setNumColumns.
         */
        override fun getCount(): Int {
            return if (size == 0) {
                column * row
            } else size
        }

        fun setColumnHeight(columnHeight: Int) {
            this.columnHeight = columnHeight
        }

        fun setColumnWidth(columnWidth: Int) {
            this.columnWidth = columnWidth
        }

        fun setNumColumns(column: Int) {
            this.column = column
        }

        fun setNumRows(row: Int) {
            this.row = row
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        abstract fun onBindView(position: Int, view: View)
    }
}
