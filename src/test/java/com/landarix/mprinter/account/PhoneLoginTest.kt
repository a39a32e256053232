/*
 * Robolectric tests of phone sign-in. Each test starts from the launcher with no stored session,
 * so the launcher routes to the sign-in screen. The main path picks an area code on a list screen
 * started for a result, reads the code the stub server issued, logs in, and checks the stored
 * session and the in-memory token. The second test checks that codes are refused and that the
 * resend countdown works; the third opens the main screen with no account.
 */
package com.landarix.mprinter.account

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.MainActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.host.Host
import stub.server.StubServer

/** A1: log in by phone and SMS code from the sign-in screen (PlatformSelectorActivity → PhoneAuthFragment). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneLoginTest {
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

    /**
     * A getter, so each use reads the preferences of the app Robolectric built for the running
     * test.
     */
    private val prefs get() = App.instance.preferences

    @Test
    fun phoneLoginWithAreaCodeStoresTheSessionAndOpensMain() {
        val selector = Flow.start()
        val auth = Flow.tap(selector, R.id.sms_login_btn)
        // Area code: AreaListFragment lists getAreaList; pick Hong Kong (+852, 6-10 digits).
        val areas = Flow.tap(auth.activity, R.id.area_code)
        val list = areas.activity.findViewById<RecyclerView>(R.id.recyclerView)
        // More than one row must show before row index 1, the second area in the list, is tapped.
        assertTrue(Flow.waitUntil { list.childCount > 1 })
        Host.shot(areas.activity, Flow.screens, "a1-areas")
        list.getChildAt(1).performClick()
        // The area list finishes itself after the pick. result hands its answer to the phone
        // screen, which then shows +852.
        Flow.result(auth.activity, areas)
        assertEquals("+852", auth.activity.findViewById<TextView>(R.id.area_code).text.toString())

        val code = Flow.enterPhone(auth.activity, server, "51234567")
        Host.shot(auth.activity, Flow.screens, "a1-code")
        // The server must get the area's letter code, HK, in the code field, not the dialling
        // prefix.
        assertEquals("HK", server.requestsTo("user/v1/MrIn/smsCode").last().fields["code"])
        Flow.enterCode(auth.activity, code)
        // The sign-in screen started the phone screen for a result, so that result goes back to it
        // before the main screen starts.
        Flow.result(selector, auth)

        assertEquals(MainActivity::class.java.name, Flow.started(selector)!!.component!!.className)
        // The default is the empty string, so !! holds and a missing token fails isNotEmpty
        // instead.
        val token = prefs.getString("user_token_string", "")!!
        assertTrue(token.isNotEmpty())
        assertEquals(token, App.instance.USER_TOKEN)
        assertTrue(prefs.getBoolean("app_is_logined", false))
        assertTrue(prefs.getString("user_info_string", "")!!.contains("\"userPhone\":\"51234567\""))
        // PhoneAuthFragment logs in, then PlatformSelectorActivity again with the same code.
        assertEquals(2, server.requestsTo("user/v1/MrIn/login").count { it.fields["phone"] == "51234567" })
    }

    @Test
    fun wrongOrExpiredCodeIsRefusedAndAResentCodeLogsIn() {
        val selector = Flow.start()
        val auth = Flow.tap(selector, R.id.sms_login_btn)
        val phone = "13900000002"
        val first = Flow.enterPhone(auth.activity, server, phone)
        val getCode = auth.activity.findViewById<TextView>(R.id.get_code_btn)
        // Right after a code is sent, the resend button is disabled by its countdown.
        assertFalse(getCode.isEnabled)

        // Picks a code that surely differs from the issued one: 111111 if the server issued
        // 000000, and 000000 otherwise.
        Flow.enterCode(auth.activity, if (first == "000000") "111111" else "000000")
        val error = auth.activity.getString(R.string.sms_code_error)
        // shownToasts keeps every toast, so counting 1 and then 2 tells the second refusal apart
        // from the first.
        assertTrue(Flow.waitUntil { Flow.toasts().count { it == error } == 1 })
        server.expireSmsCode(phone)
        // The right code, now expired on the server, must be refused with the same error text.
        Flow.enterCode(auth.activity, first)
        assertTrue(Flow.waitUntil { Flow.toasts().count { it == error } == 2 })
        // The screen stays open after both refusals, so the user can try again.
        assertFalse(auth.activity.isFinishing)

        // The resend button comes back after its 60 s countdown and sends a new code.
        Host.idle(60_000)
        assertTrue(getCode.isEnabled)
        getCode.performClick()
        // The new code must differ from the first one, so the wait fails if the server reissued
        // the same code.
        assertTrue(Flow.waitUntil { server.lastSmsCode(phone) != first })
        Flow.enterCode(auth.activity, server.lastSmsCode(phone)!!)
        Flow.result(selector, auth)
        assertEquals(MainActivity::class.java.name, Flow.started(selector)!!.component!!.className)
    }

    @Test
    fun useWithoutAccountOpensMainLoggedOut() {
        val selector = Flow.start()
        selector.findViewById<TextView>(R.id.off_line_btn).performClick()
        // Read straight from the shadow without waiting, so the start must happen during the
        // click.
        assertEquals(MainActivity::class.java.name, shadowOf(selector).nextStartedActivity.component!!.className)
        // The default of true makes this fail unless a false was actually stored.
        assertFalse(prefs.getBoolean("app_is_logined", true))
        assertEquals("", App.instance.USER_TOKEN)
    }
}
