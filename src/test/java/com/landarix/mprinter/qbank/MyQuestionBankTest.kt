/*
 * Runs the question-bank pages against a StubServer shared by the class. records creates a photo
 * record and a collected question for a new user. The tests then walk from the home screen into My
 * questions and a subject's management screen. Each test uses its own phone number, so its records
 * stay apart from the other tests' on the shared server. Assertions read both the screens, through
 * Bank's text search, and the form fields of the requests the server received, which pins the
 * paths and field names the app sends.
 */
package com.landarix.mprinter.qbank

import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.landarix.mprinter.R
import com.landarix.mprinter.qbank.Bank.clickRow
import com.landarix.mprinter.qbank.Bank.rowWith
import com.landarix.mprinter.qbank.Bank.settle
import com.landarix.mprinter.ui.management.question.QuestionManagementActivity
import com.landarix.mprinter.ui.encyclopedia.result.SubjectSameTypeResultActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.host.Host
import stub.server.StubServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** M1 my subjects with counts, add and delete one; M2 one subject's photo and collected records; their rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyQuestionBankTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun up() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun down() = server.stop()
    }

    /** Home → "My questions" → MyQuestionFragment. */
    private fun openMyQuestions(): Activity {
        // Bank.main settles before the button is tapped, and 30 settle steps afterwards let the
        // page's requests come back.
        val main = Bank.main()
        main.findViewById<View>(R.id.my_question_btn).performClick()
        return Host.next(main)!!.also { settle(30) }
    }

    /** A photo record with a label (as the scan job saves it) and a collected bank question, in senior maths. */
    private fun records(phone: String): String {
        // The valuesStr k1v1 posted here is the label that the filter and relabel steps later
        // compare against.
        val token = Bank.login(server, phone)
        Bank.post(server, "edu/v1/sq", token, "qid" to "q302003", "sjid" to "302", "isRight" to "1", "valuesStr" to "k1v1")
        Bank.post(server, "edu/v1/c", token, "qid" to "q302001")
        return token
    }

    private fun openMaths(): QuestionManagementActivity {
        val mine = openMyQuestions()
        // The subject row is found by the text the grid shows for it and clicked, which must open
        // QuestionManagementActivity.
        mine.findViewById<RecyclerView>(R.id.recyclerview).run { clickRow(rowWith("数学/2")) }
        return Host.next(mine)!!.also { settle(30) } as QuestionManagementActivity
    }

    /**
     * Each ViewPager child is one tab's page: page 0 holds the photo records and page 1 the
     * collected questions.
     */
    private fun tabList(a: Activity, page: Int) =
        a.findViewById<ViewGroup>(R.id.mViewPager).getChildAt(page).findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun m1SubjectsWithCountsAddAndDeleteOwnSubject() {
        records("13800000011")
        val mine = openMyQuestions()
        val grid = mine.findViewById<RecyclerView>(R.id.recyclerview)
        // rowWith returns a position, so > 0 means the row exists and is not the first, and
        // comparing two positions checks their order in the grid.
        assertTrue(grid.rowWith("数学/2") > 0)
        // each stage's header: its name and second line
        assertTrue(grid.rowWith("高中") < grid.rowWith("数学/2"))
        assertTrue(grid.rowWith(mine.getString(R.string.long_press_edit_subject)) > 0)
        mine.findViewById<View>(R.id.iv_right).performClick()
        // Adding Music through the dialog must send sgid 4 to edu/v1/susj and show a new row with
        // a count of 0.
        mine.findViewById<View>(R.id.tv_subject_add).performClick(); settle(5)
        Bank.dialog().findViewById<EditText>(R.id.et_subject).setText("Music")
        Bank.dialog().findViewById<View>(R.id.iv_confirm).performClick(); settle(30)
        assertEquals("4", server.requestsTo("edu/v1/susj").last().fields["sgid"])
        assertTrue(grid.rowWith("Music/0") > 0)
        Host.shot(mine, Bank.screens, "m1-subjects")

        mine.findViewById<View>(R.id.iv_right).performClick()
        mine.findViewById<View>(R.id.tv_subject_manager).performClick()
        val manage = Host.next(mine)!!.also { settle(30) }
        // Deleting takes a long press on the row in the management screen, then the delete item,
        // then the confirm button of a second dialog.
        manage.findViewById<RecyclerView>(R.id.recyclerview).run { findViewHolderForAdapterPosition(rowWith("Music"))!!.itemView.performLongClick() }
        settle(5)
        Bank.dialog().findViewById<View>(R.id.tv_delete).performClick(); settle(5)
        Bank.dialog().findViewById<View>(R.id.btn_confirm).performClick(); settle(30)
        assertEquals(server.requestsTo("edu/v1/susj").last().fields["name"], "Music")
        assertTrue(server.requestsTo("edu/v1/dusj").isNotEmpty())
        // No laid-out row of the management list may still show Music; rows without a view holder
        // are not searched.
        assertTrue((0 until manage.findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount).none {
            manage.findViewById<RecyclerView>(R.id.recyclerview).findViewHolderForAdapterPosition(it)?.itemView?.let { v -> Bank.findText(v, "Music") } != null })
    }

    @Test
    fun m2PhotoRecordsFilterOpenRelabelDeleteAndCollectedRecords() {
        records("13800000012")
        val subject = openMaths()
        Host.shot(subject, Bank.screens, "m2-records")
        assertEquals(1, tabList(subject, 0).adapter!!.itemCount)

        // filter: last 7 days and "not mastered"
        subject.findViewById<View>(R.id.ly_right).performClick()
        val filter = Host.next(subject)!!.also { settle(30) }
        // Both rows are clicked in the filter screen's list, and the result is handed back to the
        // subject screen with Host.returnResult before settling.
        filter.findViewById<RecyclerView>(R.id.recyclerView).run { clickRow(rowWith("Last 7 days")); clickRow(rowWith("未掌握")) }
        filter.findViewById<View>(R.id.btn_ok).performClick()
        Host.returnResult(subject, filter); settle(30)
        val sent = server.requestsTo("edu/v1/qmqlor").last().fields
        // tr must be two yyyy-MM-dd days joined by a comma, from seven days before today to today,
        // both taken from the device clock.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val weekAgo = Calendar.getInstance().apply { add(Calendar.DATE, -7) }.time
        assertEquals(day.format(weekAgo) + "," + day.format(java.util.Date()), sent["tr"])
        // The first label sent must be the record's own k1v1, and the record must stay in the list
        // after filtering.
        assertEquals("k1v1", sent["valuesStr"]!!.split(",")[0])
        assertEquals(1, tabList(subject, 0).adapter!!.itemCount)

        // open (type 0) → QuestionDetailFragment → save → relabel "understood a little"
        tabList(subject, 0).clickRow(0); settle(20)
        // Opening a photo record asks edu/v1/qdetail with type 0.
        assertEquals("0", server.requestsTo("edu/v1/qdetail").last().fields["type"])
        val detail = Host.next(subject)!!.also { settle(20) }
        detail.findViewById<View>(R.id.ll_save).performClick()
        val save = Host.next(detail)!!.also { settle(30) }
        (save.findViewById<ViewGroup>(R.id.fl_mastery).getChildAt(1)).performClick()
        save.findViewById<View>(R.id.tv_confirm).performClick(); settle(30)
        assertTrue(server.requestsTo("edu/v1/uq").last().fields["valuesStr"]!!.contains("k1v2"))

        // collected tab: answer, then un-collect
        subject.findViewById<ViewPager>(R.id.mViewPager).currentItem = 1; settle(30)
        assertEquals(1, tabList(subject, 1).adapter!!.itemCount)
        Host.shot(subject, Bank.screens, "m2-collected")
        val row = tabList(subject, 1).findViewHolderForAdapterPosition(0)!!.itemView
        // The result action must start some screen. The same-type action must start
        // SubjectSameTypeResultActivity with exactly one more edu/v1/qsq request, counted before
        // the tap.
        row.findViewById<View>(R.id.tv_action_result).performClick(); settle(5)
        assertNotNull(Host.next(subject))
        val asked = server.requestsTo("edu/v1/qsq").size
        row.findViewById<View>(R.id.tv_action_same).performClick(); settle(5)
        assertTrue(Host.next(subject).also { settle(30) } is SubjectSameTypeResultActivity)
        assertEquals(asked + 1, server.requestsTo("edu/v1/qsq").size)
        val collects = server.requestsTo("edu/v1/c").size
        // The favourite view on a collected question sends exactly one more edu/v1/c request,
        // counted before the tap.
        row.findViewById<View>(R.id.view_favorite).performClick(); settle(30)
        assertEquals(collects + 1, server.requestsTo("edu/v1/c").size)
    }

    @Test
    fun deletingTheLastPhotoRecordShowsTheEmptyLayout() {
        records("13800000013")
        val subject = openMaths()
        val list = tabList(subject, 0)
        // The trash view on the only photo record opens a confirm dialog; confirming must make
        // edu/v2/duql the last request, compared with slashes trimmed and in lower case.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.trashBoxView).performClick(); settle(5)
        Bank.dialog().findViewById<View>(R.id.btn_confirm).performClick(); settle(30)
        assertEquals("edu/v2/duql", server.requests.last().path.trim('/').lowercase())
        // With no record left, the adapter is empty and the page shows its empty layout.
        assertEquals(0, list.adapter!!.itemCount)
        val page = subject.findViewById<ViewGroup>(R.id.mViewPager).getChildAt(0)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layout_empty).visibility)
    }
}
