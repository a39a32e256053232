/*
 * Receives the WeChat login response and turns it into stored user information. onCreate passes
 * the launching intent to the app-wide IWXAPI, which calls back onResp. A successful SendAuth
 * response yields a code, which getAccessToken exchanges for an access token and openid. A second
 * request then fetches the user info JSON and saves it in preferences under weixin_info. Every
 * path, success or failure, ends by finishing the activity, and the failure paths show a toast
 * first.
 */
package com.landarix.mprinter.wxapi

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.landarix.mprinter.App
import com.landarix.mprinter.Constant
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.utils.StatusBarUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.json.JSONException
import org.json.JSONObject

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

    /**
     * Assigned in onCreate before handleIntent, so it is set before any callback can arrive.
     */
    private lateinit var iwxapi: IWXAPI
    private var unionid: String? = null
    private var openid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_back_able)
        StatusBarUtils.immersiveStatusBar(this, null, 0F)
        iwxapi = App.instance.wxapi
        iwxapi.handleIntent(intent, this)
    }

    override fun onResp(baseResp: BaseResp) {
        when (baseResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // The cast holds only when the response came from a SendAuth request.
                val code = (baseResp as SendAuth.Resp).code
                getAccessToken(code)
            }
            // Cancel, denied and any other error code all close the activity without showing a
            // message.
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                finish()
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                finish()
            }
            else -> {
                finish()
            }
        }
    }

    override fun onReq(baseReq: BaseReq) {}

    override fun onPause() {
        // Disables the exit animation, so leaving this screen shows no transition.
        overridePendingTransition(0, 0)
        super.onPause()
    }

    private fun getAccessToken(code: String) {
        val sb = StringBuffer()
            .append("https://api.weixin.qq.com/sns/oauth2/access_token")
            .append("?appid=")
            .append(Constant.WEIXIN_APP_ID)
            .append("&secret=")
            .append(Constant.WEIXIN_SECRET)
            .append("&code=")
            .append(code)
            .append("&grant_type=authorization_code")
        // The first request exchanges the code for a token; a body that is not JSON, or lacks
        // access_token, shows the failure toast and finishes.
        OkHttpUtils.get(sb.toString(), object : OkHttpUtils.ResultCallback<String>() {
            override fun onSuccess(response: String) {
                var access_token: String? = null
                var openId: String? = null
                try {
                    val jsonObject = JSONObject(response)
                    access_token = jsonObject.getString("access_token")
                    // A missing openid is only logged, and the user info request still goes ahead.
                    try {
                        openId = jsonObject.getString("openid")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this@WXEntryActivity,"登录失败", Toast.LENGTH_SHORT).show()
                    this@WXEntryActivity.finish()
                    return
                }


                OkHttpUtils.get("https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openId,
                    object : OkHttpUtils.ResultCallback<String>() {
                        override fun onSuccess(responses: String) {
                            // The raw user info JSON is stored unparsed under the weixin_info key.
                            Log.i("doRegisterOrLogin", responses)
                            App.instance.preferences.put("weixin_info", responses)
                            this@WXEntryActivity.finish()
                        }

                        override fun onFailure(e: Exception) {
                            Toast.makeText(this@WXEntryActivity,"登录失败", Toast.LENGTH_SHORT).show()
                            this@WXEntryActivity.finish()
                        }
                    })
            }

            override fun onFailure(e: Exception) {
                Toast.makeText(this@WXEntryActivity,"登录失败", Toast.LENGTH_SHORT).show()
                this@WXEntryActivity.finish()
            }
        })
    }
}
