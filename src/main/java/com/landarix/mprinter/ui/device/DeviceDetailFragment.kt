/*
 * Shows details of the connected printer and lets the user change its auto-off timer or remove the
 * device. onViewCreated fills the name and address from QYAPI and wires up the back, timer and
 * delete rows. onResume asks PrinterService for fresh info, registers a Bluetooth state listener
 * and a device-info listener, and draws whatever info QYAPI returns straight away. Deleting
 * happens in two stages: the confirm button saves preferences and schedules a disconnect, and the
 * screen closes only when the state listener later sees DISCONNECTED.
 */
package com.landarix.mprinter.ui.device

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allen.library.SuperTextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.DEVICE_MAC
import com.landarix.mprinter.R
import com.landarix.mprinter.USER_CONNECTED
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.qyapi.BluetoothDeviceState
import com.landarix.qyapi.DeviceTiming
import com.landarix.qyapi.PrinterService
import com.landarix.qyapi.QYAPI
import top.limuyang2.customldialog.IOSMsgDialog

/**
 * Every view access goes through requireView(), which throws if the fragment has no view, so these
 * calls rely on running between onViewCreated and the view's destruction.
 */
class DeviceDetailFragment : BaseFragment() {

    val REQUEST_TIMING = 0x2711
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.device_manager)

        // If nothing is connected, the name and address rows keep whatever the layout gives them.
        val device = QYAPI.getInstance().getConnectedDevice()
        if (device != null) {
            requireView().findViewById<SuperTextView>(R.id.mac_address).setRightString(device.address)
            requireView().findViewById<SuperTextView>(R.id.device_name).setRightString(device.name)
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        requireView().findViewById<SuperTextView>(R.id.timer_setting).setOnClickListener {
            // The row's right text, as set by showDeviceInfo, is passed on so TimingFragment can
            // mark the matching option; the new choice is sent to the printer there, not returned
            // here.
            val time = requireView().findViewById<SuperTextView>(R.id.timer_setting).getRightString()
            startActivity(BackAbleActivity.newIntent(TimingFragment::class.java, TimingFragment.newBundle(time)))
        }
        requireView().findViewById<SuperTextView>(R.id.device_delete).setOnClickListener {
            IOSMsgDialog.init(childFragmentManager)
                    .setTitle("")
                    .setMessage(resources.getString(R.string.are_you_sure_you_want_to_delete))
                    .setNegativeButton(resources.getString(R.string.cancel), View.OnClickListener { }, Color.RED)
                    .setPositiveButton(resources.getString(R.string.confirm), View.OnClickListener {
                        // The flag is written before the disconnect is scheduled, so it is already
                        // stored when the DISCONNECTED callback closes the screen.
                        PreferenceManager.getDefaultSharedPreferences(context!!).put(USER_CONNECTED, false)
                        // The device is looked up again when confirm is tapped, and its address is
                        // stored only if something is still connected by then.
                        QYAPI.getInstance().getConnectedDevice()?.let {
                            PreferenceManager.getDefaultSharedPreferences(context!!).put(DEVICE_MAC, it.address)
                        }
                        // The disconnect runs 500 ms after both preference writes; closing the
                        // screen is left to the DISCONNECTED branch of the listener set in
                        // onResume.
                        Handler().postDelayed(Runnable {
                            QYAPI.getInstance().disconnect()
                        }, 500)
                    })
                    .setCancelableOutside(false)
                    .show()
        }

    }

    override fun onResume() {
        super.onResume()
        // 强制读一次设备信息
        PrinterService.deviceInfo(context!!)

        // This listener, registered on every resume, ends the delete flow: the DISCONNECTED branch
        // shows a success toast, returns RESULT_OK to the caller and closes the screen, while the
        // other states are only logged.
        QYAPI.getInstance().setBluetoothDeviceStateListener(object : QYAPI.BluetoothDeviceStateListener {
            override fun onBluetoothStateChanged(deviceState: Int) {
                // Callbacks may arrive after the fragment has been removed; the isAdded check
                // stops them before anything touches the fragment.
                if (!isAdded) {
                    return
                }

                launchOnUI {
                    Log.i(QYAPI.TAG, "=====================Bluetooth State=========================")

                    // s stays empty for any state not listed below, so only the banner lines are
                    // logged then.
                    var s = ""
                    if (deviceState == BluetoothDeviceState.CONNECTED) {
                        s = "CONNECTED"

                    } else if (deviceState == BluetoothDeviceState.CONNECTED_ERROR) {
                        s = "CONNECTED_ERROR"

                    } else if (deviceState == BluetoothDeviceState.DISCONNECTED) {
                        s = "DISCONNECTED"
                        ToastUtils.showLong(R.string.device_delect_success)
                        setResult(Activity.RESULT_OK)
                        finish()

                    } else if (deviceState == BluetoothDeviceState.DISCOVERY_FINISHED) {
                        s = "DISCOVERY_FINISHED"

                    } else if (deviceState == BluetoothDeviceState.DISCOVERY_STARTED) {
                        s = "DISCOVERY_STARTED"

                    }
                    Log.i(QYAPI.TAG, s)

                    Log.i(QYAPI.TAG, "=====================End=========================")
                }

            }
        })

        // The returned DeviceInfo is drawn at once below; the listener redraws whenever QYAPI
        // reports a change, but only while the fragment is added.
        val info = QYAPI.getInstance().getDeviceInfo(object : QYAPI.DeviceInfoListener {
            override fun onActionDeviceInfoChanged(deviceInfo: QYAPI.DeviceInfo) {
                if (isAdded) {
                    showDeviceInfo(deviceInfo)
                }
            }
        })

        showDeviceInfo(info)
    }

    /**
     * Fills the info rows from one DeviceInfo; energy gets a percent sign, so 80 is shown as
     * "80%".
     */
    private fun showDeviceInfo(info: QYAPI.DeviceInfo) {
        requireView().findViewById<SuperTextView>(R.id.device_version).setRightString(info.deviceNumber)
        requireView().findViewById<SuperTextView>(R.id.firmware_version).setRightString(info.firmwareVersion)
        requireView().findViewById<SuperTextView>(R.id.dump_energy).setRightString("${info.energy}%")

        // Maps the device's auto-off code to the timer row's label, which is also the text the
        // timer row later hands to TimingFragment. Any code not listed falls back to the 10-minute
        // label.
        when (info.timing) {
            DeviceTiming.TURN_OFF_IN_10_MINS -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_10))
            DeviceTiming.TURN_OFF_IN_15_MINS -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_15))
            DeviceTiming.TURN_OFF_IN_30_MINS -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_30))

            DeviceTiming.TURN_OFF_IN_1_hr -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_60))
            DeviceTiming.TURN_OFF_IN_2_hrs -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_120))
            DeviceTiming.TURN_OFF_IN_3_hrs -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_180))
            DeviceTiming.TURN_OFF_IN_4_hrs -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_240))
            DeviceTiming.TURN_OFF_IN_5_hrs -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_300))
            DeviceTiming.TURN_OFF_IN_8_hrs -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_480))
            DeviceTiming.TURN_OFF_IN_10_hrs -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_600))

            DeviceTiming.TURN_OFF_WHEN_NEEDED -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_0))
            else -> requireView().findViewById<SuperTextView>(R.id.timer_setting).setRightString(getString(R.string.timer_10))
        }
    }
}
