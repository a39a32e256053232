/*
 * Keeps one shared KProgressHUD. Every show call dismisses any dialog still showing and replaces
 * it with a new one for the given context, and dismiss closes whichever dialog is current.
 */
package com.landarix.mprinter.utils

import android.content.Context
import android.text.TextUtils

import com.kaopiz.kprogresshud.KProgressHUD

object ProgressUtils {

    /**
     * Holds the last created dialog, and through it that dialog's context, until the next show
     * replaces it.
     */
    internal var loadingDialog: KProgressHUD? = null

    fun show(context: Context): Boolean {
        return show(context, "")
    }

    fun show(context: Context, msg: String): Boolean {
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing()) {
                loadingDialog!!.dismiss()
            }
        }
        loadingDialog = KProgressHUD(context)
        if (!TextUtils.isEmpty(msg)) {
            try {
                loadingDialog!!.setLabel(msg)
            } catch (e: Exception) {
            }

        }
        // Failures from show are swallowed, so true means a show was attempted, not that the
        // dialog is visible.
        if (!loadingDialog!!.isShowing()) {
            try {
                loadingDialog!!.show()
            } catch (e: Exception) {
            }


            return true
        }
        return false
    }

    fun show(context: Context, msgResId: Int): Boolean {
        val msg = context.getString(msgResId)
        return show(context, msg)
    }

    fun dismiss() {
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing()) {
                try {
                    loadingDialog!!.dismiss()
                } catch (e: Exception) {
                }

            }
        }
    }
}
