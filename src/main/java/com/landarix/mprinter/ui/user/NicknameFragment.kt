/*
 * Edits the user's nickname, capped at NICKNAME_MAX_LENGTH (20) characters, and writes it into the
 * locally cached user info. The field is prefilled from the bundle made by newBundle. A
 * TextWatcher keeps the "n/20" counter, the clear button's visibility and the save button's colour
 * and enabled state in step with the text. Saving rejects empty text. When the network is
 * connected, it stores the name in UserInfo.userInfoFromSp, serialized with Gson under
 * "user_info_string", and sets RESULT_OK before closing. Offline, it only toasts and closes.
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.UserInfo
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BaseFragment

class NicknameFragment : BaseFragment() {

    companion object {
        private const val BUNDLE_ARGS_NICKNAME = "BUNDLE_ARGS_NICKNAME"
        /**
         * Used both by the input filter and as the counter's denominator, so changing it changes
         * both.
         */
        private const val NICKNAME_MAX_LENGTH = 20
        fun newBundle(name: String): Bundle {
            val bundle = Bundle()
            bundle.putString(BUNDLE_ARGS_NICKNAME, name)
            return bundle
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_nickname, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // set up bar
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.nickname_bar_title)
        // nickname
        val nicknameEt = requireView().findViewById<EditText>(R.id.nickname_et)
        // The length filter also applies to setText, so a longer prefilled name is cut to 20
        // characters.
        nicknameEt.filters = arrayOf(InputFilter.LengthFilter(NICKNAME_MAX_LENGTH))
        // character count
        requireView().findViewById<TextView>(R.id.count_tv).text = "0/$NICKNAME_MAX_LENGTH"
        // save btn
        requireView().findViewById<TextView>(R.id.save_btn).setOnClickListener {
            val nicknameEt = requireView().findViewById<EditText>(R.id.nickname_et)
            // Without arguments setText never runs, so the watcher never disables save; this check
            // is what then stops an empty name.
            if (TextUtils.isEmpty(nicknameEt.text))
                ToastUtils.showLong(R.string.nickname_empty_tips)
            else {
                if (NetworkUtils.isConnected()) {
                    val preference = App.instance.preferences
                    val userInfo = UserInfo.userInfoFromSp
                    // Stored as typed without trimming, so a name of only spaces passes the
                    // emptiness check above.
                    userInfo.userName = requireView().findViewById<EditText>(R.id.nickname_et).text.toString()
                    preference.put("user_info_string", Gson().toJson(userInfo))
                    setResult(Activity.RESULT_OK)
                } else {
                    ToastUtils.showLong(R.string.network_error)
                }
                finish()
            }
        }
        // clear btn
        requireView().findViewById<ImageView>(R.id.clear_name_btn).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.clear_name_btn).setOnClickListener {
            // Setting empty text fires the watcher, which hides this button and greys out and
            // disables save.
            requireView().findViewById<EditText>(R.id.nickname_et).setText("")
        }
        nicknameEt.addTextChangedListener(object : TextWatcher {
            // Empty text gives a dart_gray, disabled save button and a hidden clear button; any
            // text reverses all three.
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s)) {
                    requireView().findViewById<ImageView>(R.id.clear_name_btn).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.save_btn).setTextColor(resources.getColor(R.color.dart_gray))
                    requireView().findViewById<TextView>(R.id.save_btn).isEnabled = false
                } else {
                    requireView().findViewById<ImageView>(R.id.clear_name_btn).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.save_btn).setTextColor(resources.getColor(R.color.white))
                    requireView().findViewById<TextView>(R.id.save_btn).isEnabled = true
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Counts the whole current text, for example "abc" shows "3/20".
                requireView().findViewById<TextView>(R.id.count_tv).text = "${s.toString().length}/$NICKNAME_MAX_LENGTH"
            }
        })
        arguments?.let {
            // The default gives an empty string when the key is absent.
            val name = it.getString(BUNDLE_ARGS_NICKNAME, "")
            requireView().findViewById<EditText>(R.id.nickname_et).setText(name)
            // Example: a 25-character name is cut to 20 by the filter, so the cursor goes to
            // minOf(25, 20) = 20, the end of the text, and never past it.
            requireView().findViewById<EditText>(R.id.nickname_et).setSelection(minOf(name.length, NICKNAME_MAX_LENGTH))
        }
    }

}
