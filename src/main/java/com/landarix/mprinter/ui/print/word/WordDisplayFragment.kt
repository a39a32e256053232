/*
 * Shows a document file and offers a print button. newBundle packs a FileItem into a Bundle.
 * onViewCreated reads that FileItem back out, passes its path to documentReaderView, and wires
 * iv_right to print print_area. The reader is then hidden and stopped in onDestroyView.
 */
package com.landarix.mprinter.ui.print.word

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseFragment
import com.telmevik.filesearcher.searchengine.FileItem

import kotlinx.android.synthetic.main.fragment_word_display.view.*

private const val ARG_PARAM_FILE_ITEM = "com.landarix.mprinter.ui.print.word.ARG_PARAM_FILE_ITEM"

class WordDisplayFragment : BaseFragment() {
  companion object {
    /**
     * The caller must set this as the fragment's arguments, because onViewCreated reads the same
     * key back out.
     */
    fun newBundle(fileItem: FileItem): Bundle {
      val bundle = Bundle()
      bundle.putSerializable(ARG_PARAM_FILE_ITEM, fileItem)
      return bundle
    }
  }
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_word_display, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    this.view!!.tv_title.setText(R.string.word_print)

    this.view!!.iv_back.setOnClickListener {
      finish()
    }

    // Without those arguments, getSerializable yields null and the as FileItem cast throws.
    var fileItem = arguments?.getSerializable(ARG_PARAM_FILE_ITEM) as FileItem
    val path = fileItem.path
    this.view!!.documentReaderView.visibility = View.VISIBLE
    this.view!!.documentReaderView.show(path)

    this.view!!.iv_right.setImageResource(R.mipmap.print_icon)
    this.view!!.iv_right.visibility = View.VISIBLE
    // A tap returns early when isClickFast reports true, so rapid taps don't start repeated
    // prints.
    this.view!!.iv_right.setOnClickListener { v ->
      if (isClickFast(this)) return@setOnClickListener
      printIt(this.view!!.print_area)
    }
  }

  /**
   * This undoes the show call made in onViewCreated.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    view!!.documentReaderView.visibility = View.GONE
    view!!.documentReaderView.stop()
  }
}
