/*
 * Shows a full-width input dialog pinned to the bottom of the screen, with one text field and a
 * confirm button, and reports its text through callbacks the caller sets. Callers build it with
 * newInstance, which passes the hint and the button label as arguments, then set callbacks and
 * optional initial text before show, because onViewCreated reads them only once. Each edit is
 * forwarded to onTextAfterChange, and confirm passes the field's text to onConfirm and then
 * dismisses. Every dismissal, confirm included, calls onCancel. The soft keyboard is shown in
 * onStart and hidden in onStop, and its height changes are relayed while the dialog is open.
 */
package com.landarix.mprinter.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.KeyboardUtils
import com.landarix.mprinter.R

class EditViewDialogFragment : DialogFragment() {

    private val TAG = "edit_view_dialog_fragment"
    private var onConfirm: ((text: String) -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onTextAfterChange: ((text: String) -> Unit)? = null
    private var onSoftInputChangedListener: ((height: Int) -> Unit)? = null
    private val DEFAULT_DIM = 0.2f
    /**
     * Always returns DEFAULT_DIM (0.2), which onStart writes into the window's dim amount.
     */
    val dimAmount: Float
        get() = DEFAULT_DIM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomDialog)
        // Stored in the companion so dismissAll can reach the most recently created dialog; each
        // new onCreate replaces the previous reference.
        instance = this
    }

    /**
     * The listener is read only when the keyboard callback fires, so it can be set before or after
     * show.
     */
    fun setOnSoftInputChangedListener(listener: (height: Int) -> Unit) {
        this.onSoftInputChangedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestFeature has to run before the window content is set, so it happens before
        // inflation; a touch outside the dialog dismisses it and so reaches onDismiss.
        with(dialog) {
            window.requestFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(true)
        }
        return inflater.inflate(R.layout.fragment_edit_view_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Text from setText is applied only if it was set before the view exists, and the cursor
        // moves to the end, so "abc" puts it at 3.
        if (!text.isNullOrEmpty()) {
            this.view!!.findViewById<EditText>(R.id.edit_text).setText(text)
            this.view!!.findViewById<EditText>(R.id.edit_text).setSelection(text!!.length)
        }

        // The watcher is added after the initial text is applied, so that text never reaches
        // onTextAfterChange.
        this.view!!.findViewById<EditText>(R.id.edit_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                onTextAfterChange?.invoke(text.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        this.view!!.findViewById<TextView>(R.id.confirm).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Reads the field at click time; the dialog is dismissed even when no onConfirm is
                // set, and onDismiss then also calls onCancel.
                onConfirm?.let {
                    it(this@EditViewDialogFragment.view!!.findViewById<EditText>(R.id.edit_text).text.toString())
                }
                dismissAllowingStateLoss()
            }
        })
        // Registered against the activity; onDismiss removes it through the activity's window.
        KeyboardUtils.registerSoftInputChangedListener(activity as Activity, object: KeyboardUtils.OnSoftInputChangedListener{
            override fun onSoftInputChanged(height: Int) {
                if (onSoftInputChangedListener != null) {
                    onSoftInputChangedListener!!(height)
                }
            }
        })

        // The arguments come from newInstance; a dialog built with the plain constructor keeps the
        // hint and button text from the layout.
        arguments?.let {
            if (it.containsKey(INPUT_TIPS)) {
                this.view!!.findViewById<EditText>(R.id.edit_text).hint = it.getString(INPUT_TIPS)
            }
            if (it.containsKey(CONFIRM_LABEL)) {
                this.view!!.findViewById<TextView>(R.id.confirm).text = it.getString(CONFIRM_LABEL)
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)

        onCancel?.invoke()

        KeyboardUtils.unregisterSoftInputChangedListener((activity as Activity).window)
    }

    override fun onStart() {
        super.onStart()
        // Reassigning attributes makes the window apply the changed parameters: full width,
        // content height, bottom gravity.
        with(dialog.window!!) {
            attributes = attributes.apply {
                dimAmount = this@EditViewDialogFragment.dimAmount
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM
            }
        }
        // Runs on every start, so the keyboard comes back when the dialog returns from the
        // background.
        KeyboardUtils.showSoftInput(activity as Activity)
    }

    override fun onStop() {
        super.onStop()
        KeyboardUtils.hideSoftInput(activity as Activity)
    }

    /**
     * Uses the fixed tag, so the fragment can be looked up by it.
     */
    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }

    companion object {

        private const val INPUT_TIPS = "INPUT_TIPS"
        private const val CONFIRM_LABEL = "CONFIRM_LABEL"

        /**
         * Closes only the instance recorded last in onCreate, and does nothing if none has been
         * created.
         */
        fun dismissAll() {
            instance?.apply {
                dismiss()
            }
        }

        private var instance: DialogFragment? = null

        /**
         * label becomes the confirm button's text and tips becomes the field's hint.
         */
        fun newInstance(label: String, tips: String): EditViewDialogFragment {
            val args = Bundle()
            args.putString(INPUT_TIPS, tips)
            args.putString(CONFIRM_LABEL, label)
            return EditViewDialogFragment().apply {
                arguments = args
            }
        }
    }


    fun setOnTextAfterChange(listener: (text: String) -> Unit) {
        onTextAfterChange = listener
    }

    fun setOnConfirm(listener: (text: String) -> Unit) {
        onConfirm = listener
    }

    fun setOnCancel(listener: () -> Unit) {
        onCancel = listener
    }

    /**
     * Held until onViewCreated copies it into the field.
     */
    private var text: String? = null

    fun setText(text: String) {
        this.text = text
    }

}
