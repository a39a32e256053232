/*
 * Queues printer commands as intents on an IntentService and sends each command's bytes to the
 * printer through the shared BluetoothController instance. Static helpers build an intent with an
 * action string and extras, then start the service. onHandleIntent runs on the service's single
 * worker thread, so commands are handled one at a time in the order they were started. Query
 * commands only write their request and pause, and this class reads no reply. Print jobs also
 * record their outcome and a timestamp in the default SharedPreferences under QYAPI keys.
 */
package com.landarix.qyapi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.landarix.bluetooth.BluetoothController;
import com.landarix.qyapi.printerx.PrinterUtils;
import com.landarix.qyapi.printerx.LandaRixImageMarker;

import java.io.IOException;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PrinterService extends IntentService {
    /**
     * Each action string routes an intent to one branch of onHandleIntent; the static helpers
     * below are the only code here that sets them.
     */
    private static String ACTION_PRINT_IT = "com.landarix.mprinter.service.action.PRINT_IT";
    private static String ACTION_SN_GET = "com.landarix.mprinter.service.action.SN_GET";
    private static String ACTION_TIMING = "com.landarix.mprinter.service.action.TIMIMG";
    private static String ACTION_ENERGY_GET = "com.landarix.mprinter.service.action.ENERGY_GET";
    private static String ACTION_FIRMWARE_VERSION_GET = "com.landarix.mprinter.service.action.FIRMWARE_VERSION_GET";
    private static String ACTION_GET_TIMING = "com.landarix.mprinter.service.action.GET_TIMIMG";
    private static String ACTION_PAPER_STATE_GET = "com.landarix.mprinter.service.action.ACTION_PAPER_STATE_GET";
    private static String ACTION_CONCENTRATION_SET = "com.landarix.mprinter.service.action.ACTION_CONCENTRATION_SET";

    /**
     * The helper and the handler must use the same key for each value, or getIntExtra falls back
     * to its default.
     */
    private static String EXTRA_PARAM_PRINT_IT_COUNT = "com.landarix.mprinter.service.extra.PARAM_PRINT_IT_COUNT";
    private static String EXTRA_PARAM_PRINT_IT_CONCENTRATION = "com.landarix.mprinter.service.extra.PARAM_PRINT_IT_CONCENTRATION";
    private static String EXTRA_PARAM_PRINT_IT_DATA = "com.landarix.mprinter.service.extra.PARAM_PRINT_IT_DATA";
    private static String EXTRA_PARAM_TIMING_TIME = "com.landarix.mprinter.service.extra.PARAM_TIMING_TIME";
    private static String EXTRA_PARAM_CONCENTRATION = "com.landarix.mprinter.service.extra.EXTRA_PARAM_CONCENTRATION";

    public PrinterService() {
        super("PrinterService");
    }

    /**
     * Compares the action case-insensitively against each known action, and an unknown action does
     * nothing. Missing extras fall back to concentration 2, count 1 and timing 12.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent.getAction().equalsIgnoreCase(ACTION_PRINT_IT)) {
            handlePrintIt(
                    intent.getIntExtra(EXTRA_PARAM_PRINT_IT_CONCENTRATION, 2),
                    intent.getIntExtra(EXTRA_PARAM_PRINT_IT_COUNT, 1),
                    intent.getStringArrayExtra(EXTRA_PARAM_PRINT_IT_DATA)
            );
        } else if (intent.getAction().equalsIgnoreCase(ACTION_SN_GET)) {
            // Each query or setting branch writes one command and then sleeps 200 ms, which holds
            // the worker thread so the next queued command goes out only after the pause.
            BluetoothController.getInstance().write(PrinterUtils.getSn());
            mySleep(200);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_TIMING)) {
            int time = intent.getIntExtra(EXTRA_PARAM_TIMING_TIME, 12);
            BluetoothController.getInstance().write(PrinterUtils.setDeviceTimer(time));
            mySleep(200);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_FIRMWARE_VERSION_GET)) {
            BluetoothController.getInstance().write(PrinterUtils.getFirmwareVersion());
            mySleep(200);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_ENERGY_GET)) {
            BluetoothController.getInstance().write(PrinterUtils.getEnergy());
            mySleep(200);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_GET_TIMING)) {
            BluetoothController.getInstance().write(PrinterUtils.getDeviceTimer());
            mySleep(200);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_CONCENTRATION_SET)) {
            int concentration = intent.getIntExtra(EXTRA_PARAM_CONCENTRATION, 2);
            BluetoothController.getInstance().write(PrinterUtils.setConcentration(concentration));
            mySleep(200);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_PAPER_STATE_GET)) {
            BluetoothController.getInstance().write(PrinterUtils.getPaperState());
            mySleep(200);
        }
    }

    /**
     * Builds the print bytes from the image references and writes them in one call. Nothing is
     * printed and no state is recorded when the array is empty or no device type can be derived.
     */
    private void handlePrintIt(int concentration, int count, String... imageUrl) {
        if (imageUrl.length > 0) {

            QYAPI.DeviceInfo deviceInfo = QYAPI.getInstance().getDeviceInfo(info -> {
            });
            // the device type is the first four characters of the device number
            String type = "";
            // A null device number, or one of four characters or fewer, leaves the type empty, and
            // the print is then skipped.
            if (deviceInfo.deviceNumber != null && deviceInfo.deviceNumber.length() > 4) {
                type = deviceInfo.deviceNumber.substring(0, 4);
            }

            if (!type.isEmpty()) {
                LandaRixImageMarker marker = new LandaRixImageMarker.Builder()
                        .concentration(concentration)
                        .count(count)
                        .image(imageUrl)
                        .deviceType(type)
                        .build();
                // The whole job is written in a single call, so SUCCESS is recorded only after
                // that write returns without an IOException.
                List bytes = marker.getPrintData(58);
                try {
                    BluetoothController.getInstance().write(bytes);
                    setPrintState(PrintState.SUCCESS);
                } catch (IOException e) {
                    setPrintState(PrintState.FAIL);
                }
            }
        }
    }

    /**
     * Catches any exception from the sleep, so an interrupted pause just ends early instead of
     * aborting the handler.
     */
    private void mySleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * The url array travels as a string array extra and must be non-empty for anything to print.
     */
    public static void printIt(Context context, int concentration, int count, String[] url) {
        Intent intent = new Intent(context, PrinterService.class);
        intent.setAction(ACTION_PRINT_IT);
        intent.putExtra(EXTRA_PARAM_PRINT_IT_CONCENTRATION, concentration);
        intent.putExtra(EXTRA_PARAM_PRINT_IT_COUNT, count);
        intent.putExtra(EXTRA_PARAM_PRINT_IT_DATA, url);
        context.startService(intent);
    }

    public static void deviceNumberCommand(Context context) {
        Intent intent = new Intent(context, PrinterService.class);
        intent.setAction(ACTION_SN_GET);
        context.startService(intent);
    }

    public static void deviceEnergyCommand(Context context) {
        Intent intent = new Intent(context, PrinterService.class);
        intent.setAction(ACTION_ENERGY_GET);
        context.startService(intent);
    }

    public static void deviceFirmwareVersionCommand(Context context) {
        Intent intent = new Intent(context, PrinterService.class);
        intent.setAction(ACTION_FIRMWARE_VERSION_GET);
        context.startService(intent);
    }

    public static void deviceTimingCommand(Context context) {
        Intent intent = new Intent(context, PrinterService.class);
        intent.setAction(ACTION_GET_TIMING);
        context.startService(intent);
    }

    /**
     * Stores five times the given value under QYAPI.DEVICE_TIMING immediately after starting the
     * service, before the printer has handled the command.
     */
    public static void deviceTimingAdjustCommand(Context context, int time) {
        Intent intent = new Intent(context, PrinterService.class);
        intent.setAction(ACTION_TIMING);
        intent.putExtra(EXTRA_PARAM_TIMING_TIME, time);
        context.startService(intent);

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // remember the current timing
        sp.edit()
                .putInt(QYAPI.DEVICE_TIMING, time * 5)
                .apply();
    }

    /**
     * Queues energy, timing, firmware version and device number queries in that order, and the
     * worker sends them in the same order with 200 ms between each.
     */
    public static void deviceInfo(Context context) {
        deviceEnergyCommand(context);
        deviceTimingCommand(context);
        deviceFirmwareVersionCommand(context);
        deviceNumberCommand(context);
    }

    /**
     * Sends a standalone concentration command, separate from the concentration passed with each
     * print job.
     */
    public static void setPrinterConcentration(Context context, int concentration) {
        Intent intent = new Intent(context, PrinterService.class);
        intent.setAction(ACTION_CONCENTRATION_SET);
        intent.putExtra(EXTRA_PARAM_CONCENTRATION, concentration);
        context.startService(intent);
    }

    public static void getPaperState(Context context) {
        Intent intent = new Intent(context, PrinterService.class);
        intent.setAction(ACTION_PAPER_STATE_GET);
        context.startService(intent);
    }

    /**
     * Writes the result code and the current time in milliseconds as two separate asynchronous
     * edits, so the timestamp changes even when the same code is written twice.
     */
    private void setPrintState(int state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putInt(QYAPI.PRINT_STATE, state).apply();
        sp.edit().putLong(QYAPI.PRINT_STATE_CHANGED, System.currentTimeMillis()).apply();
    }
}
