/*
 * Lets the user edit a personal description of up to 30 characters and store it in the cached user
 * info in preferences. onViewCreated attaches a length filter and a live counter, and enables the
 * save button only while the text is non-empty. On save it serializes the updated UserInfo to JSON
 * under "user_info_string" and calls setResult with RESULT_OK. The starting text comes from the
 * arguments built by newBundle, and it is applied after the watcher is attached.
 */
package com.landarix.mprinter.ui.user

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.UserInfo
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BaseFragment
import kotlinx.android.synthetic.main.fragment_signature.*

class SignatureFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signature, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The LengthFilter truncates both typed and pasted input at 30 characters, so the counter
        // below can never pass "30/30".
        signature_et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
        count_tv.text = "0/30"
        signature_et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The counter is rebuilt from the full current text on every change, for example
                // "12/30" after twelve characters.
                count_tv.text = s.toString().length.toString() + "/30"
            }

            override fun afterTextChanged(s: Editable?) {
                // TextUtils.isEmpty treats both null and "" as empty, so clearing the field greys
                // out the save button and disables it.
                if (TextUtils.isEmpty(s)) {
                    save_btn.setTextColor(resources.getColor(R.color.dart_gray))
                    save_btn.isEnabled = false
                } else {
                    save_btn.setTextColor(resources.getColor(R.color.white))
                    save_btn.isEnabled = true
                }
            }
        })
        iv_back.setOnClickListener { finish() }
        tv_title.setText(R.string.sign_bar_title)
        save_btn.setOnClickListener {
            if (TextUtils.isEmpty(signature_et.text)) {
                ToastUtils.showLong(R.string.edit_pice_content_empty_tips)
            } else {
                // When offline, the edited text is not stored and a network error toast is shown,
                // but finish() below still runs in both branches.
                if (NetworkUtils.isConnected()) {
                    val preferences = App.instance.preferences
                    // The cached user object is loaded, its userDesc is replaced, and the whole
                    // object is serialized back under the same key.
                    val userInfo = UserInfo.userInfoFromSp
                    userInfo.userDesc = signature_et.text.toString()
                    preferences.put("user_info_string", Gson().toJson(userInfo))
                    setResult(Activity.RESULT_OK)
                } else {
                    ToastUtils.showLong(R.string.network_error)
                }
                finish()
            }
        }
        // This runs after the TextWatcher is registered, so setText also updates the counter and
        // the button state, and setSelection puts the cursor at the end.
        if (arguments != null) {
            // A missing key yields "", which leaves the save button disabled.
            val signName = arguments!!.getString(BUNDLE_ARGS_SIGN_NAME, "")
            signature_et.setText(signName)
            signature_et.setSelection(signature_et.length())
        }
    }

    companion object {

        private const val BUNDLE_ARGS_SIGN_NAME = "BUNDLE_ARGS_SIGN_NAME"

        /**
         * Callers pass the result as this fragment's arguments so that the current description is
         * prefilled.
         */
        fun newBundle(signName: String): Bundle {
            val bundle = Bundle()
            bundle.putString(BUNDLE_ARGS_SIGN_NAME, signName)
            return bundle
        }
    }
}
