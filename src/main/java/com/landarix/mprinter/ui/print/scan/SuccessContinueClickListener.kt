/*
 * Continues shooting by closing the success dialog and then finishing the activities above
 * CameraActivity on the stack, keeping CameraActivity itself so the user returns to it.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import com.blankj.utilcode.util.ActivityUtils
import top.limuyang2.ldialog.base.BaseLDialog

class SuccessContinueClickListener(private val dialog: BaseLDialog<*>) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismissAllowingStateLoss()
        //继续拍摄  跳到拍摄页面CameraActivity
        ActivityUtils.finishToActivity(CameraActivity::class.java, false)
    }
}
