/*
 * A toolbox screen that inflates its layout, sets the title, and wires a back button and three
 * rows. Each row opens BackAbleActivity.newIntent with a different fragment class: banner, paper
 * ruler or small text. The listeners are attached in onViewCreated, because the synthetic view
 * lookups need the inflated view to exist.
 */
package com.landarix.mprinter.ui.print.toolbox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.print.SmallTextFragment

import kotlinx.android.synthetic.main.fragment_tools.view.*

class ToolsFragment : BaseFragment() {
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // The false argument leaves attaching to the container to the fragment manager.
    return inflater.inflate(R.layout.fragment_tools, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Here this.view is the view just returned by onCreateView, so the !! holds at this point.
    this.view!!.tv_title.setText(R.string.tool_box)

    this.view!!.iv_back.setOnClickListener {
      finish()
    }

    this.view!!.banner_stv.setOnSuperTextViewClickListener {
      startActivity(BackAbleActivity.newIntent(BannerFragment::class.java))
    }

    this.view!!.paper_ruler_stv.setOnSuperTextViewClickListener {
      startActivity(BackAbleActivity.newIntent(PaperRuleFragment::class.java))
    }

    this.view!!.small_text_stv.setOnSuperTextViewClickListener {
      startActivity(BackAbleActivity.newIntent(SmallTextFragment::class.java))
    }

  }

}
