/*
 * Shows a print-settings dialog where the user picks a copy count and a concentration level, sees
 * the expected paper length for the strings in mData, and on confirm adds that length to a stored
 * mileage total before sending the job to PrinterService. printHeight is recomputed from every
 * entry through DimenUtil.getPrintHeight each time the count changes, and the confirm handler uses
 * the value last computed. The concentration level is saved on every seek change, so the next
 * dialog opens at the same position. Both buttons dismiss the dialog; onCancel runs before
 * dismissal, onConfirm after it.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.USER_MILEAGE
import com.landarix.mprinter.extensions.get
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.utils.DimenUtil
import com.landarix.qyapi.PrinterService
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

class PrinterControllerDialog constructor(
    context: Context,
    private var mType: Int = 0,
    private var mData: Array<String>,
    var onCancel: (() -> Unit)? = null,
    var onConfirm: (() -> Unit)? = null
) : Dialog(context, R.style.Dialog_Alert_Theme) {

    /**
     * Starts at 1 and never drops below 1, because reduce only decrements when the count is 2 or
     * more.
     */
    private var mPrintCount = 1 // 打印次数
    private var mConcentration = 2 // 浓度
    private var printHeight: Float = 0f

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_print_setting, null)
        setContentView(view)
        initView(view)
        setCanceledOnTouchOutside(false)
    }

    private fun initView(view: View) {
        // 遍历所有数据，算出长度
        printHeight = 0f
        // The length is summed over all entries, so an empty mData shows 0.00m.
        mData.forEach {
            printHeight += DimenUtil.getPrintHeight(it, mPrintCount)
        }
        // Rounded to two decimals in the default locale, so 1.236 shows as "1.24m".
        findViewById<TextView>(R.id.tv_expected_length).text = "${String.format("%.2f", printHeight)}m"
        val plus = findViewById<ImageButton>(R.id.plus)
        plus.setOnClickListener {
            val countText = findViewById<TextView>(R.id.print_count_text)
            mPrintCount++
            countText.text = "$mPrintCount"
            // Re-enables reduce, which is disabled once a press finds the count already at 1.
            findViewById<ImageButton>(R.id.reduce).isEnabled = true
            // 遍历所有数据，算出长度
            printHeight = 0f
            mData.forEach {
                printHeight += DimenUtil.getPrintHeight(it, mPrintCount)
            }
            findViewById<TextView>(R.id.tv_expected_length).text = "${String.format("%.2f", printHeight)}m"
        }
        val reduce = findViewById<ImageButton>(R.id.reduce)
        reduce.setOnClickListener {
            // Going from 2 to 1 keeps the button enabled; only the next press, which finds 1,
            // disables it and leaves the count unchanged.
            if (mPrintCount >= 2) {
                mPrintCount--
            } else {
                it.isEnabled = false
            }
            val countText = findViewById<TextView>(R.id.print_count_text)
            countText.text = "$mPrintCount"
            // 遍历所有数据，算出长度
            printHeight = 0f
            mData.forEach {
                printHeight += DimenUtil.getPrintHeight(it, mPrintCount)
            }
            findViewById<TextView>(R.id.tv_expected_length).text = "${String.format("%.2f", printHeight)}m"
        }
        val savedConcentration = App.instance.preferences.getInt("concentration", 2)
        // 档位 3 对应打印浓度 4
        mConcentration = if (savedConcentration == 3) {
            4
        } else {
            savedConcentration
        }
        // The bar shows the stored level, not the mapped value, so a stored 3 appears as 3 while 4
        // is sent to the printer.
        findViewById<IndicatorSeekBar>(R.id.concentration_seek_bar).setProgress(savedConcentration.toFloat())
        findViewById<IndicatorSeekBar>(R.id.concentration_seek_bar).setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams?) {
                // Null params fall back to level 2, the same default used when nothing is stored.
                val progress = seekParams?.progress ?: 2
                App.instance.preferences.put("concentration", progress)
                mConcentration = if (progress == 3) {
                    4
                } else {
                    progress
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {
                // do nothing
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
                // do nothing
            }
        })
        findViewById<Button>(R.id.print_sure).setOnClickListener {
            // Mileage is kept in the default shared preferences, while the concentration goes
            // through App.instance.preferences.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context!!)
            val printMileage = preferences.get(USER_MILEAGE, Float::class.java, 0f)!!
            // A stored 3.5 plus a printHeight of 1.25 is saved as 4.75, and this happens before
            // the print call.
            val newLength = printMileage.toFloat() + printHeight
            PreferenceManager.getDefaultSharedPreferences(context!!).put(USER_MILEAGE, newLength)
            PrinterService.printIt(
                    context, mConcentration, mPrintCount, mData
            )
            // The dialog is dismissed before onConfirm runs, so the callback sees it already
            // closed.
            dismiss()
            onConfirm?.invoke()
        }
        findViewById<Button>(R.id.print_cancel).setOnClickListener {
            onCancel?.invoke()
            dismiss()
        }
    }
}
