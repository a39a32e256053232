/*
 * Robolectric tests of the app's start. One stub server serves the whole class, and its URL is
 * published as a system property before any test runs. The routing tests launch BannerActivity as
 * the launcher would and read which screen it starts; the stored login flag decides the route. The
 * language tests check the constants and locale that follow from the resource qualifiers.
 */
package com.landarix.mprinter

import android.Manifest
import android.content.Intent
import com.landarix.mprinter.ui.BannerActivity
import com.landarix.mprinter.ui.MainActivity
import com.landarix.mprinter.ui.login.PlatformSelectorActivity
import com.landarix.mprinter.utils.AppLanguageHelper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.host.Host
import stub.server.StubServer
import java.util.Locale

/** The start: App (its language branch), then the launcher BannerActivity, which routes by the stored login flag. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            // One server for the whole class. Its baseUrl goes into the mprinter.api.url property
            // before any test builds the app.
            server = StubServer().apply { start() }
            System.setProperty("mprinter.api.url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    private fun launch(): BannerActivity {
        // Granted before setup, so the launch runs as if the user had already given storage
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(BannerActivity::class.java, intent).setup().get()
    }

    /** Waits out the banner's countdown and returns the screen it opened. */
    private fun nextScreen(banner: BannerActivity): String {
        // Up to 20 rounds of a 500 ms Host.idle plus a 100 ms real sleep. The first started
        // activity ends the wait; "none" after all rounds makes the assertion fail with a readable
        // value.
        repeat(20) {
            Host.idle(500)
            // The return leaves nextScreen from inside the lambda as soon as one start is seen. A
            // started intent with no component would throw on !!.
            shadowOf(banner).nextStartedActivity?.let { return it.component!!.className }
            Thread.sleep(100)
        }
        return "none"
    }

    @Test
    fun launcherOpensSignInWhenNotLoggedIn() {
        assertEquals(PlatformSelectorActivity::class.java.name, nextScreen(launch()))
    }

    @Test
    fun englishResourcesMakeTheInternationalBuild() {
        // With no language qualifier, the default resources apply, and they must give English and
        // the international build.
        assertTrue(Constant.IS_INTERNATIONAL)
        assertEquals(Locale.ENGLISH, AppLanguageHelper.currentLocale)
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun traditionalChineseResourcesMakeTheTwBuild() {
        assertFalse(Constant.IS_INTERNATIONAL)
        assertEquals("tw", Constant.LANGUAGE)
        assertEquals(Locale.TAIWAN, AppLanguageHelper.currentLocale)
    }

    @Test
    fun launcherOpensMainScreenWhenLoggedIn() {
        // Set on the app built for this test, before the launch. Robolectric makes a new app per
        // test, so launcherOpensSignInWhenNotLoggedIn still sees the flag unset.
        App.instance.preferences.edit().putBoolean("app_is_logined", true).apply()
        assertEquals(MainActivity::class.java.name, nextScreen(launch()))
    }
}
