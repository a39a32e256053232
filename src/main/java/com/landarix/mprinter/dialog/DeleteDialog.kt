/*
 * Confirmation dialog with cancel and confirm buttons that animates in on start and animates out
 * before it actually closes. Every close request, including a back-press cancel, goes through
 * dismissWithAnimation. That method records whether the request was a cancel and starts the out
 * animation. The animation's end callback then calls the real Dialog cancel or dismiss. Button
 * taps go to an optional listener, which then becomes responsible for closing the dialog.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.Button
import android.widget.TextView

import com.landarix.mprinter.R
import com.landarix.mprinter.utils.OptAnimationLoader

class DeleteDialog(context: Context) : Dialog(context, R.style.Dialog_Alert_Theme),
    View.OnClickListener {
    private var mDialogView: View? = null
    private var mConfirmClickListener: OnSelectClickListener? = null
    private var mCancelClickListener: OnSelectClickListener? = null
    private val mModalInAnim: AnimationSet
    private val mModalOutAnim: AnimationSet

    private var mCloseFromCancel = false

    init {
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        mModalInAnim = OptAnimationLoader.loadAnimation(this.context, R.anim.modal_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(this.context, R.anim.modal_out) as AnimationSet
        mModalOutAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                mDialogView!!.visibility = View.GONE
                // Posting defers the real close until the animation callback has returned. Calling
                // super skips the overridden cancel, which would otherwise start the out animation
                // again and never close.
                mDialogView!!.post {
                    if (mCloseFromCancel) {
                        super@DeleteDialog.cancel()
                    } else {
                        super@DeleteDialog.dismiss()
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.delete_dialog)
        window?.let {
            // Both animations run on the window's content frame. That frame is found only after
            // setContentView, so onStart and the close path depend on onCreate having run.
            mDialogView = it.decorView.findViewById(android.R.id.content)
        }

        initListener()
    }

    override fun onStart() {
        mDialogView!!.startAnimation(mModalInAnim)
    }

    /**
     * Because the dialog is cancelable, a back press arrives here. It plays the out animation and
     * ends in Dialog.cancel rather than Dialog.dismiss.
     */
    override fun cancel() {
        dismissWithAnimation(true)
    }

    /**
     * This looks up the text view in the inflated layout, so call it only after the dialog has
     * been created, for example after show().
     */
    fun setContentText(text: String): DeleteDialog {
        val contentTextView = findViewById<TextView>(R.id.contentTextView)
        contentTextView.text = text
        return this
    }


    fun setCancelClickListener(listener: OnSelectClickListener): DeleteDialog {
        mCancelClickListener = listener
        return this
    }

    fun setConfirmClickListener(listener: OnSelectClickListener): DeleteDialog {
        mConfirmClickListener = listener
        return this
    }

    private fun dismissWithAnimation(fromCancel: Boolean = false) {
        mCloseFromCancel = fromCancel
        mDialogView?.startAnimation(mModalOutAnim)
    }

    private fun initListener() {
        findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        v?.run {
            when (id) {
                R.id.btn_cancel -> {
                    // With a listener set, the tap is only reported, with closeFromCancel true for
                    // cancel and false for confirm. The dialog stays open until the listener
                    // closes it. Without a listener, either button closes the dialog through
                    // dismiss, not cancel.
                    mCancelClickListener?.run {
                        this.onClick(this@DeleteDialog, true)
                        return
                    } ?: run {
                        dismissWithAnimation()
                        return
                    }
                }
                R.id.btn_confirm -> {
                    mConfirmClickListener?.run {
                        this.onClick(this@DeleteDialog, false)
                        return
                    } ?: run {
                        dismissWithAnimation()
                        return
                    }
                }
                else -> {}
            }
        }
    }


    interface OnSelectClickListener {
        fun onClick(dialog: DeleteDialog, closeFromCancel: Boolean)
    }
}
