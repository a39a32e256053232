/*
 * Lets the user pick male or female and writes the choice into the locally cached user info.
 * isMale is read from the bundle made by newBundle, or stays true if there are no arguments. The
 * two rows flip it and move the marker drawable. On save, when the network is connected, it is
 * stored as sex 1 or 0 in UserInfo.userInfoFromSp, serialized with Gson under "user_info_string",
 * and RESULT_OK is set. Offline, only a toast is shown. The screen closes in both cases.
 */
package com.landarix.mprinter.ui.user

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allen.library.SuperTextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.UserInfo
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BaseFragment

class GenderFragment : BaseFragment() {

    companion object {
        private const val BUNDLE_ARGS_GENDER = "BUNDLE_ARGS_GENDER"
        /**
         * Builds the arguments read at the end of onViewCreated; passing false preselects the
         * female row.
         */
        fun newBundle(isMale: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putBoolean(BUNDLE_ARGS_GENDER, isMale)
            return bundle
        }
    }

    /**
     * Current selection, read by the save handler; set from arguments in onViewCreated and changed
     * only by the two row listeners.
     */
    private var isMale = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gender, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // set up bar
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.gender_bar_title)
        // save btn
        requireView().findViewById<TextView>(R.id.save_btn).setOnClickListener {
            val preference = App.instance.preferences
            // When offline the cached info stays unchanged and no result is set, but finish still
            // runs below.
            if (NetworkUtils.isConnected()) {
                val userInfo = UserInfo.userInfoFromSp
                // Encoding used for storage: male becomes 1, female becomes 0.
                userInfo.sex = if (isMale) 1 else 0
                preference.put("user_info_string", Gson().toJson(userInfo))
                setResult(Activity.RESULT_OK)
            } else {
                ToastUtils.showLong(R.string.network_error)
            }
            finish()
        }
        // male gender
        requireView().findViewById<SuperTextView>(R.id.male_stv).setOnSuperTextViewClickListener {
            // Tapping the row that is already selected does nothing, so drawables are only swapped
            // on a real change.
            if (!isMale) {
                requireView().findViewById<SuperTextView>(R.id.male_stv).setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
                requireView().findViewById<SuperTextView>(R.id.female_stv).setRightTvDrawableRight(null)
                isMale = true
            }
        }
        // female gender
        requireView().findViewById<SuperTextView>(R.id.female_stv).setOnSuperTextViewClickListener {
            if (isMale) {
                requireView().findViewById<SuperTextView>(R.id.male_stv).setRightTvDrawableRight(null)
                requireView().findViewById<SuperTextView>(R.id.female_stv).setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
                isMale = false
            }
        }
        // init
        arguments?.let {
            isMale = it.getBoolean(BUNDLE_ARGS_GENDER, true)
        }
        // Exactly one row gets the bianjizt2_icook drawable and the other gets null, so no stale
        // marker is left.
        if (isMale) {
            requireView().findViewById<SuperTextView>(R.id.male_stv).setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
            requireView().findViewById<SuperTextView>(R.id.female_stv).setRightTvDrawableRight(null)
        } else {
            requireView().findViewById<SuperTextView>(R.id.male_stv).setRightTvDrawableRight(null)
            requireView().findViewById<SuperTextView>(R.id.female_stv).setRightTvDrawableRight(resources.getDrawable(R.mipmap.bianjizt2_icook))
        }
    }

}
