/*
 * Accumulates a print job in a ByteArrayOutputStream, which the constructor starts with ESC @.
 * Text, alignment and feed methods append PrintCommands bytes to it. getImageByte instead returns
 * an image's raster frames for the caller to send. The caller takes the buffered bytes out in
 * pieces with getDataAndReset and the last piece with getDataAndClose, after which write throws.
 * Subclasses supply only the print-head width used to scale images.
 */
package com.landarix.qyapi.printerx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Collects the ESC/POS bytes of a print job: text, alignment, feeds, and images turned into
 * 1-bit raster frames. The data is taken out with {@link #getDataAndReset()} as the job is
 * built, and the last part with {@link #getDataAndClose()}. The job starts with ESC @.
 */
public abstract class PrinterWriter {

    /** Images are cut into raster frames of at most this many rows. */
    public static final int HEIGHT_PARTING_DEFAULT = 255;
    /** Text is sent in the printer's Chinese code page. */
    private static final Charset CHARSET = Charset.forName("GBK");
    /** Feed of {@link #printBlock()}: 12 mm at 8 dots a millimetre. */
    private static final int BLOCK_FEED_DOTS = 96;

    /**
     * Rows per raster frame; it must be at least 1, since the image loop steps by it.
     */
    private final int heightParting;
    /**
     * Holds the bytes written since the last take.
     */
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    /**
     * Set by getDataAndClose; from then on write refuses data.
     */
    private boolean closed = false;

    public PrinterWriter() throws IOException {
        this(HEIGHT_PARTING_DEFAULT);
    }

    /**
     * @param parting the most rows of one raster frame (1-255)
     */
    public PrinterWriter(int parting) throws IOException {
        heightParting = parting;
        // ESC @ goes first, so the first data taken out begins with a printer reset.
        write(PrintCommands.initializePrinter());
    }

    /**
     * The widest image, in dots, that the print head takes.
     */
    protected abstract int getDrawableMaxWidth();

    public void write(byte[] data) throws IOException {
        if (closed) {
            throw new IOException("PrinterWriter is closed");
        }
        bos.write(data);
    }

    /**
     * Returns the bytes written since the last take and starts an empty buffer.
     */
    public byte[] getDataAndReset() {
        // The returned array is a copy, and the buffer is then emptied for the next part.
        byte[] data = bos.toByteArray();
        bos.reset();
        return data;
    }

    /**
     * Returns the bytes written since the last take; nothing can be written afterwards.
     */
    public byte[] getDataAndClose() throws IOException {
        byte[] data = bos.toByteArray();
        bos.reset();
        bos.close();
        // Marks the writer closed, so later writes throw IOException.
        closed = true;
        return data;
    }

    public void setAlignCenter() throws IOException {
        write(PrintCommands.selectJustification(1));
    }

    public void setAlignLeft() throws IOException {
        write(PrintCommands.selectJustification(0));
    }

    /**
     * Text; it is printed at the next line feed.
     */
    public void print(String text) throws IOException {
        // GBK encodes each Chinese character as two bytes and each ASCII character as one.
        write(text.getBytes(CHARSET));
    }

    public void printLineFeed() throws IOException {
        write(PrintCommands.printLineFeed());
    }

    /**
     * Feeds blank paper, so the print can be torn off clear of its last line.
     */
    public void printBlock() throws IOException {
        write(PrintCommands.printFeedPaper(BLOCK_FEED_DOTS));
    }

    /**
     * The image in the file as raster frames, one per slice of at most the parting's rows. An
     * image wider than the print head is scaled down to its width.
     *
     * @throws IOException when the file cannot be decoded as an image
     */
    public ArrayList<byte[]> getImageByte(String filePath) throws IOException {
        // decodeFile returns null for a missing or undecodable file, which becomes an IOException
        // here.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("cannot decode image " + filePath);
        }
        ArrayList<byte[]> frames = getImageByte(bitmap);
        // The decoded bitmap is freed once its frames are built, since the frames hold their own
        // bytes.
        bitmap.recycle();
        return frames;
    }

    private ArrayList<byte[]> getImageByte(Bitmap image) {
        Bitmap bitmap = image;
        int maxWidth = getDrawableMaxWidth();
        // Only wider images are scaled, keeping their aspect ratio: 800x600 on a 384-dot head
        // becomes 384x288.
        if (bitmap.getWidth() > maxWidth) {
            // Math.max keeps a very wide, flat image at least one row high.
            int height = Math.max(1, Math.round(bitmap.getHeight() * (float) maxWidth / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(image, maxWidth, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: 100 dots need 13 bytes, and the last 4 bits stay white.
        int widthBytes = (width + 7) / 8;
        int[] row = new int[width];

        ArrayList<byte[]> frames = new ArrayList<>();
        // Slices of heightParting rows: 600 rows with the default 255 give frames of 255, 255 and
        // 90 rows.
        for (int top = 0; top < height; top += heightParting) {
            int rows = Math.min(heightParting, height - top);
            byte[] dots = new byte[widthBytes * rows];
            for (int y = 0; y < rows; y++) {
                // Reads one pixel row at a time into the reused buffer.
                bitmap.getPixels(row, 0, width, 0, top + y, width, 1);
                for (int x = 0; x < width; x++) {
                    if (isBlack(row[x])) {
                        // Pixel x sets bit 7 - x % 8 of byte x / 8, so x = 10 sets 0x20 in byte 1
                        // of its row.
                        dots[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            frames.add(PrintCommands.printRasterBitImage(widthBytes, rows, dots));
        }
        // Only the scaled copy made here is freed; the bitmap passed in is left to the caller.
        if (bitmap != image) {
            bitmap.recycle();
        }
        return frames;
    }

    /**
     * A pixel prints black when, laid over white paper, its luminance is below the middle.
     */
    private static boolean isBlack(int argb) {
        // The unsigned shift keeps alpha in 0-255.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Weighted luminance from 0 to 255, with weights 0.299, 0.587 and 0.114.
        int luminance = (r * 299 + g * 587 + b * 114) / 1000;
        // Blends toward white by transparency: black at alpha 128 gives (0 + 255 * 127) / 255 =
        // 127 and prints black, while a fully transparent pixel gives 255, white.
        int onWhite = (luminance * a + 255 * (255 - a)) / 255;
        // Opaque grey 128 gives 128 and stays white, while 127 prints black.
        return onWhite < 128;
    }
}
