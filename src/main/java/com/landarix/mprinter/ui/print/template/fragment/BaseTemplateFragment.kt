/*
 * Base for template editing screens that wires the shared title bar once the view is created: back
 * closes the screen, the more button saves and the right button prints. Subclasses supply saveIt
 * and printView and may extend initView. Saving and printing each run only when the write-storage
 * permission check passes, with the soft keyboard hidden around them.
 */
package com.landarix.mprinter.ui.print.template.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.PermissionsUtils

abstract class BaseTemplateFragment : BaseFragment() {

    companion object {
        const val ARGS_BACKGROUND_RESOURCE = "backgroundResource"
        const val ARGS_TEMPLATE_MODEL = "templateModel"
    }

    protected var mBackgroundResource = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    protected abstract fun saveIt();

    protected abstract fun printView();

    protected open fun initView(view: View) {
        view.findViewById<View>(R.id.ll_back).setOnClickListener { finish() }
        val llMore = view.findViewById<ImageView>(R.id.ll_more)
        llMore.visibility = View.VISIBLE
        llMore.setImageResource(R.mipmap.smallword)
        // findViewById on a view returns that view itself when its own id matches, so this
        // listener is attached to llMore.
        llMore.findViewById<View>(R.id.ll_more).setOnClickListener {
            if (PermissionsUtils.checkWriteStoragePermission(this@BaseTemplateFragment)) {
                saveIt();
                hideSoftInput()
            }
        }
        val llRight = view.findViewById<ImageView>(R.id.ll_right)
        llRight.setImageResource(R.mipmap.print_icon)
        llRight.visibility = View.VISIBLE
        llRight.setOnClickListener {
            // A true result from isClickFast drops this tap; the save button has no such check.
            if (isClickFast(this)) {
                return@setOnClickListener;
            }
            // The keyboard is hidden before printing, whereas the save path hides it after saveIt.
            if (PermissionsUtils.checkWriteStoragePermission(this@BaseTemplateFragment)) {
                hideSoftInput()
                printView()
            }
        }
    }

}
