/*
 * Checks the printer protocol in both directions with JUnit under Robolectric. Request frames are
 * compared byte for byte with PrinterUtils' output. An image job is built through
 * LandaRixImageMarker from a PNG written to the cache folder. Printer answers are written into a
 * shadowed Bluetooth socket, and ReceiverService's parsing of them is read back from the default
 * SharedPreferences. Because those answers are handled asynchronously, the connection test polls
 * with idleUntil, which drains the main looper between short real sleeps.
 */
package com.landarix.qyapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.landarix.bluetooth.BluetoothController;
import com.landarix.qyapi.printerx.ByteQueue;
import com.landarix.qyapi.printerx.LandaRixImageMarker;
import com.landarix.qyapi.printerx.PrinterUtils;
import com.landarix.qyapi.service.ReceiverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BooleanSupplier;

/**
 * The printer protocol both ways: the frames PrinterUtils and the writers produce, and the
 * printer's answers as ReceiverService reads them off a Bluetooth connection (Robolectric's
 * Bluetooth shadows stand for the printer's link).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterProtocolTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The default preferences are where the connection test reads back the values
        // ReceiverService parsed from the printer's answers.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void byteQueueTakesFromTheHead() {
        // pop takes from the head, and peek(i) looks i places past the head without removing
        // anything, so after one pop peek(0) is 2 and peek(2) is 4.
        ByteQueue queue = new ByteQueue(new byte[]{1, 2, 3, 4, 5});
        assertEquals(5, queue.size());
        assertEquals(1, queue.pop());
        assertEquals(2, queue.peek(0));
        assertEquals(4, queue.peek(2));
        byte[] two = new byte[2];
        queue.pop(two);
        assertArrayEquals(new byte[]{2, 3}, two);
        assertEquals(2, queue.size());
        try {
            // Asking for 3 bytes when only 2 remain throws and, as the size check shows, removes
            // nothing: the bulk pop is all or nothing.
            queue.pop(new byte[3]);
            fail();
        } catch (NoSuchElementException expected) {
            assertEquals(2, queue.size());
        }
        assertEquals(4, queue.pop());
        assertEquals(5, queue.pop());
        try {
            // An empty queue throws NoSuchElementException rather than returning a sentinel value.
            queue.pop();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void commandFrames() {
        // Every request frame starts with 0x1F 0x11 followed by a command byte, and the getters
        // send only those three bytes.
        assertArrayEquals(new byte[]{0x1F, 0x11, 0x08}, PrinterUtils.getSn());
        assertArrayEquals(new byte[]{0x1F, 0x11, 0x04}, PrinterUtils.getEnergy());
        assertArrayEquals(new byte[]{0x1F, 0x11, 0x07}, PrinterUtils.getFirmwareVersion());
        assertArrayEquals(new byte[]{0x1F, 0x11, 0x09}, PrinterUtils.getDeviceTimer());
        assertArrayEquals(new byte[]{0x1F, 0x11, 0x06}, PrinterUtils.getPaperState());
        // Setters append their argument as one more byte, so setDeviceTimer(12) ends in 12.
        assertArrayEquals(new byte[]{0x1F, 0x11, 0x0A, 12}, PrinterUtils.setDeviceTimer(12));
        // the density frame LandaRixPrinterMaker writes
        assertArrayEquals(new byte[]{0x1F, 0x11, 0x02, 4}, PrinterUtils.printConcentration(4));
        // printConcentration and setConcentration give the same frame for the same density.
        assertArrayEquals(new byte[]{0x1F, 0x11, 0x02, 4}, PrinterUtils.setConcentration(4));
    }

    @Test
    public void imageJobIsDensityThenRasterRows() throws Exception {
        // A width of 16 dots packs into 2 bytes per raster row, and 300 rows are more than the 255
        // one frame carries here, so the job has to split.
        Bitmap bitmap = Bitmap.createBitmap(16, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // Only the left 8 columns are black, so each row packs to 0xFF and then 0x00.
        canvas.drawRect(0, 0, 8, 300, black);
        File file = new File(app.getCacheDir(), "job.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The built marker gives a list of frames: a setup frame carrying the density first, then
        // one raster frame per block of rows.
        List<byte[]> data = new LandaRixImageMarker.Builder()
                .concentration(4).count(1).image(file.getPath()).deviceType("M001").build()
                .getPrintData(58);

        // ESC @, centre, density 4
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x61, 1, 0x1F, 0x11, 0x02, 4}, data.get(0));
        // 300 rows in frames of at most 255: GS v 0, 2 bytes a row
        byte[] first = data.get(1);
        // After GS v 0 come mode 0, the width in bytes as a low then high byte (2, 0) and the row
        // count the same way (255, 0).
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, (byte) 255, 0}, java.util.Arrays.copyOf(first, 8));
        assertEquals(8 + 2 * 255, first.length);
        assertEquals((byte) 0xFF, first[8]);   // left 8 dots black
        assertEquals(0, first[9]);             // right 8 dots white
        // 300 - 255 = 45 rows remain, so the second frame's row-count low byte at index 6 is 45
        // and its body is 2 * 45 = 90 bytes.
        byte[] second = data.get(2);
        assertEquals(45, second[6]);
        assertEquals(8 + 2 * 45, second.length);
    }

    @Test
    public void answersOverTheConnectionReachThePreferences() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Clears state left in ShadowBluetoothDevice's statics by earlier tests, including the
        // socket read back below.
        ShadowBluetoothDevice.reset();
        BluetoothController controller = BluetoothController.getInstance();
        controller.build(app);
        // The standard Serial Port Profile UUID, used by the controller for the socket it opens.
        controller.setAppUuid(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ReceiverService.init(app, controller);
        controller.reConnect("00:11:22:AA:BB:CC");
        // The connection completes asynchronously, so the state is polled rather than checked
        // straight after reConnect.
        idleUntil(() -> controller.getConnectionState() == BluetoothController.STATE_CONNECTED);
        assertEquals(BluetoothController.STATE_CONNECTED, controller.getConnectionState());

        // The shadow keeps the socket it handed out in a private static field, so reflection is
        // the only way to reach the printer's end of the link.
        BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        ShadowBluetoothSocket printer = shadowOf(socket);
        // Bytes written to the feeder are what the app reads from the socket, so each write below
        // plays one printer answer.
        OutputStream answers = printer.getInputStreamFeeder();

        // Answers start with 0x1A and a code byte; the 75 after code 0x04 is expected as the
        // string "75".
        answers.write(new byte[]{0x1A, 0x04, 75});
        answers.flush();
        idleUntil(() -> "75".equals(prefs.getString(QYAPI.DEVICE_ENERGY, "")));
        assertEquals("75", prefs.getString(QYAPI.DEVICE_ENERGY, ""));

        // Two answers arrive in one write: the three version bytes are joined with dots into
        // "1.0.3", and a timer byte of 12 is stored as 60, five times its value (6 later gives
        // 30). The wait is on the timer, the later answer, before both are checked.
        answers.write(new byte[]{0x1A, 0x07, 1, 0, 3, 0x1A, 0x09, 12});
        answers.flush();
        idleUntil(() -> prefs.getInt(QYAPI.DEVICE_TIMING, 0) == 60);
        assertEquals("1.0.3", prefs.getString(QYAPI.FIRMWARE_NUMBER, ""));
        assertEquals(60, prefs.getInt(QYAPI.DEVICE_TIMING, 0));

        // The serial number's ASCII bytes follow the code and become the DEVICE_NUMBER string.
        answers.write(new byte[]{0x1A, 0x08, 'M', '0', '0', '1', '2', '0', '2', '4'});
        answers.flush();
        idleUntil(() -> prefs.getString(QYAPI.DEVICE_NUMBER, "").length() > 0);
        assertEquals("M0012024", prefs.getString(QYAPI.DEVICE_NUMBER, ""));

        // a serial number and the timer in one chunk: the whole number, then the timer
        answers.write(new byte[]{0x1A, 0x08, 'M', '0', '0', '1', '2', '0', '2', '5', 0x1A, 0x09, 6});
        answers.flush();
        // The wait is for the number to change, not just to be non-empty, because the previous
        // number is already stored.
        idleUntil(() -> !"M0012024".equals(prefs.getString(QYAPI.DEVICE_NUMBER, "")));
        assertEquals("M0012025", prefs.getString(QYAPI.DEVICE_NUMBER, ""));
        idleUntil(() -> prefs.getInt(QYAPI.DEVICE_TIMING, 0) == 30);
        assertEquals(30, prefs.getInt(QYAPI.DEVICE_TIMING, 0));

        // 0x99 under code 0x05 must land in WARNNING_STATE as DeviceState.COVER_OPENING.
        answers.write(new byte[]{0x1A, 0x05, (byte) 0x99});
        answers.flush();
        idleUntil(() -> prefs.getInt(QYAPI.WARNNING_STATE, 0) == DeviceState.COVER_OPENING);
        assertEquals(DeviceState.COVER_OPENING, prefs.getInt(QYAPI.WARNNING_STATE, 0));

        // In the other direction, whatever the controller writes appears in the shadow socket's
        // output sink.
        controller.write(PrinterUtils.getSn());
        byte[] sent = new byte[3];
        int n = 0;
        // read may return fewer bytes than asked for, so the loop keeps reading until all three
        // have arrived.
        while (n < 3) {
            n += printer.getOutputStreamSink().read(sent, n, 3 - n);
        }
        assertArrayEquals(PrinterUtils.getSn(), sent);

        // disconnect takes effect at once: the state is checked without idling.
        controller.disconnect();
        assertEquals(BluetoothController.STATE_DISCONNECTED, controller.getConnectionState());
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, draining the main looper each
     * round. The final idle and assert turn a timeout into a test failure instead of a silent
     * pass.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
