/*
 * Drives the app's printer code end to end against StandInPrinter under Robolectric. A scan
 * through QYAPI finds the printer, and connecting fills the preferences with its answers. A PNG
 * sent through PrinterService comes back as a job image, a reported warning reaches the
 * device-state listener, and a second connect is counted. Listeners record states into lists, and
 * idleUntil polls those lists and the preferences while running started intent services and the
 * main looper.
 */
package stub.printer

import stub.host.StartedServices
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.preference.PreferenceManager
import com.landarix.qyapi.BluetoothDeviceState
import com.landarix.qyapi.DeviceState
import com.landarix.qyapi.PrintState
import com.landarix.qyapi.PrinterService
import com.landarix.qyapi.QYAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import javax.imageio.ImageIO

/**
 * The printer stand-in through the app's own printer code: QYAPI scans and finds it, connects
 * over BluetoothController, ReceiverService stores its answers, a job sent through PrinterService
 * comes out as a PNG, a warning reaches QYAPI's listener, and a reconnect works.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StandInPrinterTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var printer: StandInPrinter

    @Before
    fun setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The output folder is emptied and recreated on every run, so only this run's files are in
        // it.
        val out = File("target/stand-in-printer/StandInPrinterTest").apply { deleteRecursively(); mkdirs() }
        printer = StandInPrinter(out).install()
    }

    @After
    fun tearDown() {
        QYAPI.getInstance().disconnect()
        printer.close()
    }

    @Test
    fun scanConnectAnswerPrintWarnReconnect() {
        val api = QYAPI.getInstance()
        api.init(app)
        var found: List<QYAPI.BluetoothDeviceDetail> = emptyList()
        val states = ArrayList<Int>()
        val warnings = ArrayList<Int>()
        val printStates = ArrayList<Int>()
        // Each listener records into the lists above, which the waits below inspect.
        api.setBluetoothDeviceDetailListener { found = ArrayList(it) }
        api.setBluetoothDeviceStateListener { states.add(it) }
        api.setDeviceStateListener { warnings.add(it) }
        api.setPrintStateListener { printStates.add(it) }

        assertTrue(api.startScan())
        idleUntil { BluetoothDeviceState.DISCOVERY_FINISHED in states }
        assertEquals(listOf(printer.address), found.map { it.address })
        assertEquals("mr.in", found[0].name)

        api.connect(found[0].address)
        idleUntil { prefs.getString(QYAPI.DEVICE_NUMBER, "") == printer.deviceNumber }
        assertTrue(BluetoothDeviceState.CONNECTED in states)
        idleUntil { prefs.getString(QYAPI.DEVICE_ENERGY, "") == "80" }
        assertEquals("1.2.6", prefs.getString(QYAPI.FIRMWARE_NUMBER, ""))
        assertEquals(60, prefs.getInt(QYAPI.DEVICE_TIMING, 0))

        // 200 x 100 dots, the left half black
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawRect(0f, 0f, 100f, 100f, Paint().apply { color = Color.BLACK })
        }
        val image = File(app.cacheDir, "square.png")
        FileOutputStream(image).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Density 4 and count 1 for a single image path; the density comes back on the recorded
        // job.
        PrinterService.printIt(app, 4, 1, arrayOf(image.path))
        // Both the recorded job and PrintState.SUCCESS are awaited, so the app's side has finished
        // too.
        idleUntil { printer.jobs().size == 1 && PrintState.SUCCESS in printStates }
        val job = printer.printJobs()[0]
        assertEquals(4, job.density)
        val png = ImageIO.read(job.file)
        // The job image is 384 dots wide, the head's width, and keeps the image's 100 rows.
        assertEquals(384, png.width)
        assertEquals(100, png.height)
        // centred on the 384-dot head: the image spans x 92..291
        assertEquals(0x000000, png.getRGB(92 + 50, 50) and 0xFFFFFF)
        // Masking with 0xFFFFFF drops alpha. With (384 - 200) / 2 = 92 as the left edge, x 142 is
        // in the black half (92..191), x 242 is in the white half and x 40 is in the margin left
        // of 92.
        assertEquals(0xFFFFFF, png.getRGB(92 + 150, 50) and 0xFFFFFF)
        assertEquals(0xFFFFFF, png.getRGB(40, 50) and 0xFFFFFF)

        printer.report(Warning.COVER_OPEN)
        idleUntil { DeviceState.COVER_OPENING in warnings }

        api.disconnect()
        idleUntil { !printer.isConnected }
        api.connect(printer.address)
        idleUntil { prefs.getString(QYAPI.DEVICE_NUMBER, "") == printer.deviceNumber && printer.isConnected }
        // connections counts each accepted link, so 2 covers the first connect and the reconnect.
        assertEquals(2, printer.connections)
    }

    /**
     * Polls for up to 10 s of real time, each round running the intent services the app started
     * (Robolectric doesn't run them by itself) and the main looper. The final assert fails the
     * test on a timeout.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < until) {
            StartedServices.runIntentServices(app)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }
}
