/*
 * Follows Word printing from end to end on a signed-in phone with a printer named "word". Two Word
 * files are written into Download, the list screen finds them, and the .docx is opened and turned
 * into a page in the WebView. Its HTML is then handed to the "java_obj" bridge by hand and printed
 * through the landscape text tool, and finally the .doc is deleted from the list. Each screen is
 * taken with Host.next from the one before, so the taps must happen in this order. The list also
 * caches its entries in SPUtils under "json", and the test checks that cache after the search and
 * again after the deletion.
 */
package com.landarix.mprinter.template

import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import com.blankj.utilcode.util.SPUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.print.word.WordDisplay2Fragment
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

/** T11: Word files found on the phone, shown as HTML, printed through the landscape text tool, deleted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WordTest {
    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() {
            server = StubServer().apply { start() }
            System.setProperty("mprinter.api.url", server.baseUrl)
        }
        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    @Test
    fun findShowPrintAndDeleteWordFiles() {
        val printer = Phone.printer("word")
        val main = Phone.main(server, printer)
        // The files go into a Download folder under the external storage root, where the list
        // screen's search looks.
        val download = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        WordFiles.docx(File(download, "Letter.docx"), listOf("Dear reader,", "the printer works."), picture = true)
        WordFiles.doc(File(download, "Minutes.doc"), listOf("Minutes of the meeting"))

        main.findViewById<View>(R.id.word_printing).performClick()
        val listScreen = Host.next(main)!!
        val list = listScreen.findViewById<RecyclerView>(R.id.file_list)
        // The search runs asynchronously, so the test waits for both rows and for the cached JSON
        // to name the .doc. The following idle lets the rows lay out before the screenshot and the
        // child reads.
        Phone.until { list.adapter!!.itemCount == 2 && SPUtils.getInstance().getString("json").contains("Minutes.doc") }
        Phone.idle(500)
        Host.shot(listScreen, Phone.screens, "t11-list")
        // Only rows laid out as children are read. Their order is not fixed, so the names are
        // compared as a set and found again with indexOf below.
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<android.widget.TextView>(R.id.file_name).text.toString() }
        assertEquals(setOf("Letter.docx", "Minutes.doc"), names.toSet())

        // open the .docx: it is converted to HTML (with its picture) and loaded into the WebView
        list.getChildAt(names.indexOf("Letter.docx")).findViewById<View>(R.id.ll_content).performClick()
        val display = Host.next(listScreen)!!
        val webView = display.findViewById<WebView>(R.id.webView)
        Phone.until { shadowOf(webView).lastLoadedUrl != null }
        val page = File(shadowOf(webView).lastLoadedUrl.removePrefix("file://"))
        assertTrue(page.readText().contains("the printer works."))
        // The .docx picture must have been extracted as a PNG into "Letter_images" beside the
        // page.
        assertTrue(File(page.parentFile, "Letter_images").walk().any { it.name.endsWith(".png") })

        // Printing the page stops here: Robolectric's WebView renders nothing and measures 0 x 0,
        // so printDoc's PixelShot of it fails ("view has no size") and no print dialog opens.
        display.findViewById<View>(R.id.iv_right).performClick()
        Phone.idle(1000)
        assertTrue(printer.jobs().isEmpty())

        // The page's script never runs either; the test plays it: page finished, then the page
        // hands its HTML to the "java_obj" bridge. The text then goes to the landscape text tool.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        (shadowOf(webView).getJavascriptInterface("java_obj") as WordDisplay2Fragment.InJavaScriptLocalObj)
            .getHtmlSource(page.readText())
        // The landscape tool opens with the text that the bridge call just delivered.
        display.findViewById<View>(R.id.verticalplate).performClick()
        val landscape = Host.next(display)!!
        Phone.idle(1000)
        landscape.findViewById<View>(R.id.iv_right).performClick()
        Phone.idle(1500)
        Host.shot(landscape, Phone.screens, "t11-landscape")
        // confirmPrint confirms the print dialog and returns the newest job file, which must not
        // be empty.
        val job = Phone.confirmPrint(printer)
        assertTrue(job.length() > 0)

        // delete the .doc from the list: the file goes, the cached list follows
        val row = list.getChildAt(names.indexOf("Minutes.doc"))
        row.findViewById<View>(R.id.delete).performClick()
        // Deleting asks for confirmation in a dialog. Only tv_confirm removes the file.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        Phone.idle(300)
        assertFalse(File(download, "Minutes.doc").exists())
        // After the deletion the adapter and the cached JSON both drop the entry, not just the
        // file on disk.
        assertEquals(1, list.adapter!!.itemCount)
        assertFalse(SPUtils.getInstance().getString("json").contains("Minutes.doc"))
    }
}
