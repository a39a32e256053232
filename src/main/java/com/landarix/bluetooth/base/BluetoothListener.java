/*
 * Implemented by callers of setBluetoothListener; data holds exactly the bytes of one read, never
 * empty.
 */
package com.landarix.bluetooth.base;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the bytes read from the connected device, one call per read, on the main thread.
 */
public interface BluetoothListener {

    void onReadData(BluetoothDevice device, byte[] data);
}
