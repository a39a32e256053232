/*
 * Fragment holding one text input and a confirm button, whose text is passed to an
 * OnConfirmListener and then cleared. The starting text comes from the "title" argument set by
 * newInstance, or from setText. It is applied in bindView after showSoftInput, which blanks the
 * field and posts a focus request that opens the keyboard. The OnDismissListener is called from
 * onDestroy. edit_text and confirm stay null until onCreateView has run, so getText and
 * showSoftInput need the view to exist, while setText may be called earlier.
 */
package com.landarix.mprinter.ui.print.template.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.landarix.mprinter.R

@SuppressLint("ValidFragment")
class EditTextFragment : Fragment() {
    internal var edit_text: EditText? = null
    internal var confirm: TextView? = null
    var tips: Int = 0

    private var dismissListener: OnDismissListener? = null
    private var onConfirmListener: OnConfirmListener? = null
    /**
     * Text placed in the field when the view is bound; a non-empty value puts the cursor at its
     * end, and an empty one shows the hint instead.
     */
    private var initialText: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments != null) {
            initialText = arguments!!.getString(ARGS_TITLE, "")
        }
        val view = inflater.inflate(layoutRes, container, false)
        bindView(view)
        return view
    }

    interface OnDismissListener {
        fun onDismiss()
    }

    /**
     * 确认按钮接口
     */
    interface OnConfirmListener {
        fun onConfirm(text: String)
    }

    /**
     * 设置确认按钮监听
     */
    fun setOnConfirmListener(onConfirmListener: OnConfirmListener) {
        this.onConfirmListener = onConfirmListener
    }

    fun bindView(v: View) {
        edit_text = v.findViewById(R.id.edit_text)
        confirm = v.findViewById(R.id.confirm)
        // showSoftInput runs before the initial text is applied because it clears the field;
        // reversing the order would erase initialText.
        showSoftInput()
        if (TextUtils.isEmpty(initialText)) {
            edit_text!!.setHint(R.string.edittext_hint)
        } else {
            edit_text!!.setText(initialText)
            edit_text!!.setSelection(initialText.length)
        }
        confirm!!.setOnClickListener {
            // Without a listener, taps do nothing and the typed text stays in the field.
            if (onConfirmListener != null) {
                onConfirmListener!!.onConfirm(edit_text!!.text.toString())
                edit_text!!.setText("")
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        if (dismissListener != null) {
            dismissListener!!.onDismiss()
        }
        super.onDestroy()
    }

    fun showSoftInput() {
        edit_text!!.isFocusable = true
        edit_text!!.setText("")
        // The focus and keyboard request is posted to run later on the UI thread, after bindView
        // has returned.
        edit_text!!.post {
            edit_text!!.requestFocus()
            //调用系统输入法
            val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The flag 2 is InputMethodManager.SHOW_FORCED.
            inputManager.showSoftInput(edit_text, 2)
        }
    }

    fun setOnDismissListener(listener: OnDismissListener) {
        this.dismissListener = listener
    }

    fun getText(): String {
        return edit_text!!.text.toString()
    }

    fun setText(text: String) {
        if (edit_text != null) {
            edit_text!!.setText(text)
            edit_text!!.setSelection(text.length)
        }
        // initialText is stored even when there is no view yet, so a later bindView still shows
        // the text.
        initialText = text
    }

    val layoutRes: Int
        get() = R.layout.dialog_edit_text

    interface MyTextWatcher {
        fun afterChange(text: String)
    }

    companion object {
        private val ARGS_TITLE = "title"

        fun newInstance(title: String): EditTextFragment {
            val fragment = EditTextFragment()
            val args = Bundle()
            args.putString(ARGS_TITLE, title)
            fragment.arguments = args
            return fragment
        }
    }
}
