/*
 * Checks the print tools' rules on single screens, each a BackAbleActivity hosting one fragment
 * with no server or printer. HorizontalTextPrintFragment splits text into pages by paper size and
 * font size without losing a character, and moves the overflow once when the user types past a
 * full page. PaperRuleFragment keeps the ruler length between 3 and 400 cm from taps and typed
 * values alike. LuckyFragment refuses a draw in a category 23 hours after the last one and allows
 * it 25 hours after, reading the times from the default preferences.
 */
package com.landarix.mprinter.tools

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import com.landarix.mprinter.R
import com.landarix.mprinter.tools.ToolsPhone.pause
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.print.HorizontalTextPrintFragment
import com.landarix.mprinter.ui.print.LuckyFragment
import com.landarix.mprinter.ui.print.toolbox.PaperRuleFragment
import com.landarix.mprinter.widget.Ruler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The rules the print tools rest on: landscape paging, the ruler's bounds, one fortune a day. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ToolsRulesTest {

    /**
     * Grants write permission, starts BackAbleActivity with the fragment class and its arguments,
     * and idles 300 ms so the fragment has laid out.
     */
    private fun screen(fragment: Class<*>, args: android.os.Bundle? = null): Activity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = BackAbleActivity.newIntent(fragment, args)
        return Robolectric.buildActivity(BackAbleActivity::class.java, intent).setup().get().also { pause(300) }
    }

    @Test
    fun landscapePagesFollowPaperWidthAndFontSize() {
        // 1500 letters cycling through the alphabet starting at 'b' (since 1 % 26 is 1), with no
        // spaces, so the text can only be split by length.
        val text = (1..1500).joinToString("") { ('a' + it % 26).toString() }
        val a = screen(HorizontalTextPrintFragment::class.java, HorizontalTextPrintFragment.newBundle(text))
        val list = a.findViewById<ListView>(R.id.list_view)
        val pages = { list.adapter.count }
        val joined = { (0 until pages()).joinToString("") { list.adapter.getItem(it) as String } }
        val a4 = pages()
        a.findViewById<View>(R.id.a5).performClick()
        val a5 = pages()
        a.findViewById<View>(R.id.kai32).performClick()
        val k32 = pages()
        // A4 must need at least two pages, and each smaller paper (A5, then 32K) must need more
        // pages than the one before.
        assertTrue("A4 $a4, A5 $a5, 32K $k32", a4 in 2 until a5 && a5 < k32)
        // Concatenating the pages must give back the text exactly, so no character is dropped or
        // repeated where a page breaks.
        assertEquals(text, joined())
        a.findViewById<View>(R.id.a4).performClick()
        // Returning to A4 restores the first count, so the pages depend only on the current
        // settings.
        assertEquals(a4, pages())
        a.findViewById<View>(R.id.large).performClick()
        assertTrue(pages() > a4)
        // smaller than 16 sp is not offered: 20 -> 16 -> 16
        a.findViewById<View>(R.id.small).performClick()
        a.findViewById<View>(R.id.small).performClick()
        val smallest = pages()
        a.findViewById<View>(R.id.small).performClick()
        assertEquals(smallest, pages())
        assertTrue(smallest < a4)
        assertEquals(text, joined())
    }

    @Test
    fun typingPastAFullPageMovesTheOverflowOnce() {
        val text = (1..1500).joinToString("") { ('a' + it % 26).toString() }
        val a = screen(HorizontalTextPrintFragment::class.java, HorizontalTextPrintFragment.newBundle(text))
        val list = a.findViewById<ListView>(R.id.list_view)
        val joined = { (0 until list.adapter.count).joinToString("") { list.adapter.getItem(it) as String } }
        // The length of the first page when full, which the expected text below splits at.
        val full = (list.adapter.getItem(0) as String).length
        // the user taps the end of the full first page and types on where the caret is
        list.getChildAt(0).findViewById<EditText>(R.id.edit).apply { requestFocus(); setSelection(length()) }
        for (c in "XY") {
            // The focused editor is looked up again for each character, as focus can move to
            // another page once the first one overflows.
            val typing = a.window.decorView.findFocus() as EditText
            typing.text.insert(typing.selectionStart, c.toString())
            pause(300)
        }
        // "XY" must appear exactly once, right at the old page boundary, with the rest of the text
        // unchanged.
        assertEquals(text.substring(0, full) + "XY" + text.substring(full), joined())
    }

    @Test
    fun rulerLengthStaysWithin3And400Cm() {
        val a = screen(PaperRuleFragment::class.java)
        val length = a.findViewById<EditText>(R.id.length_value)
        val ruler = a.findViewById<Ruler>(R.id.ruler)
        a.findViewById<View>(R.id.reduce).performClick()
        // One tap on reduce from the starting length already reaches the 3 cm minimum.
        assertEquals("3.0", length.text.toString())
        assertEquals(3f, ruler.getValue())
        // 3 cm = 30 mm at 0.12369 mm a dot row, plus the closing row
        assertEquals(244, ruler.cutLengthRuler().height)
        // Forty taps of 10 cm from 3 cm would reach 403, and the length stops at the 400 cm
        // maximum.
        repeat(40) { a.findViewById<View>(R.id.add).performClick() }
        assertEquals("400.0", length.text.toString())
        assertEquals(400f, ruler.getValue())
        // Typed values are clamped into range and shown with one decimal: 1 becomes 3.0, 512
        // becomes 400.0, 25.5 stays, and 12 becomes 12.0.
        for ((typed, kept) in listOf("1" to "3.0", "512" to "400.0", "25.5" to "25.5", "12" to "12.0")) {
            length.setText(typed)
            // A typed value takes effect when the keyboard's Done action is sent.
            length.onEditorAction(EditorInfo.IME_ACTION_DONE)
            assertEquals(kept, length.text.toString())
            assertEquals(kept.toFloat(), ruler.getValue())
        }
        // 12 less a 10 cm step would be 2: one tap on reduce stops at the 3 cm minimum
        a.findViewById<View>(R.id.reduce).performClick()
        assertEquals("3.0", length.text.toString())
        assertEquals(3f, ruler.getValue())
    }

    @Test
    fun oneFortuneADayPerCategory() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        val now = System.currentTimeMillis()
        val hour = 3600_000L
        // The last draw time of each category is stored in milliseconds under its own key.
        prefs.edit().putLong("type_enmo", now - 23 * hour).putLong("type_exam", now - 25 * hour).apply()
        val a = screen(LuckyFragment::class.java)
        val shake = { a.findViewById<View>(R.id.qian_tong).performClick() }
        // emotion was drawn 23 hours ago: refused, nothing stored
        shake()
        assertEquals(now - 23 * hour, prefs.getLong("type_enmo", 0))
        // No animation on the tube means the shake never started.
        assertEquals(null, a.findViewById<View>(R.id.qian_tong).animation)
        // exam was drawn 25 hours ago: a new draw, its time stored
        a.findViewById<RadioButton>(R.id.rb_exam).performClick()
        shake()
        // The new draw stores a time no earlier than the test's start.
        assertTrue(prefs.getLong("type_exam", 0) >= now)
        assertNotEquals(null, a.findViewById<View>(R.id.qian_tong).animation)
    }
}
