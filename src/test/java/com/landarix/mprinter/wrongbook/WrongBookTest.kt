/*
 * Exercises the wrong-question book stored in Room. It covers shooting a page, cropping, enhancing
 * and filing it under a new subject; moving, deleting and filtering books in the list; ticks that
 * survive scrolling; books refiled under "Other" when their subject is deleted; a reopened book
 * adjusted, printed and filed again; and a gallery photo picked into the crop. Before each test,
 * ScanFlow.phone prepares the phone and the AppDatabase singleton is cleared, so the next
 * getInstance builds a fresh database with its "Other" subject. Every query goes through db, which
 * runs it on another thread and joins, since Room by default refuses queries on the main thread.
 */
package com.landarix.mprinter.wrongbook

import android.hardware.Camera
import android.widget.CheckBox
import android.widget.EditText
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.scan.ScanFlow
import com.landarix.mprinter.scan.ScanFlow.fragment
import com.landarix.mprinter.scan.ScanFlow.next
import com.landarix.mprinter.scan.ScanFlow.tap
import com.landarix.mprinter.scan.ScanFlow.until
import com.landarix.mprinter.PHOTO_PATH
import com.landarix.mprinter.ui.print.wrongbook.CameraViewFragment
import com.landarix.mprinter.ui.print.wrongbook.CropFragment
import com.landarix.mprinter.ui.print.wrongbook.EnhanceFragment
import com.landarix.mprinter.ui.print.wrongbook.WrongBookListFragment
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landarix.mprinter.data.entity.Subject
import com.landarix.mprinter.data.entity.WrongBook
import com.landarix.mprinter.dialog.PrinterControllerDialog
import com.landarix.mprinter.dialog.SelectSubjectDialog
import com.landarix.mprinter.dialog.SubjectNamesPopupWindow
import com.landarix.mprinter.ui.BackAbleActivity
import org.junit.AfterClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import javax.imageio.ImageIO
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

    @Before fun setUp() {
        ScanFlow.phone(server)
        // A new phone: the next open creates the database and its "Other" subject.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // The host starts this app's providers (utilcode's hands it the app that
        // AppDatabase.getInstance() uses) on the main thread, before seed()'s worker thread.
        Host.idle()
    }

    @Test
    fun shootCropEnhanceFileUnderNewSubject() {
        val main = ScanFlow.main()
        tap(main, R.id.wrong_subject_book)
        val book = next(main)
        Host.shot(book, screens, "q3-book")
        tap(book, R.id.iv_takePicture)
        val camera = next(book)
        val f = fragment<CameraViewFragment>(camera)
        // Waits until the fragment's fotoapparat holder has opened a Camera.
        until { cameraOf(f) != null }
        // Feeds a single preview frame: the page bitmap is scaled to the camera's preview size,
        // converted to NV21 and passed to the preview callback, so the shot has a real page to
        // capture.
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
        // cb_add opens the dialog for naming a new subject.
        tap(enhance, R.id.cb_add)
        until { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.et_subjectName) != null }
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.et_subjectName).setText("Maths")
        d.findViewById<android.view.View>(R.id.tv_confirm).performClick()
        // Confirming the subject files the book and opens the list screen.
        val list = next(enhance)
        fragment<WrongBookListFragment>(list)
        Host.shot(list, screens, "q3-list")
        var books = emptyList<com.landarix.mprinter.data.entity.WrongBook>()
        // The read runs on a worker thread joined at once, because Room refuses queries on the
        // main thread.
        Thread { books = AppDatabase.getInstance().wrongBookDao().getAll() }.apply { start(); join() }
        assertEquals(listOf("Maths"), books.map { it.name })
    }

    private fun cameraOf(f: CameraViewFragment): Camera? {
        val fa = CameraViewFragment::class.java.getDeclaredField("fotoapparat").apply { isAccessible = true }.get(f)
        return fa.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(fa) as Camera?
    }

    @Test
    fun listMovesDeletesAndFiltersBooks() {
        // The subjects come back distinct and in order, so this gives Maths and English, with two
        // Maths books and one English book.
        val (maths, english) = seed("Maths", "Maths", "English")
        val list = openList()
        val f = fragment<WrongBookListFragment>(list)
        until { f.adapter.data.size == 3 }
        // This enters selection mode. Moving with nothing ticked only shows the move_empty_tip
        // toast.
        list.findViewById<View>(R.id.cb_select).performClick()
        tap(list, R.id.iv_move)
        Host.idle(200)
        assertEquals(list.getString(R.string.move_empty_tip), Host.lastToast())
        row(list, 0).performClick()
        tap(list, R.id.iv_move)
        pick("English")
        // Moving the first row to English leaves two books under English.
        until { db { dao().getSubjectByName("English") }.size == 2 }
        assertEquals(english.id, db { dao().getAll() }[0].subjectId)
        until { f.adapter.data.size == 3 }
        // Row 1 is the remaining Maths book. After it is deleted only the two English books are
        // left.
        row(list, 1).performClick()
        tap(list, R.id.iv_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        until { db { dao().getAll() }.size == 2 }
        assertEquals(listOf("English", "English"), db { dao().getAll() }.map { it.name })
        // Browse by subject: the popup lists the subjects (not "Other") after "All subjects".
        list.findViewById<View>(R.id.cb_subject_all).performClick()
        // The popup lists "All subjects", Maths and English, so three rows, with "Other" not among
        // them.
        val names = popupNames(f)
        until { names.childCount == 3 }
        assertEquals(maths.name, (names.getChildAt(1).findViewById<TextView>(R.id.tv_subjectname)).text)
        names.getChildAt(1).findViewById<View>(R.id.tv_subjectname).performClick()
        // Maths has no books left, so filtering by it empties the list and shows the empty tips.
        until { f.adapter.data.isEmpty() }
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty_tips).visibility)
    }

    /** In selection mode a tick outlives its row being scrolled out of view and back. */
    @Test
    fun tickedBooksStayTickedAfterScrollingAwayAndBack() {
        // Twenty books under one subject give a list longer than the screen.
        seed(*Array(20) { "Maths" })
        val list = openList()
        val f = fragment<WrongBookListFragment>(list)
        until { f.adapter.data.size == 20 }
        list.findViewById<View>(R.id.cb_select).performClick()
        Host.idle(200)
        row(list, 0).performClick()
        row(list, 1).performClick()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerview)
        // Scrolling down 5000 px makes the first child view stand for a later adapter position, so
        // its old row has been recycled.
        repeat(5) { rv.scrollBy(0, 1000); Host.idle(50) }
        assertTrue(rv.getChildAdapterPosition(row(list, 0)) > 1)
        repeat(5) { rv.scrollBy(0, -1000); Host.idle(50) }
        // The ticks are kept in the adapter's selectedItems, not in the recycled views, so both
        // are still there after scrolling back.
        assertEquals(2, f.adapter.selectedItems.size)
        assertTrue(row(list, 0).findViewById<CheckBox>(R.id.cb_select).isChecked)
        tap(list, R.id.iv_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        // Deleting the two ticked books leaves 20 - 2 = 18.
        until { db { dao().getAll() }.size == 18 }
    }

    @Test
    fun deletingASubjectRefilesItsBooksUnderOther() {
        seed("Maths")
        val list = openList()
        val f = fragment<WrongBookListFragment>(list)
        list.findViewById<View>(R.id.cb_subject_all).performClick()
        val names = popupNames(f)
        until { names.childCount == 2 }
        names.getChildAt(1).findViewById<View>(R.id.tv_subjectname).performClick()
        until { f.adapter.data.size == 1 }
        list.findViewById<View>(R.id.cb_subject_all).performClick()
        // The subject manager opens from the list for a result, which is delivered by hand further
        // down.
        list.findViewById<View>(R.id.tv_subject_setting).performClick()
        val manager = next(list)
        tap(manager, R.id.tv_selected)
        val subjects = manager.findViewById<RecyclerView>(R.id.recyclerview)
        until { subjects.childCount == 1 && subjects.getChildAt(0).findViewById<View>(R.id.checkBox).visibility == View.VISIBLE }
        subjects.getChildAt(0).findViewById<View>(R.id.tv_subjectname).performClick()
        tap(manager, R.id.iv_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        // Once the Maths subject is gone, its single book must now carry the "Other" name and
        // SUBJECT_OTHER_ID.
        until { db { AppDatabase.getInstance().subjectDao().getSubjectByName("Maths") } == null }
        val book = db { dao().getAll() }.single()
        assertEquals("Other", book.name)
        assertEquals(AppDatabase.SUBJECT_OTHER_ID, book.subjectId)
        // Back on the list: the subject it showed is gone, so it shows all books again.
        val started = shadowOf(list).nextStartedActivityForResult
        shadowOf(list).receiveResult(started.intent, shadowOf(manager).resultCode, null)
        until { list.findViewById<TextView>(R.id.cb_subject_all).text == list.getString(R.string.subject_all) }
        until { f.adapter.data.map { it.name } == listOf("Other") }
        assertEquals(list.getString(R.string.subject_other), row(list, 0).findViewById<TextView>(R.id.tv_subjectname).text)
    }

    @Test
    fun reopenedBookPrintsAndIsFiledAgainUnderAChosenSubject() {
        val printer = ScanFlow.printer("wrongbook")
        val (maths) = seed("Maths")
        val list = openList()
        until { fragment<WrongBookListFragment>(list).adapter.data.size == 1 }
        row(list, 0).performClick()
        val enhance = next(list)
        // The enhance screen adds its DoodleView into doodle_container only after loading, so the
        // test waits for a child.
        until { enhance.findViewById<ViewGroup>(R.id.doodle_container)?.childCount ?: 0 > 0 }
        // The brightness slider re-enhances the photo at the chosen level.
        val doodle = enhance.findViewById<ViewGroup>(R.id.doodle_container).getChildAt(0) as cn.hzw.doodle.DoodleView
        val level0 = doodle.doodleBitmap
        tap(enhance, R.id.cb_param)
        val light = enhance.findViewById<android.widget.SeekBar>(R.id.sb_light).apply { progress = 60 }
        // Setting progress from code does not run the listener's stop-tracking call, so it is
        // invoked by hand to apply level 60.
        shadowOf(light).onSeekBarChangeListener.onStopTrackingTouch(light)
        val bright = doodle.doodleBitmap
        assertTrue(!level0.sameAs(bright))
        // The eraser: a stroke across the photo changes it, "clear" takes the strokes back.
        tap(enhance, R.id.cb_eraser_edit)
        val y = doodle.height / 2f
        // A stroke across the middle row: down, move, move, up at 20, 40, 60 and 80 percent of the
        // width, 50 ms apart.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, a ->
            doodle.dispatchTouchEvent(MotionEvent.obtain(0, i * 50L, a, doodle.width * (0.2f + 0.2f * i), y, 0)) }
        Host.idle(100)
        assertTrue(!bright.sameAs(doodle.doodleBitmap))
        tap(enhance, R.id.btn_clear)
        // "Clear" removes every eraser stroke and returns exactly the brightened bitmap, not the
        // original photo.
        assertTrue(bright.sameAs(doodle.doodleBitmap))
        tap(enhance, R.id.iv_right)
        until { ShadowDialog.getLatestDialog() is PrinterControllerDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.print_sure).performClick()
        until { printer.jobs().isNotEmpty() }
        assertEquals(384, ImageIO.read(printer.jobs()[0]).width)
        tap(enhance, R.id.cb_add)
        pick("Maths")
        next(enhance)
        // Filing the reopened book again adds a second book rather than replacing the first, and
        // both carry the Maths id.
        assertEquals(listOf(maths.id, maths.id), db { dao().getAll() }.map { it.subjectId })
    }

    @Test
    fun pickedPhotoOpensInTheCrop() {
        // The photo is saved into the public Pictures folder, where the picker lists it.
        val dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        File(dir, "page.jpg").outputStream().use { ScanFlow.page().compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        val main = ScanFlow.main()
        tap(main, R.id.wrong_subject_book)
        val book = next(main)
        tap(book, R.id.iv_takePicture)
        val camera = next(book)
        tap(camera, R.id.iv_imgscan)
        val picker = next(camera)
        until { (Host.first<RecyclerView>(picker.window.decorView)?.childCount ?: 0) > 0 }
        val tile = Host.first<RecyclerView>(picker.window.decorView)!!.getChildAt(0)
        tile.performClick()
        // A ticked tile shows a check-mark label, and the test waits until it is visible.
        until { Host.viewWithText(tile, "\u2713")?.isShown == true }
        tap(picker, R.id.tv_confirm)
        // Hands the picker's result back to the camera screen, which then opens the crop.
        Host.returnResult(camera, picker)
        val crop = next(camera)
        // The crop receives the picked file's path under PHOTO_PATH.
        assertEquals("page.jpg", File(fragment<CropFragment>(crop).arguments!!.getString(PHOTO_PATH)!!).name)
        until { crop.findViewById<com.theartofdev.edmodo.cropper.CropImageView>(R.id.cropImageView).croppedImage != null }
    }

    /**
     * Runs q on a new thread, joins it, and rethrows any failure on the test thread, so database
     * errors fail the test instead of being lost on the worker.
     */
    private fun <T> db(q: () -> T): T {
        var r: Result<T>? = null
        Thread { r = runCatching(q) }.apply { start(); join() }
        return r!!.getOrThrow()
    }
    private fun dao() = AppDatabase.getInstance().wrongBookDao()

    /** Subjects named in [subjects] (each once) and a book under each name, in that order. */
    private fun seed(vararg subjects: String): List<Subject> = db {
        val photo = File(RuntimeEnvironment.getApplication().filesDir, "q.png")
        photo.outputStream().use { ScanFlow.page().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val all = subjects.distinct().map { Subject(name = it).apply { id = AppDatabase.getInstance().subjectDao().insert(this) } }
        subjects.forEach { n -> dao().insert(WrongBook(0, n, "12-15", photo.path, all.first { it.name == n }.id)) }
        all
    }

    /**
     * Opens the list straight in a BackAbleActivity without going through the main screen, then
     * idles 300 ms for the first load.
     */
    private fun openList(): Activity = Robolectric.buildActivity(BackAbleActivity::class.java,
        BackAbleActivity.newIntent(WrongBookListFragment::class.java)).setup().get().also { Host.idle(300) }

    /**
     * Returns the i-th laid-out child, which after scrolling is not necessarily adapter position
     * i.
     */
    private fun row(list: Activity, i: Int) = list.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(i)

    /**
     * The subject popup is read from a private field of the fragment by reflection.
     */
    private fun popupNames(f: WrongBookListFragment) = (WrongBookListFragment::class.java.getDeclaredField("subjectNamesPopupWindow")
        .apply { isAccessible = true }.get(f) as SubjectNamesPopupWindow).contentView.findViewById<RecyclerView>(R.id.rv_subjectnames)

    /** In the subject wheel dialog shown last: choose [name] and confirm. */
    private fun pick(name: String) {
        // Waits for the dialog and then for the wheel's data to contain the name, since the
        // subjects load after the dialog shows. The test then selects the name by position and
        // confirms.
        until { ShadowDialog.getLatestDialog() is SelectSubjectDialog }
        val wheel = ShadowDialog.getLatestDialog().findViewById<com.zyyoona7.wheel.WheelView<SelectSubjectDialog.SubjectEntity>>(R.id.wheelview_subject)
        until { wheel.data.any { it.wheelText == name } }
        wheel.selectedItemPosition = wheel.data.indexOfFirst { it.wheelText == name }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        Host.idle(300)
    }
}
