/*
 * Robolectric tests of ending a session, under Simplified Chinese resources, against one stub
 * server for the class. Each test plants a stored session whose token the server issued, then
 * starts the app as if after a restart. One test logs out through the settings screen and its
 * confirm dialog; the other lets the server answer a home request with 5012. Both must land on the
 * sign-in screen with the login flag cleared. The settings path must also clear the task and make
 * the server drop the token.
 */
package com.landarix.mprinter.account

import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import com.blankj.utilcode.util.Utils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.login.PlatformSelectorActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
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

/** A3: log out from the settings, and the forced logout when a response says the session expired (5012). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
class LogoutTest {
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

    /** utilcode's list of open screens (read by SessionUtils.logout) follows this test's app, not an earlier test's. */
    @Before
    fun trackThisAppsScreens() = Utils.init(RuntimeEnvironment.getApplication())

    /** A session as an earlier run of the app left it: only the stored values, App.USER_TOKEN unset. */
    private fun storedSession(phone: String): String {
        // The token comes from the server's own sign-in, so the server accepts the home requests
        // made with it. The stored user info carries the same phone and token.
        val token = server.signIn(phone)
        App.instance.preferences.put("app_is_logined", true)
        App.instance.preferences.put("user_token_string", token)
        App.instance.preferences.put("user_info_string", """{"userPhone":"$phone","token":"$token"}""")
        return token
    }

    @Test
    fun logoutFromSettingsEndsTheSession() {
        val token = storedSession("13600000006")
        // The stored flag makes the launcher route straight to the main screen, without any
        // sign-in.
        val main = Flow.start()
        // After the restart InitializeService put the stored token back: the home requests carry it.
        assertTrue(Flow.waitUntil { server.requestsTo("user/v1/stationAd").isNotEmpty() })
        // The last stationAd request must carry the planted token, which shows the stored token is
        // in use before the logout.
        assertEquals(token, server.requestsTo("user/v1/stationAd").last().token)

        main.findViewById<View>(R.id.rb_user).performClick()
        // Host.idle(200) lets the tab switch run before setting_stv is tapped.
        Host.idle(200)
        val setting = Flow.tap(main, R.id.setting_stv).activity as FragmentActivity
        Host.shot(setting, Flow.screens, "a3-setting")
        setting.findViewById<View>(R.id.logout_btn).performClick()
        lateinit var dialog: DialogFragment
        // The confirm dialog is held by a child fragment manager of the settings screen's
        // fragments, so the search flattens those. The first DialogFragment found is kept for the
        // tap.
        assertTrue(Flow.waitUntil {
            setting.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<DialogFragment>().firstOrNull()?.also { dialog = it }?.dialog?.isShowing == true
        })
        // Confirm is found by its text in the dialog's window, using the string the screen itself
        // loads.
        Host.viewWithText(dialog.dialog.window!!.decorView, setting.getString(R.string.confirm))!!.performClick()

        val next: Intent = Flow.started(setting)!!
        assertEquals(PlatformSelectorActivity::class.java.name, next.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so that the sign-in screen replaces the whole back
        // stack.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The default of true makes this fail if the key is missing; only a stored false passes.
        assertFalse(App.instance.preferences.getBoolean("app_is_logined", true))
        // The server must no longer hold the token, which shows the logout reached it.
        assertFalse(server.store.state.tokens.containsKey(token))
    }

    @Test
    fun aResponseWithStatus5012LogsOut() {
        storedSession("13600000007")
        // Only stationAd answers 5012, so the expiry comes from the home screen's ad request.
        server.injectStatus("user/v1/stationAd", 5012)
        val main = Flow.start()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // Drains app-wide starts until the sign-in screen appears; intents drained before it are
        // discarded.
        assertTrue(Flow.waitUntil {
            generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == PlatformSelectorActivity::class.java.name }
                ?.also { next = it } != null
        })
        assertTrue(Flow.toasts().contains(main.getString(R.string.the_session_has_expired_please_log_in_again)))
        // The captured start is carried out, so the checks below see the state with the sign-in
        // screen showing.
        Robolectric.buildActivity(PlatformSelectorActivity::class.java, next).setup()
        assertFalse(App.instance.preferences.getBoolean("app_is_logined", true))
        // The in-memory token must be empty, not just the stored flag false.
        assertEquals("", App.instance.USER_TOKEN)
    }
}
