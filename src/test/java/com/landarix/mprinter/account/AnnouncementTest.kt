/*
 * Robolectric tests of the popups around the start, against a stub server that serves a temporary
 * copy of the stub data. The copy lets one test empty the banners file and put it back. The first
 * test sets the stored login flag and checks both home dialogs, the page the announcement opens,
 * and the installer the update starts. The second turns off both sources and expects no dialog;
 * the third checks that the launcher's skip button beats its countdown.
 */
package com.landarix.mprinter.account

import android.Manifest
import android.content.Intent
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.webkit.WebView
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.dialog.BannerDialog
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BannerActivity
import com.landarix.mprinter.ui.login.PlatformSelectorActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.host.Host
import stub.server.StubServer
import java.io.File
import java.nio.file.Files

/** S2: the home announcement popup and the update check; the launcher's ad with its skip button. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AnnouncementTest {
    companion object {
        private lateinit var server: StubServer
        /** A copy of stubs/data, so that a test can take the banners away. */
        private val data: File = Files.createTempDirectory("account-data").toFile()

        @BeforeClass @JvmStatic
        fun startServer() {
            // Copied before the server starts, so the server reads the copy from its first
            // request.
            File(Host.top, "stubs/data").copyRecursively(data, overwrite = true)
            server = StubServer(data).apply { start() }
            System.setProperty("mprinter.api.url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() { server.stop(); data.deleteRecursively() }
    }

    /**
     * Only dialogs held directly by the activity's own fragment manager; dialogs nested in child
     * fragments are not seen.
     */
    private fun dialogs(a: FragmentActivity) = a.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()

    @Test
    fun homeAnnouncementOpensItsPageAndTheUpdateDialogOffersTheNewVersion() {
        App.instance.preferences.put("app_is_logined", true)
        val main = Flow.start() as FragmentActivity
        // Both dialogs must be added and showing. waitUntil gives up after its default 8 s.
        assertTrue(Flow.waitUntil { dialogs(main).size == 2 && dialogs(main).all { it.dialog?.isShowing == true } })
        val update = dialogs(main).first { it.tag == "update_app_dialog" }
        // The title is built from the string resource with the version filled in, so the check
        // follows the current language.
        val title = String.format(main.getString(R.string.New_Version_Notice), "2.1.0")
        assertTrue(Host.viewWithText(update.dialog.window!!.decorView, title) != null)
        // noNewVersionAndNoBannersShowNoPopups sets latestVersionCode to 1, equal to this field,
        // so that the update dialog does not show.
        assertEquals("1", server.requestsTo("user/v1/appInfo").last().fields["versionCode"])

        // Tapping the announcement's image opens its page and closes it.
        val banner = dialogs(main).filterIsInstance<BannerDialog>().single()
        banner.dialog.findViewById<View>(R.id.image_view).performClick()
        // Flow.next opens the page that was started, so its WebView's last loaded URL can be read.
        val page = Flow.next(main).activity
        assertEquals(server.baseUrl + "files/pages/station.html",
            shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // isAdded false means the dialog fragment was removed, not just hidden.
        assertFalse(banner.isAdded)

        // Update downloads the APK and opens the package installer on it.
        Host.viewWithText(update.dialog.window!!.decorView, "Update")!!.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the starts recorded so far until one matches, and repeats until one arrives or
        // the wait ends. Non-matching starts drained on the way are lost.
        assertTrue(Flow.waitUntil { generateSequence { app.nextStartedActivity }.any {
            it.action == Intent.ACTION_VIEW && it.data?.authority == "com.landarix.mprinter.fileprovider" } })
    }

    @Test
    fun noNewVersionAndNoBannersShowNoPopups() {
        val banners = File(data, "banners.json")
        val kept = banners.readText()
        // Both lists are emptied, so neither the launcher nor the home screen has a banner to
        // show.
        banners.writeText("""{"index": [], "station": []}""")
        // Equal to the versionCode the first test saw the app send, so no newer version is
        // offered.
        server.latestVersionCode = 1
        // The finally block restores the file and the version even when an assertion fails,
        // because the server and the copy are shared by the class's other tests.
        try {
            App.instance.preferences.put("app_is_logined", true)
            // The launcher goes on without an ad ...
            val main = Flow.start() as FragmentActivity
            // ... and the home screen shows neither the announcement nor the update dialog.
            assertTrue(Flow.waitUntil { server.requestsTo("user/v1/stationAd").isNotEmpty() && server.requestsTo("user/v1/appInfo").isNotEmpty() })
            // Waiting for both requests shows the app asked and got its answers. The extra second
            // of Host.idle gives a dialog time to appear before the check that none did.
            Host.idle(1000)
            assertTrue(dialogs(main).isEmpty())
        } finally {
            banners.writeText(kept)
            server.latestVersionCode = 210
        }
    }

    @Test
    fun launcherAdSkipButtonOpensTheNextScreenAtOnce() {
        // Granted before setup, as in the other launches, so the launcher goes straight to its ad.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val launcher = Robolectric.buildActivity(BannerActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val skip = launcher.findViewById<View>(R.id.iv_stop)
        // Waits up to 3 s for the skip button to appear. Host.shot then saves the ad screen under
        // Flow.screens.
        assertTrue(Flow.waitUntil(3000) { skip.visibility == View.VISIBLE })
        Host.shot(launcher, Flow.screens, "launcher-ad")
        // Flow.started is given only 1000 ms, so a start that waited for the countdown would fail.
        // No login flag is set in this test, so the route is the sign-in screen.
        skip.performClick()
        // Well before the 3 s countdown ends.
        assertEquals(PlatformSelectorActivity::class.java.name, Flow.started(launcher, 1000)!!.component!!.className)
    }
}
