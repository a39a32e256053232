/*
 * Keeps one process-wide RFCOMM link whose fields are guarded by the instance lock. reConnect
 * drops what exists and starts a ConnectThread. On success that thread installs the socket, stream
 * and a ReadThread under the same lock, and the ReadThread ends the link when its stream fails.
 * Each worker checks, under the lock, whether it is still the current connectThread or readThread
 * before touching shared fields, so a superseded worker exits silently. build must run first:
 * reConnect and openBluetooth use adapter and context without a null check.
 */
package com.landarix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landarix.bluetooth.base.BluetoothListener;
import com.landarix.bluetooth.base.BluetoothStateListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * One classic Bluetooth (RFCOMM) connection to a printer over the default BluetoothAdapter:
 * discovery with its broadcasts, connect on a worker thread with the UUID given by
 * {@link #setAppUuid}, a read thread that hands every chunk it reads to the
 * {@link BluetoothListener}, and writes. Listeners are called on the main thread.
 * <p>
 * Connection states passed to {@link BluetoothStateListener#onBluetoothServiceStateChanged}:
 * {@link #STATE_CONNECTING} (2), {@link #STATE_CONNECTED} (3), {@link #STATE_DISCONNECTED} (4),
 * {@link #STATE_CONNECT_FAILED} (7).
 */
public class BluetoothController {

    private static final String TAG = "BluetoothController";

    /**
     * These values reach the listener unchanged; 4 is also the value before any connect.
     */
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTED = 4;
    public static final int STATE_CONNECT_FAILED = 7;

    /**
     * Created lazily and never reset, so every caller shares one connection, one UUID and one pair
     * of listeners.
     */
    private static BluetoothController instance;

    private Context context;
    private BluetoothAdapter adapter;
    private Handler mainHandler;
    private UUID appUuid;

    /**
     * Both listeners are copied to a local before each call, so a listener replaced from another
     * thread cannot turn null between the check and the call.
     */
    private BluetoothStateListener bluetoothStateListener;
    private BluetoothListener bluetoothListener;

    /**
     * volatile because worker threads write it and write(List) reads it without the instance lock.
     */
    private volatile int connectionState = STATE_DISCONNECTED;
    /** The device of the current connection; kept after a disconnect, cleared by a failed connect. */
    private BluetoothDevice connectedDevice;
    /**
     * Written only inside synchronized(this), by closeConnection or by ConnectThread on success.
     */
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private ConnectThread connectThread;
    private ReadThread readThread;
    /**
     * Kept apart from the instance lock so a long write does not hold up connect or disconnect; it
     * only stops frames of two writers from interleaving.
     */
    private final Object writeLock = new Object();

    /**
     * With no state listener set, every broadcast is dropped, not queued for a later listener.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            BluetoothStateListener listener = bluetoothStateListener;
            if (listener == null || action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra arrives as BluetoothAdapter.ERROR.
                    listener.onActionStateChanged(
                            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR),
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    listener.onActionDiscoveryStateChanged(action);
                    break;
                case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
                    listener.onActionScanModeChanged(
                            intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.ERROR),
                            intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR));
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    // A found event without the device extra is skipped; a missing RSSI arrives as
                    // Short.MIN_VALUE.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        listener.onActionDeviceFound(device,
                                intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                    }
                    break;
                default:
            }
        }
    };

    private BluetoothController() {
    }

    /**
     * Synchronized on the class, so two threads racing here cannot create two instances.
     */
    public static synchronized BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }
        return instance;
    }

    /**
     * Takes the default adapter and registers for its broadcasts. Calling it again moves the
     * registration to the new context, so there is always one.
     */
    public void build(Context context) {
        // The application context is preferred because it lives as long as the process, so the
        // registration does not hold an activity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The receiver is unregistered from the earlier context first; IllegalArgumentException
        // means it was never registered there.
        if (this.context != null) {
            try {
                this.context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
        this.context = appContext;
        // Every post() goes through this handler, which is why listeners run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        // May be null on a device without Bluetooth; isEnabled, openBluetooth, startScan and
        // cancelScan check for that.
        adapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        appContext.registerReceiver(receiver, filter);
    }

    public void setAppUuid(UUID uuid) {
        appUuid = uuid;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        bluetoothStateListener = listener;
    }

    public void setBluetoothListener(BluetoothListener listener) {
        bluetoothListener = listener;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user, through the system's dialog, to switch Bluetooth on.
     */
    public void openBluetooth() {
        if (adapter == null || adapter.isEnabled()) {
            return;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // NEW_TASK is required because context is the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts a fresh discovery; found devices arrive through onActionDeviceFound.
     */
    public boolean startScan() {
        if (adapter == null) {
            return false;
        }
        // A running discovery is cancelled first, so the call restarts the scan instead of joining
        // it.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        return adapter.startDiscovery();
    }

    public boolean cancelScan() {
        return adapter != null && adapter.cancelDiscovery();
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Drops the current connection (if any) and connects to the device with this address. An
     * address that is not a Bluetooth address throws IllegalArgumentException.
     */
    public void reConnect(String address) {
        // getRemoteDevice accepts only upper-case hex, so "aa:bb:cc:dd:ee:ff" is passed as
        // "AA:BB:CC:DD:EE:FF".
        BluetoothDevice device = adapter.getRemoteDevice(address.toUpperCase(Locale.US));
        // Publishing the new thread as connectThread inside the lock makes any earlier
        // ConnectThread fail its connectThread check and drop its result.
        ConnectThread thread = new ConnectThread(device);
        boolean wasConnected;
        synchronized (this) {
            wasConnected = closeConnection();
            connectThread = thread;
        }
        // State 4 is reported only when a socket was open; replacing a pending attempt goes from 2
        // to 2 without a 4.
        if (wasConnected) {
            setState(STATE_DISCONNECTED);
        }
        // This is posted before start(), so 2 always precedes the thread's 3 or 7 in the main
        // queue.
        setState(STATE_CONNECTING);
        thread.start();
    }

    /**
     * Closes the connection, or stops a connection attempt, and reports state 4.
     */
    public void disconnect() {
        synchronized (this) {
            closeConnection();
        }
        // State 4 is reported even when nothing was connected or connecting.
        setState(STATE_DISCONNECTED);
    }

    /**
     * Writes one frame; a failure is logged, as it comes with a broken connection that the read
     * thread reports.
     */
    public void write(byte[] data) {
        try {
            write(Collections.singletonList(data));
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
        }
    }

    /**
     * Writes the frames in order, without another writer between them.
     *
     * @throws IOException when nothing is connected or the connection breaks
     */
    public void write(List<byte[]> data) throws IOException {
        // The stream is read once: a concurrent closeConnection nulls the field, but this call
        // keeps the stream it took.
        OutputStream out = outputStream;
        if (out == null || connectionState != STATE_CONNECTED) {
            throw new IOException("not connected");
        }
        // The loop and the flush both run under writeLock, so a list from one caller is never
        // split by another caller's frames.
        synchronized (writeLock) {
            for (byte[] bytes : data) {
                out.write(bytes);
            }
            out.flush();
        }
    }

    /**
     * Must hold the lock. Returns whether a connection was open.
     */
    private boolean closeConnection() {
        // cancel() closes the attempt's socket to end its blocking connect(), and clearing
        // connectThread makes that thread discard whatever it gets.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        // Only an established link has a socket here; a pending attempt counts as not connected.
        boolean wasConnected = socket != null;
        // readThread is cleared before the socket is closed, so the reader that the close wakes
        // finds it is no longer current and reports nothing.
        readThread = null;
        outputStream = null;
        closeQuietly(socket);
        socket = null;
        return wasConnected;
    }

    /**
     * The field changes at once on the calling thread, while the listener gets the captured value.
     * Queued posts therefore arrive in call order even if the field has since moved on.
     */
    private void setState(final int state) {
        connectionState = state;
        post(new Runnable() {
            @Override
            public void run() {
                BluetoothStateListener listener = bluetoothStateListener;
                if (listener != null) {
                    listener.onBluetoothServiceStateChanged(state);
                }
            }
        });
    }

    /**
     * Before build there is no handler, so the listener runs inline on the caller's thread,
     * possibly a worker.
     */
    private void post(Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Performs one blocking connect; whether its result still counts is decided by comparing
     * itself with connectThread under the instance lock.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        /**
         * volatile so that cancel(), called from another thread, sees the socket as soon as it
         * exists; before that, cancel does nothing and the connectThread check handles it.
         */
        private volatile BluetoothSocket connectingSocket;

        ConnectThread(BluetoothDevice device) {
            super("BluetoothConnect");
            this.device = device;
        }

        void cancel() {
            closeQuietly(connectingSocket);
        }

        @Override
        public void run() {
            // A running discovery slows the connection down.
            adapter.cancelDiscovery();
            BluetoothSocket s = null;
            OutputStream out;
            try {
                s = device.createRfcommSocketToServiceRecord(appUuid);
                connectingSocket = s;
                s.connect();
                out = s.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "connect to " + device.getAddress() + " failed", e);
                // s is still null when creating the socket failed; otherwise the half-open socket
                // is closed.
                closeQuietly(s);
                synchronized (BluetoothController.this) {
                    if (connectThread != this) {
                        return; // cancelled by disconnect or a newer connect
                    }
                    connectThread = null;
                    // connectedDevice is cleared only on a failed connect; a disconnect keeps it.
                    connectedDevice = null;
                }
                setState(STATE_CONNECT_FAILED);
                return;
            }
            ReadThread reader;
            synchronized (BluetoothController.this) {
                // A connect that succeeded after being cancelled or replaced closes its own socket
                // and reports nothing, since the canceller has already reported.
                if (connectThread != this) {
                    closeQuietly(s);
                    return;
                }
                connectThread = null;
                socket = s;
                outputStream = out;
                connectedDevice = device;
                reader = new ReadThread(s, device);
                readThread = reader;
                // state 3 is posted before the reader runs, so nothing read can overtake it, and
                // inside the lock, so a disconnect() cannot report 4 ahead of it
                setState(STATE_CONNECTED);
            }
            // The reader starts outside the lock. If a disconnect slips in before this, readThread
            // is no longer this reader, so it ends at its check without reporting.
            reader.start();
        }
    }

    /**
     * Reads until the stream ends or fails, then ends the link only if it is still the current
     * reader.
     */
    private class ReadThread extends Thread {
        private final BluetoothSocket readSocket;
        private final BluetoothDevice device;

        ReadThread(BluetoothSocket socket, BluetoothDevice device) {
            super("BluetoothRead");
            this.readSocket = socket;
            this.device = device;
        }

        @Override
        public void run() {
            // A read returns at most 1024 bytes, so a 1500-byte reply reaches the listener as two
            // or more onReadData calls.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = readSocket.getInputStream();
                int n;
                // End of stream (-1) ends the loop just as an IOException does; empty reads are
                // skipped, so the listener never gets zero bytes.
                while ((n = in.read(buffer)) >= 0) {
                    if (n == 0) {
                        continue;
                    }
                    // The bytes are copied to exactly n because buffer is refilled by the next
                    // read while this post is still queued.
                    final byte[] data = Arrays.copyOf(buffer, n);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothListener listener = bluetoothListener;
                            if (listener != null) {
                                listener.onReadData(device, data);
                            }
                        }
                    });
                }
            } catch (IOException e) {
                Log.i(TAG, "connection closed: " + e.getMessage());
            }
            // The connection is lost unless it was closed on purpose (then this thread is no
            // longer the current reader).
            synchronized (BluetoothController.this) {
                if (readThread != this) {
                    return;
                }
                // closeConnection leaves connectedDevice, so getConnectedDevice still names the
                // lost device after the reported 4.
                closeConnection();
            }
            setState(STATE_DISCONNECTED);
        }
    }
}
