/*
 * Lets the user choose a ruler length with a text field, minus and plus buttons, or by dragging
 * the Ruler widget, and prints a ruler image of that length. mRulerLength is the shared value that
 * every input path updates. The buttons and the Done key clamp it to 3 to 400, and slider changes
 * are rounded to one decimal. The watcher trims what is typed as it changes, and mIsChangedByAuto
 * marks clamp-driven text sets so afterTextChanged can skip them. Printing cuts the ruler bitmap
 * off the main thread, saves it as a JPEG, reloads it through Luban and hands the bitmap to
 * printIt on the main thread.
 */
package com.landarix.mprinter.ui.print.toolbox

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.Constant
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.getBitmap
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.DimenUtil
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.widget.Ruler

import kotlinx.android.synthetic.main.fragment_paper_rule.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.zibin.luban.Luban

class PaperRuleFragment : BaseFragment() {
    /**
     * Set to true just before a clamp rewrites the text, so the next afterTextChanged returns
     * early and resets it.
     */
    private var mIsChangedByAuto = false
    /**
     * Current length in the units the toasts name (cm), starting at 4 and kept in step with the
     * ruler and the text field.
     */
    private var mRulerLength = 4f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_paper_rule, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_title.setText(R.string.print_paper_ruler)
        iv_back.setOnClickListener { finish() }
        length_value.setText(mRulerLength.toString())
        if (Constant.IS_INTERNATIONAL){
            img_ruler_logo.setImageResource(R.mipmap.ruler_logo_international)
        }
        length_value.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        length_value.setOnEditorActionListener { v, actionId, event ->
            val mRulerLength1 = length_value.text.toString().toFloat()
            ruler.setValue(mRulerLength1)
            false
        }

        length_value.addTextChangedListener(watcher)

        reduce.setOnClickListener {
            // Values under 13 snap to the 3 cm minimum instead of stepping down below it.
            if (mRulerLength < 13) {
                ruler.setValue(3f)
                mRulerLength = 3f
                ToastUtils.showLong(resources.getString(R.string.please_enter_a_valid_length))
            } else {
                mRulerLength -= 10
                ruler.setValue(mRulerLength)
            }
            length_value.setText(mRulerLength.toString())
        }
        add.setOnClickListener {
            // Above 390, a 10 step would overshoot, so the value snaps to 400: 385 becomes 395,
            // but 395 becomes 400 with a toast.
            if (mRulerLength > 390) {
                ruler.setValue(400f)
                mRulerLength = 400f
                ToastUtils.showLong(resources.getString(R.string.the_length_should_be_within_400cm))
            } else {
                mRulerLength += 10
                ruler.setValue(mRulerLength)
            }
            length_value.setText(mRulerLength.toString())
        }
        iv_right.setImageResource(R.mipmap.print_icon)
        iv_right.visibility = View.VISIBLE
        // isClickFast drops repeated taps; the progress dialog is shown on the main thread and
        // dismissed there before printIt runs.
        iv_right.setOnClickListener {
            if (isClickFast()) {
                return@setOnClickListener
            }
            ProgressUtils.show(context!!)
            launchOnIO {
                // Cutting, JPEG saving and Luban loading all run in the IO block so the UI stays
                // responsive.
                val src = ruler.cutLengthRuler()
                val jpgsFileName = PathUtil.getJPGSFileName()
                ImageUtils.saveToJPEGFile(jpgsFileName, false, src)
                val mLastBitmap = Luban.with(this@PaperRuleFragment.context).getBitmap(jpgsFileName)
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    printIt(mLastBitmap)
                }
            }
        }

        ruler.setOnValueChangeListener(object : Ruler.OnValueChangeListener {
            override fun onValueChange(value: Float) {
                // Rounds to one decimal: 12.347 becomes 123.47, rounds to 123, then 12.3. Setting
                // the text also runs the watcher.
                val number = Math.round(value * 10).toFloat() / 10
                length_value.setText(number.toString())
                mRulerLength = number
            }

        })
        //根据屏幕大小算出尺寸
        val layoutParams = ruler.layoutParams
        // The new height is written straight into the ruler's existing layout params; the Float
        // from getMM is truncated to Int.
        layoutParams.height = DimenUtil.getMM(context!!, 60).toInt()
        // Only IME_ACTION_DONE is acted on, and returning true consumes every editor action.
        length_value.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val s = length_value.text.toString()
                if (!TextUtils.isEmpty(s)) {
                    try {
                        val floatValue = s.toFloat()
                        // Out-of-range entries are clamped on both the ruler and the field, for
                        // example 450 becomes 400.0 and 2.5 becomes 3.0, each with a toast.
                        if (floatValue > 400) {
                            ruler.setValue(400f)
                            ToastUtils.showLong(resources.getString(R.string.the_length_should_be_within_400cm))
                            mRulerLength = 400f
                            mIsChangedByAuto = true
                            length_value.setText(400f.toString())
                        } else if (floatValue < 3) {
                            ruler.setValue(3f)
                            ToastUtils.showLong(resources.getString(R.string.the_length_should_be_greater_than_3cm))
                            mRulerLength = 3f
                            mIsChangedByAuto = true
                            length_value.setText(3f.toString())
                        } else {
                            ruler.setValue(floatValue)
                            mRulerLength = floatValue
                            hideSoftInput()
                            //失去焦点，取消键盘
                            val x = length_value.text.toString().toFloat()
                            length_value.setText(x.toString())
                        }
                        // Moves the cursor to the end because setText reset it.
                        length_value.setSelection(length_value.text.length)
                    } catch (e: NumberFormatException) {

                    }
                }
            }
            true
        }
        // Paired with the unregister call in onDestroyView.
        KeyboardUtils.registerSoftInputChangedListener(activity!!, onSoftInputChangedListener)

    }
    /**
     * Each time the keyboard height changes, the text is normalised by a float round trip, for
     * example "5" becomes "5.0", and the cursor moves to the end.
     */
    private val onSoftInputChangedListener = object : KeyboardUtils.OnSoftInputChangedListener {
        override fun onSoftInputChanged(height: Int) {
            // Guards against touching the views once the fragment is no longer added.
            if (!isAdded) {
                return
            }
            val string = length_value.text
            if (!TextUtils.isEmpty(string)) {
                val floatValue = string.toString().toFloat()
                length_value.setText(floatValue.toString())
                length_value.setSelection(length_value.text.length)
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        KeyboardUtils.unregisterSoftInputChangedListener(activity!!.window)
    }

    /**
     * Cuts the bitmap into xPiece columns by yPiece rows, row by row, so xPiece and yPiece must be
     * positive. Integer division drops remainder pixels: a width of 1000 with xPiece 3 gives
     * pieces 333 wide, and the last pixel column is never included.
     */
    private fun splitImage(rulerBitmap: Bitmap, xPiece: Int, yPiece: Int): List<Bitmap> {
        val pieces: MutableList<Bitmap> = mutableListOf()
        val width: Int = rulerBitmap.width
        val height: Int = rulerBitmap.height
        val pieceWidth: Int = width / xPiece
        val pieceHeight: Int = height / yPiece
        for (i in 0 until yPiece) {
            for (j in 0 until xPiece) {
                val xValue: Int = j * pieceWidth
                val yValue: Int = i * pieceHeight
                val bitmap = Bitmap.createBitmap(rulerBitmap, xValue, yValue, pieceWidth, pieceHeight)
                pieces.add(bitmap)
            }
        }

        return pieces
    }

    private val watcher = object: TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        // Calling setText from here runs this method again with the new text, which then passes
        // these checks unchanged.
        override fun onTextChanged(
            s: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
            var s = s
            // 小数点后只保留一位
            if (s.toString().contains(".")) {
                // Keeps one digit after the point: "12.34" has two digits after the point, so it
                // is cut to "12.3".
                if (s.length - 1 - s.toString().indexOf(".") > 1) {
                    s = s.toString().subSequence(
                        0,
                        s.toString().indexOf(".") + 2
                    )
                    length_value.setText(s)
                    length_value.setSelection(s.length)
                }
            }
            // A lone "." becomes "0." with the cursor after the point.
            if (s.toString().trim { it <= ' ' } == ".") {
                s = "0$s"
                length_value.setText(s)
                length_value.setSelection(2)
            }
            // A leading zero not followed by "." is reduced to "0": "05" becomes "0", and the
            // method returns early.
            if (s.toString().startsWith("0")) {
                if (s.toString().trim { it <= ' ' }.length > 1) {
                    if (s.toString().substring(
                            1,
                            2
                        ) != "."
                    ) {
                        length_value.setText(s.subSequence(0, 1))
                        length_value.setSelection(1)
                        return
                    }
                }
            }
            Log.i("onTextChanged", s.toString())
        }

        override fun afterTextChanged(s: Editable) {
            // Only consumes the flag set by the clamp paths, since the first afterTextChanged
            // after that setText belongs to it.
            if (mIsChangedByAuto) {
                mIsChangedByAuto = false
                return
            }


        }
    }

}
