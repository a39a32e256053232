/*
 * Decodes an image file into a downsampled ARGB_4444 bitmap. A bounds-only pass reads the
 * dimensions, then a power-of-two sample size is chosen to fit within 10000×10000, and a second
 * pass decodes the image.
 */
package com.landarix.mprinter.utils

import android.graphics.Bitmap
import android.graphics.Bitmap.Config
import android.graphics.BitmapFactory
import android.graphics.BitmapFactory.Options
import android.util.Log

object CommUtils {
    fun getPreviewBitmap(path: String): Bitmap? {
        val options = Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        options.inSampleSize = calculateInSampleSize(options, 10000, 10000)
        // ARGB_4444 uses two bytes per pixel, half of what ARGB_8888 needs.
        options.inPreferredConfig = Config.ARGB_4444
        options.inJustDecodeBounds = false

        // This returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options)
    }

    private fun calculateInSampleSize(op: Options, reqWidth: Int, reqHeight: Int): Int {
        val originalWidth = op.outWidth
        val originalHeight = op.outHeight
        var inSampleSize = 1
        if (originalWidth > reqWidth || originalHeight > reqHeight) {
            // For example, a 25000×8000 image gives 12500 at a sample size of 2, which is still
            // too wide, and 6250 at 4, so the result is 4.
            while (originalWidth / inSampleSize > reqWidth || originalHeight / inSampleSize > reqHeight) {
                inSampleSize *= 2
            }
        }

        Log.i("CommUtils", "inSampleSize: $inSampleSize originalWidth: $originalWidth originalHeight: $originalHeight")
        return inSampleSize
    }
}
