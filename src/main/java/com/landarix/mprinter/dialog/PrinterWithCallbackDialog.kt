/*
 * Print options dialog that lets the user pick a copy count, a print concentration, which content
 * parts to print and a horizontal or vertical layout, then runs the subclass's onConfirm. All
 * views are wired once, in initView, from the constructor. The copy count and concentration live
 * in private fields that onConfirm can read through getCount and getConcentration before the
 * dialog closes. Content and layout choices are not stored here but pushed to an
 * OnValueChangeListener as they change. setAnserEnable, setContentEnable and setPrintLength let
 * the owner adjust the dialog after it is built.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.put
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

/**
 * length is the length of one copy, shown in metres in the label, and mIsHor picks which layout
 * button starts selected.
 */
abstract class PrinterWithCallbackDialog(context: Context, type: Int = 0, var length: Float, private val mIsHor: Boolean) : Dialog(context, R.style.Dialog_Alert_Theme) {

    /**
     * Number of copies; the reduce button never takes it below 1.
     */
    private var mPrintCount = 1

    /**
     * Expected total length, length times mPrintCount, except right after setPrintLength, where it
     * holds one copy's length.
     */
    private var printHeight = 0f

    /**
     * Printer concentration returned by getConcentration; it is derived from the seek bar step
     * rather than always equal to it.
     */
    private var mConcentration = 3

    /**
     * Running tally that reCheckBox uses to refuse unchecking the last content box; it starts at 3
     * and is also changed by setAnserEnable.
     */
    private var mCheckSum = 3

    private var mOnValueChangeListener: OnValueChangeListener? = null

    init {
        // The layout must be set before initView, since every findViewById there looks inside it.
        setContentView(LayoutInflater.from(context).inflate(R.layout.layout_print_callback, null))
        initView()
        setCanceledOnTouchOutside(false)
    }

    private fun initView(){
        printHeight = length
        findViewById<TextView>(R.id.tv_expected_length_c).text = String.format("%.2f", printHeight) + "m"
        findViewById<ImageButton>(R.id.plus_c).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                findViewById<TextView>(R.id.print_count_text_c).apply {
                    text = (++mPrintCount).toString()
                }
                // Any count above 1 allows reducing again, which undoes a disable made by the
                // reduce handler.
                findViewById<ImageButton>(R.id.reduce_c).setEnabled(true)
                // Example: length 1.25 and a count going from 2 to 3 gives 3.75, shown as 3.75m.
                printHeight = length * mPrintCount
                findViewById<TextView>(R.id.tv_expected_length_c).text = String.format("%.2f", printHeight) + "m"
            }
        })
        findViewById<ImageButton>(R.id.reduce_c).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // At count 1 the click only disables the button and leaves the count unchanged.
                if (mPrintCount < 2)
                    v.setEnabled(false)
                else
                    mPrintCount --
                findViewById<TextView>(R.id.print_count_text_c).apply {
                    text = mPrintCount.toString()
                }
                printHeight = 0f
                printHeight = length * mPrintCount
                findViewById<TextView>(R.id.tv_expected_length_c).text = String.format("%.2f", printHeight) + "m"
            }
        })

        // Seek bar step 3 maps to printer concentration level 4
        val concentration = App.instance.preferences.getInt("concentration", 2)
        if (concentration == 3)
            mConcentration = 4
        else
            mConcentration = concentration
        findViewById<IndicatorSeekBar>(R.id.concentration_seek_bar_c).setProgress(concentration)

        findViewById<IndicatorSeekBar>(R.id.concentration_seek_bar_c).setOnSeekChangeListener(object : OnSeekChangeListener{
            override fun onSeeking(seekParams: SeekParams?) {
                // Each move is saved at once, so the step persists after the dialog closes; null
                // params fall back to 2, the same default as the preference read.
                val progress = seekParams?.progress ?: 2
                App.instance.preferences.put("concentration", progress)
                mConcentration = if (progress == 3){
                    4
                }  else {
                    progress
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {

            }

        })

        findViewById<Button>(R.id.print_sure_c).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // onConfirm runs before dismiss, so the subclass still reads the current count and
                // concentration.
                onConfirm()
                dismiss()
            }
        })
        findViewById<Button>(R.id.print_cancel_c).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                dismiss()
            }
        })
        findViewById<CheckBox>(R.id.cb_stem).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // The colour change and the listener call both go through reCheckBox, so an
                // uncheck that reCheckBox refuses leaves both untouched.
                reCheckBox(findViewById(R.id.cb_stem), isChecked){
                    if (isChecked) {
                        findViewById<CheckBox>(R.id.cb_stem)?.setTextColor(
                            ContextCompat.getColor(context,
                            R.color.pink
                        ))
                    } else findViewById<CheckBox>(R.id.cb_stem)?.setTextColor(
                        ContextCompat.getColor(context, R.color.black)
                    )
                    // The listener stays null until setOnValueChangeListener is called, so earlier
                    // changes only recolour the box.
                    if (mOnValueChangeListener != null){
                        mOnValueChangeListener!!.onStemCheckChange(isChecked)
                    }
                }
            }

            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {

            }

        })

        findViewById<CheckBox>(R.id.cb_comment).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                reCheckBox(findViewById(R.id.cb_comment), isChecked){
                    if (isChecked) findViewById<CheckBox>(R.id.cb_comment)?.setTextColor(
                        ContextCompat.getColor(context,
                        R.color.pink
                    ))
                    else findViewById<CheckBox>(R.id.cb_comment)?.setTextColor(
                        ContextCompat.getColor(context, R.color.black)
                    )
                    if (mOnValueChangeListener != null){
                        mOnValueChangeListener!!.onCommentCheckChange(isChecked)
                    }
                }
            }

            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {

            }

        })

        findViewById<CheckBox>(R.id.cb_analysis).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Unlike the stem and comment boxes, this one is not recoloured.
                reCheckBox(findViewById(R.id.cb_analysis), isChecked){
                    if (mOnValueChangeListener != null){
                        mOnValueChangeListener!!.onAnalysisCheckChange(isChecked)
                    }
                }
            }

            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {

            }

        })

        findViewById<RadioGroup>(R.id.rg_compose).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Recolouring also sits inside this null check, so the check made in initView,
                // before any listener exists, changes no colours.
                if (mOnValueChangeListener != null){
                    if (checkedId == R.id.rb_compose_horizontal){
                        findViewById<RadioButton>(R.id.rb_compose_horizontal)?.setTextColor(
                            ContextCompat.getColor(context,
                            R.color.pink
                        ))
                        findViewById<RadioButton>(R.id.rb_compose_vertical)?.setTextColor(
                            ContextCompat.getColor(context, R.color.black)
                        )
                        mOnValueChangeListener!!.onComposeChange(true)
                    }else {
                        findViewById<RadioButton>(R.id.rb_compose_horizontal)?.setTextColor(
                            ContextCompat.getColor(context, R.color.black)
                        )
                        findViewById<RadioButton>(R.id.rb_compose_vertical)?.setTextColor(
                            ContextCompat.getColor(context, R.color.pink)
                        )
                        mOnValueChangeListener!!.onComposeChange(false)
                    }
                }
            }

        })
        // Colours the chosen button directly, because the group handler above does nothing while
        // no listener is set.
        if (mIsHor){
            findViewById<RadioGroup>(R.id.rg_compose).check(R.id.rb_compose_horizontal)
            findViewById<RadioButton>(R.id.rb_compose_horizontal)?.setTextColor(ContextCompat.getColor(context, R.color.pink))
        }
        else{
            findViewById<RadioGroup>(R.id.rg_compose).check(R.id.rb_compose_vertical)
            findViewById<RadioButton>(R.id.rb_compose_vertical)?.setTextColor(ContextCompat.getColor(context, R.color.pink))
        }
        // If the comment box starts checked, this fires its listener and lowers mCheckSum by one
        // through reCheckBox.
        findViewById<CheckBox>(R.id.cb_comment)?.setChecked(false)
    }

    // Keeps at least one print content option checked
    internal fun reCheckBox(cb: CheckBox, isChecked: Boolean, d: () -> Unit){
        if (isChecked){
            mCheckSum ++
            d()
        }else {
            if (mCheckSum < 2){
                cb.setChecked(true)
                Toast.makeText(context, context.resources.getString(R.string.print_data_empty_tips), Toast.LENGTH_SHORT).show()
            }else {
                mCheckSum --
                d()
            }
        }
    }

    /**
     * Showing adds the analysis box's checked state to mCheckSum and hiding removes it, so a
     * hidden box does not count toward the minimum that reCheckBox keeps.
     */
    fun setAnserEnable(isEnable: Boolean){
        if (isEnable) {
            findViewById<CheckBox>(R.id.cb_analysis).visibility = View.VISIBLE
            if (findViewById<CheckBox>(R.id.cb_analysis).isChecked)
                mCheckSum ++
        }else {
            findViewById<CheckBox>(R.id.cb_analysis).visibility = View.GONE
            if (findViewById<CheckBox>(R.id.cb_analysis).isChecked)
                mCheckSum --
        }
    }

    /**
     * Shows or hides the content title and the option block together; mCheckSum is not touched
     * here.
     */
    fun setContentEnable(isEnable: Boolean){
        if (isEnable){
            findViewById<TextView>(R.id.title_print_content).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.lv_print_content).visibility = View.VISIBLE
        }else {
            findViewById<RelativeLayout>(R.id.lv_print_content).visibility = View.GONE
            findViewById<TextView>(R.id.title_print_content).visibility = View.GONE
        }
    }

    /**
     * Called from the confirm button just before the dialog is dismissed.
     */
    abstract fun onConfirm()

    fun getConcentration(): Int = mConcentration

    fun getCount(): Int = mPrintCount

    /**
     * Reports mIsHor at once, because the initial layout check in initView happened before any
     * listener could be told.
     */
    fun setOnValueChangeListener(listener: OnValueChangeListener){
        mOnValueChangeListener = listener
        listener.onComposeChange(mIsHor)
    }

    /**
     * printHeight here holds one copy's length and the label multiplies it by the current count,
     * so 1.5 with three copies reads 4.50m; the next plus or reduce click sets printHeight back to
     * the total.
     */
    fun setPrintLength(printLength: Float) {
        length = printLength
        printHeight = printLength
        findViewById<TextView>(R.id.tv_expected_length_c).text = String.format("%.2f", printHeight * mPrintCount) + "m"
    }

    /**
     * Callbacks fired as the user changes the content boxes and the layout; onComposeChange gets
     * true for horizontal.
     */
    interface OnValueChangeListener {

        fun onStemCheckChange(stem: Boolean)
        fun onCommentCheckChange(comment: Boolean)
        fun onAnalysisCheckChange(analysis: Boolean)
        fun onComposeChange(isHor: Boolean)
    }

}
