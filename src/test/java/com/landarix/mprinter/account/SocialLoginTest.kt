/*
 * Robolectric tests of signing in with QQ, WeChat and Weibo against one stub server. The SDK
 * classes have static result fields that the tests set to decide what each provider answers, and
 * signOutOfStandIns clears them after every test. Each test checks the login request the app
 * sends, picked out by its lastloginType field (3 for QQ, 2 for WeChat, 4 for Weibo), and then the
 * screen or stored state that follows. Where the provider's own web service can't be reached, the
 * test writes the stored info itself, and the login goes on from there.
 */
package com.landarix.mprinter.account

import android.content.Intent
import android.content.pm.PackageInfo
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.widget.TextView
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.MainActivity
import com.landarix.mprinter.wxapi.WXEntryActivity
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.sso.SsoHandler
import com.tencent.connect.UserInfo
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.host.Host
import stub.server.StubServer

/** A2: log in with QQ, WeChat and Weibo through their stand-ins to the server's login. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SocialLoginTest {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer().apply { start() }
            System.setProperty("mprinter.api.url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @After
    fun signOutOfStandIns() {
        // Runs after each test, so a result set by one test never answers another test's login.
        Tencent.loginResult = null; UserInfo.userInfoResult = null; SsoHandler.authorizeResult = null
    }

    /** What QQ answers for account [openid]. */
    private fun qq(openid: String) {
        // expires_time is now plus the expires_in span in milliseconds: 7776000 s × 1000 =
        // 7776000000.
        Tencent.loginResult = JSONObject().put("openid", openid).put("access_token", "at-$openid")
            .put("expires_in", "7776000").put("expires_time", System.currentTimeMillis() + 7776000000L)
        // The nickname carries the openid, so a stored userName of "QQ qq-a" shows which account's
        // info was used.
        UserInfo.userInfoResult = JSONObject().put("nickname", "QQ $openid").put("gender", "女")
    }

    /**
     * lastloginType is compared as text; for example, logins(3) keeps only requests whose field is
     * "3".
     */
    private fun logins(type: Int) = server.requestsTo("user/v1/MrIn/login").filter { it.fields["lastloginType"] == "$type" }

    @Test
    fun qqLoginBindsAPhoneAndOpensMain() {
        qq("qq-a")
        val selector = Flow.start()
        // QQ's account is new to the server (5027): the bind screen opens.
        val bind = Flow.tap(selector, R.id.qq_login_btn)
        // The bind screen is recognised by its title text rather than by its class.
        assertEquals(bind.activity.getString(R.string.bind_via_mobile), bind.activity.findViewById<TextView>(R.id.tv_title).text)
        Host.shot(bind.activity, Flow.screens, "a2-bind")
        // enterPhone returns the code the server issued, and enterCode types it at once.
        Flow.enterCode(bind.activity, Flow.enterPhone(bind.activity, server, "13700000003"))
        Flow.result(selector, bind)

        assertEquals(MainActivity::class.java.name, Flow.started(selector)!!.component!!.className)
        // The qq field only has to contain the openid, so a larger value that includes it passes.
        assertTrue(logins(3).last().fields["qq"]!!.contains("qq-a"))
        assertTrue(App.instance.preferences.getString("user_info_string", "")!!.contains("\"userName\":\"QQ qq-a\""))
    }

    @Test
    fun coverDialogRebindsAPhoneBoundToAnotherQqAccount() {
        // The store is changed under server.lock. The phone is bound to qq-old before the app
        // runs, so binding it to qq-new meets an existing binding.
        synchronized(server.lock) { server.userByPhoneOrNew("13700000004").social["qq"] = "qq-old" }
        qq("qq-new")
        val selector = Flow.start() as FragmentActivity
        val bind = Flow.tap(selector, R.id.qq_login_btn)
        Flow.enterCode(bind.activity, Flow.enterPhone(bind.activity, server, "13700000004"))
        Flow.result(selector, bind)
        // 5029: the phone has another QQ account; the cover dialog asks, Continue sends isCover.
        lateinit var dialog: DialogFragment
        // Only the sign-in screen's last fragment is taken as the dialog, and it must be showing
        // before its views are read.
        assertTrue(Flow.waitUntil {
            (selector.supportFragmentManager.fragments.lastOrNull() as? DialogFragment)?.also { dialog = it }?.dialog?.isShowing == true
        })
        val box = dialog.dialog.window!!.decorView
        assertTrue(Host.viewWithText(box, selector.getString(R.string.dialog_bind_mobile_no_qq_title)) != null)
        Host.viewWithText(box, selector.getString(R.string.continue_binding))!!.performClick()
        assertEquals(MainActivity::class.java.name, Flow.started(selector)!!.component!!.className)
        // The login sent after Continue must carry isCover as the text "true", and the stored
        // binding then points at qq-new.
        assertEquals("true", logins(3).last().fields["isCover"])
        assertEquals("qq-new", server.store.userByPhone("13700000004")!!.social["qq"])
    }

    @Test
    fun weChatReplyReachesWXEntryActivityAndItsUserInfoLogsIn() {
        // WeChat "installed": the SDK sends the auth request to it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val selector = Flow.start()
        selector.findViewById<android.view.View>(R.id.weixin_login_btn).performClick()
        // The app-wide start list holds the start toward WeChat, and its component names the
        // WeChat package.
        val toWeChat = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.tencent.mm", toWeChat.component!!.packageName)

        // WeChat's answer, sent back through the SDK's own channel to WXEntryActivity.
        val resp = SendAuth.Resp().apply { errCode = 0; code = "wx-code"; state = "wechat_sdk_mprinter" }
        val bundle = android.os.Bundle().also { resp.toBundle(it) }
        // MMessageActV2.send turns the bundle into an intent for the app's package, and
        // Robolectric records it as a started activity.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(RuntimeEnvironment.getApplication(), MMessageActV2.Args().apply {
            targetPkgName = selector.packageName; this.bundle = bundle; content = "weixin://sendresp?appid=YOUR_WEIXIN_APP_ID"
        })
        val reply: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The reply is delivered by building WXEntryActivity from the recorded intent.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, reply).setup().get()
        // It asks api.weixin.qq.com for the token, which this machine can't reach: it ends there.
        assertTrue(Flow.waitUntil(20_000) { entry.isFinishing })

        // What WXEntryActivity stores from WeChat's user info starts the server login (type 2).
        App.instance.preferences.put("weixin_info", """{"openid":"wx-o","unionid":"wx-u","nickname":"Wei","sex":2}""")
        // This WeChat account is new to the server, so Flow.next waits for the bind screen that
        // the type-2 login leads to.
        assertEquals(selector.getString(R.string.bind_via_mobile), Flow.next(selector).activity.findViewById<TextView>(R.id.tv_title).text)
        // The wechat field must carry the unionid, wx-u, not the openid.
        assertTrue(logins(2).last().fields["wechat"]!!.contains("wx-u"))
    }

    @Test
    fun weiboLoginOfABoundAccountOpensMain() {
        // wb-1 is bound to this phone beforehand, so the login finds an existing account and needs
        // no bind screen.
        synchronized(server.lock) { server.userByPhoneOrNew("13700000005").social["weibo"] = "wb-1" }
        SsoHandler.authorizeResult = Oauth2AccessToken("wb-1", "wb-token", "wb-refresh", 3600)
        val selector = Flow.start()
        selector.findViewById<android.view.View>(R.id.weibo_login_btn).performClick()
        // The listener asks api.weibo.com for the user, which this machine can't reach: no login yet.
        Flow.waitUntil(3000) { false }
        assertTrue(logins(4).isEmpty())

        // What the listener stores from Weibo's user info (with the token as "auth") logs in.
        App.instance.preferences.put("weibo_info", """{"idstr":"wb-1","screen_name":"Bo","auth":{"uid":"wb-1"}}""")
        // Flow.started waits for the main screen that the stored weibo_info leads to.
        assertEquals(MainActivity::class.java.name, Flow.started(selector)!!.component!!.className)
        // The stored token and the in-memory token must match after the login.
        assertEquals(App.instance.preferences.getString("user_token_string", ""), App.instance.USER_TOKEN)
    }
}
