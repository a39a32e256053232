/*
 * Sets up what every printer test class shares. One StubServer runs per class, with its address in
 * the mprinter.api.url system property. Before each test come a fresh StandInPrinter with its
 * output folder wiped, granted permissions, Bluetooth on and a signed-in user who skips the
 * guides. After each test, QYAPI's singleton is disconnected and its scan cancelled before the
 * printer closes, so no connection or scan carries into the next test. The helpers wait, tap,
 * connect and take screenshots on the phone's main looper.
 */
package com.landarix.mprinter.printer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.preference.PreferenceManager
import android.view.View
import com.landarix.mprinter.App
import com.landarix.mprinter.ui.MainActivity
import com.landarix.qyapi.QYAPI
import com.landarix.qyapi.service.ReceiverService
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stub.host.Host
import stub.printer.StandInPrinter
import stub.server.StubServer
import java.io.File

/**
 * What the printer jobs' tests share: the stand-in server and printer, a signed-in user who has
 * seen the first-run guides and allowed storage, location and camera, Bluetooth on.
 */
abstract class PrinterTestBase {
    companion object {
        /**
         * Shared by all tests of a class; set in startServer, which runs before any of them.
         */
        lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer().apply { start() }
            System.setProperty("mprinter.api.url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    val screens = File(Host.top, "app/target/screens/printer")
    lateinit var printer: StandInPrinter
    /**
     * Read afresh on each use, from the running application's default preferences.
     */
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun setUpPhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // a fresh app process: no hot head or open cover remembered from an earlier test's printer
        ReflectionHelpers.setStaticField(ReceiverService::class.java, "isHot", false)
        ReflectionHelpers.setStaticField(ReceiverService::class.java, "isCovered", false)
        // One output folder per test class, emptied before every test, so the printer's job list
        // holds only the current test's jobs.
        val out = File(Host.top, "app/target/stand-in-printer/" + javaClass.simpleName).apply { deleteRecursively() }
        printer = StandInPrinter(out).install()
        // The token comes from the server for a fixed phone number. apply writes to disk later,
        // but the in-memory preferences hold the values at once.
        App.instance.preferences.edit().putBoolean("app_is_logined", true)
            .putString("user_token_string", server.signIn("13800000001"))
            .putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE", true).putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE_1", true)
            .putBoolean("MAIN_RBMATERAL_SHOWED_GUIDE_3", true).apply()
    }

    @After
    fun tearDownPrinter() {
        QYAPI.getInstance().disconnect()
        QYAPI.getInstance().cancelScan()
        printer.close()
    }

    /**
     * Builds MainActivity through its whole start-up, then idles 1.2 s so its first work has run.
     */
    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.idle(1200) }

    /** Connects without the device list (for jobs that start with a printer connected). */
    fun connect() {
        QYAPI.getInstance().connect(printer.address)
        // The connection counts as done once the device number stored under QYAPI.DEVICE_NUMBER
        // equals the printer's.
        until { prefs.getString(QYAPI.DEVICE_NUMBER, "") == printer.deviceNumber }
    }

    /** Lets the phone work until [condition] holds (10 s at most). */
    fun until(condition: () -> Boolean) = assertTrue(Host.until(10_000, condition))

    /** Draws a dialog's window into the screens folder. */
    fun shot(dialog: android.app.Dialog, name: String) {
        val view = dialog.window!!.decorView
        // A bitmap cannot be created with a zero side, so a window not laid out yet gives a 1 by 1
        // image instead of an exception.
        val bitmap = android.graphics.Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        screens.mkdirs()
        File(screens, "$name.png").outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * performClick returns false when the view has no click listener, so such a view fails the
     * test.
     */
    fun tap(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())
}
