/*
 * Turns a bitmap into a flat array of grey levels in getPixels order, index y × width + x.
 */
package com.landarix.mprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Pixel helpers for the threshold code.
 */
public class BitmapUtil {

    /**
     * The grey value (0..255) of every pixel, row by row, from the usual luma weights
     * (0.299 R + 0.587 G + 0.114 B).
     */
    public static int[] getGrayArr(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] gray = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Integer arithmetic truncates: pure red gives 255 × 299 / 1000 = 76. Alpha is
            // ignored.
            int g = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            gray[i] = Math.max(0, Math.min(255, g));
        }
        return gray;
    }
}
