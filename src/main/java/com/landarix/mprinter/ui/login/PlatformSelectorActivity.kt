/*
 * Runs the login screen, where the user signs in through WeChat, QQ, Weibo or an SMS code, or
 * continues offline. Each third-party callback writes a profile JSON string into its own
 * preference key, and onCreate observes those keys, so a non-empty write starts doRegisterOrLogin
 * with type 2 (WeChat), 3 (QQ) or 4 (Weibo). doRegisterOrLogin sends the stored profile with an
 * optional phone and SMS code on an IO coroutine, and on success stores the user data and token,
 * then afterLogin opens MainActivity. Other statuses send the user to PhoneAuthFragment, whose
 * result comes back through onActivityResult and calls doRegisterOrLogin again.
 */
package com.landarix.mprinter.ui.login

import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.allen.library.SuperTextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ironz.binaryprefs.Preferences
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.extensions.asLiveData
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.MainActivity
import com.landarix.mprinter.utils.StatusBarUtils
import com.landarix.qyapi.QYAPI
import com.sina.weibo.sdk.auth.AccessTokenKeeper
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.auth.WbConnectErrorMessage
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.tencent.connect.UserInfo
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

import top.limuyang2.customldialog.IOSMsgDialog

class PlatformSelectorActivity : BaseActivity() {
    companion object {
        /**
         * One request code serves both for launching PhoneAuthFragment and for matching its result
         * in onActivityResult, whether the launch came from the SMS button, an unknown user or the
         * cover dialog.
         */
        private const val REQUEST_CODE_SMS_CODE = 161
    }

    /**
     * Created in onCreate; authorize starts Weibo authorization, and onActivityResult must pass
     * every result to authorizeCallBack for it to finish.
     */
    private lateinit var ssoHandler: SsoHandler
    /**
     * Hold the last code and phone returned by PhoneAuthFragment, so the cover dialog's continue
     * button can resend the same values with isCover set.
     */
    private var code = ""
    private var phone = ""
    /**
     * These wrap the three profile preference keys and use observeForever, which ties them to no
     * lifecycle, so onDestroy must remove each observer.
     */
    private lateinit var weixinLiveData: LiveData<String>
    private lateinit var qqLiveData: LiveData<String>
    private lateinit var weiboLiveData: LiveData<String>
    private lateinit var prefs: Preferences
    /**
     * Lazy so that qq.login and Tencent.onActivityResultData get the same listener instance.
     */
    private val iUiListener: IUiListener by lazy {
        QQUiListener(applicationContext)
    }
    private val weixinObserver = object : Observer<String> {
        override fun onChanged(t: String?) {
            // The keys are reset to "" in onCreate, so an empty value is skipped and only a stored
            // profile starts a WeChat login.
            if (!t.isNullOrEmpty()) {
                doRegisterOrLogin(2)
                Log.i("doRegisterOrLogin2", "doRegisterOrLogin")
            }
        }
    }

    private val qqObserver = object : Observer<String> {
        override fun onChanged(t: String?) {
            if (!t.isNullOrEmpty()) {
                doRegisterOrLogin(3)
                Log.i("doRegisterOrLogin4", "doRegisterOrLogin")
            }
        }
    }

    private val weiboObserver = object : Observer<String> {
        override fun onChanged(t: String?) {
            if (!t.isNullOrEmpty()) {
                doRegisterOrLogin(4)
                Log.i("doRegisterOrLogin3", "doRegisterOrLogin")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_platform_selecter)

        StatusBarUtils.immersiveStatusBar(this)
        ssoHandler = SsoHandler(this@PlatformSelectorActivity)
        code = ""
        phone = ""

        // The three profile keys are emptied before they are observed, so a profile left from an
        // earlier attempt cannot start a login as soon as this screen opens.
        prefs = App.instance.preferences
        prefs.put("qq_info_qq_info", "")
        prefs.put("weixin_info", "")
        prefs.put("weibo_info", "")
        //微信
        weixinLiveData = prefs.asLiveData("weixin_info", "")
        weixinLiveData.observeForever(weixinObserver)

        //QQ
        qqLiveData = prefs.asLiveData("qq_info_qq_info", "")
        qqLiveData.observeForever(qqObserver)

        //微博
        weiboLiveData = prefs.asLiveData("weibo_info", "")
        weiboLiveData.observeForever(weiboObserver)


        findViewById<SuperTextView>(R.id.weixin_login_btn).setOnClickListener {
            val wechat = App.instance.wxapi
            // Without the WeChat app, an app-store page opens in the browser and no auth request
            // is sent.
            if (!wechat.isWXAppInstalled) {
                ToastUtils.showLong("你的手机没有安装微信")
                //跳转到应用商店
                val uri =
                    Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.tencent.mm")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                return@setOnClickListener
            }
            /**
             *  校验网络
             */
            if (NetworkUtils.isConnected()) {
                // The authorization response is not read in this class; this screen reacts only
                // when weixin_info changes.
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "wechat_sdk_mprinter"
                wechat.sendReq(req)

            } else {
                ToastUtils.showLong(resources.getString(R.string.network_error))
            }
        }

        // Opens the phone screen with type 1; its result comes back through onActivityResult,
        // where 1 is also the default type.
        findViewById<ImageView>(R.id.sms_login_btn).setOnClickListener {
            startActivityForResult(
                BackAbleActivity.newIntent(
                    PhoneAuthFragment::class.java,
                    PhoneAuthFragment.newBundle(1)
                ),
                REQUEST_CODE_SMS_CODE
            )
        }

        findViewById<ImageView>(R.id.qq_login_btn).setOnClickListener {
            val qq = App.instance.qqapi
            // The QQ SDK reports the result to iUiListener, after onActivityResult has forwarded
            // the login request code.
            qq.login(this, "all", iUiListener)
        }

        findViewById<ImageView>(R.id.weibo_login_btn).setOnClickListener {
            ssoHandler.authorize(WeiBoAuthListener())
        }

        //隐私政策
        findViewById<TextView>(R.id.user_privacy_policy_btn).setOnClickListener {
            val uri =
                Uri.parse("http://www.printer-app.example/about/privacy-policy/")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        //用户协议
        findViewById<TextView>(R.id.user_protocol_btn).setOnClickListener {
            val uri =
                Uri.parse("http://www.printer-app.example/about/user-agreement/")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        // Offline mode clears the login flag, the stored user info and the token, then opens
        // MainActivity as a new task so this screen is gone from the back stack.
        findViewById<TextView>(R.id.off_line_btn).setOnClickListener {
            prefs.put("app_is_logined", false)
            prefs.put("user_info_string", "")
            App.instance.preferences.put("user_token_string", "")
            App.instance.USER_TOKEN = ""

            val intent = Intent(this, MainActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }

        // Opening this screen logs the user out: any device connected through QYAPI is
        // disconnected, and the login flag and token are cleared, but user_info_string is left as
        // it was.
        if (QYAPI.getInstance().connectedDevice != null) {
            QYAPI.getInstance().disconnect()
        }
        App.instance.preferences.put("app_is_logined", false)
        App.instance.preferences.put("user_token_string", "")
        App.instance.USER_TOKEN = ""
    }


    /**
     * Without these removals the observers would keep this finished activity referenced and could
     * still start a login when a key changes.
     */
    override fun onDestroy() {
        super.onDestroy()
        weixinLiveData.removeObserver(weixinObserver)
        weiboLiveData.removeObserver(weiboObserver)
        qqLiveData.removeObserver(qqObserver)
    }

    /**
     * Builds the login body. Type 2, 3 or 4 picks which stored profile is parsed into a map under
     * "wechat", "qq" or "weibo"; a missing preference adds nothing, and type 1 adds no platform
     * data. For example, type 3 with a phone and code gives {qq: {...}, phone, smsCode,
     * lastloginType: 3, isCover: false}.
     */
    private fun doRegisterOrLogin(type: Int, phone: String = "", code: String = "", isCover: Boolean = false) {
        val data = HashMap<String, Any>()
        when (type) {
            2 -> {
                val weixinInfoString = App.instance.preferences.getString("weixin_info", null)
                weixinInfoString?.apply {
                    // Gson parses on the calling thread, outside the try below, so malformed
                    // stored JSON throws here.
                    val map: Map<String, Any> = Gson().fromJson(weixinInfoString, object : TypeToken<Map<String, Any>>() {}.type)
                    data["wechat"] = map
                }
            }

            3 -> {
                val weixinInfoString = App.instance.preferences.getString("qq_info_qq_info", null)
                weixinInfoString?.apply {
                    val map: Map<String, Any> = Gson().fromJson(weixinInfoString, object : TypeToken<Map<String, Any>>() {}.type)
                    data["qq"] = map
                }
            }

            4 -> {
                val weixinInfoString = App.instance.preferences.getString("weibo_info", null)
                weixinInfoString?.apply {
                    val map: Map<String, Any> = Gson().fromJson(weixinInfoString, object : TypeToken<Map<String, Any>>() {}.type)
                    data["weibo"] = map
                }
            }
        }
        // Empty phone and code are left out, so a plain social login sends only the platform map,
        // the type and isCover.
        if (!TextUtils.isEmpty(phone)) {
            data["phone"] = phone
        }
        if (!TextUtils.isEmpty(code)) {
            data["smsCode"] = code
        }
        data["lastloginType"] = type
        data["isCover"] = isCover

        // Any exception from the request is only logged, so a failed call leaves the user on this
        // screen with no message.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // 登录
                val result = ApiClient.apiService.login(data).await()
                Log.i("user_info", "${result.msg}, ${result.status}")
                if (result.status == Result.SUCCESS) {
                    // The whole response data is stored as JSON, and the token is kept both in
                    // preferences and in App.USER_TOKEN for later requests.
                    App.instance.preferences.put("user_info_string", Gson().toJson(result.data))
                    //存储token
                    App.instance.preferences.put("user_token_string", result.data?.token)
                    result.data?.token?.apply {
                        App.instance.USER_TOKEN = this
                    }
                    // afterLogin starts an activity and finishes this one, so it runs on the main
                    // dispatcher.
                    withContext(Dispatchers.Main) {
                        afterLogin()
                    }
                } else if (result.status == Result.USER_NOT_EXIST) {
                    // 去注册
                    startActivityForResult(
                        BackAbleActivity.newIntent(
                            PhoneAuthFragment::class.java,
                            PhoneAuthFragment.newBundle(type, true)
                        ),
                        REQUEST_CODE_SMS_CODE
                    )
                } else if (result.status == 5028) {
                    // Statuses 5028, 5029 and 5030 show the cover dialog for types 2, 3 and 4,
                    // each with its own message; 5025 shows the SMS-code error, and any other
                    // status does nothing.
                    showCoverDialog(2, R.string.dialog_bind_mobile_no_title)
                } else if (result.status == 5029) {
                    showCoverDialog(3, R.string.dialog_bind_mobile_no_qq_title)
                } else if (result.status == 5030) {
                    showCoverDialog(4, R.string.dialog_bind_mobile_no_weibo_title)
                } else if (result.status == 5025) {
                    ToastUtils.showLong(R.string.sms_code_error)
                }
            } catch (e: Exception) {
                Log.e("iUiListener", Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Cancel opens the phone screen for the same type, while continue repeats the login with the
     * stored phone and code and isCover true. Tapping outside cannot dismiss it, so the user must
     * choose one.
     */
    fun showCoverDialog(type: Int, msgId: Int) {
        IOSMsgDialog.init(supportFragmentManager)
            .setTitle("")
            .setMessage(resources.getString(msgId))
            .setNegativeButton(resources.getString(R.string.cancel), View.OnClickListener {
                startActivityForResult(
                    BackAbleActivity.newIntent(
                        PhoneAuthFragment::class.java,
                        PhoneAuthFragment.newBundle(type, true)
                    ),
                    REQUEST_CODE_SMS_CODE
                )

            }, Color.RED)
            .setPositiveButton(
                resources.getString(R.string.continue_binding),
                View.OnClickListener() {
                    doRegisterOrLogin(type, phone, code, true)
                }
            ).setCancelableOutside(false).show()

    }

    /**
     * Runs three separate checks: QQ request codes go to the Tencent SDK, the SMS request code
     * with RESULT_OK re-enters login, and every result is passed to the Weibo SSO handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == com.tencent.connect.common.Constants.REQUEST_LOGIN ||
            requestCode == com.tencent.connect.common.Constants.REQUEST_APPBAR
        ) {
            Tencent.onActivityResultData(requestCode, resultCode, data, iUiListener)
        }
        Log.i("onActivityResult", "onActivityResult")

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SMS_CODE) {
            // A missing type extra falls back to 1, the SMS-only login, and phone and code are
            // kept in the fields for a later cover dialog.
            val type: Int = data!!.getIntExtra("type", 1)
            code = data.getStringExtra("code")
            phone = data.getStringExtra("phone")
            doRegisterOrLogin(type, phone, code)
            Log.i("doRegisterOrLogin1", "doRegisterOrLogin")
        }

        // SSO 授权回调
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun afterLogin() {
        // The login flag is set before MainActivity starts, and clearing the task keeps Back from
        // returning to this screen.
        prefs.put("app_is_logined", true)
        val intent = Intent(this, MainActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Handles the QQ login response: it reads openid, access_token and the expiry values, sets
     * them on the shared QQ API object, then fetches the user profile with that token. On success
     * an "auth" object is added to the profile and the whole JSON is written to qq_info_qq_info,
     * which wakes qqObserver and starts login with type 3. A missing field throws JSONException,
     * which is only printed.
     */
    inner class QQUiListener : IUiListener {
        var context: Context

        constructor(context: Context) {
            this.context = context
        }

        override fun onComplete(response: Any?) {
            Log.e("iUiListener", "response received")
            val obj = response as JSONObject
            val qqapi = App.instance.qqapi

            try {
                val openID = obj.getString("openid")
                val accessToken = obj.getString("access_token")
                val expiresIn = obj.getString("expires_in")
                // expires_in goes to setAccessToken as a string, while expires_time is read as a
                // long and later stored as the profile's expirationDate.
                val expires_time = obj.getLong("expires_time")
                qqapi.setOpenId(openID)
                qqapi.setAccessToken(accessToken, expiresIn)
                val qqToken = qqapi.qqToken
                UserInfo(context, qqToken).getUserInfo(object : IUiListener {
                    override fun onComplete(response: Any) {
                        Log.e("iUiListener", "登录成功" + response.toString())

                        // This local obj shadows the outer login response and holds only the auth
                        // fields sent to the server.
                        val obj = JSONObject()
                        obj.put("accessToken", accessToken)
                        obj.put("openId", openID)
                        obj.put("expirationDate", expires_time.toString())

                        (response as JSONObject).put("auth", obj)

                        App.instance.preferences.put("qq_info_qq_info", response.toString())
                    }

                    override fun onCancel() {
                        Log.e("iUiListener", "登录取消")
                    }

                    override fun onError(uiError: UiError) {
                        Log.e("iUiListener", "登录失败" + uiError.toString())
                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }


        /**
         * QQ login cancel and error are ignored, so the user stays on this screen with no message.
         */
        override fun onCancel() {
        }

        override fun onError(error: UiError?) {
        }
    }

    /**
     * Back twice within WAIT_TIME ms exits. A first press at 10000 stores TOUCH_TIME and shows a
     * toast; a press at 11500 is 1500 ms later and finishes, while a press at 12500 is 2500 ms
     * later and only resets the timer.
     */
    val WAIT_TIME: Long = 2000
    var TOUCH_TIME: Long = 0

    override fun onBackPressed() {
        if (System.currentTimeMillis() - TOUCH_TIME < WAIT_TIME) {
            finish()
        } else {
            TOUCH_TIME = System.currentTimeMillis()
            Toast.makeText(this, R.string.press_again_exit, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On success it saves the Weibo token, and if the session is valid it fetches the user profile
     * with a blocking OkHttp call on the IO dispatcher. The profile gets an "auth" object with
     * expires_in, uid, refresh_token and access_token, and is written to weibo_info, which wakes
     * weiboObserver and starts login with type 4. An invalid session or an HTTP error writes
     * nothing.
     */
    inner class WeiBoAuthListener : WbAuthListener {

        override fun onSuccess(token: Oauth2AccessToken) {
            GlobalScope.launch(Dispatchers.IO) {
                // 保存 Token 到 SharedPreferences
                AccessTokenKeeper.writeAccessToken(Utils.getApp(), token)
                if (token.isSessionValid()) {

                    val httpClient = OkHttpClient()
                    val request = Request.Builder()
                        .url(userInfoUrl(token.token, token.uid))
                        .build()

                    try {

                        httpClient.newCall(request).execute().run {
                            if (isSuccessful) {
                                body()?.apply {
                                    // The outer it is the profile JSON and the inner it is the new
                                    // auth object; the block that names auth uses the outer it, so
                                    // auth ends up inside the profile.
                                    JSONObject(this.string()).also {
                                        JSONObject().also {
                                            it.put("expires_in", token.expiresTime.toString())
                                            it.put("uid", token.uid)
                                            it.put("refresh_token", token.refreshToken)
                                            it.put("access_token", token.token)

                                        }.also { auth ->
                                            it.put("auth", auth)
                                        }

                                        Log.e("WeiBoAuthListener", "user info received")
                                        App.instance.preferences.put("weibo_info", it.toString())

                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("WeiBoAuthListener", Log.getStackTraceString(e))
                    }
                }
            }
        }

        /**
         * Builds the Weibo users/show query by plain concatenation of the token and uid, with no
         * URL encoding.
         */
        fun userInfoUrl(token: String, openid: String): String {
            return "https://api.weibo.com/2/users/show.json?" +
                    "access_token=" + token + "&uid=" + openid
        }

        /**
         * Weibo cancel and failure are ignored, leaving the user on this screen with no message.
         */
        override fun cancel() {
        }

        override fun onFailure(errorMessage: WbConnectErrorMessage) {
        }
    }
}
