package com.landarix.mprinter.template

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.os.Environment
import android.support.v4.app.FragmentActivity
import android.view.View
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.MainActivity
import com.landarix.qyapi.QYAPI
import org.apache.poi.hwpf.model.types.DOPAbstractType
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import stub.host.Host
import stub.printer.StandInPrinter
import stub.server.StubServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The phone for the template and Word jobs: logged in, storage mounted and granted, printer on. */
internal object Phone {
    val screens = File("target/screens")

    /** Lets the app's threads and the main looper run for about [ms]. */
    fun idle(ms: Long = 1000) = repeat((ms / 100).toInt()) { Host.idle(100); Thread.sleep(30) }

    fun until(condition: () -> Boolean) {
        // Checks up to 150 times with 100 ms of app time between checks. If the condition still
        // fails, the assertion fails the test instead of returning.
        repeat(150) { if (condition()) return; idle(100) }
        assertTrue(condition())
    }

    /** MainActivity of a logged-in user, with the stand-in printer connected when one is given. */
    fun main(server: StubServer, printer: StandInPrinter?, grant: Boolean = true): MainActivity {
        // Storage is mounted before MainActivity is built. With grant set to false, the two
        // storage permissions stay ungranted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        App.instance.preferences.edit().putBoolean("app_is_logined", true)
            .putString("user_token_string", server.signIn("13800000008"))
            .putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE", true).putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE_1", true)
            .putBoolean("MAIN_RBMATERAL_SHOWED_GUIDE_3", true).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(1500)
        if (printer != null) {
            QYAPI.getInstance().connect(printer.address)
            until { QYAPI.getInstance().connectedDevice != null && printer.isConnected }
        }
        return main
    }

    fun printer(name: String): StandInPrinter {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The printer's folder is emptied and recreated for each name, so jobs() starts empty.
        return StandInPrinter(File("target/stand-in-printer/$name").apply { deleteRecursively(); mkdirs() }).install()
    }

    /** Taps the print dialog's confirm and returns the job the printer wrote. */
    fun confirmPrint(printer: StandInPrinter): File {
        // The job count before the tap, so the wait accepts only a new job. The latest dialog must
        // be the print dialog that holds print_sure.
        val before = printer.jobs().size
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.print_sure).performClick()
        until { printer.jobs().size > before }
        return printer.jobs().last()
    }

    fun fragment(activity: android.app.Activity) =
        (activity as FragmentActivity).supportFragmentManager.fragments.first { it.isVisible }
}

/** Word files as Word writes them, made with POI for the runs. */
internal object WordFiles {
    /** A .docx with one paragraph per line and, when asked, a 40 x 20 picture. */
    fun docx(file: File, lines: List<String>, picture: Boolean = false) = XWPFDocument().use { d ->
        d.createStyles()
        d.document.body.addNewSectPr()
        lines.forEach { d.createParagraph().createRun().setText(it) }
        if (picture) {
            val png = ByteArrayOutputStream().also {
                // A 40 x 20 PNG encoded in memory, then added as a picture run whose size of 40 by
                // 20 points is converted to EMU.
                javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 20, 1), "png", it)
            }
            d.createParagraph().createRun().addPicture(ByteArrayInputStream(png.toByteArray()),
                XWPFDocument.PICTURE_TYPE_PNG, "dot.png", Units.toEMU(40.0), Units.toEMU(20.0))
        }
        file.outputStream().use { d.write(it) }
    }

    /**
     * A Word 97 .doc (POI's HWPF writes but cannot start one, so the streams are laid out here):
     * the FIB, the text as one 8-bit piece, one character run, one paragraph per line, a style
     * sheet without styles, one section, no fonts, an empty DOP.
     */
    fun doc(file: File, lines: List<String>) {
        // Each line ends with \r, so the lines "ab" and "c" give "ab\rc\r" of length 5.
        val text = lines.joinToString("") { "$it\r" }
        val main = ByteBuffer.allocate(2560).order(ByteOrder.LITTLE_ENDIAN)
        val table = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN)
        // The text starts at byte 1024 of the main stream, so with the example above fcEnd is
        // 1029. ISO-8859-1 writes one byte per character, so character counts equal byte offsets.
        // The text must fit in the 512 bytes before the run page at 1536.
        val fcText = 1024; val fcEnd = fcText + text.length
        main.position(fcText); main.put(text.toByteArray(Charsets.ISO_8859_1))
        val chp = 1536 // CHPX FKP: one run over the text, no properties
        // One run from fcText to fcEnd. The page's last byte holds the run count of 1.
        main.putInt(chp, fcText).putInt(chp + 4, fcEnd).put(chp + 511, 1)
        val pap = 2048 // PAPX FKP: a paragraph per line, all style 0
        var fc = fcText
        main.putInt(pap, fc)
        // Writes the boundary after each line, so the example gives 1024, then 1027 and 1029. A
        // 13-byte slot per line follows these boundaries, and the page's last byte holds the line
        // count.
        lines.forEachIndexed { i, line -> fc += line.length + 1; main.putInt(pap + 4 + 4 * i, fc) }
        val rgbx = pap + 4 * (lines.size + 1)
        lines.indices.forEach { main.put(rgbx + 13 * it, 200.toByte()) }
        main.put(pap + 400, 1).putShort(pap + 401, 0).put(pap + 511, lines.size.toByte())
        // The table stream holds the style sheet at 0, the piece table at 20, the run and
        // paragraph bin tables at 41 and 53, the section table at 65, the font table at 85 and the
        // DOP at 89.
        val fcStsh = 0; table.putShort(0, 18).putShort(4, 10)
        val fcClx = 20; table.put(20, 2).putInt(21, 16).putInt(25, 0).putInt(29, text.length)
            .putInt(35, 0x40000000 or (fcText * 2))
        // The bin tables name each page by its 512-byte number: 1536 / 512 = 3 for runs and 2048 /
        // 512 = 4 for paragraphs.
        val fcChpx = 41; table.putInt(41, fcText).putInt(45, fcEnd).putInt(49, chp / 512)
        val fcPapx = 53; table.putInt(53, fcText).putInt(57, fcEnd).putInt(61, pap / 512)
        val fcSed = 65; table.putInt(69, text.length).putInt(75, -1)
        val fcFfn = 85; val fcDop = 89; val lcbDop = DOPAbstractType.getSize()
        main.putShort(0, 0xA5EC.toShort()).putShort(2, 0xC1).putShort(10, 0x0200).putShort(12, 0xBF)
        // The main stream's full length of 2560, five 512-byte pages, is written at 64, and the
        // text length is written at 76.
        main.putShort(32, 14).putShort(62, 22).putInt(64, main.capacity()).putInt(76, text.length).putShort(152, 93)
        // Each pair writes a structure's offset and length into the header at 154 + index * 8 and
        // 158 + index * 8, so index 1 lands at 162 and 166.
        listOf(1 to (fcStsh to 20), 6 to (fcSed to 20), 12 to (fcChpx to 12), 13 to (fcPapx to 12),
            15 to (fcFfn to 4), 31 to (fcDop to lcbDop), 33 to (fcClx to 21)).forEach { (index, at) ->
            main.putInt(154 + index * 8, at.first).putInt(158 + index * 8, at.second)
        }
        POIFSFileSystem().use { fs ->
            fs.createDocument(ByteArrayInputStream(main.array()), "WordDocument")
            // The table stream is cut to end right after the DOP, at fcDop + lcbDop bytes.
            fs.createDocument(ByteArrayInputStream(table.array().copyOf(fcDop + lcbDop)), "1Table")
            file.outputStream().use { fs.writeFilesystem(it) }
        }
    }
}
