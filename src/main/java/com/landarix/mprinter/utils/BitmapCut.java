/*
 * Crops a band that starts at the left edge and a given row, clamping every bound into the source
 * bitmap.
 */
package com.landarix.mprinter.utils;

import android.graphics.Bitmap;

/**
 * Cuts horizontal bands out of a template image.
 */
public class BitmapCut {

    /**
     * The band of {@code bitmap} that starts at row {@code y}, {@code width} wide from the left
     * edge and {@code height} tall. The band is clamped to the bitmap, so a frame a few pixels
     * larger than the image still gives a bitmap; an empty band gives a 1-pixel-high one.
     */
    public static Bitmap ImageCrop(Bitmap bitmap, int width, int height, int y) {
        int top = Math.max(0, Math.min(y, bitmap.getHeight() - 1));
        int w = Math.max(1, Math.min(width, bitmap.getWidth()));
        // Example: a 100×200 bitmap with y = 190 and height 30 gives top 190 and h = min(30, 10) =
        // 10; y = -5 gives top 0.
        int h = Math.max(1, Math.min(height, bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, 0, top, w, h);
    }
}
