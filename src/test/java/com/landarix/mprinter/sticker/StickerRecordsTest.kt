/*
 * Drives the sticker editor through saving a draft, printing a history record, reopening the draft
 * from the record screen and deleting both, checking Room counts after each step. Each step taps
 * views by id, then uses waitFor until the database, the dialog or the list catches up, because
 * saving and printing finish off the main thread. The record screen is a pager of two lists, with
 * drafts on page 0 and history on page 1. list and rows find those lists among the pager's
 * children, and confirm answers the question dialog each delete shows. The second test recreates
 * the record screen and checks that its tab and list survive.
 */
package com.landarix.mprinter.sticker

import android.app.Activity
import stub.host.Host.first
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.landarix.draglayout.DragView
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Record
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.dialog.PrinterControllerDialog
import com.landarix.mprinter.ui.BackAbleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.host.Host

/** T8: a draft and a printed history saved to Room, listed, reopened onto the canvas, deleted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StickerRecordsTest : StickerSteps() {
    /**
     * A getter rather than a stored value, so each use asks AppDatabase for its DAO again.
     * openMain clears that singleton's tables at the start of each test.
     */
    private val dao get() = AppDatabase.getInstance().stickerDao()

    @Test
    fun saveDraftPrintHistoryListReopenDelete() {
        val main = openMain("records")
        val st = openEditor(main)
        st.findViewById<EditText>(R.id.edittext).setText("Shopping list")
        st.findViewById<View>(R.id.btn_select_emoji).performClick()
        // The emoji picker the tap started. It must be fetched before its result is handed back to
        // the editor.
        val emoji = Host.next(st)!!
        waitFor(300)
        // Taps the third cell of the picker's first list. The reopened draft is later expected to
        // hold R.mipmap.people2, so the picker's order fixes this index.
        first<RecyclerView>(emoji.findViewById(R.id.vp))!!.getChildAt(2).findViewById<View>(R.id.image).performClick()
        emoji.findViewById<View>(R.id.tv_confirm).performClick()
        returnResult(st, emoji)

        // the draft button saves a draft (type 0), printing saves history (type 1)
        st.findViewById<View>(R.id.btn_save_draft).performClick()
        // Room queries go through db, off the main thread. The result is compared as a count of
        // draft records, so exactly one must exist.
        assertTrue(waitFor { db { dao.getRecordByType(Record.DRAFT) } == 1 })
        st.findViewById<View>(R.id.iv_right).performClick()
        // The print button opens a PrinterControllerDialog. Its confirm button can only be found
        // once that dialog is the latest one.
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is PrinterControllerDialog })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.print_sure).performClick()
        assertTrue(waitFor(15000) { db { dao.getRecordByType(Record.HISTORY) } == 1 })
        assertTrue(waitFor(15000) { printer.jobs().size == 1 })

        // a fresh editor opens the draft from the record screen with its text and emoji
        st.finish()
        val editor = openEditor(main)
        editor.findViewById<View>(R.id.iv_right_2).performClick()
        val records = Host.next(editor)!!
        // Page 0 of the record screen lists drafts, and its one row is the draft saved above.
        assertTrue(waitFor { list(records, 0)?.childCount == 1 })
        Host.shot(records, screens, "T8-drafts")
        list(records, 0)!!.getChildAt(0).findViewById<View>(R.id.ll_content).performClick()
        returnResult(editor, records)
        val drag = editor.findViewById<DragView>(R.id.drag_view)
        // Only the emoji becomes a moveable item. The typed text goes back into the edit field
        // instead.
        assertTrue(waitFor { drag.moveLayoutCount == 1 })
        assertEquals("Shopping list", editor.findViewById<EditText>(R.id.edittext).text.toString())
        assertEquals(R.mipmap.people2, (drag.moveLayouts[0].tag as Sticker.Emoji).imgResId)
        // saving the reopened draft again updates it: still one draft
        val toasts = ShadowToast.shownToastCount()
        editor.findViewById<View>(R.id.btn_save_draft).performClick()
        assertTrue(waitFor { ShadowToast.shownToastCount() > toasts && Host.lastToast() == editor.getString(R.string.save_draft_successful) })
        // There is still one draft, so saving a reopened draft updates its record instead of
        // inserting a second.
        assertEquals(1, db { dao.getRecordByType(Record.DRAFT) })

        // the history tab lists the print; delete it by its row, then all drafts by the bin
        editor.findViewById<View>(R.id.iv_right_2).performClick()
        val again = Host.next(editor)!!
        again.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        // Setting currentItem starts a scroll that only finishes while the window is drawn, so
        // frames draws it before the history list is read.
        frames(again)
        assertTrue(waitFor { list(again, 1)?.childCount == 1 })
        // The row's own delete button asks for confirmation before the history record is removed.
        list(again, 1)!!.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        confirm(again)
        assertTrue(waitFor { db { dao.getRecordByType(Record.HISTORY) } == 0 })
        again.findViewById<ViewPager>(R.id.view_pager).currentItem = 0
        frames(again)
        // A plain pause: waitFor with no condition runs the app for 300 ms and returns false.
        waitFor(300)
        // On the record screen this button removes every draft, again behind a confirmation
        // dialog.
        again.findViewById<View>(R.id.iv_right).performClick()
        confirm(again)
        assertTrue(waitFor { db { dao.getRecordByType(Record.DRAFT) } == 0 })
        // The draft's emoji rows go with it. The emoji item still on the editor carries the record
        // id, and the DAO returns no emoji for that id.
        assertEquals(0, db { dao.getEmoji((drag.moveLayouts[0].tag as Sticker).recordId) }.size)
    }

    @Test
    fun recordScreenKeepsListingAfterRecreation() {
        val main = openMain("records-recreate")
        val editor = openEditor(main)
        editor.findViewById<EditText>(R.id.edittext).setText("Shopping list")
        editor.findViewById<View>(R.id.btn_save_draft).performClick()
        assertTrue(waitFor { db { dao.getRecordByType(Record.DRAFT) } == 1 })
        editor.findViewById<View>(R.id.iv_right_2).performClick()
        // Built with Robolectric from the intent the editor started, rather than through
        // Host.next, so that the controller can recreate it later.
        val records = Robolectric.buildActivity(BackAbleActivity::class.java, shadowOf(editor).nextStartedActivity).setup()
        // rows counts both tabs, so the single draft gives 1 while the history tab is empty.
        assertTrue(waitFor { rows(records.get()) == 1 })
        records.get().findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        frames(records.get())
        // as on rotation: still the history tab, the draft still listed
        records.recreate()
        // After recreate, get() returns the new activity instance, which must still show page 1
        // and the draft.
        assertTrue(waitFor { rows(records.get()) == 1 })
        assertEquals(1, records.get().findViewById<ViewPager>(R.id.view_pager).currentItem)
    }

    /** The rows the record screen's tabs show. */
    private fun rows(a: Activity): Int {
        val pager = a.findViewById<ViewPager>(R.id.view_pager)
        // Sums the list children over every page the pager has attached. A page without a tempList
        // adds 0.
        return (0 until pager.childCount).sumOf { pager.getChildAt(it).findViewById<RecyclerView>(R.id.tempList)?.childCount ?: 0 }
    }

    private fun list(a: Activity, page: Int): RecyclerView? {
        val pager = a.findViewById<ViewPager>(R.id.view_pager)
        // Picks the attached page whose view belongs to the fragment the adapter gives for that
        // page index. The result is null while that page is not attached, and the callers' waits
        // tolerate this.
        return (0 until pager.childCount).map { pager.getChildAt(it) }
            .firstOrNull { pager.adapter!!.isViewFromObject(it, (pager.adapter as android.support.v4.app.FragmentPagerAdapter).getItem(page)) }
            ?.findViewById(R.id.tempList)
    }

    /** Taps the confirm button of the question dialog that is showing. */
    private fun confirm(a: Activity) {
        val label = a.getString(R.string.confirm)
        // Waits until the latest dialog is showing before its window is searched.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // Searches the dialog's window for views whose text contains the confirm label and taps
        // the first one. first() throws if nothing matches.
        root.findViewsWithText(ArrayList<View>().also { found ->
            root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
            found.first().performClick()
        }, label, View.FIND_VIEWS_WITH_TEXT)
    }
}
