/*
 * Shows a themed alert with an optional message and confirm and cancel buttons. Each button
 * dismisses the dialog first and then runs its callback: onConfirm for confirm, and the optional
 * onCancel for cancel.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.Build

import com.landarix.mprinter.R
import com.landarix.mprinter.utils.TypefaceHelper
import com.landarix.mprinter.widget.textview.FontTextView

class WarningDialog(context: Context,
                    message: String? = null,
                    onConfirm: () -> Unit,
                    onCancel: (() -> Unit)? = null) : Dialog(context, R.style.Dialog_Alert_Theme) {

    init {
        setContentView(R.layout.dialog_warning)
        // Resources.getFont needs API 26. Older devices load the same font file through the helper
        // instead.
        val typeface: Typeface? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.resources.getFont(R.font.sgss_regular)
        } else {
            TypefaceHelper.get(context, "sgss_regular.otf")
        }
        // If no typeface is loaded, the buttons keep the font from the layout.
        typeface?.let {
            findViewById<FontTextView>(R.id.tv_confirm)?.setTypeface(it)
            findViewById<FontTextView>(R.id.tv_cancel)?.setTypeface(it)
        }
        findViewById<FontTextView>(R.id.tv_confirm).setOnClickListener {
            // The dialog is already dismissing when the callback runs.
            dismiss()
            onConfirm.invoke()
        }
        findViewById<FontTextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            onCancel?.invoke()
        }
        // If the message is null, the text from the layout stays in place.
        message?.let {
            findViewById<FontTextView>(R.id.tv_message).text = it
        }
    }
}
