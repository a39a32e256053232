/*
 * Drives the scan-question flow under Robolectric against a local stub server and checks what the
 * app sends and shows. One StubServer is shared by the whole class, and its base URL reaches the
 * app through a system property. setUp resets the phone state and the server's recognition
 * threshold before each test. The helpers chain screens in a fixed order: detail walks from home
 * to the question detail, and changeSubject and save then act on that detail, each returning the
 * activity it ends on. Every wait goes through until, so an assertion runs only after the
 * asynchronous UI or server work has landed.
 */
package com.landarix.mprinter.scan

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import com.blankj.utilcode.util.SPUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.dialog.ModifySubjectDialog
import com.landarix.mprinter.scan.ScanFlow.fragment
import com.landarix.mprinter.scan.ScanFlow.next
import com.landarix.mprinter.scan.ScanFlow.screens
import com.landarix.mprinter.scan.ScanFlow.tap
import com.landarix.mprinter.scan.ScanFlow.until
import com.landarix.mprinter.ui.print.scan.*
import com.landarix.mprinter.utils.DimenUtil
import com.landarix.mprinter.utils.PrintUtil
import com.landarix.qyapi.QYAPI
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stub.host.Host
import stub.server.StubServer
import java.io.File

/** Q1/Q2 rules: changed subject, own labels, original-photo print, print direction, picked and turned photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScanRulesTest {
    companion object {
        lateinit var server: StubServer
        /**
         * Runs once before any test, so every activity created later sees the stub's base URL in
         * the mprinter.api.url property, and all tests share this one server object.
         */
        @BeforeClass @JvmStatic fun startServer() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /** Robolectric's WebView keeps only the last script; this one keeps them all. */
    @Implements(WebView::class)
    class AllScripts : ShadowWebView() {
        /**
         * Holds every script passed to evaluateJavascript, in call order. Each script still goes
         * to the base shadow, so its own last-script tracking keeps working.
         */
        val scripts = mutableListOf<String>()
        @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { scripts += script; super.evaluateJavascript(script, callback) }
    }

    /**
     * The recognition threshold is reset to 4096 bytes each time because detail(false) raises it
     * to Int.MAX_VALUE, and the server outlives a single test.
     */
    @Before fun setUp() { ScanFlow.phone(server); server.recognitionMinBytes = 4096 }

    /**
     * Dialogs open asynchronously, so this waits until the view is shown in the newest dialog
     * before clicking it.
     */
    private fun dialogTap(id: Int) { until { getLatestDialog()?.findViewById<View>(id)?.isShown == true }; getLatestDialog().findViewById<View>(id).performClick() }

    /** A progress spinner (ProgressUtils' HUD) is shown over [a]. */
    private fun spinning(a: Activity) = ShadowDialog.getShownDialogs().any { it.isShowing && (it.context as ContextWrapper).baseContext === a && Host.first<ProgressBar>(it.window!!.decorView) != null }

    /** Home → print type [layout] → shot → crop → next screen; unrecognised: enhance → detail. */
    private fun detail(recognised: Boolean, layout: Int = R.id.searchExamPrintLayout): Activity {
        // No uploaded photo can reach Int.MAX_VALUE bytes, so the stub treats the shot as
        // unrecognised and the flow goes through the enhance screen.
        if (!recognised) server.recognitionMinBytes = Int.MAX_VALUE
        val pt = ScanFlow.openPrintType(ScanFlow.main())
        tap(pt, layout)
        val a = ScanFlow.shootAndCrop(next(pt))
        // On the unrecognised path, this waits for the doodle container to gain a child before
        // tapping onward.
        if (!recognised) until { a.findViewById<ViewGroup>(R.id.doodle_container).childCount > 0 }
        tap(a, R.id.iv_right)
        return next(a)
    }

    /** Detail → Save → confirm (no labels chosen); what the server received. */
    private fun save(d: Activity): stub.server.RecordedRequest {
        tap(d, R.id.ll_save)
        val save = next(d)
        // Waits for the save fragment's mastery list to load before anything is confirmed.
        until { fragment<SaveSubjectFragment>(save).masteryData.isNotEmpty() }
        // The count taken before the tap lets the next wait pick out the new save request. For
        // example, if 2 requests were already recorded, the wait ends at the third.
        val n = server.requestsTo("edu/v1/sq").size
        tap(save, R.id.tv_confirm)
        until { server.requestsTo("edu/v1/sq").size > n }
        return server.requestsTo("edu/v1/sq").last()
    }

    /** The page's subject badge calls quesdetail.modifySubject() (Robolectric's WebView runs no script): pick 初中物理. */
    private fun changeSubject(d: Activity): Activity {
        // Calls the page's JavaScript bridge method directly, as the badge would.
        fragment<QuestionDetailFragment>(d).JavaScriptinterface(d).modifySubject()
        until { getLatestDialog() is ModifySubjectDialog }
        // A short idle lets the subject dialog lay out its options before they are tapped by text.
        Host.idle(300)
        ScanFlow.tapInDialog("初中"); ScanFlow.tapInDialog("物理")
        ScanFlow.shotDialog("q2-modify-subject")
        dialogTap(R.id.iv_confirm)
        // The chosen subject is pushed back into the page as a javascript: URL, read here from the
        // shadow's last loaded URL.
        assertEquals("javascript:setSubject('初中物理')", shadowOf(d.findViewById<WebView>(R.id.wv_content)).lastLoadedUrl)
        return d
    }

    @Test
    fun changedSubjectIsSaved() {
        // The unrecognised save must send sjid 204 for the picked subject, and an empty valuesStr
        // because no labels were chosen.
        val sent = save(changeSubject(detail(false))).fields
        assertEquals(listOf("204", ""), listOf(sent["sjid"], sent["valuesStr"]))
        // A second full flow through detail(true) checks only that the same subject id is sent.
        assertEquals("204", save(changeSubject(detail(true))).fields["sjid"])
    }

    @Test
    fun ownLabelIsRenamedThenDeleted() {
        val d = detail(false)
        tap(d, R.id.ll_save)
        val save = next(d)
        val s = fragment<SaveSubjectFragment>(save)
        // Finds a label's chip by its index in wrongReasonData, which relies on the children of
        // fl_wrong_reason being in the same order as that list.
        fun tag(name: String): View {
            until { s.wrongReasonData.any { it.propertyValueName == name } }
            return save.findViewById<ViewGroup>(R.id.fl_wrong_reason).getChildAt(s.wrongReasonData.indexOfFirst { it.propertyValueName == name })
        }
        // Types the new name into the input dialog and confirms it with btn_modify. The idle gives
        // the dialog time to show first.
        fun input(text: String) { Host.idle(300); getLatestDialog().findViewById<EditText>(R.id.et_input).setText(text); dialogTap(R.id.btn_modify) }
        until { s.wrongReasonData.size > 1 }
        // Clicks the chip matching the list's last entry, then names the new label Slip.
        // tag("Slip") waits until that label appears in the list.
        tag(s.wrongReasonData.last().propertyValueName!!).performClick()
        input("Slip")
        tag("Slip")
        // Without the server, renaming and deleting each end with the network toast and no spinner.
        server.stop()
        try {
            // Two steps run against the stopped server, a rename to Typo and then a delete. The
            // toast record is reset before each one, so the wait can only match a toast raised by
            // that step.
            for (step in listOf({ dialogTap(R.id.tv_editer); input("Typo") }, { dialogTap(R.id.tv_delete) })) {
                ShadowToast.reset()
                tag("Slip").performLongClick()
                step()
                until { Host.lastToast() == save.getString(R.string.network_error) && !spinning(save) }
            }
        } finally { server.start() }
        tag("Slip").performLongClick()
        dialogTap(R.id.tv_editer)
        input("Typo")
        // Reads the id the renamed Typo label holds. Both the rename request and the later delete
        // request must carry this same vid.
        val vid = tag("Typo").let { s.wrongReasonData.first { it.propertyValueName == "Typo" }.propertyValueId }
        assertTrue(s.wrongReasonData.none { it.propertyValueName == "Slip" })
        assertEquals(vid, server.requestsTo("edu/v1/sqp").last().fields["vid"])
        tag("Typo").performLongClick()
        dialogTap(R.id.tv_delete)
        until { s.wrongReasonData.none { it.propertyValueName == "Typo" } }
        assertEquals(vid, server.requestsTo("edu/v1/dsqpv").last().fields["vid"])
    }

    /** A refused label list (any status but success) leaves no spinner over the save screen. */
    @Test
    fun refusedLabelListLeavesNoSpinner() {
        val d = detail(false)
        // Counts earlier label-list requests, so the first wait below matches only the request
        // made by this save screen.
        val n = server.requestsTo("edu/v1/sqpl").size
        // The stub answers label-list requests with status 5010.
        server.injectStatus("edu/v1/sqpl", 5010)
        tap(d, R.id.ll_save)
        val save = next(d)
        until { server.requestsTo("edu/v1/sqpl").size > n }
        // Waiting only for the request would pass before the reply is handled. This second wait
        // needs the spinner gone after the refused reply.
        until { !spinning(save) }
    }

    @Test
    fun originalPhotoIsPrintedAndBothPhotosSaved() {
        // A stub printer registered under this test's name. Its jobs() lists what reached it.
        val printer = ScanFlow.printer("ScanRulesTest")
        val d = detail(false, R.id.originalPhotoPrintLayout)
        tap(d, R.id.ll_print)
        dialogTap(R.id.print_sure)
        until { printer.jobs().size == 1 }
        // The save request must carry two file parts, ff and orgFile, in that order.
        assertEquals(listOf("ff", "orgFile"), save(d).files)
        // Disconnects the QYAPI singleton and closes the stub printer, so no connection carries
        // over to the next test.
        QYAPI.getInstance().disconnect(); printer.close()
    }

    /** An unrecognised question's print (PrintUtil.getFixBitmap of its picture, turned upright): 384 dots wide, at most 130 mm, keeping its shape. */
    @Test
    fun tallPhotoIsPrinted384DotsWideAndAtMost130mm() {
        // Writes a solid black JPEG of w x h to external storage, runs its path through
        // PrintUtil.getFixBitmap and decodes the file at the path it returns.
        fun fitted(w: Int, h: Int): Bitmap {
            val photo = File(Environment.getExternalStorageDirectory(), "tall.jpg")
            photo.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return BitmapFactory.decodeFile(PrintUtil.getFixBitmap(photo.path))
        }
        val tall = fitted(3000, 768)
        // The output is always the full 384-dot by 130 mm canvas. For 3000 x 768, the upright
        // picture fitted into 1051 dots of height is 768 × 1051 / 3000 ≈ 269 dots wide, with white
        // around it.
        assertEquals(listOf(384, DimenUtil.mm2Px(130, DimenUtil.EDGE.HEIGHT)), listOf(tall.width, tall.height))
        // 768 x 5000 in 1051 dots high is 161 dots wide, centred on white.
        val taller = fitted(5000, 768)
        // Reads the middle row of the 384-dot canvas. The dark-pixel count may differ from 161 by
        // up to 4, which covers JPEG edge blur.
        val row = IntArray(384).also { taller.getPixels(it, 0, 384, 0, taller.height / 2, 384, 1) }
        assertEquals(161.0, row.count { Color.red(it) < 128 }.toDouble(), 4.0)
    }

    /** Stored, and preset next time; the page is laid out in the chosen direction. Printing (print_sure_c) stops: the WebView snapshot is 0 x 0 under Robolectric. */
    @Test
    @Config(shadows = [AllScripts::class])
    fun printDirectionIsKept() {
        // Presets the vertical direction so that the first print dialog opens with it.
        SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_VERTICAL")
        val printer = ScanFlow.printer("ScanRulesTest-direction")
        val d = detail(true)
        tap(d, R.id.ll_print)
        // Vertical is setCompose('1'), upright; '0' lays the page out sideways.
        assertEquals(listOf("javascript:setCompose('1')"), Shadow.extract<AllScripts>(d.findViewById<WebView>(R.id.wv_print)).scripts.filter { "setCompose" in it })
        dialogTap(R.id.rb_compose_horizontal)
        // Choosing horizontal in the dialog is written to the same key at once.
        assertEquals("PRINT_DIRECTION_HORIZONTAL", SPUtils.getInstance().getString("SP_PRINT_DIRECTION"))
        // Cancelling closes the dialog without printing, then the dialog is opened again.
        dialogTap(R.id.print_cancel_c)
        tap(d, R.id.ll_print)
        Host.idle(300)
        // The reopened dialog presets the stored horizontal choice.
        assertTrue(getLatestDialog().findViewById<RadioButton>(R.id.rb_compose_horizontal).isChecked)
        QYAPI.getInstance().disconnect(); printer.close()
    }

    @Test
    fun pickedPhotoIsTurnedOnTheCropScreen() {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // Puts one page image in the public Pictures folder for the picker to list.
        File(dir, "question.jpg").outputStream().use { ScanFlow.page().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val pt = ScanFlow.openPrintType(ScanFlow.main())
        tap(pt, R.id.searchExamPrintLayout)
        val camera = next(pt)
        tap(camera, R.id.iv_camera_picker)
        val picker = next(camera)
        val grid = picker.findViewById<ViewGroup>(R.id.container)
        // The picker grid shows a check mark once its items load. The click goes to the mark's
        // parent view.
        until { Host.viewWithText(grid, "\u2713") != null }
        (Host.viewWithText(grid, "\u2713")!!.parent as View).performClick()
        tap(picker, R.id.tv_confirm)
        // Hands the picker's result back to the camera activity, which then opens the crop screen.
        Host.returnResult(camera, picker)
        val crop = next(camera)
        val f = fragment<ImageCrop2Fragment>(crop)
        // The page arrives 640 wide. One turn must make it 480 x 640, swapping width and height.
        until { f.bitmap?.width == 640 }
        tap(crop, R.id.wrapper_rotate_by_angle)
        until { f.bitmap?.width == 480 && f.bitmap?.height == 640 }
        Host.shot(crop, screens, "q1-crop-turned")
        tap(crop, R.id.iv_crop_confirm)
        // Confirming the crop must lead to SubjectCheckFragment. Looking the fragment up is the
        // check.
        fragment<SubjectCheckFragment>(next(crop))
    }
}
