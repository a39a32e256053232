/*
 * Started Android service that parses bytes read from the shared BluetoothController and stores
 * the decoded printer state in default SharedPreferences. onCreate registers the read listener and
 * onDestroy clears it, so parsing happens only while the service exists. Each reply is a run of
 * frames, each being 0x1a, a command byte and a payload. Warnings go through warn, which writes
 * the state before its change timestamp so that a preference listener, such as QYAPI's, reads the
 * new value. isHot and isCovered persist across reads and suppress some later frames.
 */
package com.landarix.qyapi;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.landarix.bluetooth.BluetoothController;
import com.landarix.bluetooth.base.BluetoothListener;
import com.landarix.qyapi.printerx.ByteQueue;

import java.util.ArrayList;
import java.util.Iterator;

public class ReceiveService extends Service {


    /**
     * Set by the heat and cover frames and kept between reads. While hot, energy and cover frames
     * are ignored; while hot or with the cover open, paper frames are ignored.
     */
    private boolean isCovered = false;
    private boolean isHot = false;

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothController.getInstance().setBluetoothListener(new BluetoothListener() {
            @Override
            public void onReadData(BluetoothDevice device, byte[] data) {
                try {
                    // Each read is parsed on its own from a fresh queue, so a frame split across
                    // two reads is not rejoined.
                    ByteQueue buffer = new ByteQueue(data);
                    while (buffer.size() != 0) {
                        int len;
                        int code;
                        code = buffer.pop() & 0xFF;
                        // A command byte that matches no case is skipped, and the loop then reads
                        // the following byte as a new header.
                        if (code == 0x1a) {
                            code = buffer.pop() & 0xFF;
                            switch (code) {
                                case 0x03:
                                    len = buffer.pop() & 0xff;
                                    // 0xa9 sets the heat flag and 0xa8 clears it; any other value
                                    // changes nothing.
                                    if (len == 0xa9) {
                                        warn(DeviceState.PRINTER_HOT);
                                        isHot = true;
                                    } else if (len == 0xa8) {
                                        warn(DeviceState.PRINTER_NORMAL);
                                        isHot = false;
                                    }
                                    break;
                                case 0x04:
                                    len = buffer.pop() & 0xff;
                                    if (!isHot) {
                                        // Two marker values become levels 10 and 5 and also raise
                                        // a low-energy warning. Any other byte is stored as a
                                        // level capped at 100, so 0x3c stores "60" and 0xc8 (200)
                                        // stores "100".
                                        if (len == 0xa1) {
                                            len = 10;
                                            warn(DeviceState.ENERGY_LOW_10);
                                        } else if (len == 0xa2) {
                                            len = 5;
                                            warn(DeviceState.ENERGY_LOW_5);
                                        }
                                        if(len>100)len=100;
                                        if(len<0)len=5;
                                        Log.i(QYAPI.TAG,""+len);
                                        PreferenceManager.getDefaultSharedPreferences(ReceiveService.this).edit().putString(QYAPI.DEVICE_ENERGY, "" + len).apply();
                                    }
                                    break;
                                case 0x05:
                                    len = buffer.pop() & 0xff;
                                    if (!isHot) {
                                        if (len == 0x99) {
                                            warn(DeviceState.COVER_OPENING);
                                            isCovered = true;
                                        } else if (len == 0x98) {
                                            warn(DeviceState.COVER_CLOSED);
                                            isCovered = false;
                                        }
                                    }
                                    break;
                                case 0x06:
                                    len = buffer.pop() & 0xff;
                                    if (!isCovered && !isHot) {
                                        if (len == 0x88) {
                                            warn(DeviceState.PAPER_LACK);
                                        } else if (len == 0x89) {
                                            warn(DeviceState.PAPER_HAVE);
                                        }
                                    }
                                    break;
                                case 0x07:
                                    // Joins the following bytes as decimal numbers separated by
                                    // dots, up to the next 0x1a or the end of data; bytes 1, 2, 10
                                    // give "1.2.10". The do-while always reads at least one byte.
                                    String printerNumber = "";
                                    do {
                                        if (TextUtils.isEmpty(printerNumber)) {
                                            printerNumber += buffer.pop() & 0xff;
                                        } else {
                                            printerNumber += "." + (buffer.pop() & 0xff);
                                        }
                                    }
                                    while (buffer.size() > 0 && (buffer.peek(0) & 0xff) != 0x1a);
                                    PreferenceManager.getDefaultSharedPreferences(ReceiveService.this).edit().putString(QYAPI.FIRMWARE_NUMBER, printerNumber).apply();
                                    break;
                                case 0x08:
                                    // Counts the bytes up to the next 0x1a or the end, then pops
                                    // exactly that many, so the loop resumes at the next header.
                                    int last = 0;
                                    for (; last < buffer.size(); last++) {
                                        if ((buffer.peek(last) & 0xff) == 0x1a) {
                                            break;
                                        }
                                    }

                                    byte[] numberBytes = new byte[last];
                                    buffer.pop(numberBytes);
                                    // An empty number leaves the stored value as it was; the bytes
                                    // are decoded with the platform default charset.
                                    if (numberBytes.length > 0)
                                        PreferenceManager.getDefaultSharedPreferences(ReceiveService.this).edit().putString(QYAPI.DEVICE_NUMBER, new String(numberBytes)).apply();

                                    // Written after the number, and even when no number came, so a
                                    // listener sees a device-info change and reads the updated
                                    // number.
                                    PreferenceManager.getDefaultSharedPreferences(ReceiveService.this).edit().putLong(QYAPI.DEVICE_INFO_CHANGED, System.currentTimeMillis()).apply();
                                    break;
                                case 0x09:
                                    // Stores the raw byte times five; a byte of 12 stores 60.
                                    int timing = (buffer.pop() & 0xff) * 5;
                                    PreferenceManager.getDefaultSharedPreferences(ReceiveService.this).edit().putInt(QYAPI.DEVICE_TIMING, timing).apply();
                                    break;
                            }
                        } else {
                            // stop parsing at the first byte that is not a frame header
                            break;
                        }
                    }
                } catch (Exception e) {
                    // An exception ends parsing of this read, apart from the printed trace; values
                    // stored before it stay stored.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the read listener so bytes arriving after destruction are no longer parsed here.
        BluetoothController.getInstance().setBluetoothListener(null);
    }

    /**
     * Starts the service only when it is not found among the running services.
     */
    public static void start(Context context) {

        Log.i(QYAPI.TAG, ReceiveService.class.getName());
        if (!isServiceRunning(context, ReceiveService.class.getName()))
            context.startService(new Intent(context, ReceiveService.class));
    }

    /**
     * Compares class names of at most 30 running services reported by ActivityManager; an empty
     * name returns false.
     */
    private static boolean isServiceRunning(Context context, String className) {

        if (TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> servicesList = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager.getRunningServices(30);
        Iterator<ActivityManager.RunningServiceInfo> getServices = servicesList.iterator();
        int i = 0;
        while (i < servicesList.size()) {
            ActivityManager.RunningServiceInfo si = getServices.next();
            if (si.service.getClassName().toString().equals(className)) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * The state is written before the timestamp, and apply updates memory at once, so a listener
     * woken by WARNNING_CHANGED reads the new state. Repeating the same state still notifies
     * because the timestamp changes, unless two warnings land in the same millisecond.
     */
    private void warn(int state) {
        PreferenceManager.getDefaultSharedPreferences(ReceiveService.this).edit().putInt(QYAPI.WARNNING_STATE,state).apply();
        PreferenceManager.getDefaultSharedPreferences(ReceiveService.this).edit().putLong(QYAPI.WARNNING_CHANGED, System.currentTimeMillis()).apply();
    }


}
