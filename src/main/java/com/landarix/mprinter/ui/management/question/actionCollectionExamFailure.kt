/*
 * Closes the progress dialog and shows the server's message from the result as a long toast.
 */
package com.landarix.mprinter.ui.management.question

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils

fun actionCollectionExamFailure(result: Result<Boolean>){
    ProgressUtils.dismiss()
    ToastUtils.showLong(result.msg)
}
