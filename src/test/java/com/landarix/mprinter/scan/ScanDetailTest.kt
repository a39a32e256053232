package com.landarix.mprinter.scan

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.landarix.mprinter.R
import com.landarix.mprinter.scan.ScanFlow.fragment
import com.landarix.mprinter.scan.ScanFlow.next
import com.landarix.mprinter.scan.ScanFlow.screens
import com.landarix.mprinter.scan.ScanFlow.tap
import com.landarix.mprinter.scan.ScanFlow.until
import com.landarix.mprinter.ui.print.scan.QuestionDetailFragment
import com.landarix.mprinter.ui.print.scan.SaveSubjectFragment
import com.landarix.qyapi.QYAPI
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.printer.StandInPrinter
import stub.server.StubServer

/** Q2: the detail of a photographed question: print it, save it to the wrong-question book with labels. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScanDetailTest {
    companion object {
        lateinit var server: StubServer
        /**
         * Starts the server before setting the property, because the property holds the server's
         * base URL.
         */
        @BeforeClass @JvmStatic fun startServer() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    lateinit var printer: StandInPrinter
    /**
     * `phone` has to run before anything builds an activity, since it signs the user in and marks
     * the first-run guides as seen.
     */
    @Before fun setUp() { ScanFlow.phone(server); printer = ScanFlow.printer("ScanDetailTest") }
    /**
     * Disconnects before closing the printer, so no connection is left pointing at a closed
     * printer.
     */
    @After fun tearDown() { QYAPI.getInstance().disconnect(); printer.close() }

    /** An unrecognised photo's detail (the enhanced photo is the question). */
    private fun photoDetail(): android.app.Activity {
        // With the stub's recognition threshold at `Int.MAX_VALUE`, no photo is recognised and the
        // flow goes to the enhance screen.
        server.recognitionMinBytes = Int.MAX_VALUE
        val type = ScanFlow.openPrintType(ScanFlow.main())
        tap(type, R.id.searchExamPrintLayout)
        val enhance = ScanFlow.shootAndCrop(next(type))
        // The enhance screen adds its doodle view only after processing, so the test waits for it
        // before tapping next.
        until { enhance.findViewById<ViewGroup>(R.id.doodle_container).childCount > 0 }
        tap(enhance, R.id.iv_right)
        // `fragment` throws unless the detail screen holds a `QuestionDetailFragment`, so the call
        // doubles as a check.
        return next(enhance).also { fragment<QuestionDetailFragment>(it) }
    }

    @Test
    fun printPhotoThenSaveWithLabels() {
        val detail = photoDetail()
        tap(detail, R.id.ll_print)
        // The print dialog appears asynchronously; waiting for its `print_sure` button ensures the
        // click lands on the right dialog.
        until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.print_sure) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.print_sure).performClick()
        until { printer.jobs().size == 1 }
        // Re-edit goes back to the crop screen that is still below, with its photo (it is singleTask).
        tap(detail, R.id.ll_reedit)
        // `nextStartedActivity` takes the intent off Robolectric's queue without building the
        // screen. The checks go only to its target class and its manifest launch mode.
        val crop = org.robolectric.Shadows.shadowOf(detail).nextStartedActivity.component!!
        assertEquals(com.landarix.mprinter.ui.print.scan.ImageCrop2Activity::class.java.name, crop.className)
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, detail.packageManager.getActivityInfo(crop, 0).launchMode)

        tap(detail, R.id.ll_save)
        val save = next(detail)
        val f = fragment<SaveSubjectFragment>(save)
        // Both label lists load from the server, and the reasons list must hold more than one
        // entry before the test uses its last child.
        until { f.masteryData.isNotEmpty() && f.wrongReasonData.size > 1 }
        // A new wrong-reason label: the last tag opens the input dialog.
        val reasons = save.findViewById<ViewGroup>(R.id.fl_wrong_reason)
        // The last child of the reasons layout is the tag that opens the input dialog.
        reasons.getChildAt(reasons.childCount - 1).performClick()
        Host.idle(300)
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.et_input).setText("Slip")
        input.findViewById<View>(R.id.btn_modify).performClick()
        // The new label is kept only once it shows up in `wrongReasonData`.
        until { f.wrongReasonData.any { it.propertyValueName == "Slip" } }
        Host.shot(save, screens, "q2-save-labels")
        // Choose the first mastery value and the new reason, then save.
        save.findViewById<ViewGroup>(R.id.fl_mastery).getChildAt(0).performClick()
        val slip = f.wrongReasonData.indexOfFirst { it.propertyValueName == "Slip" }
        // The same index is used for the data list and the view children, so this relies on the
        // tags being laid out one per entry, in order.
        reasons.getChildAt(slip).performClick()
        tap(save, R.id.tv_confirm)
        until { server.requestsTo("edu/v1/sq").isNotEmpty() }
        val sent = server.requestsTo("edu/v1/sq").last().fields
        // `valuesStr` lists the mastery id first and the reason id second, joined by a comma.
        assertEquals("${f.masteryData[0].propertyValueId},${f.wrongReasonData[slip].propertyValueId}", sent["valuesStr"])
        Host.shot(save, screens, "q2-saved")
    }
}
