/*
 * Splits a text into pages of fixed capacity, shows each page as its own editable row, and prints
 * the pages as images. calcTextCount sets the per-page capacity from the current text size and
 * paper width. cutPice fills dataSource from a given page onward and pushes any overflow into the
 * following pages. Every paper or size change joins all pages and re-splits them from page 0, and
 * typing in a row re-splits from that row through the shared watcher. Printing copies each page
 * into the hidden drawer TextView, saves each one off the main thread and passes the list to
 * printIt.
 */
package com.landarix.mprinter.ui.print

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.DimenUtil
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.SaveViewUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 横向文字打印
 */
class HorizontalTextPrintFragment : BaseFragment() {
    /**
     * TEXT_SOURCE is both the argument key for the starting text and the extra key for the text
     * sent back by backToActivity. TEXT_SET_RESULT decides whether anything is sent back at all.
     */
    companion object {
        const val TEXT_SOURCE = "TEXT_SOURCE"
        private const val TEXT_SET_RESULT = "TEXT_SET_RESULT"
        fun newBundle(text: String, isSetResult: Boolean = false): Bundle {
            val bundle = Bundle()
            bundle.putString(TEXT_SOURCE, text)
            bundle.putBoolean(TEXT_SET_RESULT, isSetResult)
            return bundle
        }
    }


    /**
     * Paper widths passed to DimenUtil.getMM. The A4 and A5 values match those standards' widths
     * in millimetres, and the chosen width sets both the row width and the page capacity.
     */
    private val A4_WIDTH = 210
    private val A5_WIDTH = 148
    private val KAI_16_WIDTH = 185
    private val KAI_32_WIDTH = 130
    private lateinit var adapter: TextAdapter
    /**
     * The row that last gained focus and its page index. The shared watcher edits and re-splits
     * through these, not through the text it receives.
     */
    var currentEditText: EditText? = null
    var currentPosition = 0
    /**
     * Characters allowed per page. It is recomputed before every re-split, and cutPice cuts at
     * exactly this length.
     */
    private var currentTextCount = 0
    var currentPaperWidth = A4_WIDTH
    /**
     * Applied in sp to each row and to the drawer. The size buttons move it in steps of 4, between
     * 16 and a maximum tied to the row height.
     */
    var currentTextSize = 20f
    /**
     * The EditTexts built by the adapter, at most one per page position. It is cleared before each
     * full rebuild and used at print time to hide every caret.
     */
    var editTexts = mutableListOf<EditText>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_horizontal_text_print, container, false)
    }

    /**
     * One string per page, and row i of the list shows dataSource[i].
     */
    var dataSource: ArrayList<String> = arrayListOf()
    /**
     * Scratch buffer for the joined text of all pages before it is re-split or returned.
     */
    private var targetString = StringBuffer()
    private var string = ""
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_title)
            .setText(R.string.horizontal_text_print_title)
        // Starts from a single empty page, so cutPice can write index 0 and a fragment with no
        // text still shows one editable row.
        dataSource.clear()
        dataSource.add("")
        adapter = TextAdapter()

        val listView = requireView().findViewById(R.id.list_view) as ListView
        listView.adapter = adapter
        // A missing or empty argument leaves the single empty page; otherwise the text is split
        // into pages before the first draw.
        arguments?.getString(TEXT_SOURCE)?.let {
            if (TextUtils.isEmpty(it)) {
                return@let
            }
            string = it
            targetString = StringBuffer(string)
            currentTextCount = calcTextCount(currentTextSize, currentPaperWidth)
            cutPice(targetString.toString(), 0)
            editTexts.clear()
            adapter.notifyDataSetChanged()
        }
        // Computed again so the capacity is set even when no text argument was given.
        currentTextCount = calcTextCount(currentTextSize, currentPaperWidth)
        // Each checkbox shows or hides its own chooser panel.
        requireView().findViewById<CheckBox>(R.id.cd_text_size_setting)
            .setOnCheckedChangeListener { _, isChecked ->
                requireView().findViewById<View>(R.id.view_text_size_choose).visibility =
                    if (isChecked) VISIBLE else GONE
            }
        requireView().findViewById<CheckBox>(R.id.cb_paper_width)
            .setOnCheckedChangeListener { _, isChecked ->
                requireView().findViewById<View>(R.id.view_paper_size_choose).visibility =
                    if (isChecked) VISIBLE else GONE
            }
        // Both buttons leave the same way, returning the edited text when the caller asked for it.
        requireView().findViewById<TextView>(R.id.btn_vertical).setOnClickListener {
            backToActivity()
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            backToActivity()
        }
        requireView().findViewById<ImageView>(R.id.iv_right).visibility = VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_right)
            .setImageResource(R.mipmap.print_icon)
        // Print flow: refuse when the pages join to an empty string, hide every caret, size the
        // hidden drawer like a page row, then render each page in turn.
        requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (!isClickFast(this@HorizontalTextPrintFragment)) {
                if (dataSource.isEmpty()) {
                    ToastUtils.showLong(resources.getString(R.string.edit_pice_content_empty_tips))
                    return@setOnClickListener
                }
                val sb = StringBuffer()
                for (str in dataSource) {
                    sb.append(str)
                }
                if (TextUtils.isEmpty(sb.toString())) {
                    ToastUtils.showLong(resources.getString(R.string.edit_pice_content_empty_tips))
                    return@setOnClickListener
                }
                for (editText in editTexts) {
                    editText.isCursorVisible = false
                }
                ProgressUtils.show(requireContext())
                // The drawer gets the same height, width, text size and line spacing as a row, so
                // each captured image lays out the text as it appeared while editing.
                val layoutParams = requireView().findViewById<TextView>(R.id.drawer).layoutParams
                layoutParams.height =
                    DimenUtil.getMM(requireContext(), (DimenUtil.X_AXIS_DOT * DimenUtil.DOT_WIDTH).toInt()).toInt()
                layoutParams.width = (DimenUtil.getMM(requireContext(), currentPaperWidth) * 0.96).toInt()
                requireView().findViewById<TextView>(R.id.drawer).layoutParams = layoutParams
                requireView().findViewById<TextView>(R.id.drawer).textSize = currentTextSize
                requireView().findViewById<TextView>(R.id.drawer).setLineSpacing(0f, 1.2f)
                // Rendering starts only if the drawer already has a measured width or height. The
                // layout params just set are not measured until the next layout pass.
                if (isAdded && (requireView().findViewById<TextView>(R.id.drawer).width > 0 || requireView().findViewById<TextView>(
                        R.id.drawer
                    ).height > 0)
                ) {
                    // Each page's text is set on the main thread before the drawer is saved. The
                    // String returned by SaveViewUtil.saveBitmapHorizontial is collected in page
                    // order, and a page is skipped if the fragment is detached or the drawer has
                    // no size.
                    launchOnIO {
                        var mBitMap = ""

                        val bitMapList = arrayListOf<String>()
                        dataSource.forEachIndexed { _, s ->

                            withContext(Dispatchers.Main) {
                                requireView().findViewById<TextView>(R.id.drawer).text = s
                            }
                            if (isAdded && (requireView().findViewById<TextView>(R.id.drawer).width > 0 || requireView().findViewById<TextView>(
                                    R.id.drawer
                                ).height > 0)
                            ) {
                                mBitMap =
                                    SaveViewUtil.saveBitmapHorizontial(requireView().findViewById<TextView>(R.id.drawer))
                                bitMapList.add(mBitMap)
                            }
                        }
                        // Back on the main thread, the collected list goes to printIt and the
                        // progress indicator is closed.
                        withContext(Dispatchers.Main) {
                            printIt(bitMapList)
                            ProgressUtils.dismiss()
                        }
                    }

                }
            }
        }
        // Each paper button recomputes the capacity for its width, joins every page into one
        // string, resets to a single empty page and re-splits from page 0. Text therefore reflows
        // across page boundaries. For example, pages "abc","de" with a new capacity of 4 become
        // "abcd","e".
        requireView().findViewById<TextView>(R.id.a4).setOnClickListener {
            currentTextCount = calcTextCount(currentTextSize, A4_WIDTH)
            currentPaperWidth = A4_WIDTH
            targetString.setLength(0)
            for (str in dataSource) {
                targetString.append(str)
            }
            dataSource.clear()
            dataSource.add("")
            cutPice(targetString.toString(), 0)
            requireView().findViewById<CheckBox>(R.id.cb_paper_width).isChecked = false
            editTexts.clear()
            adapter.notifyDataSetChanged()

        }
        requireView().findViewById<TextView>(R.id.a5).setOnClickListener {
            currentTextCount = calcTextCount(currentTextSize, A5_WIDTH)
            currentPaperWidth = A5_WIDTH
            targetString.setLength(0)
            for (str in dataSource) {
                targetString.append(str)
            }
            dataSource.clear()
            dataSource.add("")
            cutPice(targetString.toString(), 0)
            requireView().findViewById<CheckBox>(R.id.cb_paper_width).isChecked = false
            editTexts.clear()
            adapter.notifyDataSetChanged()

        }
        requireView().findViewById<TextView>(R.id.kai16).setOnClickListener {
            currentTextCount = calcTextCount(currentTextSize, KAI_16_WIDTH)
            currentPaperWidth = KAI_16_WIDTH
            targetString.setLength(0)
            for (str in dataSource) {
                targetString.append(str)
            }
            dataSource.clear()
            dataSource.add("")
            cutPice(targetString.toString(), 0)
            requireView().findViewById<CheckBox>(R.id.cb_paper_width).isChecked = false
            editTexts.clear()
            adapter.notifyDataSetChanged()

        }
        requireView().findViewById<TextView>(R.id.kai32).setOnClickListener {
            currentTextCount = calcTextCount(currentTextSize, KAI_32_WIDTH)
            currentPaperWidth = KAI_32_WIDTH
            targetString.setLength(0)
            for (str in dataSource) {
                targetString.append(str)
            }
            dataSource.clear()
            dataSource.add("")
            cutPice(targetString.toString(), 0)
            requireView().findViewById<CheckBox>(R.id.cb_paper_width).isChecked = false
            editTexts.clear()
            adapter.notifyDataSetChanged()

        }
        // The upper limit is the row height converted from pixels to sp, so the text size never
        // exceeds the row height. The size grows by 4, is clamped to that limit, and the pages
        // then reflow as they do for a paper change.
        requireView().findViewById<ImageButton>(R.id.large).setOnClickListener {
            val maxTextSize = ConvertUtils.px2sp(
                DimenUtil.getMM(
                    requireContext(),
                    (DimenUtil.X_AXIS_DOT * DimenUtil.DOT_WIDTH).toInt()
                ).toInt().toFloat()
            )
            currentTextSize += 4
            if (currentTextSize > maxTextSize) {
                currentTextSize = maxTextSize.toFloat()
            }
            currentTextCount = calcTextCount(currentTextSize, currentPaperWidth)
            targetString.setLength(0)
            for (str in dataSource) {
                targetString.append(str)
            }
            dataSource.clear()
            dataSource.add("")
            cutPice(targetString.toString(), 0)
            requireView().findViewById<CheckBox>(R.id.cb_paper_width).isChecked = false
            editTexts.clear()
            adapter.notifyDataSetChanged()

        }
        // Shrinks by 4 with 16 as the floor, then reflows all pages the same way.
        requireView().findViewById<ImageButton>(R.id.small).setOnClickListener {
            currentTextSize -= 4
            if (currentTextSize < 16f) {
                currentTextSize = 16f
            }
            currentTextCount = calcTextCount(currentTextSize, currentPaperWidth)
            targetString.setLength(0)
            for (str in dataSource) {
                targetString.append(str)
            }
            dataSource.clear()
            dataSource.add("")
            cutPice(targetString.toString(), 0)
            requireView().findViewById<CheckBox>(R.id.cb_paper_width).isChecked = false
            editTexts.clear()
            adapter.notifyDataSetChanged()

        }
    }

    /**
     * When the arguments ask for a result, the pages are joined in order and returned under
     * TEXT_SOURCE with RESULT_OK. finish() is called in every case, and without arguments nothing
     * is returned.
     */
    private fun backToActivity() {
        arguments?.let {
            if (it.getBoolean(TEXT_SET_RESULT, false)) {
                targetString.setLength(0)
                for (string in dataSource) {
                    targetString.append(string)
                }
                val intent = Intent()
                intent.putExtra(
                    TEXT_SOURCE,
                    if (targetString.isNotEmpty()) targetString.toString() else ""
                )
                setResult(RESULT_OK, intent)
            }
        }
        finish()

    }

    /**
     * Holds one row's views. The adapter builds a new holder on every getView call and stores it
     * in the row's tag.
     */
    class ViewHolder {
        var editText: EditText? = null
        var index: TextView? = null
        var add: View? = null
        var remove: View? = null
        var hsv: HorizontalScrollView? = null
    }

    /**
     * Estimates how many characters fit on one page. It divides the row box area by 1.3 and by the
     * area of one glyph cell. The box is the DimenUtil.X_AXIS_DOT * DOT_WIDTH height and 0.96 of
     * the paper width, each minus padding. The cell is the width of one character's bounds times
     * the font's full line height. E.g. a 400 by 1000 box with a 20 by 25 cell gives 400000 / 1.3
     * / 500 ≈ 615.
     */
    private fun calcTextCount(textSize: Float, width: Int): Int {
        val rectW = DimenUtil.getMM(
            requireContext(),
            (DimenUtil.X_AXIS_DOT * DimenUtil.DOT_WIDTH).toInt()
        ).toInt() - ConvertUtils.dp2px(12f)
        val rectH =
            (DimenUtil.getMM(requireContext(), width) * 0.96).toInt() - ConvertUtils.dp2px(8f)
        val bounds = Rect()
        val textPaint = Paint()
        textPaint.textSize = ConvertUtils.dp2px(textSize).toFloat()
        textPaint.getTextBounds("亮", 0, 1, bounds)
        val fm = textPaint.fontMetrics
        val per = bounds.width() * (fm.bottom - fm.top)
        val total = rectW * rectH
        val count = total / 1.3 / per
        return count.toInt()
    }

    /**
     * Writes string into dataSource[position] and moves anything beyond currentTextCount
     * characters to the next page. A missing next page is appended; an existing one gets the
     * overflow in front of its own text and is cut in turn, so overflow ripples forward until a
     * page fits. A null string changes nothing. E.g. capacity 3, pages ["abcdef","xy"], position
     * 0: "abc", then "defxy" at 1 gives "def" and a new page "xy".
     */
    private fun cutPice(string: String?, position: Int) {
        string?.let {
            val charLen = it.length
            if (charLen > currentTextCount) {
                val nextString = it.substring(currentTextCount, it.length)
                val currentString = it.substring(0, currentTextCount)
                dataSource[position] = currentString
                // The last page gains an empty slot so the recursive call has an index to write.
                if (dataSource.size == position + 1) {
                    dataSource.add("")
                    cutPice(nextString, position + 1)
                } else if (dataSource.size >= position + 1) {
                    // The overflow goes ahead of the next page's own text, which keeps the reading
                    // order.
                    val old = dataSource[position + 1]
                    dataSource[position + 1] = nextString + old
                    cutPice(nextString + old, position + 1)
                }

            } else {
                dataSource[position] = it
            }
        }
    }

    /**
     * Adapter over dataSource, with one editable row per page.
     */
    @SuppressLint("ClickableViewAccessibility")
    inner class TextAdapter : BaseAdapter() {
        override fun getCount() = dataSource.size
        override fun getItem(position: Int) = dataSource[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            // convertView is ignored, so every call inflates a fresh row and replaces the earlier
            // one. editTexts is cleared before each rebuild so it does not keep the replaced
            // fields.
            val holder = ViewHolder()
            val view =
                LayoutInflater.from(this@HorizontalTextPrintFragment.context)
                    .inflate(R.layout.item_horizontal_text, parent, false)
            holder.editText = view.findViewById(R.id.edit)
            holder.index = view.findViewById(R.id.index)
            holder.add = view.findViewById(R.id.add)
            holder.remove = view.findViewById(R.id.remove)
            holder.hsv = view.findViewById(R.id.hsv)
            view.tag = holder
            val text = dataSource[position]
            // The field gets the same size the drawer gets at print time, so typed text is laid
            // out as it will be printed.
            val layoutParams = holder.editText!!.layoutParams
            layoutParams.height =
                DimenUtil.getMM(requireContext(), (DimenUtil.X_AXIS_DOT * DimenUtil.DOT_WIDTH).toInt()).toInt()
            layoutParams.width = (DimenUtil.getMM(requireContext(), currentPaperWidth) * 0.96).toInt()

            holder.editText!!.layoutParams = layoutParams
            holder.index?.let {
                // The page label is 1-based.
                it.text = String.format(resources.getString(R.string.pages), position + 1)
            }
            // The watcher is removed while the text is set, so filling the row does not run
            // afterTextChanged and re-split the pages. The tag records which page the field shows.
            holder.editText?.removeTextChangedListener(watcher)
            holder.editText?.textSize = currentTextSize
            holder.editText?.setLineSpacing(0f, 1.2f)
            holder.editText?.setText(text)
            holder.editText?.tag = position
            holder.editText?.addTextChangedListener(watcher)

            // On touch-down the keyboard and caret are shown. Returning false lets the field
            // handle the touch as usual.
            holder.editText?.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    KeyboardUtils.showSoftInput(view)
                    holder.editText?.isCursorVisible = true
                }
                return@setOnTouchListener false
            }
            // Focus sets the page the watcher edits. While the field is focused, the
            // HorizontalScrollView asks its parents not to intercept touches, and that request is
            // released when focus is lost.
            holder.editText?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    currentPosition = position
                    currentEditText = holder.editText
                }
                holder.hsv?.requestDisallowInterceptTouchEvent(hasFocus)

            }
            // Inserts an empty page right after this one and rebuilds the rows. After layout, it
            // scrolls the list by its bottom coordinate.
            holder.add?.setOnClickListener {
                if (position == dataSource.size - 1) {
                    dataSource.add("")
                } else {
                    dataSource.add(position + 1, "")
                }
                editTexts.clear()
                notifyDataSetChanged()
                requireView().findViewById<ListView>(R.id.list_view).post {
                    requireView().findViewById<ListView>(R.id.list_view).scrollListBy(
                        requireView().findViewById<ListView>(R.id.list_view).bottom
                    )
                }
            }
            // The first page has no remove button, so the UI never leaves dataSource empty.
            if (position != 0) {
                holder.remove?.visibility = VISIBLE
            } else {
                holder.remove?.visibility = GONE
            }
            // Removing drops the page and its text; nothing moves onto the neighbouring pages.
            holder.remove?.setOnClickListener {
                dataSource.removeAt(position)
                editTexts.clear()
                notifyDataSetChanged()
            }
            // A field is recorded only if none with the same page tag is already listed, so
            // repeated getView calls for one position add it once until the next clear.
            var isSame = false
            for (editText in editTexts) {
                val tag = editText.tag as Int
                if (tag == position) {
                    isSame = true
                    break
                }
            }
            if (!isSame || editTexts.isEmpty()) {
                editTexts.add(holder.editText!!)
                Log.i("editTexts::", "editTexts: ${holder.editText?.text}" + "position: $position")
            }
            return view
        }
    }

    /**
     * One watcher serves every row. It works on currentEditText and currentPosition, so it relies
     * on the focus listener having set them for the row being typed in.
     */
    private val watcher = object : TextWatcher {
        internal var currentText: String = ""
        private var currentSelection: Int = 0
        private var beforeLength: Int = 0
        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int,
        ) {
            // Records the focused field's caret before the edit, with -1 standing for a caret at
            // the end of the text.
            currentEditText?.apply {
                currentSelection = selectionEnd
                beforeLength = text.toString().length
                if (currentSelection == beforeLength) {
                    currentSelection = -1
                }
            }
        }

        override fun afterTextChanged(s: Editable) {
            Log.d("type", "afterTextChanged")
            val textTemp = currentEditText?.text.toString()
            Log.i("afterTextChanged", textTemp)
            // The overflow test is taken before cutPice trims the page to capacity.
            val overflowed = textTemp.length > currentTextCount
            // The caret after the edit: past the page's capacity it moves with the overflow to
            // the start of the next page.
            val caret = currentEditText!!.selectionEnd
            // E.g. capacity 10 and caret at 12 on index 1: the caret goes to index 2 at offset 2.
            // A caret beyond two pages still lands only one page on, and minOf below clamps it to
            // that page's length.
            val caretPage = if (caret > currentTextCount) currentPosition + 1 else currentPosition
            val caretAt = if (caret > currentTextCount) caret - currentTextCount else caret
            // Re-splits from the edited page onward. Without overflow, this only stores the text
            // in dataSource and the rows are not rebuilt.
            cutPice(textTemp, currentPosition)
            if (overflowed) {
                editTexts.clear()
                adapter.notifyDataSetChanged()
                // The rows are rebuilt: typing goes on in the new row where the caret went.
                val listView = requireView().findViewById<ListView>(R.id.list_view)
                // setSelection scrolls only when the caret's row is off screen. The post then
                // waits for layout, so the row's child view exists before focus and caret are
                // placed.
                if (caretPage !in listView.firstVisiblePosition..listView.lastVisiblePosition) {
                    listView.setSelection(caretPage)
                }
                listView.post {
                    listView.getChildAt(caretPage - listView.firstVisiblePosition)?.findViewById<EditText>(R.id.edit)?.let {
                        it.requestFocus()
                        it.setSelection(minOf(caretAt, it.length()))
                    }
                }
            }
            currentEditText!!.lineCount
            currentEditText!!.maxLines
        }

        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int,
        ) {


        }
    }

}
