/*
 * Shows a language picker with four rows and a back control, marking the chosen row with a check
 * drawable. The pending choice starts as the index stored by AppLanguageHelper and changes as rows
 * are tapped. It is applied only when the user leaves, through the back icon or the back key.
 * setLanguage then restarts MainActivity in a fresh task if the index differs from the stored one,
 * and otherwise just finishes.
 */
package com.landarix.mprinter.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.landarix.mprinter.Constant
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.MainActivity
import com.landarix.mprinter.utils.AppLanguageHelper
import com.landarix.mprinter.widget.textview.FontSuperTextView

import java.util.Locale

class MoreLanguageFragment :
    BaseFragment(),
    View.OnClickListener {
    /**
     * Pending index: 0 device_language_stv, 1 chinese_stv, 2 traditional_chinese_stv, 3
     * english_stv; it is compared with the stored index only in setLanguage.
     */
    internal var selectedLanguage = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_more_language, container, false)

        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<FontSuperTextView>(R.id.chinese_stv).setOnClickListener(this)
        view.findViewById<FontSuperTextView>(R.id.traditional_chinese_stv).setOnClickListener(this)
        view.findViewById<FontSuperTextView>(R.id.device_language_stv).setOnClickListener(this)
        view.findViewById<FontSuperTextView>(R.id.english_stv).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_title).setText(R.string.more_language_setting)

        // All marks are cleared before the stored choice is marked, so an index outside 0–3 leaves
        // no row checked.
        refreshUI()


        // context!! throws if the fragment is not attached.
        selectedLanguage = AppLanguageHelper.getSelectLanguageIndex(context!!)
        when (selectedLanguage) {
            0 -> {
                view.findViewById<FontSuperTextView>(R.id.device_language_stv)
                    .setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
            }
            1 -> {
                view.findViewById<FontSuperTextView>(R.id.chinese_stv)
                    .setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
            }
            2 -> {
                view.findViewById<FontSuperTextView>(R.id.traditional_chinese_stv)
                    .setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
            }
            3 -> {
                view.findViewById<FontSuperTextView>(R.id.english_stv)
                    .setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
            }
        }
    }

    /**
     * The pending choice is applied before the base back handling, and returning true reports the
     * press as consumed.
     */
    override fun onBackPressed(): Boolean {
        setLanguage()
        super.onBackPressed()
        return true
    }

    /**
     * Each row clears every mark, checks itself and records its index; tapping the same row again
     * leaves the index unchanged, and nothing is stored here.
     */
    override fun onClick(v: View?) {
        val id = v!!.id


        when (id) {
            // Unlike onBackPressed, the back icon calls only setLanguage and skips
            // super.onBackPressed.
            R.id.iv_back -> {
                setLanguage()
            }
            R.id.chinese_stv -> {
                refreshUI()
                view!!.findViewById<FontSuperTextView>(R.id.chinese_stv).setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
                selectedLanguage = 1
            }
            R.id.traditional_chinese_stv -> {
                refreshUI()
                view!!.findViewById<FontSuperTextView>(R.id.traditional_chinese_stv).setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
                selectedLanguage = 2
            }
            R.id.device_language_stv -> {
                refreshUI()
                view!!.findViewById<FontSuperTextView>(R.id.device_language_stv).setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
                selectedLanguage = 0

            }
            R.id.english_stv -> {
                refreshUI()
                view!!.findViewById<FontSuperTextView>(R.id.english_stv).setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
                selectedLanguage = 3
            }
            else -> {
            }
        }


    }

    /**
     * Needs the inflated view, since view!! throws once the view is gone.
     */
    internal fun refreshUI() {
        view!!.findViewById<FontSuperTextView>(R.id.chinese_stv).setRightTvDrawableRight(null)
        view!!.findViewById<FontSuperTextView>(R.id.traditional_chinese_stv)
            .setRightTvDrawableRight(null)
        view!!.findViewById<FontSuperTextView>(R.id.device_language_stv).setRightTvDrawableRight(null)
        view!!.findViewById<FontSuperTextView>(R.id.english_stv).setRightTvDrawableRight(null)
    }

    /**
     * Example: stored index 3 and pending 1 differ, so changeLanguage runs and MainActivity
     * restarts; if both are 3, the screen simply finishes.
     */
    internal fun setLanguage() {
        if (selectedLanguage != AppLanguageHelper.getSelectLanguageIndex(context!!)) {
            AppLanguageHelper.changeLanguage(activity!!, selectedLanguage)
            // Following the device language: pick the locale from the detected system language
            if (AppLanguageHelper.getSelectLanguageIndex(activity!!) == 0) {
                when (Constant.LANGUAGE) {
                    "en" -> {
                        AppLanguageHelper.currentLocale = Locale.ENGLISH
                    }
                    "zh" -> {
                        AppLanguageHelper.currentLocale = Locale.CHINA
                    }
                    "tw" -> {
                        AppLanguageHelper.currentLocale = Locale.TAIWAN
                    }
                }
            }
            val itnet = Intent(context!!, MainActivity::class.java)
            // NEW_TASK with CLEAR_TASK drops the existing back stack, so MainActivity starts again
            // as the only activity in the task.
            itnet.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(itnet)
        } else {
            finish()
        }
    }
}
