/*
 * Lists nearby Bluetooth printers and connects to the one the user taps or whose address is read
 * from a scanned QR code. Scanning is started on resume, after a location permission grant, on
 * pull-to-refresh, on the search button and when Bluetooth turns on, and it is cancelled on pause.
 * The library's found-device callback replaces the shared `devices` list that the inner adapter
 * renders. Connection results arrive through the state listener set in `onResume`: on success it
 * saves the device address to default preferences and closes the screen. A 10-second handler timer
 * hides the progress indicator if no result arrives.
 */
package com.landarix.mprinter.ui.device

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.DEVICE_MAC
import com.landarix.mprinter.R
import com.landarix.mprinter.USER_CONNECTED
import com.landarix.mprinter.dialog.ScanQrCodeTipDialog
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.PermissionsUtils
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.qyapi.BluetoothDeviceState
import com.landarix.qyapi.QYAPI
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Depends on `onViewCreated` running before `onResume`, because the listeners set in `onResume`
 * use `devicesAdapter`.
 */
class DevicesFragment : BaseFragment() {

    companion object {
        /**
         * Request code for `QrCodeCaptureActivity`, whose result is read in `onActivityResult`.
         */
        var REQUEST_CODE_SCAN = 1
        /**
         * Request code for the device detail screen; when it returns with `RESULT_OK`, the list is
         * redrawn and scanning restarts.
         */
        var REQUEST_CODE_DELETE = 2

    }

    lateinit var devicesAdapter: DevicesAdapter
    /**
     * Set by the check in `onViewCreated` and by a granted location request. It gates `startScan`
     * in `onResume` and `cancelScan` in `onPause`.
     */
    private var hasLocationPermission = false
    /**
     * Backing list owned by the fragment and passed by reference to the adapter, so it is updated
     * in place with clear/addAll and followed by `notifyDataSetChanged`.
     */
    val devices = ArrayList<QYAPI.BluetoothDeviceDetail>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_devices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_title).setText(R.string.print_devices_add)

        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)

        devicesAdapter = DevicesAdapter(devices)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = devicesAdapter
        devicesAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN)

        // Pull-to-refresh only starts a new scan and ends the refresh animation after one second;
        // it does not wait for discovery to finish.
        view.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            QYAPI.getInstance().startScan()
            it.finishRefresh(1000)
        }

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        view.findViewById<TextView>(R.id.btn_search).setOnClickListener {
            if (isClickFast(this)) return@setOnClickListener
            // Runs as a coroutine: it cancels the current scan, waits 500 ms off the main thread,
            // clears the visible list and starts a fresh scan.
            launchOnUI {

                QYAPI.getInstance().cancelScan()

                withContext(Dispatchers.IO) { delay(500) }

                devices.clear()
                devicesAdapter.notifyDataSetChanged()

                QYAPI.getInstance().startScan()

            }
        }

        view.findViewById<TextView>(R.id.btn_scan).setOnClickListener {
            if (isClickFast(this)) return@setOnClickListener

            if (!PermissionsUtils.checkCameraPermission(this)) {
                return@setOnClickListener
            }

            startScanQR()
        }

        // Until the first found-device callback, the empty tip reflects only whether Bluetooth is
        // on.
        if (!QYAPI.getInstance().isBluetoothEnable) {
            view.findViewById<FrameLayout>(R.id.devices_empty_tip).visibility = View.VISIBLE
        } else {
            view.findViewById<FrameLayout>(R.id.devices_empty_tip).visibility = View.GONE
        }

        hasLocationPermission = PermissionsUtils.checkLocationPermission(this)
    }

    override fun onResume() {
        super.onResume()
        // Both listeners are set again on every resume, and the anonymous objects capture this
        // fragment.
        QYAPI.getInstance().setBluetoothDeviceStateListener(object : QYAPI.BluetoothDeviceStateListener {
            override fun onBluetoothStateChanged(state: Int) {
                // Callbacks can arrive after the fragment is detached, where `context!!` and
                // `finish()` would fail.
                if (!isAdded) return

                launchOnUI {
                    Log.i(QYAPI.TAG, "=====================Bluetooth State=========================")
                    var code = ""
                    when (state) {
                        BluetoothDeviceState.CONNECTED -> {
                            code = "CONNECTED"

                            // Records that the user has connected and, when the library reports a
                            // connected device, saves its MAC under `DEVICE_MAC`.
                            val shareP = PreferenceManager.getDefaultSharedPreferences(context!!)
                            shareP.put(USER_CONNECTED, true)
                            if (QYAPI.getInstance().connectedDevice != null) {
                                PreferenceManager.getDefaultSharedPreferences(context!!)
                                        .put(DEVICE_MAC, QYAPI.getInstance().connectedDevice!!.address)
                            }
                            // Waits one second off the main thread before showing the toast,
                            // hiding the progress indicator and closing the screen.
                            withContext(Dispatchers.IO) { delay(1 * 1000L) }
                            ToastUtils.showLong(R.string.connect_successful)
                            ProgressUtils.dismiss()
                            finish()
                        }

                        BluetoothDeviceState.CONNECTED_ERROR -> {
                            code = "CONNECTED_ERROR"
                            ToastUtils.showLong(R.string.connect_fail)
                        }

                        BluetoothDeviceState.DISCONNECTED -> {
                            code = "DISCONNECTED"
                        }

                        BluetoothDeviceState.DISCOVERY_FINISHED -> {
                            code = "DISCOVERY_FINISHED"
                        }

                        BluetoothDeviceState.DISCOVERY_STARTED -> {
                            code = "DISCOVERY_STARTED"
                        }

                        BluetoothDeviceState.STATE_OFF -> {
                            code = "STATE_OFF"
                            // Redraws the rows so connection ticks follow the library's current
                            // connected device.
                            devicesAdapter.notifyDataSetChanged()
                        }

                        BluetoothDeviceState.STATE_ON -> {
                            code = "STATE_ON"
                            QYAPI.getInstance().startScan()
                        }
                    }

                    Log.i(QYAPI.TAG, "$code")
                    Log.i(QYAPI.TAG, "=====================End=========================")
                }
            }
        })

        // Each callback carries the library's full list, so the fragment's list is replaced and
        // not appended. An empty list only shows the tip and keeps the rows already shown.
        QYAPI.getInstance().setBluetoothDeviceDetailListener(object : QYAPI.BluetoothDeviceDetailListener {
            override fun onActionDeviceFound(deviceList: MutableList<QYAPI.BluetoothDeviceDetail>?) {
                if (isAdded && deviceList != null) {
                    if (deviceList.isEmpty()) {
                        view!!.findViewById<FrameLayout>(R.id.devices_empty_tip).visibility = View.VISIBLE

                    } else {
                        view!!.findViewById<FrameLayout>(R.id.devices_empty_tip).visibility = View.GONE
                        devices.clear()
                        devices.addAll(deviceList)
                        devicesAdapter.notifyDataSetChanged()
                    }
                }

            }
        })

        // Without the location permission no scan is started here; scanning starts later from the
        // permission callback.
        if (hasLocationPermission) {
            QYAPI.getInstance().startScan()
        }

    }

    override fun onPause() {
        super.onPause()
        if (hasLocationPermission) {
            QYAPI.getInstance().cancelScan()
        }
    }

    /**
     * Handles both permission requests made through `PermissionsUtils`. A grant continues the
     * action that was blocked, and a denial shows a toast telling the user to enable the
     * permission in system settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (PermissionsUtils.verifyPermissions(grantResults)) {
            if (requestCode == PermissionsUtils.REQUEST_LOCATION) {
                hasLocationPermission = true
                QYAPI.getInstance().startScan()
            } else if (requestCode == PermissionsUtils.REQUEST_CAMERA) {
                startScanQR()
            }
        } else {
            if (requestCode == PermissionsUtils.REQUEST_LOCATION) {
                ToastUtils.showLong("在设置-应用-印先森-权限中开启定位权限")
            } else if (requestCode == PermissionsUtils.REQUEST_CAMERA) {
                ToastUtils.showLong("在设置-应用-印先森-权限中开启相机权限")
            }
        }
    }

    /**
     * Shows a tip dialog first. The camera permission is checked again on confirm, against the
     * dialog, before the capture activity opens.
     */
    private fun startScanQR() {
        val dialog = ScanQrCodeTipDialog.init(fragmentManager!!)
        dialog.setOnConfirm {
            if (!PermissionsUtils.checkCameraPermission(dialog)) {
                return@setOnConfirm
            }

            val intent = Intent(dialog.context, QrCodeCaptureActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_SCAN)
        }
        dialog.allowEnterTransitionOverlap = true
        dialog.allowReturnTransitionOverlap = true
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // `-1` is `Activity.RESULT_OK`; cancelled results are ignored for both request codes.
        if (resultCode == -1) {
            if (requestCode == REQUEST_CODE_SCAN) {
                // The scanned text is either a bare address or `key=value`. A value with exactly
                // one `=` keeps the part after it, and any other count of `=` drops the result.
                var code = data!!.getStringExtra("SCAN_RESULT")

                if (!TextUtils.isEmpty(code)) {
                    if (code.contains("=")) {
                        val infos = code.split("=")
                        if (infos.size == 2) {
                            code = infos.last()
                        } else {
                            code = null
                        }
                    }

                    if (code != null) {
                        if (!code.contains(":")) {
                            // Text without colons is split into two-character groups joined by
                            // colons, e.g. "AABBCCDDEEFF" gives size 6 and becomes
                            // "AA:BB:CC:DD:EE:FF". An odd trailing character is not included.
                            val size = code.length / 2
                            var mac = ""
                            for (i in 0 until size) {
                                val value = code.substring(i * 2, (i + 1) * 2)
                                mac += if (i == size - 1) value else "$value:"
                            }
                            code = mac
                        }

                        // check if connected
                        if (QYAPI.getInstance().connectedDevice != null) {
                            // The address comparison ignores case, so a scanned "aa:bb:…" still
                            // matches the connected "AA:BB:…".
                            if (QYAPI.getInstance().connectedDevice!!.address.equals(code!!, true)) {
                                ToastUtils.showLong(resources.getString(R.string.the_printer_is_connected))
                                return
                            }
                        }

                        // check if bluetooth is open
                        if (QYAPI.getInstance().isBluetoothEnable) {
                            // A failed connect attempt shows the address string that was tried.
                            try {
                                QYAPI.getInstance().connect(code!!)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ToastUtils.showLong(code!!)
                            }
                        } else {
                            // When Bluetooth is off, this only requests that it be turned on. The
                            // scanned address is not kept, and the `STATE_ON` callback starts a
                            // scan instead.
                            QYAPI.getInstance().openBluetooth()
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_DELETE) {
                devicesAdapter.notifyDataSetChanged()
                QYAPI.getInstance().startScan()
            }
        }
    }

    private val delayHandle = Handler()
    /**
     * Restarts a single 10-second timeout that hides the progress indicator. Removing the pending
     * runnable first means repeated taps do not stack several dismissals.
     */
    fun delayHideProgress() {
        delayHandle.removeCallbacks(delayRunnable)
        delayHandle.postDelayed(delayRunnable, 10 * 1000L)
    }

    private val delayRunnable = Runnable {
        ProgressUtils.dismiss()
    }

    /**
     * An inner class, so it can call the fragment's `startActivityForResult`, `context` and
     * `delayHideProgress`.
     */
    inner class DevicesAdapter(deviceList: List<QYAPI.BluetoothDeviceDetail>?)
        : BaseQuickAdapter<QYAPI.BluetoothDeviceDetail, BaseViewHolder>(R.layout.item_devices, deviceList) {
        override fun convert(helper: BaseViewHolder, device: QYAPI.BluetoothDeviceDetail) {
            val textDeviceName = helper.getView<TextView>(R.id.tv_deviceName)
            val textAddress = helper.getView<TextView>(R.id.address)
            val imageLine = helper.getView<View>(R.id.iv_line)
            val connectTick = helper.getView<ImageView>(R.id.connect_tick)

            if (TextUtils.isEmpty(device.name)) {
                // Unnamed devices show a fixed placeholder label.
                textDeviceName.text = "未知名设备"
            } else {
                textDeviceName.text = device.name
            }
            textAddress.text = device.address

            // Hides the divider under the last row. This relies on `notifyDataSetChanged`
            // rebinding every row after the list changes.
            if (helper.adapterPosition == mData.size - 1) {
                imageLine.visibility = View.GONE
            } else {
                imageLine.visibility = View.VISIBLE
            }

            // The tick compares addresses exactly, while the click handler below ignores case.
            val connectedDevice = QYAPI.getInstance().connectedDevice
            if (connectedDevice == null) {
                connectTick.visibility = View.GONE
            } else {
                if (connectedDevice.address == device.address) {
                    connectTick.visibility = View.VISIBLE
                } else {
                    connectTick.visibility = View.GONE
                }
            }
            // A tap on the connected device opens its detail screen. Any other tap connects when
            // Bluetooth is on, or asks to turn it on when it is off.
            helper.getView<View>(R.id.root).setOnClickListener {
                val current = QYAPI.getInstance().connectedDevice
                if (current != null) {
                    if (current.address.equals(device.address, true)) {
                        startActivityForResult(
                                BackAbleActivity.newIntent(DeviceDetailFragment::class.java),
                                REQUEST_CODE_DELETE)
                    } else {
                        // check if bluetooth is open
                        if (QYAPI.getInstance().isBluetoothEnable) {
                            // Progress is shown only if `connect` reports that the attempt
                            // started. The dismiss comes from the `CONNECTED` callback or the
                            // 10-second timeout.
                            if (QYAPI.getInstance().connect(device.address)) {
                                ProgressUtils.show(context!!)
                                delayHideProgress()
                            }

                        } else {
                            QYAPI.getInstance().openBluetooth()
                        }
                    }
                } else {
                    // check if bluetooth is open
                    if (QYAPI.getInstance().isBluetoothEnable) {
                        // With no device connected, progress is shown without checking the return
                        // value of `connect`.
                        QYAPI.getInstance().connect(device.address)
                        ProgressUtils.show(context!!)
                        delayHideProgress()
                    } else {
                        QYAPI.getInstance().openBluetooth()
                    }
                }
            }
        }
    }

}
