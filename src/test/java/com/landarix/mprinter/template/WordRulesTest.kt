/*
 * Checks three Word-printing rules in isolation: the file search keeps regular files whose names
 * contain ".doc" or ".docx" at any depth and in any case, WordUtil.convert2Html turns a .docx or a
 * .doc into an HTML page and rejects other files with an IOException, and the storage-permission
 * answer either closes the list screen or fills it. One StubServer serves the whole class. Each
 * test gets its own TemporaryFolder, so files written by one test never reach another.
 */
package com.landarix.mprinter.template

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.utils.WordUtil
import com.telmevik.filesearcher.filter.FileFilter
import com.telmevik.filesearcher.searchengine.FileItem
import com.telmevik.filesearcher.searchengine.SearchEngine
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.host.Host
import stub.server.StubServer
import java.io.File
import java.io.IOException

/** The Word job's rules: which files the search keeps, both Word formats to HTML, the permission answer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WordRulesTest {
    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() {
            server = StubServer().apply { start() }
            // The stub server's address is published under "mprinter.api.url" before any test
            // runs.
            System.setProperty("mprinter.api.url", server.baseUrl)
        }
        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun searchKeepsFilesNamedDocOrDocxAtAnyDepthIgnoringCase() {
        val root = tmp.newFolder("storage")
        // Decoys sit beside the real matches: "draft.docx.bak" is expected to be kept because its
        // name still contains ".docx", while "a/doc" has no dot and "a/notes.txt" and
        // "a/b/picture.png" have other extensions.
        listOf("a/Report.DOCX", "a/b/c/old.doc", "draft.docx.bak", "a/notes.txt", "a/doc", "a/b/picture.png")
            .forEach { File(root, it).apply { parentFile.mkdirs(); writeText("x") } }
        // A directory named like a Word file must not be reported, since the expected set below
        // leaves "folder.doc" out.
        File(root, "folder.doc").mkdirs()
        val found = ArrayList<String>()
        // Set only by onFinish; the polling loop below reads it.
        var finished = false
        SearchEngine(root, FileFilter().withKeyword(".doc").withKeyword(".docx")).apply {
            setCallback(object : SearchEngine.SearchEngineCallback {
                override fun onFind(items: MutableList<out FileItem>) { items.forEach { found.add(it.name) } }
                override fun onSearchDirectory(file: File) {}
                override fun onFinish() { finished = true }
            })
            start()
        }
        // Polls at most 100 rounds. Each round drains the main Looper, so anything the engine
        // posted there runs, then sleeps 20 ms, which gives roughly two seconds of real waiting.
        repeat(100) { if (!finished) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertTrue(finished)
        // The names are compared as a set, so the order in which directories are walked does not
        // matter and repeated reports collapse.
        assertEquals(setOf("Report.DOCX", "old.doc", "draft.docx.bak"), found.toSet())
    }

    @Test
    fun docxAndDocBecomeHtmlPagesWithTheirTextAndPictures() {
        val out = tmp.newFolder("html")
        // The generated .docx holds two paragraphs and one embedded picture.
        val docx = tmp.newFile("Letter.docx").also { WordFiles.docx(it, listOf("Dear reader,", "hello."), picture = true) }
        val docxPage = File(WordUtil.convert2Html(docx.path, out.path))
        // The page is written into the output folder under the input's base name with ".html", for
        // example Letter.docx becomes html/Letter.html.
        assertEquals(File(out, "Letter.html"), docxPage)
        val html = docxPage.readText()
        assertTrue(html.contains("Dear reader,") && html.contains("hello."))
        // Takes the first <img> source. The `!!` fails the test if the page has no picture at all.
        val src = Regex("<img src=\"([^\"]+)\"").find(html)!!.groupValues[1]
        // The picture path is relative to the page and points into a folder named after the
        // document, "Letter_images/", which must exist next to the page.
        assertTrue(src.startsWith("Letter_images/") && File(out, src).isFile)

        val doc = tmp.newFile("Minutes.doc").also { WordFiles.doc(it, listOf("First point", "Second point")) }
        val docHtml = File(WordUtil.convert2Html(doc.path, out.path)).readText()
        // Each .doc paragraph must become its own <p> holding a <span> with the text, in document
        // order. The pattern allows attributes on <p> and whitespace between the tags.
        assertTrue(Regex("<p[^>]*>\\s*<span>First point</span>\\s*</p>\\s*<p[^>]*>\\s*<span>Second point</span>").containsMatchIn(docHtml))

        val text = tmp.newFile("notes.txt").apply { writeText("plain") }
        // runCatching captures the failure instead of ending the test, and a plain text file must
        // fail with IOException rather than any other exception.
        assertTrue(runCatching { WordUtil.convert2Html(text.path, out.path) }.exceptionOrNull() is IOException)
    }

    @Test
    fun storagePermissionAnswerStartsTheSearchOrClosesTheList() {
        // The main screen starts without storage permission, so opening the Word list has to ask
        // for it.
        val main = Phone.main(server, null, grant = false)
        val storage = android.os.Environment.getExternalStorageDirectory()
        WordFiles.docx(File(storage, "Plan.docx"), listOf("plan"))
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val granted = IntArray(2) { PackageManager.PERMISSION_GRANTED }

        main.findViewById<View>(R.id.word_printing).performClick()
        val refused = Host.next(main) as BackAbleActivity
        // The list screen asks with request code 837, and both answers below reply to that code.
        assertEquals(837, shadowOf(refused).lastRequestedPermission.requestCode)
        // Denying just one of the two permissions counts as a refusal, and the screen finishes.
        refused.onRequestPermissionsResult(837, perms, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        Phone.until { refused.isFinishing }

        main.findViewById<View>(R.id.word_printing).performClick()
        val allowed = Host.next(main) as BackAbleActivity
        allowed.onRequestPermissionsResult(837, perms, granted)
        // Plan.docx is the only Word file on external storage, so a successful search after the
        // grant yields exactly one row.
        Phone.until { allowed.findViewById<RecyclerView>(R.id.file_list).adapter!!.itemCount == 1 }
    }
}
