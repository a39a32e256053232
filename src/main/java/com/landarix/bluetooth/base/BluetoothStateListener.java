package com.landarix.bluetooth.base;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the adapter's broadcasts (power, discovery, scan mode, found devices) and the
 * connection state of {@link com.landarix.bluetooth.BluetoothController}. Every call arrives on
 * the main thread.
 */
public interface BluetoothStateListener {

    /**
     * The adapter's power state changed; both values are BluetoothAdapter.STATE_* constants.
     */
    void onActionStateChanged(int previousState, int state);

    /**
     * Discovery started or finished; the value is BluetoothAdapter.ACTION_DISCOVERY_STARTED or
     * ACTION_DISCOVERY_FINISHED.
     */
    void onActionDiscoveryStateChanged(String discoveryState);

    /**
     * The adapter's scan mode changed; both values are BluetoothAdapter.SCAN_MODE_* constants.
     */
    void onActionScanModeChanged(int previousScanMode, int scanMode);

    /**
     * The connection state changed; one of the BluetoothController.STATE_* values
     * (2 connecting, 3 connected, 4 disconnected, 7 connection failed).
     */
    void onBluetoothServiceStateChanged(int state);

    /**
     * A device was found by discovery, with its signal strength in dBm.
     */
    void onActionDeviceFound(BluetoothDevice device, short rssi);
}
