/*
 * Shows a page of print entries and routes taps on them. onViewCreated registers the fragment as
 * the click listener for five RelativeLayout rows, and onClick dispatches on the tapped view's id.
 * The tools, word-list and lucky entries each start BackAbleActivity with an intent built from the
 * target fragment's class, so all of these destinations share the same host activity.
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
import com.landarix.mprinter.ui.print.LuckyFragment
import com.landarix.mprinter.ui.print.toolbox.ToolsFragment
import com.landarix.mprinter.ui.print.word.WordListFragment

class SecondPrintPageFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second_print_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each of these ids must exist in fragment_second_print_page, because calling
        // setOnClickListener on a null lookup result throws.
        this.view!!.findViewById<RelativeLayout>(R.id.tool_box).setOnClickListener(this)
        this.view!!.findViewById<RelativeLayout>(R.id.word_printing).setOnClickListener(this)
        this.view!!.findViewById<RelativeLayout>(R.id.history_record).setOnClickListener(this)
        this.view!!.findViewById<RelativeLayout>(R.id.today_distany).setOnClickListener(this)
        this.view!!.findViewById<RelativeLayout>(R.id.draft_box).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view yields a null id, which matches no branch, so the tap is ignored.
        when (v?.id) {
            R.id.tool_box -> {
                startActivity(BackAbleActivity.newIntent(ToolsFragment::class.java))
            }
            R.id.word_printing -> {
                startActivity(BackAbleActivity.newIntent(WordListFragment::class.java))
            }
            R.id.today_distany -> {
                startActivity(BackAbleActivity.newIntent(LuckyFragment::class.java))
            }
            R.id.history_record -> {

            }
            R.id.draft_box -> {
            }
        }
    }

}
