/*
 * Drives the printer-connection screens end to end under Robolectric. Each test opens
 * MainActivity, taps into the device list and follows each newly started activity through
 * Host.next. A StandInPrinter plays the Bluetooth printer, and QYAPI's singleton holds the
 * connection. Assertions read the screens, the toasts, the default shared preferences and the
 * commands the printer received. Screens started for a result get their result back by hand
 * through callOnActivityResult. That call uses the request code peeked when the screen was
 * launched, so each peek must happen before Host.next takes the activity.
 */
package com.landarix.mprinter.printer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.bluetooth.BluetoothAdapter
import android.hardware.Camera
import android.support.v7.widget.RecyclerView
import android.view.SurfaceView
import android.view.View
import com.allen.library.SuperTextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.landarix.mprinter.DEVICE_MAC
import com.landarix.mprinter.R
import com.landarix.mprinter.USER_CONNECTED
import com.landarix.mprinter.ui.device.QrCodeCaptureActivity
import com.landarix.qyapi.QYAPI
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stub.host.Host

/** P1 connect a printer (from the list, by its QR code), P2 its details, auto-off timer, removal. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeviceJobsTest : PrinterTestBase() {

    /**
     * The device list's RecyclerView. childCount counts only the rows laid out, which in these
     * tests is the number of printers listed.
     */
    private fun rows(devices: Activity) = devices.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun connectFromTheDeviceList() {
        // Powered off before MainActivity exists, so the scan the list runs as it opens finds
        // nothing and the empty tip must appear.
        printer.powerOff()
        val main = startMain()
        tap(main, R.id.tv_print)
        val devices = Host.next(main)!!
        // the scan on opening finds nothing while the printer is off
        until { devices.findViewById<View>(R.id.devices_empty_tip).visibility == View.VISIBLE }
        until { !BluetoothAdapter.getDefaultAdapter().isDiscovering } // that scan has ended

        printer.powerOn()
        // autoRefresh pulls the list down as a user would; with the printer on again this rescans,
        // giving exactly one row and hiding the empty tip.
        devices.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
        until { rows(devices).childCount == 1 }
        assertEquals(View.GONE, devices.findViewById<View>(R.id.devices_empty_tip).visibility)

        // A second search through the button must not add a duplicate row: after 600 ms of idling
        // the list still holds one.
        tap(devices, R.id.btn_search)
        Host.idle(600)
        until { rows(devices).childCount == 1 }
        val row = rows(devices).getChildAt(0)
        // The row's second text holds the MAC address.
        assertEquals(printer.address, Host.texts(row)[1])
        Host.shot(devices, screens, "p1-devices")

        // One tap on a row that is not connected yet must close the list, toast, store
        // USER_CONNECTED and DEVICE_MAC, set QYAPI's connected device and relabel the home button.
        row.findViewById<View>(R.id.root).performClick()
        until { devices.isFinishing }
        assertEquals("Printer connected", Host.lastToast())
        assertTrue(prefs.getBoolean(USER_CONNECTED, false))
        assertEquals(printer.address, prefs.getString(DEVICE_MAC, ""))
        assertEquals(printer.address, QYAPI.getInstance().connectedDevice!!.address)
        until { main.findViewById<android.widget.TextView>(R.id.tv_print).text == main.getString(R.string.print_connected) }
    }

    @Test
    fun connectByQrCode() {
        val main = startMain()
        tap(main, R.id.tv_print)
        val devices = Host.next(main)!!
        // The scan button first shows a dialog; its example button starts the capture screen for a
        // result. The request is only peeked, to keep its request code, and Host.next then yields
        // the capture activity.
        tap(devices, R.id.btn_scan)
        Host.idle(100)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_see_the_example).performClick())
        val scanRequest = shadowOf(devices).peekNextStartedActivityForResult()!!
        val capture = Host.next(devices) as QrCodeCaptureActivity

        // the window system creates the preview surface; the camera then shows the printer's label
        val holder = shadowOf(capture.findViewById<SurfaceView>(R.id.preview_view)).fakeSurfaceHolder
        // Robolectric creates no surface by itself, so every registered SurfaceHolder callback is
        // told by hand that the surface exists; only then must the camera be previewing.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // The camera is read from the activity's private field named camera, so renaming that
        // field breaks this step.
        val camera = ReflectionHelpers.getField<Camera>(capture, "camera")
        assertTrue(shadowOf(camera).isPreviewing)
        // One 640 by 480 frame carries the printer's address with the colons removed; decoding it
        // must finish the capture with RESULT_OK and put that text under SCAN_RESULT.
        shadowOf(camera).invokePreviewCallback(qrFrame(printer.address.replace(":", ""), 640, 480))
        until { capture.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)
        val result = shadowOf(capture).resultIntent
        assertEquals("DC0D305A1E42", result.getStringExtra(QrCodeCaptureActivity.SCAN_RESULT))

        // The capture result is not routed to the list by itself, so it is passed back with the
        // peeked request code; the list then connects to the scanned printer and closes.
        shadowOf(devices).callOnActivityResult(scanRequest.requestCode, Activity.RESULT_OK, result)
        until { devices.isFinishing }
        assertEquals(printer.address, QYAPI.getInstance().connectedDevice!!.address)
        assertEquals(printer.address, prefs.getString(DEVICE_MAC, ""))
    }

    @Test
    fun detailsTimerAndRemoval() {
        // Connected before the list opens, so its only row shows the connect tick, and tapping it
        // opens the detail screen instead of connecting.
        connect()
        val main = startMain()
        tap(main, R.id.tv_print)
        val devices = Host.next(main)!!
        until { rows(devices).childCount == 1 }
        assertEquals(View.VISIBLE, rows(devices).getChildAt(0).findViewById<View>(R.id.connect_tick).visibility)
        rows(devices).getChildAt(0).findViewById<View>(R.id.root).performClick()
        val detailRequest = shadowOf(devices).peekNextStartedActivityForResult()!!
        val detail = Host.next(devices)!!
        // Right-hand text of a SuperTextView row on the detail screen.
        fun row(id: Int) = detail.findViewById<SuperTextView>(id).getRightString()
        // The energy row is waited for first; the remaining rows are then read as already filled.
        until { row(R.id.dump_energy) == "80%" }
        assertEquals(printer.address, row(R.id.mac_address))
        assertEquals("mr.in", row(R.id.device_name))
        assertEquals(printer.deviceNumber, row(R.id.device_version))
        assertEquals("1.2.6", row(R.id.firmware_version))
        assertEquals("1 hour", row(R.id.timer_setting))
        Host.shot(detail, screens, "p2-detail")

        tap(detail, R.id.timer_setting)
        val timing = Host.next(detail)!!
        Host.shot(timing, screens, "p2-timing")
        // Picking 30 minutes must reach the printer as the command text timer=6 and be stored as
        // 30 under QYAPI.DEVICE_TIMING before the timing screen closes.
        tap(timing, R.id.timer_30)
        until { printer.timerMinutes == 30 }
        assertTrue("timer=6" in printer.commands())
        assertEquals(30, prefs.getInt(QYAPI.DEVICE_TIMING, 0))
        until { timing.isFinishing }

        tap(detail, R.id.device_delete)
        Host.idle(100)
        // The delete button opens a confirm dialog, whose confirm button is found by its text in
        // the dialog's window.
        Host.viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, detail.getString(R.string.confirm))!!.performClick()
        until { detail.isFinishing }
        assertEquals("Printer removed", Host.lastToast())
        until { !printer.isConnected }
        // The default of true means the assertion passes only if false was actually written.
        assertFalse(prefs.getBoolean(USER_CONNECTED, true))

        // back on the list, which scans again and shows the printer unticked
        // (by request code: Robolectric matches results by intent, and every screen here is a BackAbleActivity)
        shadowOf(devices).callOnActivityResult(detailRequest.requestCode, shadowOf(detail).resultCode, null)
        // The list must start a new scan as soon as the detail result arrives, before any idling.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        until { QYAPI.getInstance().connectedDevice == null && rows(devices).childCount == 1 }
        until { rows(devices).getChildAt(0).findViewById<View>(R.id.connect_tick).visibility == View.GONE }
    }

    @Test
    fun scanListsOnlyDevicesNamedMrIn() {
        val found = ArrayList<String>()
        // Each callback replaces the collected addresses with the list it gets, so found always
        // mirrors the latest list.
        QYAPI.getInstance().setBluetoothDeviceDetailListener { list -> found.clear(); list.mapTo(found) { it.address } }
        assertTrue(QYAPI.getInstance().startScan())
        val app = RuntimeEnvironment.getApplication()
        // Three devices are broadcast as found, named MR.IN, mr.in-2 and none. The expected set
        // keeps only the printer and the first one: the name must match as a whole with case
        // ignored, and a device with no name is dropped.
        for ((address, name) in listOf("11:22:33:44:55:01" to "MR.IN", "11:22:33:44:55:02" to "mr.in-2", "11:22:33:44:55:03" to null)) {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            shadowOf(device).setName(name)
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
        // The wait ends once discovery has stopped and two addresses arrived; the extra 200 ms
        // lets a later list update land before the exact set is compared.
        until { !BluetoothAdapter.getDefaultAdapter().isDiscovering && found.size >= 2 }
        Host.idle(200)
        assertEquals(setOf(printer.address, "11:22:33:44:55:01"), found.toSet())
    }

    @Test
    fun homeScreenAsksToSwitchBluetoothOnOrForLocation() {
        val app = RuntimeEnvironment.getApplication()
        // With Bluetooth off, starting MainActivity must send the system request to enable it,
        // seen as the next activity started on the application.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        startMain()
        until { shadowOf(app).peekNextStartedActivity()?.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // With Bluetooth on but location denied, MainActivity asks for permissions instead, and
        // coarse location must be among them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = startMain()
        until { shadowOf(main).lastRequestedPermission != null }
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in shadowOf(main).lastRequestedPermission.requestedPermissions)
    }

    /** A camera preview frame (NV21) showing a QR code of [text] in the middle. */
    private fun qrFrame(text: String, width: Int, height: Int): ByteArray {
        // QRCodeWriter draws the code into a 300 by 300 matrix, one boolean per pixel, with its
        // quiet zone included.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // NV21 holds width times height luma bytes, then half as many interleaved chroma bytes:
        // 640 by 480 gives 460800 bytes. Luma starts at 235 for light and chroma at 128 for no
        // colour.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 235.toByte() else 128.toByte() }
        // Centred: x0 = (640 - 300) / 2 = 170 and y0 = (480 - 300) / 2 = 90.
        val x0 = (width - matrix.width) / 2
        val y0 = (height - matrix.height) / 2
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // Each dark module sets only its luma byte, to 16, the dark end of the same range.
            if (matrix[x, y]) frame[(y0 + y) * width + x0 + x] = 16
        }
        return frame
    }
}
