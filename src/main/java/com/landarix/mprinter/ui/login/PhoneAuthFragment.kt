/*
 * Runs a two-stage phone screen inside one layout: a phone-number stage (phone_input) and an
 * SMS-code stage (sms_code_input), switched by toggling their visibility. The arguments choose the
 * mode: SMS register/login, or phone binding for a new user of another login type. Next on the
 * phone stage calls verifiPhone; a true server answer opens the SMS stage, which starts the
 * 60-second countdown and requests a code, and confirm calls validCode, which hands type, phone
 * and code back to the host activity and finishes. The area picker changes areaCode, codeName and
 * the length bounds that isPhoneNo checks. Every view access goes through view!!, so these methods
 * must run while the fragment's view exists.
 */
package com.landarix.mprinter.ui.login

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import top.limuyang2.customldialog.IOSMsgDialog
import top.limuyang2.ldialog.LDialog
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener
import top.limuyang2.ldialog.base.ViewHolder

class PhoneAuthFragment : BaseFragment() {
    /**
     * Set true only after getSmsCodeFromService succeeds and reset by the countdown's onFinish, so
     * it marks the 60-second window after a code was sent; the back button uses it to decide
     * whether to ask before leaving the SMS stage.
     */
    private var isGetVailCode = false
    /**
     * Read from the arguments; only matters for non-SMS types, where it decides whether the
     * bind-phone stage is shown at all.
     */
    private var isNewUser = false

    /**
     * One of the LOGIN_AND_REGISTER_BY_* constants; picks which phone-stage layout to restore and
     * is returned to the caller in INTENT_ARGS_TYPE.
     */
    private var type = LOGIN_AND_REGISTER_BY_SMS
    /**
     * Area name from the picker, sent as the "code" part of the verify and SMS requests; it also
     * sets the length rules applied in onActivityResult.
     */
    private var codeName="ZH"
    private var areaCode = "86"
    /**
     * Inclusive bounds on the phone number's length used by isPhoneNo; they start at 11/11 and
     * become 6/10 for any area other than ZH.
     */
    private var minCodeLen=11
    private var maxCodeLen=11

    /**
     * Counts 60 s in 1 s ticks. While it runs it writes the remaining seconds onto get_code_btn;
     * when it finishes it re-enables the button and clears isGetVailCode, so a new code can be
     * requested.
     */
    private val countDownTimer=object: CountDownTimer(60000L,1000L){

        override fun onFinish() {
            view!!.findViewById<TextView>(R.id.get_code_btn).isEnabled=true
            view!!.findViewById<TextView>(R.id.get_code_btn).setText(R.string.get_verification_code)
            isGetVailCode=false

        }

        override fun onTick(millisUntilFinished: Long) {
            // Adding 15 ms before dividing keeps a tick that lands just under a whole second from
            // showing one second less: 59990 ms gives 60005 / 1000 = 60, and 999 ms gives 1.
            view!!.findViewById<TextView>(R.id.get_code_btn).text=resources.getString(R.string.resend)+" ("+ ((millisUntilFinished + 15) / 1000)+"s)"

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_phone_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        // Matches the default area (ZH) length of 11; onActivityResult swaps in a new filter when
        // the area changes.
        view.findViewById<EditText>(R.id.phone_et).filters = arrayOf(InputFilter.LengthFilter(11))

        // With no arguments neither stage setup runs, so no text watcher or next-button listener
        // is attached.
        arguments?.let {
            type = it.getInt(ARGS_ACTION_TYPE, LOGIN_AND_REGISTER_BY_SMS)
            isNewUser = it.getBoolean(ARGS_ACTION_IS_NEW_USER, false)

            when (type) {
                LOGIN_AND_REGISTER_BY_SMS -> {
                    showRegisterAndLoginView()
                }
                else -> {
                    // A non-SMS type for a user who is not new leaves the layout as inflated, with
                    // no listeners attached.
                    if (isNewUser) {
                        showBindPhoneView()
                    }
                }
            }
        }

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // The phone stage is the first stage, so back there leaves the screen; otherwise the
            // SMS stage is showing and back returns to the phone stage.
            if (this.view!!.findViewById<RelativeLayout>(R.id.phone_input).visibility == View.VISIBLE) {
                finish()
            } else {
                // No code is pending, so the fragment steps straight back to the phone stage for
                // the current mode.
                if (!isGetVailCode){
                    if (type == LOGIN_AND_REGISTER_BY_SMS) {
                        showRegisterAndLoginView()
                    } else {
                        showBindPhoneView()
                    }

                    // The show*View call just disabled next and hid the clear button, but phone_et
                    // still holds the earlier number, so both are restored from that text.
                    this.view!!.findViewById<TextView>(R.id.next_btn).isEnabled =
                        isPhoneNo(this.view!!.findViewById<EditText>(R.id.phone_et).text.toString())
                    this.view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).visibility = View.VISIBLE
                    this.view!!.findViewById<EditText>(R.id.phone_et).requestFocus()
                } else{
                    // A code was sent less than 60 s ago; the red back button returns to the phone
                    // stage anyway, and the wait button only closes the dialog.
                    IOSMsgDialog.init(childFragmentManager).setTitle("").setMessage(resources.getString(R.string.please_wait_a_moment_message)).setNegativeButton(resources.getString(R.string.back),
                            View.OnClickListener {
                                if (type == LOGIN_AND_REGISTER_BY_SMS) {
                                    showRegisterAndLoginView()
                                } else {
                                    showBindPhoneView()
                                }

                                this.view!!.findViewById<TextView>(R.id.next_btn).isEnabled =
                                    isPhoneNo(this.view!!.findViewById<EditText>(R.id.phone_et).text.toString())
                                this.view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).visibility = View.VISIBLE
                                this.view!!.findViewById<EditText>(R.id.phone_et).requestFocus()

                                // Restarts the full 60 s window on leaving, so get_code_btn stays
                                // disabled and a later showSmsCodeView skips sending another code
                                // until the countdown ends.
                                countDownTimer.cancel()
                                countDownTimer.start()

                            },  Color.RED).setPositiveButton(resources.getString(R.string.wait_a_moment),
                            View.OnClickListener {
                            }
                    ).setCancelableOutside(false) .show()
                }





            }
        }


        view.findViewById<TextView>(R.id.area_code).setOnClickListener {
            // The chosen area comes back through onActivityResult under AREA_CODE_REQUST.
            startActivityForResult(BackAbleActivity.newIntent(AreaListFragment::class.java),AREA_CODE_REQUST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a confirmed result with data from the area picker is handled; a cancel keeps the
        // current area and length rules.
        if (requestCode === AREA_CODE_REQUST && resultCode === Activity.RESULT_OK&&data!=null) {
            // An empty returned code leaves the label, codeName and length rules unchanged.
            areaCode = data.getStringExtra(AreaListFragment.AREA_CODE_PARAM)
            if (!TextUtils.isEmpty(areaCode)) {
                view!!.findViewById<TextView>(R.id.area_code).text = "+" + areaCode
                codeName = data.getStringExtra(AreaListFragment.AREA_NAME_PARAM)

                Log.i("codeName",codeName)

                // Case-insensitive, so "zh" also selects the 11-digit rule; for example "12345678"
                // (8 digits) passes isPhoneNo under the 6 to 10 rule but not under ZH.
                if(codeName.equals("ZH",true)){
                    view!!.findViewById<EditText>(R.id.phone_et).filters=arrayOf(InputFilter.LengthFilter(11))
                    minCodeLen=11
                    maxCodeLen=11
                }else{
                    // The new filter limits further typing but does not trim a longer number
                    // already in the field; the re-check below still disables next for it.
                    view!!.findViewById<EditText>(R.id.phone_et).filters=arrayOf(InputFilter.LengthFilter(10))
                    minCodeLen=6
                    maxCodeLen=10
                }


                // Re-checks the existing number against the new bounds, because the text watcher
                // only fires when the text changes.
                if (!TextUtils.isEmpty(view!!.findViewById<EditText>(R.id.phone_et).text)) {
                    view!!.findViewById<TextView>(R.id.next_btn).isEnabled =
                        isPhoneNo(view!!.findViewById<EditText>(R.id.phone_et).text.toString())
                }

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops ticks that would otherwise call view!! after the view is gone.
        countDownTimer.cancel()
    }

    private fun isPhoneNo(phone: String): Boolean {
        // Inclusive range check on length only; the characters themselves are not checked.
        return if (TextUtils.isEmpty(phone) || phone.length < minCodeLen || phone.length >maxCodeLen) {
            false
        } else {
            true
        }
    }

    /**
     * Sets up the phone stage for binding: title and tips say bind, register_tips and sms_tip are
     * hidden, and next starts disabled until the watcher accepts a number.
     */
    private fun showBindPhoneView() {
        view!!.findViewById<TextView>(R.id.register_tips).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tv_title).text = getString(R.string.bind_via_mobile)
        view!!.findViewById<RelativeLayout>(R.id.phone_input).visibility = View.VISIBLE
        view!!.findViewById<RelativeLayout>(R.id.sms_code_input).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.main_tip).text = getString(R.string.bind_via_mobile)
        view!!.findViewById<TextView>(R.id.sub_tip).text = getString(R.string.you_need_to_bind_your_mobile_no)
        view!!.findViewById<TextView>(R.id.sms_tip).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.next_btn).isEnabled = false
        view!!.findViewById<TextView>(R.id.next_btn).setText(R.string.next_title)
        // Keeps the clear button and next in step with the text: empty hides clear and disables
        // next, otherwise next follows isPhoneNo.
        view!!.findViewById<EditText>(R.id.phone_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(s)) {
                    view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.next_btn).isEnabled = isPhoneNo(s.toString())
                } else {
                    view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.next_btn).isEnabled = false
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).setOnClickListener {
            view!!.findViewById<EditText>(R.id.phone_et).setText("")
        }

        // In both phone-stage modes, next goes through the same server check before the SMS stage.
        view!!.findViewById<TextView>(R.id.next_btn).setOnClickListener {
           verifiPhone()
        }
    }



    /**
     * Sends the phone number and codeName as multipart parts; only a SUCCESS status with data true
     * opens the SMS stage, any other answer toasts the server message.
     */
    private fun verifiPhone() {

        val phone = view!!.findViewById<EditText>(R.id.phone_et).text.toString()

        // With no network the request is not sent and the stage does not change.
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showLong(resources.getString(R.string.network_error))
            return
        }

        // The request runs on the IO dispatcher; UI changes are switched back to Main below.
        launchOnIO {

            try{
                val map=HashMap<String, RequestBody>()
                map["phone"]=RequestBody.create(MediaType.parse("multipart/form-data"),phone)
                map["code"]=RequestBody.create(MediaType.parse("multipart/form-data"),codeName)
                // A network or parsing failure lands in the catch, which only prints the stack
                // trace, leaving the phone stage as it was.
                val payload=ApiClient.apiService.verifiPhone(map).await()

                withContext(Dispatchers.Main){
                    if(payload.status== Result.SUCCESS){

                        // data carries the server's yes or no for this number; false is reported
                        // through the server message.
                        if (payload.data!!){
                            showSmsCodeView()
                        }else{
                            ToastUtils.showLong(payload.msg)
                        }


                    }else{
                        ToastUtils.showLong(payload.msg)
                    }

                }

            }catch (e:Exception){
                e.printStackTrace()

            }

        }




    }

    /**
     * Same as showBindPhoneView but with register/login wording: register_tips shows and sub_tip
     * is hidden rather than filled.
     */
    private fun showRegisterAndLoginView() {
        view!!.findViewById<TextView>(R.id.register_tips).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tv_title).setText(R.string.register_and_login_bar_title)
        view!!.findViewById<RelativeLayout>(R.id.phone_input).visibility = View.VISIBLE
        view!!.findViewById<RelativeLayout>(R.id.sms_code_input).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.main_tip).setText(R.string.register_and_login_title)
        view!!.findViewById<TextView>(R.id.sub_tip).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.sms_tip).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.next_btn).isEnabled = false
        view!!.findViewById<TextView>(R.id.next_btn).setText(R.string.next_title)
        view!!.findViewById<EditText>(R.id.phone_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (!TextUtils.isEmpty(s)) {
                    view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.next_btn).isEnabled = isPhoneNo(s.toString())

                } else {
                    view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.next_btn).isEnabled = false
                }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        view!!.findViewById<ImageView>(R.id.clear_phone_input_btn).setOnClickListener {
            view!!.findViewById<EditText>(R.id.phone_et).setText("")
        }

        view!!.findViewById<TextView>(R.id.next_btn).setOnClickListener {
            verifiPhone()
        }
    }

    /**
     * Switches to the SMS stage. The code request and countdown start only while get_code_btn is
     * enabled, which is false during a running countdown, so going back and forth within 60 s does
     * not send a second code.
     */
    private fun showSmsCodeView() {
        view!!.findViewById<TextView>(R.id.register_tips).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tv_title).setText(R.string.sms_verification)
        view!!.findViewById<RelativeLayout>(R.id.phone_input).visibility = View.GONE
        view!!.findViewById<RelativeLayout>(R.id.sms_code_input).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.main_tip).setText(R.string.input_verification_code)
        view!!.findViewById<TextView>(R.id.sub_tip).visibility = View.VISIBLE
        // Shows the number as "+" plus areaCode plus the typed digits, e.g. "+86" followed by an
        // 11-digit number.
        view!!.findViewById<TextView>(R.id.sub_tip).text = resources.getString(R.string.number_of_your_mobile_no_you_entered)+" +"+areaCode+view!!.findViewById<EditText>(R.id.phone_et).text
        view!!.findViewById<TextView>(R.id.sms_tip).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.next_btn).isEnabled = false
        view!!.findViewById<TextView>(R.id.next_btn).setText(R.string.confirm)
        view!!.findViewById<ImageView>(R.id.clear_code_btn).visibility = View.GONE

        // Disabling the button before the request stops a second tap from sending another request
        // while this one is in flight.
        if(view!!.findViewById<TextView>(R.id.get_code_btn).isEnabled){
            view!!.findViewById<TextView>(R.id.get_code_btn).isEnabled = false
            countDownTimer.start()
            getSmsCodeFromService(view!!.findViewById<EditText>(R.id.phone_et).text.toString())
        }


        view!!.findViewById<EditText>(R.id.code_et).requestFocus()

        view!!.findViewById<EditText>(R.id.code_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val isEmpty = TextUtils.isEmpty(s)
                if (isEmpty) {
                    view!!.findViewById<ImageView>(R.id.clear_code_btn).visibility = View.GONE
                } else {
                    view!!.findViewById<ImageView>(R.id.clear_code_btn).visibility = View.VISIBLE
                }
                // Confirm is enabled for any non-empty code; the length is not checked here.
                view!!.findViewById<TextView>(R.id.next_btn).isEnabled = !isEmpty
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Lets the user ask for another code once the countdown has re-enabled the button.
        view!!.findViewById<TextView>(R.id.get_code_btn).setOnClickListener {
            if (NetworkUtils.isConnected()) {
                getSmsCodeFromService(view!!.findViewById<EditText>(R.id.phone_et).text.toString())
            } else {
                ToastUtils.showLong(resources.getString(R.string.network_error))
            }
        }

        view!!.findViewById<ImageView>(R.id.clear_code_btn).setOnClickListener {
            view!!.findViewById<EditText>(R.id.code_et).setText("")
        }

        // Sends the phone and the typed code to validCode; the result is handled there.
        view!!.findViewById<TextView>(R.id.next_btn).setOnClickListener {
            if (NetworkUtils.isConnected()) {
                validCode(view!!.findViewById<EditText>(R.id.phone_et).text.toString(), view!!.findViewById<EditText>(R.id.code_et).text.toString())
            } else {
                ToastUtils.showLong(resources.getString(R.string.network_error))
            }
        }

        // Opens a one-button help dialog for users who did not receive the code.
        view!!.findViewById<TextView>(R.id.sms_tip).setOnClickListener {
            showVerificationDialog()
        }
    }


    /**
     * Logs in with phone and SMS code. Empty values are left out of the map rather than sent as
     * empty strings, and lastloginType is always sent as 1.
     */
    private fun validCode(phone: String, code: String?) {

        val map=HashMap<String,Any>()
        if (!TextUtils.isEmpty(phone))
            map["phone"]=phone
        if (!TextUtils.isEmpty(code))
            map["smsCode"]=code!!
        map["lastloginType"]=1

        launchOnIO {
            try {

                val payload=ApiClient.apiService.login(map).await()

                Log.i("user_info",payload.msg+", "+payload.status)


                // On SUCCESS the host activity receives type, phone and code and this screen
                // finishes; a status of 5025 shows the sms_code_error toast and other statuses
                // show nothing.
                if(payload.status==Result.SUCCESS){


                    // The view reads and setResult/finish must run on the main thread, hence the
                    // switch from IO.
                    withContext(Dispatchers.Main){
                        val data=Intent()
                        data.putExtra(INTENT_ARGS_TYPE,type)
                        data.putExtra(INTENT_ARGS_PHONE,view!!.findViewById<EditText>(R.id.phone_et).text.toString())
                        data.putExtra(INTENT_ARGS_CODE,view!!.findViewById<EditText>(R.id.code_et).text.toString())
                        setResult(Activity.RESULT_OK,data)
                        finish()
                    }

                }else if(payload.status==5025){
                    ToastUtils.showLong(R.string.sms_code_error)
                }

            }catch (e:Exception){
                // Request or parsing errors are only logged; the SMS stage stays open for another
                // try.
                Log.e("iUiListener",Log.getStackTraceString(e))
            }

        }
    }

    /**
     * Requests an SMS code for the phone and codeName. The server message is always toasted; on
     * SUCCESS the countdown starts, isGetVailCode turns true and get_code_btn stays disabled.
     */
    private fun getSmsCodeFromService(phone: String) {
        launchOnIO {

            try{
                val map=HashMap<String, RequestBody>()
                map["phone"]=RequestBody.create(MediaType.parse("multipart/form-data"),phone)
                map["code"]=RequestBody.create(MediaType.parse("multipart/form-data"),codeName)

                val payload=ApiClient.apiService.getSmsCode(map).await()

                withContext(Dispatchers.Main){

                    ToastUtils.showLong(payload.msg)

                    // Only this branch sets isGetVailCode, so after a failed request the back
                    // button leaves without the wait dialog.
                    if(payload.status== Result.SUCCESS){
                        countDownTimer.start()
                        isGetVailCode=true

                        view!!.findViewById<TextView>(R.id.get_code_btn).isEnabled=false

                    }else if(payload.status==5021){
                        // Status 5021 adds a fixed toast after the server message; 5022 repeats
                        // the server message.
                        ToastUtils.showLong(R.string.frequent_operation_please_try_again_later)
                    }else if(payload.status==5022){
                        ToastUtils.showLong(payload.msg)
                    }

                }

            }catch (e:Exception){
                Log.i("mprinter",Log.getStackTraceString(e))
            }

        }


    }

    /**
     * Shows a centered, non-cancelable dialog with a close button; confirm dismisses it first and
     * then runs onConfirm.
     */
    private fun showBindDialog(onConfirm: () -> Unit) {
        LDialog.init(childFragmentManager)
                .setLayoutRes(R.layout.dialog_ios_message)
                .setWidthScale(0.8f)
                .setViewHandlerListener(object : ViewHandlerListener() {
                    override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
                        val title = holder.getView<TextView>(R.id.title)
                        val close = holder.getView<View>(R.id.close)
                        val confirm = holder.getView<View>(R.id.confirm)

                        title.gravity = Gravity.CENTER
                        title.setText(R.string.dialog_bind_mobile_no_title)
                        close.visibility = View.VISIBLE

                        close.setOnClickListener {
                            dialog.dismiss()
                        }

                        confirm.setOnClickListener {
                            dialog.dismiss()
                            onConfirm()
                        }
                    }
                })
                .setCancelableOutside(false)
                .setBackgroundDrawableRes(R.drawable.shape_ios_dialog_bg)
                .show()
    }

    /**
     * Reuses the iOS-style message layout with a single centered confirm button that only
     * dismisses; ALIGN_PARENT_RIGHT is removed so CENTER_IN_PARENT can take effect.
     */
    private fun showVerificationDialog() {
        LDialog.init(childFragmentManager)
                .setLayoutRes(R.layout.dialog_ios_message)
                .setWidthScale(0.8f)
                .setCancelableOutside(false)
                .setViewHandlerListener(object : ViewHandlerListener() {
                    override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
                        val title = holder.getView<TextView>(R.id.title)
                        val content = holder.getView<TextView>(R.id.message)
                        val footer = holder.getView<TextView>(R.id.confirm)

                        title.setText(R.string.no_receive_verification_code_dialog_title)
                        title.textSize=15f
                        content.visibility=View.VISIBLE
                        content.setText(R.string.no_receive_verification_code_dialog_message)
                        content.textSize=15f


                        (footer.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT)
                        (footer.layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        // Both layout rules are applied to the existing params before show, so the
                        // centered footer is in place when the dialog is first drawn.
                        footer.setText(R.string.tip_confirm)

                        footer.setOnClickListener { dialog.dismiss() }
                    }
                })
                .setBackgroundDrawableRes(R.drawable.shape_ios_dialog_bg)
                .show()
    }

    /**
     * Argument keys stay private; callers build arguments through newBundle and read results
     * through the INTENT_ARGS_* keys.
     */
    companion object {
        private const val ARGS_ACTION_TYPE = "ARGS_ACTION_TYPE"
        private const val ARGS_ACTION_IS_NEW_USER = "ARGS_ACTION_IS_NEW_USER"

        /**
         * Only LOGIN_AND_REGISTER_BY_SMS gets its own branch here; every other value takes the
         * bind-phone path.
         */
        const val LOGIN_AND_REGISTER_BY_SMS = 1
        const val LOGIN_AND_REGISTER_BY_WEIXIN = 2
        const val LOGIN_AND_REGISTER_BY_QQ = 3
        const val LOGIN_AND_REGISTER_BY_WEIBO = 4

        /**
         * Request code that matches the area picker's result in onActivityResult.
         */
        const val AREA_CODE_REQUST=100

        /**
         * isNewUser defaults to false, so a non-SMS type built without it shows neither stage.
         */
        fun newBundle(type: Int, isNewUser: Boolean = false): Bundle = Bundle().apply {
            putInt(ARGS_ACTION_TYPE, type)
            putBoolean(ARGS_ACTION_IS_NEW_USER, isNewUser)
        }


        /**
         * Extra keys for the result Intent set in validCode on a successful login.
         */
        const val INTENT_ARGS_TYPE="type"
        const val INTENT_ARGS_PHONE="phone"
        const val INTENT_ARGS_CODE="code"
    }
}
