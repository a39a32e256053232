/*
 * Parses status packets the printer sends over Bluetooth and stores the results in default
 * SharedPreferences for other code to read. init must run first: it keeps the Context used by
 * every later write and installs the read listener on the controller. Each read is split into
 * records of 0x1A, a command byte and a payload, and warnings go through warn. The static isHot
 * and isCovered flags persist across reads and suppress lower-priority reports while they are set.
 */
package com.landarix.qyapi.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.landarix.bluetooth.BluetoothController;
import com.landarix.bluetooth.base.BluetoothListener;
import com.landarix.qyapi.DeviceState;
import com.landarix.qyapi.QYAPI;
import com.landarix.qyapi.printerx.ByteQueue;

public class ReceiverService {
    /**
     * Static flags, so their state carries over between separate reads and across every controller
     * passed to init.
     */
    private static boolean isHot, isCovered;
    private static Context context;

    public static void init(@NonNull Context context, @NonNull BluetoothController bluetoothController) {
        ReceiverService.context = context;
        bluetoothController.setBluetoothListener(new BluetoothListener() {
            @Override
            public void onReadData(BluetoothDevice bluetoothDevice, byte[] bytes) {
                try {
                    ByteQueue queue = new ByteQueue(bytes);
                    // The marker byte is popped in the condition itself, so the first record that
                    // does not start with 0x1A ends parsing and the remaining bytes are ignored.
                    while (queue.size() != 0 && (queue.pop() & 0xFF) == 0x1A) {
                        int cmd = queue.pop() & 0xFF;
                        switch (cmd) {
                            case 3:
                                // State bytes other than 0xa9 and 0xa8 are consumed without
                                // changing isHot or storing a warning.
                                int state = queue.pop() & 0xFF;
                                if (state == 0xa9) {
                                    warn(DeviceState.PRINTER_HOT);
                                    isHot = true;
                                } else if (state == 0xa8) {
                                    warn(DeviceState.PRINTER_NORMAL);
                                    isHot = false;
                                }
                                break;
                            case 4:
                                state = queue.pop() & 0xFF;
                                // While hot, the battery byte is still consumed to keep the queue
                                // aligned but nothing is stored.
                                if (!isHot) {
                                    int energy = 0;
                                    if (state == 0xa1) {
                                        warn(DeviceState.ENERGY_LOW_10);
                                        energy = 10;
                                    } else if (state == 0xa2) {
                                        warn(DeviceState.ENERGY_LOW_5);
                                        energy = 5;
                                    } else {
                                        // Any other byte is taken as a percentage and capped at
                                        // 100, for example 0x32 is stored as "50" and 0x96 as
                                        // "100".
                                        energy = state;
                                    }
                                    if (energy > 100) {
                                        energy = 100;
                                    }
                                    if (energy < 0) {
                                        energy = 5;
                                    }
                                    Log.i(QYAPI.TAG, "" + energy);
                                    // Energy is stored as a string, not an int.
                                    PreferenceManager.getDefaultSharedPreferences(ReceiverService.context).edit().putString(QYAPI.DEVICE_ENERGY, "" + energy).apply();
                                }
                                break;
                            case 5:
                                state = queue.pop() & 0xFF;
                                if (!isHot) {
                                    if (state == 0x99) {
                                        warn(DeviceState.COVER_OPENING);
                                        isCovered = true;
                                    } else if (state == 0x98) {
                                        warn(DeviceState.COVER_CLOSED);
                                        isCovered = false;
                                    }
                                }
                                break;
                            case 6:
                                state = queue.pop() & 0xFF;
                                // Paper reports count only when the cover flag is clear and the
                                // printer is not hot.
                                if (!isCovered && !isHot) {
                                    if (state == 0x88) {
                                        warn(DeviceState.PAPER_LACK);
                                    } else if (state == 0x89) {
                                        warn(DeviceState.PAPER_HAVE);
                                    }
                                }
                                break;
                            case 7:
                                String version = "";
                                // Reads at least one byte, then further bytes until the next 0x1A
                                // or the end, joined with dots, so payload 1, 2, 3 becomes
                                // "1.2.3".
                                do {
                                    if (TextUtils.isEmpty(version)) {
                                        version += (queue.pop() & 0xFF);
                                    } else {
                                        version += ("." + (queue.pop() & 0xFF));
                                    }
                                } while (queue.size() > 0 && (queue.peek(0) & 0xFF) != 0x1A);
                                PreferenceManager.getDefaultSharedPreferences(ReceiverService.context).edit().putString(QYAPI.FIRMWARE_NUMBER, version).apply();
                                break;
                            case 8:
                                // without a following 0x1A the rest of the queue is taken
                                int len = 0;
                                for (; len < queue.size(); len++) {
                                    if ((queue.peek(len) & 0xFF) == 0x1A) {
                                        break;
                                    }
                                }
                                // Scanning with peek leaves the bytes in place, so this pop takes
                                // exactly len bytes and stops before the next record's marker.
                                byte[] udid = new byte[len];
                                queue.pop(udid);
                                if (udid.length > 0) {
                                    // Bytes are decoded with the platform default charset.
                                    PreferenceManager.getDefaultSharedPreferences(ReceiverService.context).edit().putString(QYAPI.DEVICE_NUMBER, new String(udid)).apply();
                                }
                                // The change time is written even when the id is empty.
                                PreferenceManager.getDefaultSharedPreferences(ReceiverService.context).edit().putLong(QYAPI.DEVICE_INFO_CHANGED, System.currentTimeMillis()).apply();
                                break;
                            case 9:
                                // The byte counts five-minute units, so 0x0C gives 60 minutes and
                                // the range is 0 to 1275.
                                int minute = (queue.pop() & 0xFF) * 5;
                                PreferenceManager.getDefaultSharedPreferences(ReceiverService.context).edit().putInt(QYAPI.DEVICE_TIMING, minute).apply();
                                break;
                            // Unknown commands consume no payload, so the next loop pass treats
                            // the following byte as a record marker.
                            default:
                        }
                    }
                } catch (Exception e) {
                    // An exception stops parsing of this read; values already stored stay in
                    // place.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writing the time as well changes the stored data even when the same warning type repeats.
     */
    private static void warn(int type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(QYAPI.WARNNING_STATE, type).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(QYAPI.WARNNING_CHANGED, System.currentTimeMillis()).apply();
    }
}
