/*
 * Turns a QuestionDetailFragment's generated image or bitmap into one printable path and passes it
 * to printIt. Progress is shown on the main thread, the conversion runs in the caller's context,
 * and progress is dismissed before printing starts.
 */
package com.landarix.mprinter.ui.print.scan

import android.text.TextUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.management.question.PictureRecordFragment
import com.landarix.mprinter.utils.PrintUtil
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun QuestionDetailFragment.showPrintDialogAsync() {
    // Checked for both sources, so an empty mGenPath also blocks bitmap prints.
    if (TextUtils.isEmpty(mGenPath)) {
        return
    }

    withContext(Dispatchers.Main) {
        context?.let {
            ProgressUtils.show(it)
        }
    }

    context?.let {
        val path: String
        // Records from PictureRecordFragment print mPrintBitmap, and all others print the file at
        // mGenPath.
        if (mResourceName != null && mResourceName == PictureRecordFragment::class.java.simpleName) {
            if (mPrintBitmap == null) {
                withContext(Dispatchers.Main) { ProgressUtils.dismiss() }
                ToastUtils.showLong(it.resources.getString(R.string.network_error))
                return
            } else {
                path = PrintUtil.getFixBitmap(mPrintBitmap!!)
            }
        } else {
            path = PrintUtil.getFixBitmap(mGenPath!!)
        }

        val paths = listOf(path)
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
            printIt(paths)
        }
    }
}
