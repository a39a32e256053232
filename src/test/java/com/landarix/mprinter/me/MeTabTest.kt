/*
 * Checks the Me tab reached from the main screen's Me button. It covers the printed-length row,
 * cache size and clearing, and switching to English with an app restart. It also covers the about,
 * feedback and copy rows and the settings screen. Each test signs in through MeSteps, then
 * openMeTab builds MainActivity and taps rb_user. Rows are SuperTextView items read through
 * rightString, and cache tests first write a junk file so the size starts above zero.
 */
package com.landarix.mprinter.me

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.TextView
import com.allen.library.SuperTextView
import com.blankj.utilcode.util.AppUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.USER_MILEAGE
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.MainActivity
import com.landarix.mprinter.utils.AppLanguageHelper
import com.landarix.mprinter.utils.FileCacheUtils
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.host.Host
import stub.server.StubServer
import java.io.File
import java.util.Locale

/** A5: the Me tab of the "zh" build (UserFragment2), from the main screen's "Me" button. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
class MeTabTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun up() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    private val screens = File(Host.top, "app/target/screens/me")
    private lateinit var main: MainActivity

    @Before
    fun signIn() = MeSteps.signIn(server)

    private fun openMeTab() {
        // Builds a fresh MainActivity each time, so every test sees the preferences its own setup
        // left.
        main = MeSteps.startMain()
        main.findViewById<TextView>(R.id.rb_user).performClick()
        Host.idle(500)
    }

    private fun row(id: Int) = main.findViewById<SuperTextView>(id)

    @Test
    fun printedLengthFollowsTheStoredMileage() {
        openMeTab()
        // With no mileage stored the row shows 0.00m: metres with two decimals.
        assertEquals("0.00m", row(R.id.user_mileage).rightString)
        // What a print adds (PrinterControllerDialog) shows at once.
        PreferenceManager.getDefaultSharedPreferences(main).put(USER_MILEAGE, 3.456f)
        Host.idle(200)
        assertEquals("3.46m", row(R.id.user_mileage).rightString)
        Host.shot(main, screens, "a5-me-tab")
    }

    @Test
    fun clearCacheEmptiesTheCacheFolders() {
        // 5 KB is written before the tab opens, so the size row starts in KB.
        val junk = File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "junk.bin").apply { writeBytes(ByteArray(5 * 1024)) }
        openMeTab()
        val size = row(R.id.cache_stv).rightString
        // The row's text must equal FileCacheUtils' own total.
        assertEquals(FileCacheUtils.getTotalCacheSize(main), size)
        assertTrue(size.endsWith("KB"))
        row(R.id.cache_stv).performClick()
        // After clearing, the row shows 0K, the text FileCacheUtils gives below 1 KB, and the junk
        // file is gone.
        MeSteps.until { row(R.id.cache_stv).rightString == "0K" }
        assertFalse(junk.exists())
        assertEquals(main.getString(R.string.user_clearsuccess), Host.lastToast())
    }

    @Test
    fun englishRestartsTheAppInEnglish() {
        openMeTab()
        // tv_print starts in its zh text; after the restart the same view must read in English.
        assertEquals("打印机未连接", main.findViewById<TextView>(R.id.tv_print).text.toString())
        val languages = MeSteps.open(main, row(R.id.more_lang_stv))
        Host.shot(languages, screens, "a5-languages")
        languages.findViewById<SuperTextView>(R.id.english_stv).performClick()
        languages.findViewById<android.view.View>(R.id.iv_back).performClick()
        // Index 3 is English, the same mapping MeRulesTest pins.
        assertEquals(3, AppLanguageHelper.getSelectLanguageIndex(main))
        val started = shadowOf(languages).peekNextStartedActivity()
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The restart starts MainActivity with NEW_TASK and CLEAR_TASK, so the old task's screens
        // are dropped and a new main screen is built.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
        val restarted = Host.next(languages)!!
        // The rebuilt activity's configuration carries the English locale, and app_lan resolves to
        // en from the English resources.
        assertEquals(Locale.ENGLISH, restarted.resources.configuration.locales[0])
        assertEquals("en", restarted.getString(R.string.app_lan))
        assertEquals("Printer not connected", restarted.findViewById<TextView>(R.id.tv_print).text.toString())
    }

    @Test
    fun aboutFeedbackAndCopiedIds() {
        openMeTab()
        val about = MeSteps.open(main, row(R.id.about_stv))
        assertEquals("V" + AppUtils.getAppVersionName(), about.findViewById<TextView>(R.id.tv_version).text.toString())
        Host.shot(about, screens, "a5-about")

        row(R.id.feedback_stv).performClick()
        // Feedback starts a VIEW intent for a web page; only the action and host are checked.
        val feedback = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, feedback.action)
        assertEquals("h5.youzan.com", feedback.data!!.host)

        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        row(R.id.qq_stv).performClick()
        // Each copy row puts a string resource on the clipboard, my_qq for one and app_name for
        // the other, and a copy-success toast follows.
        assertEquals(main.getString(R.string.my_qq), clipboard.primaryClip!!.getItemAt(0).text.toString())
        row(R.id.wechat_stv).performClick()
        assertEquals(main.getString(R.string.app_name), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(main.getString(R.string.user_copysuccess), Host.lastToast())
    }

    @Test
    fun settingsShowsAndClearsTheCache() {
        File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "junk.bin").writeBytes(ByteArray(3 * 1024))
        openMeTab()
        // The settings screen has its own cache row, filled from the 3 KB junk file, and its own
        // about row.
        val settings = MeSteps.open(main, row(R.id.setting_stv))
        val cache = settings.findViewById<SuperTextView>(R.id.user_cache)
        assertTrue(cache.rightString.endsWith("KB"))
        Host.shot(settings, screens, "a5-settings")
        cache.performClick()
        MeSteps.until { cache.rightString == "0K" }
        val about = MeSteps.open(settings, settings.findViewById(R.id.about_stv))
        assertTrue(about.findViewById<TextView>(R.id.tv_version).text.startsWith("V"))
    }
}
