/*
 * Lets the user type text, copies it into the tv_sul preview and turns that preview into an image
 * that is either printed or saved to the gallery. Both the print icon and the second toolbar icon
 * refuse empty text with a toast and go ahead only when checkWriteStoragePermission returns true.
 * Each then copies the text into tv_sul and waits 500 ms before capturing it, so the capture
 * happens after the preview has its new content. The soft keyboard is shown 200 ms after each
 * resume and hidden on every pause.
 */
package com.landarix.mprinter.ui.print

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.PermissionsUtils
import com.landarix.mprinter.utils.SaveViewUtil

import kotlinx.android.synthetic.main.fragment_small_text.*

class SmallTextFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_small_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With anti-aliasing off, glyph edges in the captured preview are drawn without blended
        // partial pixels.
        requireView().findViewById<TextView>(R.id.tv_sul).paint.isAntiAlias = false
        edit_text.minLines = 40
        edit_text.setHint(R.string.small_type_hint)

        iv_back.setOnClickListener { finish() }

        iv_right.setImageResource(R.mipmap.print_icon)
        requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (isClickFast(this)) {
                return@setOnClickListener
            }
            // If this returns false, the tap does nothing further here.
            if (PermissionsUtils.checkWriteStoragePermission(this)) {
                hideSoftInput()
                print()
            }
        }

        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.print_small_text)

        requireView().findViewById<ImageView>(R.id.iv_right_1).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_right_1).setImageResource(R.mipmap.smallword)
        requireView().findViewById<ImageView>(R.id.iv_right_1).setOnClickListener {
            // The gallery save applies the same empty-text rule as print().
            if (TextUtils.isEmpty(edit_text.text)) {
                ToastUtils.showLong(resources.getString(R.string.small_text_empty_tips))
                return@setOnClickListener
            }

            if (PermissionsUtils.checkWriteStoragePermission(this)) {
                edit_text.clearFocus()
                tv_sul.text = edit_text.text
                // Give the preview view time to lay out the new text before saving it
                Handler().postDelayed({
                    // The fragment's view may be gone by the time the 500 ms delay ends, and in
                    // that case nothing is saved and no toast is shown.
                    val sulView = view?.findViewById<TextView>(R.id.tv_sul) ?: return@postDelayed
                    saveToSystemGallery(sulView)
                    ToastUtils.showLong(resources.getString(R.string.save_in_album))
                }, 500)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The delay lets the view settle before the keyboard is requested.
        view?.postDelayed({
            edit_text.requestFocus()
            showSoftInput(edit_text)
        }, 200)
    }

    override fun onPause() {
        super.onPause()

        // Hiding the keyboard here stops it from staying open after the user leaves this screen.
        KeyboardUtils.hideSoftInput(activity)
    }

    private fun print() {
        if (TextUtils.isEmpty(edit_text.text)) {
            ToastUtils.showLong(resources.getString(R.string.small_text_empty_tips))
            return
        }

        edit_text.clearFocus()
        // The capture uses tv_sul, not the edit field, so the text must be copied here first.
        tv_sul.text = edit_text.text
        // Device-specific sizing of the preview for this model
        if (DeviceUtils.getModel() == "OPPOR9m") {
            tv_sul.layoutParams.width = 768
            tv_sul.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // textSize is set in sp, so converting 38 px to sp makes the rendered text 38 px on
            // any screen density.
            tv_sul.textSize = ConvertUtils.px2sp(38f).toFloat()
        }

        // Give the preview view time to lay out the new text before rendering it
        Handler().postDelayed({
            // If capturing the bitmap or printIt throws, the exception is caught and nothing is
            // printed.
            try {
                tv_sul.let {
                    val bitmap = SaveViewUtil.createViewBitmap(tv_sul, it.width, it.height)
                    printIt(bitmap)
                }
            } catch(e: Exception) {

            }
        }, 500)
    }
}
