/*
 * Restores a text sticker from a Sticker.Text. If the entry has a background resource, it inflates
 * a text view over that background and applies the saved text, size, style, typeface and
 * alignment. It then adds the view to the fragment's drag view at the saved position, size and
 * rotation. Double-clicking the sticker opens an edit dialog, and the confirmed text updates both
 * the view and the tag of the fragment's current layout. Without a background resource, the
 * entry's settings go to the two editor fields instead.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.graphics.Typeface
import android.text.TextUtils
import android.support.v4.app.FragmentActivity
import android.view.Gravity
import android.view.LayoutInflater
import com.blankj.utilcode.util.ActivityUtils
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.ui.EditViewDialogFragment
import com.landarix.mprinter.widget.MyFrameLayout
import io.github.mthli.knife.KnifeText

/**
 * 导入文本贴纸
 */
internal class StickerTextLoader(private val fragment: StickerFragment, private val textParam: Sticker.Text) {
    fun load() {
        // Int.MIN_VALUE marks an entry with no background resource, which takes the editor-field
        // branch.
        if (textParam.resId != Int.MIN_VALUE) {
            val view = LayoutInflater.from(fragment.context).inflate(R.layout.sticker_image_text, null, false)
            view.findViewById<MyFrameLayout>(R.id.bg_view).setBackgroundResource(textParam.resId)
            view.findViewById<KnifeText>(R.id.textview).setText(textParam.text)
            view.findViewById<KnifeText>(R.id.textview).textSize = textParam.size
            view.findViewById<KnifeText>(R.id.textview).italic(textParam.isItalic)
            view.findViewById<KnifeText>(R.id.textview).bold(textParam.isBold)
            view.findViewById<KnifeText>(R.id.textview).underline(textParam.hasLine)
            // An empty typeface value keeps the default typeface; any other value is read as the
            // path of a font file.
            if (TextUtils.isEmpty(textParam.typeface)) {
                view.findViewById<KnifeText>(R.id.textview).typeface = Typeface.DEFAULT
            } else {
                view.findViewById<KnifeText>(R.id.textview).typeface = Typeface.createFromFile(textParam.typeface)
            }
            // Align values other than 0, 1 or 2 leave the inflated layout's gravity unchanged.
            when (textParam.align) {
                0 -> view.findViewById<KnifeText>(R.id.textview).gravity = Gravity.START or Gravity.CENTER_VERTICAL
                1 -> view.findViewById<KnifeText>(R.id.textview).gravity = Gravity.CENTER
                2 -> view.findViewById<KnifeText>(R.id.textview).gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
            // textParam is passed as the layout's tag, which the double-click handler later reads
            // back as a Sticker.Text.
            fragment.dragView.addDragView(view,
                    textParam.left, textParam.top,
                    textParam.width, textParam.height,
                    textParam.rotation, textParam,
                    MoveLayout.ZoomMode.PROPORTION,
                    MoveLayout.OnMoveLayoutDoubleClickListener { _ ->
                        fragment.clearCheck()

                        // 双击贴纸后弹出编辑对话框
                        val dialog = EditViewDialogFragment()
                        dialog.setOnConfirm { content ->
                            view.findViewById<KnifeText>(R.id.textview).setText(content)
                            val layout: MoveLayout? = fragment.currentMoveLayout
                            (layout?.tag as Sticker.Text).text = content
                        }
                        // The dialog is prefilled only when the sticker already shows text, so an
                        // empty sticker opens the dialog with its default content.
                        if (!TextUtils.isEmpty(view.findViewById<KnifeText>(R.id.textview).text.toString())) {
                            dialog.setText(view.findViewById<KnifeText>(R.id.textview).text.toString())
                        }
                        // The dialog is shown on the top activity's support fragment manager, not
                        // on the fragment's own manager.
                        val activity: FragmentActivity? = ActivityUtils.getTopActivity() as FragmentActivity
                        dialog.show(activity!!.supportFragmentManager)
                    })
        } else {
            fragment.view!!.findViewById<KnifeText>(R.id.edittext).apply { fragment.setEdittext(this, textParam) }
            fragment.view!!.findViewById<KnifeText>(R.id.edittext2).apply { fragment.setEdittext(this, textParam) }
        }
    }
}
