/*
 * Photographs a question, crops it and follows the screen chosen by the stub's recognition answer.
 * Three paths are tested: recognised leads to the subject check, unrecognised or over the daily
 * limit leads to the binarised enhance screen, and a failing server leaves the user on the crop
 * screen. Before each test the phone is set up and the recognition threshold reset to 4096. Tests
 * that change the stub's limit or status put it back, or set it up themselves.
 */
package com.landarix.mprinter.scan

import android.graphics.Color
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.print.scan.ImageEnhanceFragment
import com.landarix.mprinter.ui.print.scan.QuestionDetailFragment
import com.landarix.mprinter.ui.print.scan.SubjectCheckFragment
import cn.hzw.doodle.DoodleView
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.host.Host
import stub.server.StubServer
import com.landarix.mprinter.scan.ScanFlow.fragment
import com.landarix.mprinter.scan.ScanFlow.next
import com.landarix.mprinter.scan.ScanFlow.screens
import com.landarix.mprinter.scan.ScanFlow.tap

/** Q1: photograph a question, crop it, have it recognised (or not), reach the question's detail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScanQuestionTest {
    companion object {
        lateinit var server: StubServer
        /**
         * The server must be started before its base URL is read into the property.
         */
        @BeforeClass @JvmStatic fun startServer() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    /**
     * The stub's threshold goes back to 4096 before every test; the first test expects the shot
     * page to be recognised under it.
     */
    @Before fun setUp() { ScanFlow.phone(server); server.recognitionMinBytes = 4096 }

    @Test
    fun shootCropRecogniseThenDetail() {
        val type = ScanFlow.openPrintType(ScanFlow.main())
        tap(type, R.id.searchExamPrintLayout)
        val camera = next(type)
        Host.shot(camera, screens, "q1-camera")
        // The count is taken before shooting, so the check below sees exactly one upload added by
        // this crop, whatever earlier tests sent.
        val uploads = server.requestsTo("edu/v1/ocrQues").size
        val check = ScanFlow.shootAndCrop(camera)
        // Throws unless the recognised crop led to a subject-check screen.
        fragment<SubjectCheckFragment>(check)
        assertEquals(uploads + 1, server.requestsTo("edu/v1/ocrQues").size)
        Host.shot(check, screens, "q1-recognised")
        tap(check, R.id.iv_right)
        val detail = next(check)
        fragment<QuestionDetailFragment>(detail)
        Host.shot(detail, screens, "q1-detail")
    }

    /** A photo the server can't recognise (5033) goes to the enhance screen, binarised by Sauvola. */
    @Test
    fun unrecognisedPhotoIsEnhancedThenDetail() {
        server.recognitionMinBytes = Int.MAX_VALUE
        // a new account, which has picked no stage or subject yet
        App.instance.preferences.edit().putString("user_token_string", server.signIn("13800000031")).apply()
        val type = ScanFlow.openPrintType(ScanFlow.main())
        tap(type, R.id.searchExamPrintLayout)
        val enhance = ScanFlow.shootAndCrop(next(type))
        val f = fragment<ImageEnhanceFragment>(enhance)
        ScanFlow.until { enhance.findViewById<android.view.ViewGroup>(R.id.doodle_container).childCount > 0 }
        val doodle = enhance.findViewById<android.view.ViewGroup>(R.id.doodle_container).getChildAt(0) as DoodleView
        val bmp = doodle.doodleBitmap
        // Collects the set of colours over every pixel of the enhanced image.
        val colours = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }.toSet()
        // Only pure black and pure white remain, so the enhanced image is fully binarised.
        assertEquals(setOf(Color.BLACK, Color.WHITE), colours)
        Host.shot(enhance, screens, "q1-enhance")
        // Switches the enhance screen to its denoising mode before the second screenshot.
        enhance.findViewById<android.view.View>(R.id.rb_denoising).performClick()
        Host.shot(enhance, screens, "q1-enhance-denoise")
        tap(enhance, R.id.iv_right)
        val detail = next(enhance)
        // filed under the default stage's (高中) first subject
        assertEquals(301L, fragment<QuestionDetailFragment>(detail).arguments!!.getLong(QuestionDetailFragment.BUNDLE_SUB_ID))
        Host.shot(detail, screens, "q1-detail-photo")
    }

    /** Over the day's limit (5035) the photo goes to the enhance screen too; another answer keeps the crop screen. */
    @Test
    fun overTheLimitIsEnhancedAndAFailureStaysOnTheCrop() {
        // The next upload is answered as over the limit, so the crop goes to the enhance screen,
        // which the next `fragment` call checks.
        server.exhaustRequestLimit()
        val main = ScanFlow.main()
        // `var`, because the same home screen is used to open the print-type screen a second time
        // below.
        var type = ScanFlow.openPrintType(main)
        tap(type, R.id.searchExamPrintLayout)
        fragment<ImageEnhanceFragment>(ScanFlow.shootAndCrop(next(type)))
        // The limit is lifted, and the upload endpoint now fails with HTTP 500 instead.
        server.resetRequestLimit()
        server.injectStatus("edu/v1/ocrQues", 500)
        type = ScanFlow.openPrintType(main)
        tap(type, R.id.searchExamPrintLayout)
        val camera = next(type)
        ScanFlow.shoot(camera)
        val crop = next(camera)
        // The crop is not confirmed until the crop fragment has its bitmap.
        ScanFlow.until { fragment<com.landarix.mprinter.ui.print.scan.ImageCrop2Fragment>(crop).bitmap != null }
        tap(crop, R.id.iv_crop_confirm)
        // The failure only shows as a toast with the network-error text.
        ScanFlow.until { Host.lastToast() == crop.getString(R.string.network_error) }
        // Confirm is enabled again after the failure, so the user can retry from the same crop.
        assertTrue(crop.findViewById<android.view.View>(R.id.iv_crop_confirm).isEnabled)
        // no new screen (system requests such as Bluetooth's have no component)
        assertTrue(generateSequence { org.robolectric.Shadows.shadowOf(crop).nextStartedActivity }.none { it.component != null })
    }
}
