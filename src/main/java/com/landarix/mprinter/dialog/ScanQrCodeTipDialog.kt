/*
 * Shows a tip dialog built on the BaseLDialog fragment base from the dialog_tip_scan_qrcode
 * layout, with a different logo when Constant.IS_INTERNATIONAL is set. Callers create it through
 * init, which attaches the fragment manager and a transparent background, and can then chain
 * setOnConfirm before showing it. The close button only dismisses the dialog. The example button
 * dismisses it and then runs the stored callback.
 */
package com.landarix.mprinter.dialog

import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.landarix.mprinter.Constant
import com.landarix.mprinter.R
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener
import top.limuyang2.ldialog.base.ViewHolder

class ScanQrCodeTipDialog : BaseLDialog<ScanQrCodeTipDialog>() {
    private var mOnConfirm: (() -> Unit)? = null
    override fun viewHandler(): ViewHandlerListener? {
        return object : ViewHandlerListener() {
            override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
                holder.getView<View>(R.id.btn_close).setOnClickListener {
                    // Dismisses only while the fragment is attached and has a manager;
                    // dismissAllowingStateLoss lets it close even after the host state has been
                    // saved.
                    if (this@ScanQrCodeTipDialog.isAdded && fragmentManager != null) {
                        this@ScanQrCodeTipDialog.dismissAllowingStateLoss()
                    }
                }
                holder.getView<TextView>(R.id.btn_see_the_example).setOnClickListener {
                    if (this@ScanQrCodeTipDialog.isAdded && fragmentManager != null) {
                        this@ScanQrCodeTipDialog.dismissAllowingStateLoss()
                        // Runs only when the dialog was still attached, and does nothing if
                        // setOnConfirm was never called.
                        mOnConfirm?.invoke()
                    }
                }
            }
        }
    }

    override fun initView(view: View) {
        super.initView(view)
        if (Constant.IS_INTERNATIONAL) {
            view.findViewById<ImageView>(R.id.iv_logo).setImageResource(R.mipmap.logo_international)
        }
    }

    /**
     * Returns the dialog itself so this can be chained after init.
     */
    fun setOnConfirm(onConfirm: () -> Unit): ScanQrCodeTipDialog {
        this.mOnConfirm = onConfirm
        return this
    }

    override fun layoutView(): View? = null

    override fun layoutRes(): Int = R.layout.dialog_tip_scan_qrcode
    companion object {
        fun init(fragmentManager: FragmentManager): ScanQrCodeTipDialog {
            return ScanQrCodeTipDialog().apply {
                setFragmentManager(fragmentManager)
                setBackgroundDrawableRes(R.color.transparent)
            }
        }
    }
}
