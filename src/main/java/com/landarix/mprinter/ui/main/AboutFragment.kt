/*
 * Shows the app's About screen: onCreateView inflates the layout, then onViewCreated fills the
 * title and version label, wires the back icon and swaps the logo for the international build. The
 * version label is written twice in a row, first with the version name and a padded revision
 * number, then by the matching environment branch, so the second write decides what the user sees.
 */
package com.landarix.mprinter.ui.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.AppUtils
import com.landarix.mprinter.Constant
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseFragment

class AboutFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_about, container, false)

    /**
     * Lint's SetTextI18n warning is suppressed because the version label is built by string
     * concatenation instead of a string resource with placeholders.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_title).setText(R.string.user_about)
        // The revision is the version code padded to four digits: codes below 100 are used as they
        // are and others have 218 subtracted, so code 42 gives "Rev 0042" and code 250 gives "Rev
        // 0032".
        view.findViewById<TextView>(R.id.tv_version).text =
                "${AppUtils.getAppVersionName()} Rev ${String.format("%04d",
                        if (AppUtils.getAppVersionCode() < 100) AppUtils.getAppVersionCode() else AppUtils.getAppVersionCode() - 218)}"

        // The configured base URL decides which environment suffix is shown
        when ("https://api.printer.example/") {
            "https://api.printer.example/" -> { //当前环境 ---生产环境
                // Replaces the whole label with V and the version name, which drops the revision
                // text written just above.
                view.findViewById<TextView>(R.id.tv_version).text = "V${AppUtils.getAppVersionName()}"
            }

            "https://api-test.printer.example/" -> {  //---测试环境
                val version = view.findViewById<TextView>(R.id.tv_version).text.toString()
                view.findViewById<TextView>(R.id.tv_version).text = "V${version}${"-UAT"}"
            }

            "https://api-pre.printer.example/" -> {  //---预生产环境
                val version = view.findViewById<TextView>(R.id.tv_version).text.toString()
                view.findViewById<TextView>(R.id.tv_version).text = "V${version}-p-Pro"
            }
        }

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // 国际版
        if (Constant.IS_INTERNATIONAL) {
            // Without the international flag the logo from the layout stays unchanged.
            view.findViewById<ImageView>(R.id.logo_iv).setImageResource(R.mipmap.ic_launch_international)
        }
    }
}
