/*
 * Drives each print tool from the hub of a signed-in MainActivity to a job on a StandInPrinter,
 * then checks the PNG the printer received: its 384-dot width, its height where the tool sets a
 * length, and how much ink it carries. The StubServer lives for the whole class. Every test builds
 * a fresh printer in an emptied folder and disconnects QYAPI afterwards, so no connection or job
 * carries over from one test to the next. ToolsPhone.start prepares the phone, open taps a view
 * and returns the screen it opened, and confirmPrint presses the print dialog and hands back the
 * newest job.
 */
package com.landarix.mprinter.tools

import android.os.Environment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.blankj.utilcode.util.CacheDoubleUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.FontMaterial
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.tools.ToolsPhone.confirmPrint
import com.landarix.mprinter.tools.ToolsPhone.open
import com.landarix.mprinter.tools.ToolsPhone.pause
import com.landarix.mprinter.tools.ToolsPhone.screens
import com.landarix.mprinter.tools.ToolsPhone.until
import com.landarix.mprinter.widget.FontView
import com.landarix.qyapi.QYAPI
import org.junit.After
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
import org.robolectric.shadows.ShadowEnvironment
import stub.host.Host
import stub.printer.StandInPrinter
import stub.server.StubServer
import java.io.File
import javax.imageio.ImageIO

/** The print tools (issue 6), each from the hub of a signed-in app to a print on the stand-in printer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ToolsJobsTest {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer().apply { start() }
            System.setProperty("mprinter.api.url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    private lateinit var printer: StandInPrinter

    @Before
    fun setUp() {
        // The folder is wiped and recreated so that jobs() starts empty and job files from an
        // earlier run never count.
        printer = StandInPrinter(File("target/stand-in-printer/ToolsJobsTest").apply { deleteRecursively(); mkdirs() })
    }

    @After
    fun tearDown() {
        // The QYAPI instance is shared by all tests. It is disconnected before the printer closes,
        // so the next test's connect starts with no device.
        QYAPI.getInstance().disconnect()
        printer.close()
    }

    /** Dark dots in the job's PNG. */
    private fun ink(png: File): Int {
        // Counts pixels whose lowest byte, the blue channel, is below 128. Kotlin's infix `and`
        // binds tighter than `<`. For example, black 0xFF000000 gives 0 and counts, while white
        // 0xFFFFFFFF gives 255 and does not.
        val img = ImageIO.read(png)
        var n = 0
        for (y in 0 until img.height) for (x in 0 until img.width) if (img.getRGB(x, y) and 0xFF < 128) n++
        return n
    }

    @Test
    fun t1SmallTextPrintsAndSavesToGallery() {
        // With external storage reported as mounted, the tool can save into the public Pictures
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val main = ToolsPhone.start(server, printer)
        val small = open(open(main, R.id.tv_tool_box), R.id.small_text_stv)
        small.findViewById<EditText>(R.id.edit_text).setText("Buy milk\nCall Anna at 5")
        small.findViewById<View>(R.id.iv_right).performClick()
        val png = confirmPrint(printer)
        // Every job is 384 dots across, and more than 100 dark dots show the two lines were
        // actually drawn.
        assertEquals(384, ImageIO.read(png).width)
        assertTrue(ink(png) > 100)
        Host.shot(small, screens, "tools-t1-small-text")

        // iv_right_1 saves the same image to the gallery. until returns whether the condition came
        // true, so a timeout fails the assert.
        small.findViewById<View>(R.id.iv_right_1).performClick()
        val gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        assertTrue(until { gallery.listFiles()?.any { it.name.endsWith(".png") } == true })
    }

    @Test
    fun t2LongTextFromStickerEditorPrintsLandscapePages() {
        val main = ToolsPhone.start(server, printer)
        val sticker = open(main, R.id.tv_edit_paper)
        pause(500)
        // 30 copies of the 45-character sentence give 1350 characters, which the landscape tool
        // splits into three pages.
        sticker.findViewById<EditText>(R.id.edittext).setText("The quick brown fox jumps over the lazy dog. ".repeat(30))
        val landscape = open(sticker, R.id.iv_right_1)
        pause(500)
        assertEquals(3, landscape.findViewById<ListView>(R.id.list_view).adapter.count)
        Host.shot(landscape, screens, "tools-t2-landscape")
        landscape.findViewById<View>(R.id.iv_right).performClick()
        val img = ImageIO.read(confirmPrint(printer))
        // three A4 pages, each turned a quarter: 48 mm across, 201.6 mm (96 % of A4) along the paper
        assertEquals(384, img.width)
        // 201.6 mm at 0.12369 mm a dot row is about 1630 rows a page. The accepted range of 1580
        // to 1680 rows a page, times three pages, leaves room for rounding and page gaps.
        assertTrue(img.height in 3 * 1580..3 * 1680)
    }

    @Test
    fun t3PaperRulerOfChosenLength() {
        val main = ToolsPhone.start(server, printer)
        val rule = open(open(main, R.id.tv_tool_box), R.id.paper_ruler_stv)
        rule.findViewById<View>(R.id.add).performClick()
        // One tap on add shows 14.0 cm in the length field.
        assertEquals("14.0", rule.findViewById<EditText>(R.id.length_value).text.toString())
        Host.shot(rule, screens, "tools-t3-ruler")
        rule.findViewById<View>(R.id.iv_right).performClick()
        // 140 mm at 0.12369 mm per dot row
        assertEquals(1133, ImageIO.read(confirmPrint(printer)).height)
    }

    @Test
    fun t4BannerWithDownloadedServerFontPrintsVertically() {
        val main = ToolsPhone.start(server, printer)
        val banner = open(open(main, R.id.tv_tool_box), R.id.banner_stv)
        val list = banner.findViewById<RecyclerView>(R.id.recyclerview)
        // default, the two bundled fonts (assets/font), the server's font
        assertTrue(until { list.adapter!!.itemCount == 4 })
        banner.findViewById<EditText>(R.id.edit_text).setText("Hi!")
        banner.findViewById<View>(R.id.vertical).performClick()
        banner.findViewById<View>(R.id.font_setting).performClick()
        // Scrolls the row into view first, because findViewHolderForAdapterPosition returns null
        // for rows that are not laid out.
        val pick = { position: Int ->
            list.scrollToPosition(position)
            pause(300)
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.cb_text_selection).performClick()
        }
        // (the screen takes one tap a second)
        val printed = { Thread.sleep(1000); banner.findViewById<View>(R.id.iv_right).performClick(); confirmPrint(printer) }
        // the bundled 小圆 and 快乐 (copied into PathUtil.fonts() at start), each printed
        val faces = (1..2).map { pick(it); printed().readBytes().toList() }
        pick(3)
        // The server font, once downloaded, is kept in CacheDoubleUtils under "dataSource". The
        // test waits until that entry appears.
        val cached = { CacheDoubleUtils.getInstance().getSerializable("dataSource") as List<*>? }
        assertTrue(until { cached() != null })
        // single() also asserts that exactly one font was downloaded.
        val font = cached()!!.single() as FontMaterial
        assertEquals("DejaVu Sans Mono", font.materialName)
        assertTrue(File(font.materialPath).length() > 100_000)
        assertEquals(File(PathUtil.fonts()), File(font.materialPath).parentFile)
        val glyphs = banner.findViewById<android.widget.LinearLayout>(R.id.font_layout)
        // The three characters of "Hi!" each get one FontView in the preview.
        assertEquals(3, glyphs.childCount)
        assertTrue((0 until 3).all { glyphs.getChildAt(it) is FontView })
        Host.shot(banner, screens, "tools-t4-banner")
        val job = printed()
        // each face prints its own glyphs
        assertEquals(3, (faces + listOf(job.readBytes().toList())).toSet().size)
        val img = ImageIO.read(job)
        // three square glyphs laid along the paper
        assertTrue(img.height > img.width)
    }

    @Test
    fun t5FortuneStickFromHubCarouselToStickerPrint() {
        val main = ToolsPhone.start(server, printer)
        // Page 1 of the hub carousel holds the fortune entry that the next tap opens.
        main.findViewById<ViewPager>(R.id.vp_print_page).currentItem = 1
        pause(300)
        val lucky = open(main, R.id.today_distany)
        lucky.findViewById<View>(R.id.qian_tong).performClick()
        // The fortune shows in a window of its own, so the test looks at the newest window and
        // returns its button once that button exists.
        val popup = { WindowManagerGlobal.getInstance().windowViews.lastOrNull()?.findViewById<View>(R.id.button) }
        assertTrue(until { popup() != null })
        val verse = WindowManagerGlobal.getInstance().windowViews.last().findViewById<TextView>(R.id.title).text.toString()
        // the default category is emotion (genres 1 in assets/divination.json)
        assertTrue(verse, verse.contains("心有灵犀") || verse.contains("且把真心"))
        popup()!!.performClick()
        val sticker = Host.next(lucky)!!
        pause(500)
        val text = sticker.findViewById<EditText>(R.id.edittext).text.toString()
        // The verse has its full-width commas turned into line breaks and its spaces removed, and
        // it must start with the sticker's first line. This shows the sticker was filled from the
        // drawn verse.
        assertTrue(text, verse.replace("，", "\n").replace(" ", "").startsWith(text.substringBefore("\n")))
        Host.shot(sticker, screens, "tools-t5-sticker")
        sticker.findViewById<View>(R.id.iv_right).performClick()
        // The sticker print must carry more than 200 dark dots.
        assertTrue(ink(confirmPrint(printer)) > 200)
    }

    /**
     * Robolectric's WebView loads nothing and runs no script: the visible part prints blank, and
     * the page's text reaches the app only through its bridge "java_obj", which this test calls as
     * the page's script would after loading.
     */
    @Test
    fun t6WebPageTextModeToLandscapePrint() {
        val main = ToolsPhone.start(server, printer)
        val web = open(main, R.id.tv_web_page_print)
        val view = web.findViewById<WebView>(R.id.web_view)
        // Web page printing starts on a fixed page.
        assertEquals("https://weixin.sogou.com", shadowOf(view).lastLoadedUrl)
        web.findViewById<View>(R.id.cb_text_mode).performClick()
        // Switching on text mode loads a javascript: URL into the view, which is how the page is
        // asked for its HTML.
        assertTrue(shadowOf(view).lastLoadedUrl.startsWith("javascript:"))
        val bridge = shadowOf(view).getJavascriptInterface("java_obj")
        // The bridge's type is not named here, so getHtmlSource is found and called by reflection
        // with a small page.
        bridge.javaClass.getMethod("getHtmlSource", String::class.java)
            .invoke(bridge, "<head><title>News</title></head><body><p>Rain tomorrow.</p><p>Take an umbrella.</p></body>")
        val landscape = open(web, R.id.verticalplate)
        pause(500)
        val page = landscape.findViewById<ListView>(R.id.list_view).getChildAt(0).findViewById<EditText>(R.id.edit)
        // The title and the paragraph texts end up joined with single spaces into the first
        // landscape page.
        assertEquals("News Rain tomorrow. Take an umbrella.", page.text.toString())
        landscape.findViewById<View>(R.id.iv_right).performClick()
        assertTrue(ink(confirmPrint(printer)) > 100)
    }
}
