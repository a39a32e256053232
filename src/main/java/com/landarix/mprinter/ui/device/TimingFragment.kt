/*
 * Lets the user pick an auto-off time for the printer. The caller passes the current label through
 * newBundle, and onViewCreated marks the row whose left text equals it. A tap on any row sends the
 * chosen value through PrinterService, shows a toast and closes the screen without waiting for a
 * reply.
 */
package com.landarix.mprinter.ui.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allen.library.SuperTextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.qyapi.PrinterService

class TimingFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.timer_title)

        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        requireView().findViewById<SuperTextView>(R.id.timer_0).setOnClickListener(this)
        requireView().findViewById<SuperTextView>(R.id.timer_10).setOnClickListener(this)
        requireView().findViewById<SuperTextView>(R.id.timer_30).setOnClickListener(this)
        requireView().findViewById<SuperTextView>(R.id.timer_60).setOnClickListener(this)
        requireView().findViewById<SuperTextView>(R.id.timer_180).setOnClickListener(this)
        requireView().findViewById<SuperTextView>(R.id.timer_300).setOnClickListener(this)
        requireView().findViewById<SuperTextView>(R.id.timer_600).setOnClickListener(this)

        val timers = arrayOf<SuperTextView>(
                requireView().findViewById<SuperTextView>(R.id.timer_0),
                requireView().findViewById<SuperTextView>(R.id.timer_10),
                requireView().findViewById<SuperTextView>(R.id.timer_30),
                requireView().findViewById<SuperTextView>(R.id.timer_60),
                requireView().findViewById<SuperTextView>(R.id.timer_180),
                requireView().findViewById<SuperTextView>(R.id.timer_300),
                requireView().findViewById<SuperTextView>(R.id.timer_600)
        )
        // The !! throws unless the "time" key was supplied, normally by newBundle. Only a row
        // whose left label equals this string gets the icon; every other row, or every row if none
        // matches, is cleared with 0.
        val time = arguments!!.getString("time")!!
        timers.forEach {
            if (time == it.getLeftString()) {
                it.setRightIcon(R.mipmap.connect)
            } else {
                it.setRightIcon(0)
            }
        }
    }

    companion object {
        /**
         * Stores the label under the key that onViewCreated reads back.
         */
        fun newBundle(time: String): Bundle {
            var b = Bundle()
            b.putString("time", time)
            return b
        }
    }

    override fun onClick(v: View?) {
        // 60 is used if the clicked id is not one of the seven rows.
        var timing: Int = 60
        when (v!!.id) {
            R.id.timer_0 -> timing = 0
            R.id.timer_10 -> timing = 10
            R.id.timer_30 -> timing = 30
            R.id.timer_60 -> timing = 60
            R.id.timer_180 -> timing = 180
            R.id.timer_300 -> timing = 300
            R.id.timer_600 -> timing = 600
        }

        // The value is divided by 5 before sending, so 30 becomes 6, 600 becomes 120 and 0 stays
        // 0. Every option is a multiple of 5, so the integer division loses nothing.
        PrinterService.deviceTimingAdjustCommand(context!!, timing / 5)
        ToastUtils.showLong(resources.getString(R.string.setting_seccuss))

        finish()
    }
}
