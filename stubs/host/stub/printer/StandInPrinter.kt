// Stands in for the Bluetooth thermal printer the app drives (a unit named "mr.in", model M001,
// 58 mm paper, a print head 384 dots wide), on Robolectric's Bluetooth shadows
// (ShadowBluetoothAdapter, ShadowBluetoothDevice, ShadowBluetoothSocket): a scan finds it, it
// accepts the app's RFCOMM connection (a fresh socket each time), answers the status frames of the
// protocol in com.landarix.qyapi.printerx (PrinterUtils' table), reports its warnings when a test or
// run asks, and prints each job it receives into a PNG file.
package stub.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * What the printer reports on its own (0x1A, a code, a state byte), as MainActivity shows it
 * through ReceiverService: cover, paper, battery, print-head heat.
 */
enum class Warning(internal val code: Int, internal val state: Int) {
    COVER_OPEN(0x05, 0x99),
    COVER_CLOSED(0x05, 0x98),
    PAPER_OUT(0x06, 0x88),
    PAPER_IN(0x06, 0x89),
    BATTERY_10(0x04, 0xA1),
    BATTERY_5(0x04, 0xA2),
    OVERHEATED(0x03, 0xA9),
    COOLED(0x03, 0xA8),
}

/**
 * The printer. Make it with the directory its prints go to, then [install] it on the phone's
 * adapter (inside a Robolectric test or run, after the sandbox is up). From then on:
 * - a discovery the app starts (BluetoothAdapter.startDiscovery) broadcasts DISCOVERY_STARTED,
 *   ACTION_FOUND for this printer (while it is on), and DISCOVERY_FINISHED after [scanMillis] or
 *   when the app cancels it; the broadcasts run on the main looper, so a paused-looper test sees
 *   them when it idles the main looper;
 * - an RFCOMM connect (createRfcommSocketToServiceRecord + connect) reaches this printer. Robolectric
 *   hands every device one shared socket whose streams outlive close(), so the printer keeps a fresh
 *   socket ready for each connection and ends a connection's streams itself when the app closes it
 *   (or when the printer is switched off);
 * - each status query is answered as its own chunk, each print job becomes a PNG in [outDir]
 *   ([jobs]).
 * A job sent while the paper is out, the cover is open or the head is overheated is not printed
 * ([refusedJobs]), as on the real unit. [close] switches the printer off and stops its threads; it
 * also stops by itself when Robolectric resets its Bluetooth shadows after a test.
 */
class StandInPrinter @JvmOverloads constructor(
    val outDir: File,
    val name: String = DEFAULT_NAME,
    /** Upper case, as BluetoothController looks devices up. */
    val address: String = DEFAULT_ADDRESS,
    /**
     * The unit's serial (device) number. A real unit's is its model ("M001") and a serial; the app
     * reads the first four characters as the model and prints only when the number is longer.
     */
    val deviceNumber: String = DEFAULT_DEVICE_NUMBER,
    firmware: IntArray = intArrayOf(1, 2, 6),
) : AutoCloseable {

    private val firmwareBytes = firmware.clone()

    /** As ReceiverService stores it: "1.2.6". */
    val firmwareVersion: String = firmware.joinToString(".")

    /** Dots across the print head. */
    val paperDots = 384

    /** Signal strength reported with each ACTION_FOUND, in dBm. */
    @Volatile
    var rssi: Short = -58

    /** How long a discovery the app starts runs before it finishes by itself (real time). */
    @Volatile
    var scanMillis = 1000L

    /** A job ends when no byte has come for this long (real time). */
    @Volatile
    var jobIdleMillis = 400L

    @Volatile
    var battery = 80
        private set

    /** The auto-off timer in units of 5 minutes (0: never), as set by PrinterUtils.setDeviceTimer. */
    @Volatile
    var timerUnits = 12
        private set

    val timerMinutes: Int get() = timerUnits * 5

    /** The print density last set (1F 11 02 n, on its own or at the head of a job). */
    @Volatile
    var density = 2
        private set

    @Volatile
    var paperIn = true
        private set

    @Volatile
    var coverOpen = false
        private set

    @Volatile
    var overheated = false
        private set

    @Volatile
    var poweredOn = true
        private set

    /** Connections accepted so far. */
    @Volatile
    var connections = 0
        private set

    @Volatile
    var refusedJobs = 0
        private set

    private val printed = Collections.synchronizedList(ArrayList<PrintJob>())
    private val log = Collections.synchronizedList(ArrayList<String>())
    private var nextJob = firstFreeJobNumber()

    private val lock = Any()
    private var adapter: BluetoothAdapter? = null
    private var context: Context? = null
    private var mainHandler: Handler? = null
    private var device: BluetoothDevice? = null
    /** The socket the next connect gets (ShadowBluetoothDevice's shared socket). */
    private var ready: BluetoothSocket? = null
    private var link: Link? = null
    @Volatile
    private var running = false
    private var radio: Thread? = null

    /** The printer as the phone's adapter knows it (after [install]). */
    val bluetoothDevice: BluetoothDevice
        get() = device ?: throw IllegalStateException("install the printer first")

    val isConnected: Boolean get() = synchronized(lock) { link != null }

    /** The PNG files of the printed jobs, in order. */
    fun jobs(): List<File> = printJobs().map { it.file }

    fun printJobs(): List<PrintJob> = synchronized(printed) { ArrayList(printed) }

    /** What the printer was told, in order: "battery?", "serial?", "timer=12", "density=4", "job", … */
    fun commands(): List<String> = synchronized(log) { ArrayList(log) }

    /**
     * Puts the printer in range of the phone's adapter: the adapter knows it by [address] with
     * [name] and the serial-port service, discovery finds it, connections reach it.
     */
    @JvmOverloads
    fun install(
        adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter(),
        context: Context = RuntimeEnvironment.getApplication(),
    ): StandInPrinter {
        synchronized(lock) {
            check(!running) { "already installed" }
            this.adapter = adapter
            this.context = context.applicationContext ?: context
            mainHandler = Handler(Looper.getMainLooper())
            val d = adapter.getRemoteDevice(address)
            val shadow = Shadow.extract<ShadowBluetoothDevice>(d)
            shadow.setName(name)
            shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            shadow.setUuids(arrayOf(ParcelUuid(SPP_UUID)))
            device = d
            running = true
            primeSocket()
        }
        radio = Thread({ radioLoop() }, "StandInPrinter-radio").apply { isDaemon = true; start() }
        return this
    }

    /** The printer reports [warning] (if connected) and takes on that state. */
    fun report(warning: Warning) {
        when (warning) {
            Warning.COVER_OPEN -> coverOpen = true
            Warning.COVER_CLOSED -> coverOpen = false
            Warning.PAPER_OUT -> paperIn = false
            Warning.PAPER_IN -> paperIn = true
            Warning.BATTERY_10 -> battery = 10
            Warning.BATTERY_5 -> battery = 5
            Warning.OVERHEATED -> overheated = true
            Warning.COOLED -> overheated = false
        }
        send(byteArrayOf(0x1A, warning.code.toByte(), warning.state.toByte()))
    }

    /** The battery level changes; the printer reports it (0x1A 0x04 percent). */
    fun reportBattery(percent: Int) {
        require(percent in 0..100)
        battery = percent
        send(byteArrayOf(0x1A, 0x04, percent.toByte()))
    }

    /** Switched off: the connection (if any) ends, scans don't find it, connects fail. */
    fun powerOff() {
        val l: Link?
        synchronized(lock) {
            poweredOn = false
            l = link
            ready?.let { s ->
                Shadow.extract<ShadowBluetoothSocket>(s).setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1"))
                try { s.close() } catch (e: IOException) { }
            }
        }
        l?.end()
    }

    /** Switched on again: found by scans, takes connections. */
    fun powerOn() {
        synchronized(lock) {
            poweredOn = true
            if (running) primeSocket()
        }
    }

    override fun close() {
        powerOff()
        running = false
        radio?.interrupt()
        radio?.join(2000)
    }

    // ---- the radio: discovery and accepting connections ----

    private fun radioLoop() {
        var wasDiscovering = false
        var discoveryStarted = 0L
        try {
            while (running) {
                val a = adapter ?: break
                if (!ownsSharedSocket()) break // Robolectric reset the shadows, or another printer took over
                val discovering = a.isDiscovering
                val now = System.currentTimeMillis()
                if (discovering && !wasDiscovering) {
                    discoveryStarted = now
                    broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
                    if (poweredOn) {
                        broadcast(Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, name)
                            .putExtra(BluetoothDevice.EXTRA_RSSI, rssi))
                    }
                } else if (discovering && now - discoveryStarted >= scanMillis) {
                    a.cancelDiscovery()
                }
                if (!discovering && wasDiscovering) {
                    broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
                }
                wasDiscovering = discovering

                acceptConnection()
                Thread.sleep(10)
            }
        } catch (e: InterruptedException) {
            // closed
        }
        running = false
        synchronized(lock) { link }?.end()
    }

    private fun acceptConnection() {
        val connected: BluetoothSocket = synchronized(lock) {
            val s = ready ?: return
            when (socketState(s)) {
                "CONNECTED" -> {
                    if (!poweredOn) return
                    ready = null
                    primeSocket()
                    s
                }
                "CLOSED" -> {
                    // a connect given up before it connected: the next one needs a fresh socket
                    if (poweredOn) primeSocket()
                    return
                }
                else -> return
            }
        }
        val old = synchronized(lock) { link }
        old?.end() // one client at a time, as on the serial-port service
        val l = Link(connected)
        synchronized(lock) {
            link = l
            connections++
        }
        log.add("connect")
        l.start()
    }

    /** Must hold the lock. Puts a fresh socket where ShadowBluetoothDevice hands one out. */
    private fun primeSocket() {
        val d = device ?: return
        val s: BluetoothSocket = try {
            ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket::class.java, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice::class.java, d))
        } catch (e: RuntimeException) {
            Shadow.newInstanceOf(BluetoothSocket::class.java)
        }
        if (!poweredOn) {
            Shadow.extract<ShadowBluetoothSocket>(s).setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1"))
            s.close()
        }
        synchronized(ShadowBluetoothDevice::class.java) {
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", s)
        }
        ready = s
    }

    private fun ownsSharedSocket(): Boolean {
        val shared = synchronized(ShadowBluetoothDevice::class.java) {
            ReflectionHelpers.getStaticField<BluetoothSocket?>(ShadowBluetoothDevice::class.java, "bluetoothSocket")
        }
        return synchronized(lock) { shared != null && shared === ready }
    }

    private fun broadcast(intent: Intent) {
        val c = context ?: return
        mainHandler?.post { c.sendBroadcast(intent) }
    }

    // ---- the protocol ----

    private fun send(frame: ByteArray) {
        synchronized(lock) { link }?.outbox?.add(frame)
    }

    /** A status frame 1F 11 code [value] from the app; returns the answer, or null. */
    private fun answer(code: Int, value: Int): ByteArray? = when (code) {
        0x02 -> { density = value; log.add("density=$value"); null }
        0x04 -> { log.add("battery?"); byteArrayOf(0x1A, 0x04, battery.toByte()) }
        0x06 -> { log.add("paper?"); byteArrayOf(0x1A, 0x06, (if (paperIn) 0x89 else 0x88).toByte()) }
        0x07 -> { log.add("firmware?"); byteArrayOf(0x1A, 0x07) + ByteArray(firmwareBytes.size) { firmwareBytes[it].toByte() } }
        0x08 -> { log.add("serial?"); byteArrayOf(0x1A, 0x08) + deviceNumber.toByteArray(Charsets.US_ASCII) }
        0x09 -> { log.add("timer?"); byteArrayOf(0x1A, 0x09, timerUnits.toByte()) }
        0x0A -> { timerUnits = value; log.add("timer=$value"); null }
        else -> { log.add("unknown 0x" + Integer.toHexString(code)); null }
    }

    private fun jobDone(rows: List<BooleanArray>) {
        log.add("job")
        if (!paperIn || coverOpen || overheated) {
            refusedJobs++
            return
        }
        val file = synchronized(printed) { File(outDir, String.format("job-%03d.png", nextJob++)) }
        PrintJobDecoder.writePng(rows, paperDots, file)
        printed.add(PrintJob(file, paperDots, rows.size, density))
    }

    private fun firstFreeJobNumber(): Int {
        val taken = outDir.listFiles()?.mapNotNull {
            Regex("job-(\\d+)\\.png").matchEntire(it.name)?.groupValues?.get(1)?.toInt()
        } ?: emptyList()
        return (taken.maxOrNull() ?: 0) + 1
    }

    /**
     * One RFCOMM connection over a shadow socket: the app's writes arrive on the socket's
     * output-stream sink (read by rx), the printer's answers go into its input-stream feeder
     * (written by tx, which lives as long as the connection, as the pipe wants of its writer).
     */
    private inner class Link(val socket: BluetoothSocket) {
        private val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        private val fromApp = shadow.outputStreamSink
        private val toApp = shadow.inputStreamFeeder
        val outbox = LinkedBlockingQueue<ByteArray>()
        private val decoder = PrintJobDecoder(paperDots,
            onStatusFrame = { code, value -> answer(code, value)?.let { outbox.add(it) } },
            onJobDone = { rows -> jobDone(rows) })
        @Volatile
        private var open = true
        private val rx = Thread({ receive() }, "StandInPrinter-rx").apply { isDaemon = true }
        private val tx = Thread({ transmit() }, "StandInPrinter-tx").apply { isDaemon = true }

        fun start() {
            rx.start()
            tx.start()
        }

        /** Ends the connection from the printer's side; the app reads the end of its stream. */
        fun end() {
            open = false
            if (Thread.currentThread() !== tx) tx.join(2000)
        }

        private fun receive() {
            val buf = ByteArray(4096)
            while (open) {
                val n = try {
                    fromApp.read(buf)
                } catch (e: InterruptedIOException) {
                    break
                } catch (e: IOException) {
                    // the thread that wrote last has ended and nothing is pending: wait for the next writer
                    try { Thread.sleep(10) } catch (ie: InterruptedException) { break }
                    continue
                }
                if (n < 0) break
                if (n > 0) decoder.feed(buf, n)
            }
        }

        private fun transmit() {
            try {
                while (open && running) {
                    if (socketState(socket) != "CONNECTED") break // the app closed the socket
                    val frame = outbox.poll(10, TimeUnit.MILLISECONDS)
                    if (frame != null) {
                        toApp.write(frame)
                        toApp.flush()
                        awaitRead()
                    }
                    decoder.tick(System.currentTimeMillis(), jobIdleMillis)
                }
            } catch (e: IOException) {
                // the app's reader is gone
            } catch (e: InterruptedException) {
            }
            open = false
            rx.interrupt()
            decoder.close()
            try { toApp.close() } catch (e: IOException) { } // the app's read sees the end of the stream
            try { fromApp.close() } catch (e: IOException) { } // the app's writes fail from now on
            synchronized(lock) { if (link === this) link = null }
            log.add("disconnect")
        }

        /** Waits until the app has read the frame, so the next one arrives in a read of its own. */
        private fun awaitRead() {
            val appIn = socket.inputStream
            val until = System.currentTimeMillis() + 2000
            while (open && appIn.available() > 0 && System.currentTimeMillis() < until) Thread.sleep(2)
        }
    }

    companion object {
        const val DEFAULT_NAME = "mr.in"
        const val DEFAULT_ADDRESS = "DC:0D:30:5A:1E:42"
        const val DEFAULT_DEVICE_NUMBER = "M0012312080042"
        /** The serial-port profile, the UUID QYAPI connects with. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private fun socketState(s: BluetoothSocket): String =
            ReflectionHelpers.getField<Any>(Shadow.extract<ShadowBluetoothSocket>(s), "state").toString()
    }
}
