/*
 * Drives the question-bank screens under Robolectric against a stub HTTP server. Each test checks
 * two things: what the screens show, and the exact fields the app sent
 * (`server.requestsTo(path).last().fields`). One server per class is started before any test, and
 * its base URL goes into the `mprinter.api.url` system property. The helpers build on each other:
 * `openBank` signs in and reaches the bank, `chooseStage` works on that screen, and
 * `openSeniorMaths` opens the filter from it. Later tests reuse requests recorded by earlier
 * steps, so they compare counts or the last entry rather than absolute positions.
 */
package com.landarix.mprinter.qbank

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.landarix.mprinter.R
import com.landarix.mprinter.qbank.Bank.clickRow
import com.landarix.mprinter.qbank.Bank.rowWith
import com.landarix.mprinter.qbank.Bank.settle
import com.landarix.mprinter.ui.encyclopedia.filter.SubjectFilterActivity
import com.landarix.mprinter.ui.encyclopedia.filter.TeachingMaterialActivity
import com.landarix.mprinter.ui.encyclopedia.result.SubjectDetailActivity
import com.landarix.mprinter.ui.encyclopedia.result.SubjectFilterResultActivity
import com.landarix.mprinter.ui.encyclopedia.result.SubjectSameTypeResultActivity
import com.landarix.mprinter.widget.FavoriteButton
import com.landarix.qyapi.QYAPI
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stub.host.Host
import stub.printer.StandInPrinter
import stub.server.StubServer
import java.io.File

/** E1 browse and filter the question bank, E2 results, similar, answer, collect, print; their rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class QuestionBankTest {
    companion object {
        lateinit var server: StubServer
        /**
         * Starts the server first, because the property is filled from `server.baseUrl`, which
         * exists only once the server is running.
         */
        @BeforeClass @JvmStatic fun up() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    /**
     * A missing view or a null text ends the test with an exception rather than returning an empty
     * string.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Home → "Question bank" (the English build asks first) → EncyclopediaActivity. */
    private fun openBank(): Activity {
        // Signs in on the class's server before building the main screen, so the bank opens as a
        // signed-in user.
        Bank.login(server)
        val main = Bank.main()
        main.findViewById<View>(R.id.true_subject_encyclopedia_btn).performClick(); settle(2)
        // The English build shows a notice before the bank, and this taps its `look_first` button.
        // `Host.next(main)!!` then fails the test if no screen was started.
        Bank.clickInDialog(main.getString(R.string.look_first))
        return Host.next(main)!!.also { settle(30) }
    }

    /**
     * Opens the stage picker from `ly_right`, taps the row whose text matches `name` and confirms.
     * `rowWith` must find that row, so `name` has to be one of the picker's labels.
     */
    private fun chooseStage(bank: Activity, name: String) {
        bank.findViewById<View>(R.id.ly_right).performClick(); settle(10)
        val d = Bank.dialog()
        d.findViewById<RecyclerView>(R.id.recyclerView).run { clickRow(rowWith(name)) }
        d.findViewById<View>(R.id.btn_confirm).performClick(); settle(20)
    }

    /** The bank → senior maths → SubjectFilterActivity. */
    private fun openSeniorMaths(bank: Activity): Activity {
        // Taps the maths row in the subject list of whichever stage is current; callers set the
        // senior stage first or rely on it being the default.
        bank.findViewById<RecyclerView>(R.id.recyclerView).run { clickRow(rowWith("数学")) }
        settle(10)
        return Host.next(bank)!!.also { settle(30) }
    }

    /**
     * Each ViewPager page holds its own RecyclerView, so page 0 is the chapter tree and page 1 the
     * exam-point tree, following the tab order.
     */
    private fun pageList(a: Activity, page: Int) =
        a.findViewById<ViewGroup>(R.id.mViewPager).getChildAt(page).findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun e1BrowseStagesPickSubjectFilterByChapterTextbookExamPointAndAttributes() {
        val bank = openBank()
        // The senior stage is the one selected when the bank first opens.
        assertEquals("高中", text(bank, R.id.tv_right_title))
        chooseStage(bank, "初中")
        assertEquals("初中", text(bank, R.id.tv_right_title))
        // The junior stage lists four subjects; the count comes from the stub's data.
        assertEquals(4, bank.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        chooseStage(bank, "高中")
        Host.shot(bank, Bank.screens, "e1-bank")
        val filter = openSeniorMaths(bank)
        assertTrue(filter is SubjectFilterActivity)
        // The map must match exactly, so an extra, missing or changed field fails the test,
        // including the empty `gid`.
        assertEquals(mapOf("sid" to "3", "uid" to "302", "gid" to ""), server.requestsTo("edu/v1/suei").last().fields)

        // attributes: question type "single choice"
        filter.findViewById<View>(R.id.ly_right).performClick(); settle(10)
        val attrs = Bank.dialog()
        // Choosing an attribute here is what makes `valuesStr` start with `t1` in the searches
        // further down.
        attrs.findViewById<RecyclerView>(R.id.recyclerView).run { clickRow(rowWith("单选题")) }
        attrs.findViewById<View>(R.id.btn_confirm).performClick(); settle(5)

        // switch textbook, then a chapter's leaf
        filter.findViewById<View>(R.id.tv_switch_book).performClick(); settle(2)
        val books = Host.next(filter)!!.also { settle(20) } as TeachingMaterialActivity
        // Two taps, publisher then volume. The activity finishes itself after the volume, which
        // the next line checks before the filter reloads.
        books.findViewById<RecyclerView>(R.id.recyclerView).run { clickRow(rowWith("人教A版")); clickRow(rowWith("必修第一册")) }
        assertTrue(books.isFinishing)
        settle(20)
        // After the switch, the chapter tree is fetched again for the chosen book.
        assertEquals("b302-1", server.requestsTo("edu/v1/qbcs").last().fields["bid"])
        // Three levels down to a leaf; only tapping the leaf starts the result screen taken by
        // `Host.next` below.
        pageList(filter, 0).run { clickRow(rowWith("第一章 集合与常用逻辑用语")); clickRow(rowWith("1.3 集合的基本运算")); clickRow(rowWith("并集与交集")) }
        Host.shot(filter, Bank.screens, "e1-chapters")
        val byChapter = Host.next(filter)!!.also { settle(30) }
        val sent = server.requestsTo("edu/v2/sch").last().fields
        // A chapter search carries the leaf id and the book id, with `no` left empty.
        assertEquals("c302-1-1-2-1", sent["bcid"]); assertEquals("b302-1", sent["bid"]); assertEquals("", sent["no"])
        assertEquals("t1", sent["valuesStr"]!!.split(",")[0])
        // One result comes back, so the title reads "about 1 result".
        assertEquals("获得约1条结果", text(byChapter, R.id.tv_title))

        // exam points tab
        filter.findViewById<TabLayout>(R.id.mTabLayout).getTabAt(1)!!.select(); settle(20)
        // The second tab's tree is walked the same way, but the leaf now gives `no` and leaves
        // `bcid` empty. The two ways of choosing exclude each other, while the attribute from the
        // dialog is kept.
        pageList(filter, 1).run { clickRow(rowWith("集合")); clickRow(rowWith("集合的运算")); clickRow(rowWith("交集与并集")) }
        Host.next(filter)!!.also { settle(30) }
        val byPoint = server.requestsTo("edu/v2/sch").last().fields
        assertEquals("010201", byPoint["no"]); assertEquals("", byPoint["bcid"]); assertEquals("t1", byPoint["valuesStr"]!!.split(",")[0])
    }

    @Test
    fun e2ResultsSimilarAnswerCollectAndPrintUpToTheWebViewSnapshot() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The printer's directory is wiped and recreated, so the test starts with no earlier jobs.
        val printer = StandInPrinter(File(Host.top, "app/target/stand-in-printer/qbank").apply { deleteRecursively(); mkdirs() }).install()
        QYAPI.getInstance().connect(printer.address)
        val filter = openSeniorMaths(openBank())
        pageList(filter, 0).run { clickRow(rowWith("第一章 集合与常用逻辑用语")); clickRow(rowWith("1.3 集合的基本运算")); clickRow(rowWith("补集")) }
        val results = Host.next(filter)!!.also { settle(30) } as SubjectFilterResultActivity
        val list = results.findViewById<RecyclerView>(R.id.recyclerView)
        // The complement leaf has exactly one question, so row 0 is the only row.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView

        // collect, then un-collect
        row.findViewById<View>(R.id.view_favorite).performClick(); settle(10)
        // One tap checks the favourite and relabels the action as cancel.
        assertTrue(row.findViewById<FavoriteButton>(R.id.view_favorite).isChecked)
        assertEquals(results.getString(R.string.cancel_collection), row.findViewById<TextView>(R.id.tv_action_favorites).text.toString())
        Host.shot(results, Bank.screens, "e2-results")
        row.findViewById<View>(R.id.view_favorite).performClick(); settle(10)
        assertTrue(!row.findViewById<FavoriteButton>(R.id.view_favorite).isChecked)
        // Two requests, one per toggle; both collect and un-collect use the same endpoint.
        assertEquals(2, server.requestsTo("edu/v1/c").size)

        row.findViewById<View>(R.id.tv_action_same).performClick()
        val same = Host.next(results)!!.also { settle(30) }
        assertTrue(same is SubjectSameTypeResultActivity)
        // Opening the similar-questions screen sends exactly one request.
        assertEquals(1, server.requestsTo("edu/v1/qsq").size)
        row.findViewById<View>(R.id.tv_action_result).performClick()
        val detail = Host.next(results)!!.also { settle(30) }
        assertTrue(detail is SubjectDetailActivity)
        // The print button in the detail's title bar is shown; it is tapped further down.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.iv_right).visibility)

        // print: the hidden WebView loads the question; Robolectric runs no script, so the test
        // answers the page's callbacks (initPage, then getContentHeight = 500 px).
        val web = results.findViewById<WebView>(R.id.printWebView)
        // Fires the page-load callbacks of the client set on the print WebView before printing
        // starts.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        row.findViewById<View>(R.id.tv_action_print).performClick(); settle(10)
        // Checks only that markup was loaded, not its content.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<"))
        assertEquals("javascript:initPage()", shadowOf(web).lastEvaluatedJavascript)
        // Answering `initPage` with "null" is what makes the screen ask next for the content
        // height.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null"); settle(2)
        assertEquals("javascript:getContentHeight()", shadowOf(web).lastEvaluatedJavascript)
        // The 500 px reply is what the print dialog sizes its expected length from.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("500"); settle(2)
        val print = Bank.dialog()
        // With a 500 px content height the dialog shows 0.06 m.
        assertEquals("0.06m", print.findViewById<TextView>(R.id.tv_expected_length_c).text.toString())
        // The default (vertical) direction lays the page out upright, setCompose('1') ('0' is sideways);
        // the screens log the script under "xxx" (the WebView shadow keeps only the last one).
        assertEquals("javascript:setCompose('1')", ShadowLog.getLogsForTag("xxx").last().msg)
        // The same on the detail screen's print.
        detail.findViewById<View>(R.id.iv_right).performClick(); settle(5)
        // Exactly two matching log lines: one from the results screen and one from the detail
        // screen.
        assertEquals(2, ShadowLog.getLogsForTag("xxx").count { it.msg == "javascript:setCompose('1')" })
        // Confirming draws the WebView into a 384-px bitmap of its measured height; Robolectric's
        // WebView has no content and measures 0 px, so the run stops here.
    }

    @Test
    fun pagingLoadsTheNextPageAndStopsAfterTheLast() {
        // Opens the results screen directly, with only a subject in its `map` extra, skipping the
        // bank and filter.
        Bank.login(server)
        val intent = Intent().putExtra("map", "{\"subjectId\":\"302\"}")
        val results = Robolectric.buildActivity(SubjectFilterResultActivity::class.java, intent).setup().get()
        settle(30)
        val list = results.findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds 10 questions.
        assertEquals(10, list.adapter!!.itemCount)
        val refresh = results.findViewById<com.scwang.smartrefresh.layout.SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoLoadMore(); settle(40)
        // 10 + 2 = 12: the second page brings the last 2, and the requests carry "1" then "2".
        assertEquals(12, list.adapter!!.itemCount)
        assertEquals(listOf("1", "2"), server.requestsTo("edu/v2/sch").map { it.fields["pi"] }.takeLast(2))
        val before = server.requestsTo("edu/v2/sch").size
        refresh.autoLoadMore(); settle(40)
        // Loading more after the last page sends nothing, so the request count stays the same.
        assertEquals(before, server.requestsTo("edu/v2/sch").size)
        refresh.autoRefresh(); settle(40)
        // Refreshing starts again from the first page.
        assertEquals("1", server.requestsTo("edu/v2/sch").last().fields["pi"])
    }

    @Test
    fun requestLimitAndServerErrorShowTheirLayouts() {
        Bank.login(server)
        // Every request from here is refused as over the limit until `resetRequestLimit`. The
        // `finally` resets it even when an assertion fails, so later steps and tests are not
        // blocked.
        server.exhaustRequestLimit()
        try {
            val intent = Intent().putExtra("map", "{\"subjectId\":\"302\"}")
            val results = Robolectric.buildActivity(SubjectFilterResultActivity::class.java, intent).setup().get()
            settle(30)
            assertEquals(View.VISIBLE, results.findViewById<View>(R.id.layout_empty).visibility)
            assertEquals(results.getString(R.string.request_limit), text(results, R.id.tv_empty))
        } finally { server.resetRequestLimit() }
        // From now on the stub answers the subject list with this status, and the bank shows the
        // server-unavailable layout instead of its list.
        server.injectStatus("edu/v1/ues", 5010)
        val bank = openBank()
        assertEquals(View.VISIBLE, bank.findViewById<View>(R.id.layout_empty).visibility)
        assertEquals(bank.getString(R.string.the_server_is_temporarily_unavailable), text(bank, R.id.tv_empty))
    }
}
