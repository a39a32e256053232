/*
 * Shows an alert dialog with a title, a message and one confirm button that only dismisses it. The
 * companion keeps at most one warning dialog, dismissing the previous one before showing a new one
 * on the top activity.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.widget.TextView

import com.blankj.utilcode.util.ActivityUtils
import com.landarix.mprinter.R

class MessageDialog(context: Context, title: String, message: String, confirmTitle: String = "")
    : Dialog(context, R.style.Dialog_Alert_Theme) {

    init {
        setContentView(R.layout.dialog_alert)
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_message).text = message
        // An empty confirmTitle keeps whatever button text the layout defines.
        if (!TextUtils.isEmpty(confirmTitle)) {
            findViewById<TextView>(R.id.tv_confirm).text = confirmTitle
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            if (isShowing) {
                // Any exception thrown by dismiss is caught and dropped, so the tap never
                // propagates it.
                try {
                    dismiss()
                } catch (ignore: Exception) {
                }
            }
        }
        setCanceledOnTouchOutside(false)
    }


    companion object {
        /**
         * The dialog from the last showWarningDialog call, kept so a later call or
         * hideWarningDialog can dismiss it.
         */
        private var warningDialog: MessageDialog? = null

        fun showWarningDialog(title: String, message: String, confirmText: String) {
            warningDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            // The dialog attaches to whichever activity ActivityUtils reports as topmost at call
            // time.
            warningDialog = MessageDialog(ActivityUtils.getTopActivity(), title, message, confirmText)
            warningDialog!!.show()
        }

        fun hideWarningDialog() {
            warningDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                    // The reference is cleared only when the dialog was showing, so one already
                    // closed by its button stays held until the next showWarningDialog replaces
                    // it.
                    warningDialog = null
                }
            }
        }
    }
}
