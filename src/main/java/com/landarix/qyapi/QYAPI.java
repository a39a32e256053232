/*
 * Singleton facade over a Bluetooth printer that must be set up with init before use. init wires
 * the shared BluetoothController to a state listener, starts ReceiverService and registers a
 * default-SharedPreferences listener. After that, scanning, connecting and print commands go out
 * through the controller and PrinterService. Controller callbacks become the public listener
 * callbacks, and scan hits are merged by address into one list that is handed whole to the detail
 * listener. Device data comes back indirectly: code such as ReceiveService writes a value and then
 * a changed-timestamp key into default preferences, and the preference listener reads the value
 * and calls the matching listener.
 */
package com.landarix.qyapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.landarix.bluetooth.BluetoothController;
import com.landarix.bluetooth.base.BluetoothStateListener;
import com.landarix.qyapi.service.ReceiverService;

import extern.XBitmapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QYAPI {

    public static String TAG = QYAPI.class.getSimpleName()+"QYAPIQYAPI";

    /**
     * Gate for startScan: it is false from a started scan until the discovery-finished broadcast
     * or cancelScan sets it back. While it is false, a second startScan returns false without
     * clearing the collected list.
     */
    private boolean isDiscoveryFinished = true;
    private Context context;

    /**
     * Maps a device address to its position in deviceDetails, so repeated discovery hits update
     * one entry. startScan clears both together, and they must stay in step for the index lookups
     * to hold.
     */
    private Map<String, Integer> key2Index = new HashMap<>();
    private ArrayList<BluetoothDeviceDetail> deviceDetails = new ArrayList<>();

    /**
     * Default-preference keys shared with the code that parses device replies. The *_CHANGED keys
     * hold timestamps whose change fires the preference listener; the other keys hold the values
     * that are read back.
     */
    public static String DEVICE_TIMING = "DEVICE_TIMING";
    public static String DEVICE_NUMBER = "DEVICE_NUMBER";
    public static String FIRMWARE_NUMBER = "FIRMWARE_NUMBER";
    public static String DEVICE_ENERGY = "DEVICE_ENERGY";
    public static String DEVICE_INFO_CHANGED = "DEVICE_INFO_CHANGED";
    public static String WARNNING_CHANGED = "WARNNING_CHANGED";
    public static String WARNNING_STATE = "WARNNING_STATE";

    /**
     * Print-state keys, handled like the warning keys: when PRINT_STATE_CHANGED changes,
     * PRINT_STATE is read and forwarded.
     */
    protected static String PRINT_STATE_CHANGED = "PRINT_STATE_CHANGED";
    protected static String PRINT_STATE = "PRINT_STATE";

    private DeviceInfoListener deviceInfoListener;
    private BluetoothDeviceDetailListener bluetoothDeviceDetailListener;
    private BluetoothDeviceStateListener bluetoothDeviceStateListener;
    private DeviceStateListener deviceStateListener;
    private PrintStateListener printStateListener;


    private static QYAPI api;

    private BluetoothController bluetoothController;

    /**
     * Snapshot filled by _getDeviceInfo; fields keep their empty-string and 0 defaults when
     * neither the connected device nor preferences supply a value.
     */
    public static class DeviceInfo {
        protected String deviceNumber = "";
        protected String energy = "";
        protected String firmwareVersion = "";
        protected String deviceName = "";
        protected String deviceAddress = "";
        protected int timing = 0;

        public String getDeviceNumber() {
            return deviceNumber;
        }

        public String getEnergy() {
            return energy;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceAddress() {
            return deviceAddress;
        }
        public int getTiming(){
            return timing;
        }
    }

    /**
     * Entries live in deviceDetails and are changed in place on later discovery hits, so a
     * listener holding the list sees the updated rssi and isConnected values.
     */
    public class BluetoothDeviceDetail {

        protected  String name;
        protected short rssi;
        protected String address;
        protected boolean isConnected = false;

        public String getName() {
            return name;
        }

        public short getRssi() {
            return rssi;
        }

        public String getAddress() {
            return address;
        }

        public boolean isConnected() {
            return isConnected;
        }
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. Keys match
     * ignoring case, and each branch reads the current stored value, not the timestamp that
     * changed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onDeviceInfoPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equalsIgnoreCase(DEVICE_INFO_CHANGED)){
                if(deviceInfoListener!=null){
                    deviceInfoListener.onActionDeviceInfoChanged(_getDeviceInfo());
                }
            }else if(key.equalsIgnoreCase(WARNNING_CHANGED)){
                if(deviceStateListener!=null){
                    // Falls back to DeviceState.UNKNOW when no warning state has been stored yet.
                    int state = PreferenceManager.getDefaultSharedPreferences(context).getInt(WARNNING_STATE, DeviceState.UNKNOW);
                    deviceStateListener.onDeviceWarnning(state);
                }
            }else if(key.equalsIgnoreCase(PRINT_STATE_CHANGED)){
                if(printStateListener!=null){
                    int state = PreferenceManager.getDefaultSharedPreferences(context).getInt(PRINT_STATE, PrintState.UNKNOW);
                    printStateListener.onStateChanged(state);
                }
            }
        }
    };

    public interface BluetoothDeviceDetailListener {
        void onActionDeviceFound(List<BluetoothDeviceDetail> bluetoothDeviceDetails);
    }

    public interface DeviceInfoListener {
        void onActionDeviceInfoChanged(DeviceInfo deviceInfo);
    }

    public interface DeviceStateListener {
        void onDeviceWarnning(int state);
    }

    public interface BluetoothDeviceStateListener {
        void onBluetoothStateChanged(int state);
    }

    public interface PrintStateListener{
        void onStateChanged(int state);
    }


    /**
     * Translates controller callbacks into BluetoothDeviceState values. TURNING_ON and TURNING_OFF
     * are reported early as STATE_ON and STATE_OFF, and other adapter states are dropped.
     */
    private BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onActionStateChanged(int previousState, int state) {
            if (state == BluetoothAdapter.STATE_ON||state == BluetoothAdapter.STATE_TURNING_ON) {
                if(bluetoothDeviceStateListener!=null){
                    bluetoothDeviceStateListener.onBluetoothStateChanged(BluetoothDeviceState.STATE_ON);
                }
            } else if (state == BluetoothAdapter.STATE_OFF||state == BluetoothAdapter.STATE_TURNING_OFF) {
                if(bluetoothDeviceStateListener!=null){
                    bluetoothDeviceStateListener.onBluetoothStateChanged(BluetoothDeviceState.STATE_OFF);
                }
            }
        }

        @Override
        public void onActionDiscoveryStateChanged(String discoveryState) {
            // On finish, the flag reopens startScan and the detail listener receives the whole
            // collected list once more, which may be empty if nothing matched.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(discoveryState)) {
                isDiscoveryFinished = true;
                if(bluetoothDeviceStateListener!=null){
                    bluetoothDeviceStateListener.onBluetoothStateChanged(BluetoothDeviceState.DISCOVERY_FINISHED);
                }
                if(bluetoothDeviceDetailListener!=null){
                    bluetoothDeviceDetailListener.onActionDeviceFound(deviceDetails);
                }
            }else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(discoveryState)){
                if(bluetoothDeviceStateListener!=null){
                    bluetoothDeviceStateListener.onBluetoothStateChanged(BluetoothDeviceState.DISCOVERY_STARTED);
                }
            }
        }

        @Override
        public void onActionScanModeChanged(int previousScanMode, int scanMode) {

        }

        @Override
        public void onBluetoothServiceStateChanged(int state) {
            // 4: disconnected, 3: connected, 7: connection error
            if(state == 4){
                if(bluetoothDeviceStateListener!=null){
                    bluetoothDeviceStateListener.onBluetoothStateChanged(BluetoothDeviceState.DISCONNECTED);
                }
                // Clearing the stored number makes _getDeviceInfo report an empty device number
                // after a disconnect, while firmware, energy and timing keep their last stored
                // values.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DEVICE_NUMBER, "").apply();
            }else if(state == 3){
                if(bluetoothDeviceStateListener!=null){
                    bluetoothDeviceStateListener.onBluetoothStateChanged(BluetoothDeviceState.CONNECTED);
                }
                // Requests device info and paper state right after connecting, so the replies
                // refresh the stored values.
                PrinterService.deviceInfo(context);
                PrinterService.getPaperState(context);
            }else if(state == 7){
                if(bluetoothDeviceStateListener!=null){
                    bluetoothDeviceStateListener.onBluetoothStateChanged(BluetoothDeviceState.CONNECTED_ERROR);
                }
            }
        }

        @Override
        public void onActionDeviceFound(BluetoothDevice device, short rssi) {
            // Only devices named "mr.in" (any case) are listed; devices with no name are skipped.
            if (!TextUtils.isEmpty(device.getName()) && device.getName().equalsIgnoreCase("mr.in")) {
                BluetoothDeviceDetail deviceDetail;
                if (key2Index.containsKey(device.getAddress())) {
                    int index = key2Index.get(device.getAddress());
                    deviceDetail = deviceDetails.get(index);
                    deviceDetail.rssi = rssi;
                } else {
                    deviceDetail = new BluetoothDeviceDetail();
                    deviceDetail.name = device.getName();
                    deviceDetail.address = device.getAddress();
                    deviceDetail.rssi = rssi;
                    deviceDetails.add(deviceDetail);
                    key2Index.put(device.getAddress(), deviceDetails.size() - 1);
                }

                // Recomputed on every hit by comparing the address with the controller's connected
                // device, so a connected flag from an earlier hit is overwritten.
                deviceDetail.isConnected = false;
                if (bluetoothController.getConnectedDevice() != null && bluetoothController.getConnectedDevice().getAddress().equalsIgnoreCase(device.getAddress())) {
                    deviceDetail.isConnected = true;
                }

                // The listener gets the live list itself on each hit, not a copy, so its contents
                // keep changing during later discovery.
                if (bluetoothDeviceDetailListener != null)
                    bluetoothDeviceDetailListener.onActionDeviceFound(deviceDetails);
            }
        }
    };

    private QYAPI() {
        bluetoothController = BluetoothController.getInstance();
    }

    /**
     * Creates the instance on the first call, and later calls return the same object. The
     * constructor only fetches the controller, so init is still required.
     */
    public static QYAPI getInstance() {
        if (api == null)
            api = new QYAPI();
        return api;
    }


    /**
     * Must run before scanning, connecting, printing or reading device info, since those use
     * context. Unregistering first leaves a single registration when init is called again.
     */
    public void init(Context context1) {
        context = context1;
        bluetoothController.build(context);
        bluetoothController.setBluetoothStateListener(bluetoothStateListener);
        // The fixed UUID is set on the controller before ReceiverService.init receives it.
        bluetoothController.setAppUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ReceiverService.init(context, bluetoothController);

        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(onDeviceInfoPreferenceChangeListener);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(onDeviceInfoPreferenceChangeListener);
        XBitmapUtil.init();
    }


    /**
     * When the adapter is off, this only asks to enable it and returns false; the caller has to
     * call again once the adapter is on.
     */
    public boolean startScan() {
        if (!bluetoothController.isEnabled()) {
            bluetoothController.openBluetooth();
            return false;
        }
        if (isDiscoveryFinished) {
            isDiscoveryFinished = false;
            // A new scan discards earlier results. The device connected in state 3 is put back
            // first so it stays listed even if discovery never reports it; its rssi stays 0 until
            // a hit arrives.
            key2Index.clear();
            deviceDetails.clear();
            BluetoothDevice device = bluetoothController.getConnectedDevice();
            if(device!=null&&bluetoothController.getConnectionState()==3){
                BluetoothDeviceDetail deviceDetail = new BluetoothDeviceDetail();
                deviceDetail.name = device.getName();
                deviceDetail.address = device.getAddress();
                deviceDetail.isConnected = true;
                deviceDetails.add(deviceDetail);
                key2Index.put(device.getAddress(), deviceDetails.size() - 1);
                if(bluetoothDeviceDetailListener!=null)
                    bluetoothDeviceDetailListener.onActionDeviceFound(deviceDetails);
            }
            return bluetoothController.startScan();
        }
        return false;
    }
    /**
     * Reopens startScan at once, without waiting for the finished broadcast.
     */
    public boolean cancelScan() {
        isDiscoveryFinished = true;
        return bluetoothController.cancelScan();
    }


    public void setBluetoothDeviceDetailListener(BluetoothDeviceDetailListener listener) {
        bluetoothDeviceDetailListener = listener;
    }

    public void setDeviceStateListener(DeviceStateListener deviceStateListener) {
        this.deviceStateListener = deviceStateListener;
    }

    public void setPrintStateListener(PrintStateListener printStateListener){
        this.printStateListener = printStateListener;
    }

    public void setBluetoothDeviceStateListener(BluetoothDeviceStateListener listener) {
        bluetoothDeviceStateListener = listener;
    }


    /**
     * Does nothing and returns false when the controller reports state 2. Otherwise it calls
     * reConnect and returns true, which only means an attempt began; the outcome arrives through
     * onBluetoothServiceStateChanged.
     */
    public boolean connect(String address) {
        Log.i(TAG, "bluetoothController.getConnectionState(): " + bluetoothController.getConnectionState());
        if(!(bluetoothController.getConnectionState() == 2)){
            bluetoothController.reConnect(address);
            return true;
        }
        return false;
    }

    public void disconnect() {
        Log.i(TAG, "bluetoothController.getConnectionState(): " + bluetoothController.getConnectionState());
        if(!(bluetoothController.getConnectionState() == 2)){
            bluetoothController.disconnect();
        }
    }

    /**
     * Returns null while the controller reports state 4, even if the controller still holds a
     * device.
     */
    public BluetoothDevice getConnectedDevice() {
        if(bluetoothController.getConnectionState() == 4){
            return null;
        }
        return bluetoothController.getConnectedDevice();
    }

    public boolean isBluetoothEnable() {
        return  bluetoothController.isEnabled();
    }
    public void  openBluetooth(){
        bluetoothController.openBluetooth();
    }

    /**
     * Stores the listener, and passing null clears it. When a listener is given, fresh info is
     * requested from the printer. The returned snapshot holds the values stored so far, and the
     * listener later gets a new snapshot when DEVICE_INFO_CHANGED is written.
     */
    public DeviceInfo getDeviceInfo(DeviceInfoListener deviceInfoListener) {
        if(context == null&&bluetoothController.getConnectionState() == 3){
            return null;
        }
        this.deviceInfoListener = deviceInfoListener;
        if(this.deviceInfoListener != null){
            PrinterService.deviceInfo(context);
        }

        return _getDeviceInfo();
    }

    /**
     * Builds a new snapshot on each call: name and address come from the controller's connected
     * device, and the other fields from default preferences.
     */
    private DeviceInfo _getDeviceInfo() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        DeviceInfo deviceInfo = new DeviceInfo();
        BluetoothDevice device = bluetoothController.getConnectedDevice();
        if (device != null) {
            deviceInfo.deviceName = device.getName();
            deviceInfo.deviceAddress = device.getAddress();
        }
        deviceInfo.deviceNumber = sharedPreferences.getString(DEVICE_NUMBER, "");
        deviceInfo.timing = sharedPreferences.getInt(DEVICE_TIMING, 0);
        deviceInfo.firmwareVersion = sharedPreferences.getString(FIRMWARE_NUMBER, "");
        deviceInfo.energy = sharedPreferences.getString(DEVICE_ENERGY, "");
        return deviceInfo;
    }

    /**
     * Throws only when no context is set while the controller reports state 3; otherwise the value
     * goes to PrinterService unchanged.
     */
    public void setDeviceTiming(int s) {
        if(context == null&&bluetoothController.getConnectionState() == 3){
            throw new RuntimeException("QYAPI is not avaliable!");
        }
        PrinterService.deviceTimingAdjustCommand(context, s);
    }


    public void setPrinterConcentration(int concentration) {
        if(context == null&&bluetoothController.getConnectionState() == 3){
            throw new RuntimeException("QYAPI is not avaliable!");
        }
        PrinterService.setPrinterConcentration(context, concentration);
    }

    public void printIt(int times, int distance, String[] data) {
        if(context == null&&bluetoothController.getConnectionState() == 3){
            throw new RuntimeException("QYAPI is not avaliable!");
        }
        PrinterService.printIt(context, times, distance, data);
    }

    /**
     * Wraps the single string in a one-element array for the array overload.
     */
    public void printIt(int times, int distance,String data){
        printIt(times, distance, new String[]{data});
    }


    /**
     * 锐化处理图像
     * @param bm 待处理图像
     * @param constant 锐化因子 0.0 ~1.0
     * @return 二值化后的图像
     */
    public Bitmap textEnhancement(Bitmap bm , float constant) {

        Bitmap bmp = null;
        if(constant >= 0) {
            // contrast spans 0..255 for constant 0..1, and values outside that range are not
            // clamped here. golf uses integer division of contrast by 2: for constant 0.5,
            // contrast is 127 and golf is (63+64)/128, about 0.992.
            int contrast = (int) (255f * constant);
            float golf = (float) ((contrast / 2 + 64) / 128.0);
            bmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
            ColorMatrix cMatri1 = new ColorMatrix();
            // First matrix shifts R, G and B by contrast-128 and leaves alpha untouched.
            float[] arr = { 1, 0, 0, 0, contrast - 128, 0, 1, 0, 0,  contrast - 128, 0,
                    0, 1, 0, contrast - 128, 0, 0, 0, 1, 0 };
            cMatri1.set(arr);
            ColorMatrix cMatri2 = new ColorMatrix();
            // Second matrix scales each colour channel by golf around 128, so v becomes golf*v +
            // (1-golf)*128.
            float a = (1 - golf) * 128f;
            cMatri2.reset();
            cMatri2.set(new float[] { golf, 0, 0, 0, a, 0, golf, 0, 0, a, 0, 0,
                    golf, 0, a, 0, 0, 0, 1, 0 });
            ColorMatrix cMatri3 = new ColorMatrix();
            // postConcat applies cMatri1 first and cMatri2 after it, so a channel v becomes
            // golf*(v+contrast-128)+(1-golf)*128. For constant 0 that is v/2, for 0.5 it is
            // roughly v, and for 1 it is about 1.49*(v+127)-63, with results clamped to 0..255.
            cMatri3.postConcat(cMatri1);
            cMatri3.postConcat(cMatri2);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            paint.setColorFilter(new ColorMatrixColorFilter(
                    cMatri3));
            Canvas cMat = new Canvas(bmp);
            cMat.drawBitmap(bm, 0, 0, paint);
        }else{
            // Negative factors skip the filter and use a mutable ARGB_8888 copy, so in both
            // branches a new bitmap, not the input, is passed to sauvola.
            bmp = bm.copy(Bitmap.Config.ARGB_8888, true);
        }

        return   XBitmapUtil.sauvola(bmp);
    }

}
