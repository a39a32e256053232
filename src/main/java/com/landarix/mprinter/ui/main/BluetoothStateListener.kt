/*
 * Turns QYAPI Bluetooth state callbacks into updates of the print fragment's connection icon. A
 * callback is ignored if the fragment is no longer added; otherwise the work runs through
 * launchOnUI. CONNECTED shows the connected icon, CONNECTED_ERROR and DISCONNECTED show the error
 * icon, and the discovery states are only logged.
 */
package com.landarix.mprinter.ui.main

import android.util.Log
import com.landarix.qyapi.BluetoothDeviceState
import com.landarix.qyapi.QYAPI

internal class BluetoothStateListener(val fragment: PrintNewFragment) : QYAPI.BluetoothDeviceStateListener {
    override fun onBluetoothStateChanged(state: Int) {
        // The check happens before any UI work is queued, so a detached fragment gets no icon
        // change.
        if (!fragment.isAdded) return
        fragment.launchOnUI {
            Log.i(QYAPI.TAG, "=====================Bluetooth State=========================")
            // Stays empty for a state not matched below, so that state logs a blank line.
            var str = ""
            if (state == BluetoothDeviceState.CONNECTED) {
                str = "CONNECTED"
                fragment.showConnectIcon(isConnected = true, error = false)
            } else if (state == BluetoothDeviceState.CONNECTED_ERROR) {
                str = "CONNECTED_ERROR"
                fragment.showConnectIcon(isConnected = false, error = true)
            } else if (state == BluetoothDeviceState.DISCONNECTED) {
                str = "DISCONNECTED"
                fragment.showConnectIcon(isConnected = false, error = true)
            } else if (state == BluetoothDeviceState.DISCOVERY_FINISHED) {
                str = "DISCOVERY_FINISHED"
            } else if (state == BluetoothDeviceState.DISCOVERY_STARTED) {
                str = "DISCOVERY_STARTED"
            }
            Log.i(QYAPI.TAG, "" + str)
            Log.i(QYAPI.TAG, "=====================End=========================")
        }
    }
}
