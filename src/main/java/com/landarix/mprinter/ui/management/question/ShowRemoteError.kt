/*
 * Handles a failed remote reply: it dismisses progress, shows the server message as a toast, and
 * resets mFiltering only after a one-second delay.
 */
package com.landarix.mprinter.ui.management.question

import android.os.Handler
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils

fun PictureRecordFragment.showRemoteError(result: Result<*>) {
    Handler().postDelayed({
        mFiltering = false
    }, 1000)
    ProgressUtils.dismiss()
    ToastUtils.showLong(result.msg)
}
