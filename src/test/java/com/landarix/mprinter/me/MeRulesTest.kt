/*
 * Checks small rules behind the Me tab and the profile without a server. It covers how the stored
 * lang_index maps to a locale and a label. It also covers how the nickname and signature screens
 * cut prefilled text and count characters, and how cache sizes are written as text. The text
 * screens are built as BackAbleActivity hosting the fragment, with the fragment's own newBundle as
 * arguments.
 */
package com.landarix.mprinter.me

import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.TextView
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.user.NicknameFragment
import com.landarix.mprinter.ui.user.SignatureFragment
import com.landarix.mprinter.utils.AppLanguageHelper
import com.landarix.mprinter.utils.FileCacheUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

/** The rules under the Me tab and the profile: language index → locale, text limits, cache size text. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
class MeRulesTest {
    /**
     * The Robolectric application, whose default preferences hold lang_index for the helper to
     * read.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun languageIndexPicksTheLocaleAndLabel() {
        val expected = listOf(Locale.getDefault(), Locale.CHINA, Locale.TAIWAN, Locale.ENGLISH, Locale.CHINA)
        val labels = listOf(R.string.language_auto, R.string.language_cn, R.string.language_traditional, R.string.language_en, R.string.language_en)
        for (index in 0..4) {
            // Each index from 0 to 4 is stored and both helper results are checked; index 3, for
            // example, must give Locale.ENGLISH and the language_en label.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("lang_index", index).commit()
            assertEquals("index $index", expected[index], AppLanguageHelper.getSetLanguageLocale(app))
            assertEquals("index $index", app.getString(labels[index]), AppLanguageHelper.getSelectLanguage(app))
        }
    }

    /** Opens [fragment]'s screen with [text] prefilled (as PersonalFragment does) and returns the field and counter. */
    private fun screen(fragment: Class<*>, args: android.os.Bundle, field: Int): Pair<EditText, TextView> {
        @Suppress("UNCHECKED_CAST")
        val intent = BackAbleActivity.newIntent(fragment as Class<android.support.v4.app.Fragment>, args)
        // setup runs create, start and resume, so the fragment's views exist when they are looked
        // up.
        val a = Robolectric.buildActivity(BackAbleActivity::class.java, intent).setup().get()
        return a.findViewById<EditText>(field) to a.findViewById(R.id.count_tv)
    }

    @Test
    fun nicknameKeeps20AndSignature30Characters() {
        val (name, nameCount) = screen(NicknameFragment::class.java, NicknameFragment.newBundle("x".repeat(25)), R.id.nickname_et)
        // 25 characters come in, only 20 stay, and the counter shows length over limit, 20/20.
        assertEquals("x".repeat(20), name.text.toString())
        assertEquals("20/20", nameCount.text.toString())
        name.setText("")
        // An empty nickname disables the save button.
        assertFalse(name.rootView.findViewById<TextView>(R.id.save_btn).isEnabled)

        val (sign, signCount) = screen(SignatureFragment::class.java, SignatureFragment.newBundle("y".repeat(35)), R.id.signature_et)
        // The signature cap is 30: 35 characters in, 30 kept.
        assertEquals("y".repeat(30), sign.text.toString())
        assertEquals("30/30", signCount.text.toString())
    }

    @Test
    fun cacheSizeText() {
        // Worked values: 1023 bytes is under 1 KB and shows 0K, 12.5×1024 bytes shows 12.50KB, and
        // MB and GB also keep two decimals.
        assertEquals("0K", FileCacheUtils.getFormatSize(1023.0))
        assertEquals("12.50KB", FileCacheUtils.getFormatSize(12.5 * 1024))
        assertEquals("3.21MB", FileCacheUtils.getFormatSize(3.21 * 1024 * 1024))
        assertEquals("2.00GB", FileCacheUtils.getFormatSize(2.0 * 1024 * 1024 * 1024))
    }
}
