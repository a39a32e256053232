package com.landarix.mprinter.wrongbook

import android.hardware.Camera
import android.widget.EditText
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.scan.ScanFlow
import com.landarix.mprinter.scan.ScanFlow.fragment
import com.landarix.mprinter.scan.ScanFlow.next
import com.landarix.mprinter.scan.ScanFlow.tap
import com.landarix.mprinter.scan.ScanFlow.until
import com.landarix.mprinter.ui.print.wrongbook.CameraViewFragment
import com.landarix.mprinter.ui.print.wrongbook.EnhanceFragment
import com.landarix.mprinter.ui.print.wrongbook.WrongBookListFragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.server.StubServer
import java.io.File

/** Q3: the local wrong-question book (Room): shoot, crop, enhance, file under a subject, browse. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WrongBookTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
    private val screens = File(Host.top, "app/target/screens/wrongbook")

    @Before fun setUp() = ScanFlow.phone(server)

    @Test
    fun shootCropEnhanceFileUnderNewSubject() {
        val main = ScanFlow.main()
        tap(main, R.id.wrong_subject_book)
        val book = next(main)
        Host.shot(book, screens, "q3-book")
        tap(book, R.id.iv_takePicture)
        val camera = next(book)
        val f = fragment<CameraViewFragment>(camera)
        until { cameraOf(f) != null }
        shadowOf(cameraOf(f)).invokePreviewCallback(ScanFlow.nv21(android.graphics.Bitmap.createScaledBitmap(ScanFlow.page(),
            cameraOf(f)!!.parameters.previewSize.width, cameraOf(f)!!.parameters.previewSize.height, true)))
        tap(camera, R.id.iv_takeshot)
        val crop = next(camera)
        until { crop.findViewById<com.theartofdev.edmodo.cropper.CropImageView>(R.id.cropImageView).croppedImage != null }
        Host.shot(crop, screens, "q3-crop")
        tap(crop, R.id.iv_crop_confirm)
        val enhance = next(crop)
        val e = fragment<EnhanceFragment>(enhance)
        Host.idle(1000)
        Host.shot(enhance, screens, "q3-enhance")
        tap(enhance, R.id.cb_add)
        until { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.et_subjectName) != null }
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.et_subjectName).setText("Maths")
        d.findViewById<android.view.View>(R.id.tv_confirm).performClick()
        val list = next(enhance)
        fragment<WrongBookListFragment>(list)
        Host.shot(list, screens, "q3-list")
        var books = emptyList<com.landarix.mprinter.data.entity.WrongBook>()
        Thread { books = AppDatabase.getInstance().wrongBookDao().getAll() }.apply { start(); join() }
        assertEquals(listOf("Maths"), books.map { it.name })
    }

    private fun cameraOf(f: CameraViewFragment): Camera? {
        val fa = CameraViewFragment::class.java.getDeclaredField("fotoapparat").apply { isAccessible = true }.get(f)
        return fa.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(fa) as Camera?
    }
}
