/*
 * Every public method returns a new array from one of the two private frame builders: three bytes
 * for a query, four for a setting with its value. Nothing here sends or reads; the caller writes
 * the array to the printer, and the answers come back through the receiving side. setConcentration
 * and printConcentration return identical bytes, so density is set the same way inside or outside
 * a job.
 */
package com.landarix.qyapi.printerx;

/**
 * The printer's own setting and status frames (the app's side of the protocol that
 * {@link com.landarix.qyapi.service.ReceiverService} reads the answers of).
 * <p>
 * App to printer: 0x1F 0x11, a code, then the code's value byte if it has one.
 * <pre>
 *   0x02 n   print density n (also sent at the head of each print job)
 *   0x04     battery query            answer 0x1A 0x04 e  (percent, or 0xA1 / 0xA2 for 10 % / 5 %)
 *   0x06     paper query              answer 0x1A 0x06 s  (0x89 paper, 0x88 out of paper)
 *   0x07     firmware version query   answer 0x1A 0x07 v1 v2 ...  (read as "v1.v2...")
 *   0x08     serial (device) number   answer 0x1A 0x08 ASCII bytes
 *   0x09     auto-off timer query     answer 0x1A 0x09 t  (t * 5 minutes)
 *   0x0A t   set the auto-off timer to t * 5 minutes (0: never)
 * </pre>
 * The printer also reports on its own: 0x1A 0x03 (0xA9 overheated, 0xA8 normal), 0x1A 0x05
 * (0x99 cover open, 0x98 closed), and 0x1A 0x04 / 0x1A 0x06 when battery or paper change.
 */
public class PrinterUtils {

    public static final byte HEAD_0 = 0x1F;
    public static final byte HEAD_1 = 0x11;

    public static final byte CODE_CONCENTRATION = 0x02;
    public static final byte CODE_ENERGY = 0x04;
    public static final byte CODE_PAPER_STATE = 0x06;
    public static final byte CODE_FIRMWARE_VERSION = 0x07;
    public static final byte CODE_SN = 0x08;
    public static final byte CODE_TIMER = 0x09;
    public static final byte CODE_TIMER_SET = 0x0A;

    /**
     * Query frames carry no value byte.
     */
    private static byte[] frame(byte code) {
        return new byte[]{HEAD_0, HEAD_1, code};
    }

    /**
     * value keeps only its low 8 bits, so 256 goes out as 0 and 300 as 44.
     */
    private static byte[] frame(byte code, int value) {
        return new byte[]{HEAD_0, HEAD_1, code, (byte) value};
    }

    public static byte[] getSn() {
        return frame(CODE_SN);
    }

    public static byte[] getEnergy() {
        return frame(CODE_ENERGY);
    }

    public static byte[] getFirmwareVersion() {
        return frame(CODE_FIRMWARE_VERSION);
    }

    public static byte[] getDeviceTimer() {
        return frame(CODE_TIMER);
    }

    public static byte[] getPaperState() {
        return frame(CODE_PAPER_STATE);
    }

    /**
     * @param time the auto-off delay in units of 5 minutes (0-255; 0 never turns off)
     */
    public static byte[] setDeviceTimer(int time) {
        // For example, 12 gives 0x1F 0x11 0x0A 0x0C, which turns the printer off after 60 minutes.
        return frame(CODE_TIMER_SET, time);
    }

    /**
     * The density frame at the head of a print job: 0x1F 0x11 0x02 n, as
     * {@link LandaRixPrinterMaker#setPrintConcentration} writes it.
     */
    public static byte[] printConcentration(int concentration) {
        return frame(CODE_CONCENTRATION, concentration);
    }

    /**
     * Sets the density outside a print job; the printer takes the same frame as inside one.
     */
    public static byte[] setConcentration(int concentration) {
        // Delegates so the two density frames cannot drift apart.
        return printConcentration(concentration);
    }
}
