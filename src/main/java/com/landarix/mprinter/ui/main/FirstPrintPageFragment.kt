/*
 * Acts as a menu page of print features, where each of six tiles in the layout opens its own
 * feature screen. onViewCreated registers this fragment as the one click listener for every tile.
 * onClick then maps the clicked view's id to a fragment class, and BackAbleActivity.newIntent
 * wraps that class into an Intent that is started as a new activity. The tiles must be bound in
 * onViewCreated before any click can reach onClick.
 */
package com.landarix.mprinter.ui.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.print.SmallTextFragment
import com.landarix.mprinter.ui.print.Sticker.StickerFragment
import com.landarix.mprinter.ui.print.WebFragment
import com.landarix.mprinter.ui.print.photo.PhotoEditerFragment
import com.landarix.mprinter.ui.print.template.fragment.TemplateBazaarFragment
import com.landarix.mprinter.ui.print.wrongbook.WrongBookFragment

class FirstPrintPageFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_first_print_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each id looked up here must exist in fragment_first_print_page as a RelativeLayout.
        // Otherwise setting the listener fails on a null or wrongly typed view. The same six ids
        // are matched again in onClick.
        view.findViewById<RelativeLayout>(R.id.edit_paper_strips).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.picture_print).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.type_small_text).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.wrong_subject_book).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.model_market).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.web_page_print).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view, or an id not listed below, falls through without starting anything, because
        // the when has no else branch.
        when (v?.id) {
            R.id.edit_paper_strips -> {
                // Every branch calls the same factory with a different fragment class, and this
                // page passes no extras with it.
                startActivity(BackAbleActivity.newIntent(StickerFragment::class.java))
            }
            R.id.type_small_text -> {
                startActivity(BackAbleActivity.newIntent(SmallTextFragment::class.java))
            }
            R.id.picture_print -> {
                startActivity(BackAbleActivity.newIntent(PhotoEditerFragment::class.java))
            }
            R.id.wrong_subject_book -> {
                startActivity(BackAbleActivity.newIntent(WrongBookFragment::class.java))
            }
            R.id.model_market -> {
                startActivity(BackAbleActivity.newIntent(TemplateBazaarFragment::class.java))
            }
            R.id.web_page_print -> {
                startActivity(BackAbleActivity.newIntent(WebFragment::class.java))
            }
        }
    }
}
