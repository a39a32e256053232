/*
 * Closes the sticker editor, asking first when there are unsaved changes. If the sticker is
 * unchanged the screen finishes at once. Otherwise it clears the selection, hides the text cursor
 * and the current move layout's border, then opens a dialog asking whether to keep a draft. "No"
 * deletes the picture file held by mPictureBean, if there is one, sends a media-scan broadcast for
 * that path and then finishes. "Yes" runs saveDraft and finishes only from its completion
 * callback.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import io.github.mthli.knife.KnifeText
import java.io.File
import top.limuyang2.customldialog.IOSMsgDialog

internal class ExitClickListener(private val fragment: StickerFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.isStickerChanged) {
            fragment.clearCheck()
            val text: KnifeText = fragment.requireView().findViewById(R.id.edittext)
            text.isCursorVisible = false
            fragment.currentMoveLayout?.setBorderVisiable(false)
            IOSMsgDialog.init(fragment.childFragmentManager)
                .setTitle("")
                .setMessage(fragment.resources.getString(R.string.do_you_want_to_save_this_note_to_draft_box))
                .setNegativeButton(fragment.resources.getString(R.string.no), object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        fragment.mPictureBean?.let {
                            FileUtils.delete(it.path)
                            fragment.context?.let { context ->
                                context.sendBroadcast(
                                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(fragment.mPictureBean?.path)))
                                )
                            }
                        }
                        fragment.finish()
                    }
                }, Color.RED)
                .setPositiveButton(fragment.resources.getString(R.string.yes), object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        fragment.saveDraft {
                            ToastUtils.showLong(fragment.resources.getString(R.string.save_draft_successful))
                            // Finishing inside the callback keeps the screen open until saveDraft
                            // reports completion, and it never finishes if that callback is not
                            // run.
                            fragment.finish()
                        }
                    }
                })
                .setCancelableOutside(false)
                .show()
        } else {
            fragment.finish()
        }
    }
}
