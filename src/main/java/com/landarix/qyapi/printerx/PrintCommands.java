/*
 * Builds ESC/POS command bytes as a fresh array on each call, and PrinterWriter appends them to
 * its job buffer. Only the raster image command carries a payload; the others are one to three
 * bytes.
 */
package com.landarix.qyapi.printerx;

/**
 * ESC/POS commands the printer takes inside a print job (the printer's own status and setting
 * frames are in {@link PrinterUtils}).
 */
public class PrintCommands {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    /**
     * ESC @: clears the print buffer and resets the modes (alignment, density of this job).
     */
    public static byte[] initializePrinter() {
        return new byte[]{ESC, 0x40};
    }

    /**
     * ESC a n: 0 left, 1 centre, 2 right; applies to text and to raster images.
     */
    public static byte[] selectJustification(int n) {
        // (byte) keeps only the low 8 bits of n.
        return new byte[]{ESC, 0x61, (byte) n};
    }

    /**
     * LF: prints the buffered text and feeds one line.
     */
    public static byte[] printLineFeed() {
        return new byte[]{LF};
    }

    /**
     * ESC J n: feeds the paper by n dots (0-255).
     */
    public static byte[] printFeedPaper(int n) {
        // (byte) keeps the low 8 bits, so 96 is sent as is but 300 would go out as 44.
        return new byte[]{ESC, 0x4A, (byte) n};
    }

    /**
     * GS v 0 0: a raster bit image, widthBytes * 8 dots wide and height rows high, one bit a dot
     * (1 = black), most significant bit leftmost, rows top to bottom.
     */
    public static byte[] printRasterBitImage(int widthBytes, int height, byte[] dots) {
        // An 8-byte header, followed by the dots unchanged.
        byte[] command = new byte[8 + dots.length];
        command[0] = GS;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0x00;
        // Width in bytes and height in rows each go out as two bytes, low byte first: 48 bytes
        // (384 dots) by 255 rows gives 0x30 0x00 0xFF 0x00.
        command[4] = (byte) (widthBytes & 0xFF);
        command[5] = (byte) ((widthBytes >> 8) & 0xFF);
        command[6] = (byte) (height & 0xFF);
        command[7] = (byte) ((height >> 8) & 0xFF);
        System.arraycopy(dots, 0, command, 8, dots.length);
        return command;
    }
}
