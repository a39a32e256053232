/*
 * Turns an image into a JPEG file sized for the printer and returns that file's path. The width is
 * measured against DimenUtil.X_AXIS_DOT. The derived height, converted to millimetres and scaled
 * to the 384 px print width, is then compared with a 130 mm limit. Images within the limit are
 * saved unchanged, while taller ones are shrunk to the limit height and centred on a white canvas
 * 384 px wide. The path overload first decodes the file and rotates it 90 degrees.
 */
package com.landarix.mprinter.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.text.TextUtils
import android.util.Log

object PrintUtil {

    /**
     * Print width in pixels and maximum printed height in millimetres, both used by the scaling in
     * getFixBitmap.
     */
    private var maxPrintWidthPX = 384f
    private var maxPrintHeightMM = 130

    fun getFixBitmap(imagePath: String): String {
        if (TextUtils.isEmpty(imagePath)) return ""
        val dstImage = ImageUtils.getJPGSFileName()
        val bitmap: Bitmap
        //图片旋转了一次
        try {
            val t: Bitmap = BitmapFactory.decodeFile(imagePath)
            bitmap = ImageUtils.rotaingImageView(90, t)
        } catch (e: Exception) {
            // If decoding or rotating fails, the caller gets back its own input path rather than a
            // new file.
            return imagePath
        }

        val w = bitmap.width
        var h = bitmap.height
        Log.i("realHeight", "w: $w, h: $h")
        // Estimates the height as if the width were reduced to X_AXIS_DOT, keeping the aspect
        // ratio.
        if (w > DimenUtil.X_AXIS_DOT) {
            val ratio = DimenUtil.X_AXIS_DOT / (w + 0.0)
            h = (h * ratio).toInt()
        }
        val realHeight = DimenUtil.px2Mm(h, DimenUtil.EDGE.HEIGHT)
        Log.i("realHeight", realHeight.toString())
        // For example, an image 192 px wide and narrower than X_AXIS_DOT gives a coefficient of
        // 384 / 192 = 2, which doubles its estimated printed height.
        val coefficient = maxPrintWidthPX / minOf(w.toFloat(), DimenUtil.X_AXIS_DOT.toFloat())
        val calFixHeightMM = realHeight * coefficient
        if (calFixHeightMM > maxPrintHeightMM) {
            val sendHeight = DimenUtil.mm2Px(maxPrintHeightMM, DimenUtil.EDGE.HEIGHT)
            // Uses the unscaled bitmap height so the aspect ratio holds. A 300 x 1200 image with
            // sendHeight 600 gets realWidth 150 and is drawn at left (384 - 150) / 2 = 117.
            val realWidth = (w * sendHeight).toFloat() / bitmap.height
            try {
                val print = Bitmap.createBitmap(maxPrintWidthPX.toInt(), sendHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(print)
                canvas.drawColor(Color.WHITE)
                //图片居中
                val left = (maxPrintWidthPX - realWidth) / 2
                canvas.drawBitmap(ImageUtils.resizeBitmap(bitmap, realWidth.toInt(), sendHeight), left, 0f, null)
                ImageUtils.saveToJPEGFile(dstImage, false, print)
                return dstImage
            } catch (e: Exception) {
                Log.i("realHeight", Log.getStackTraceString(e))
                return imagePath
            }

        } else {
            ImageUtils.saveToJPEGFile(dstImage, false, bitmap)
            return dstImage
        }
    }

    fun getFixBitmap(bitmapImage: Bitmap): String {
        val dstImage = ImageUtils.getJPGSFileName()
        val bitmap = bitmapImage

        val w = bitmap.width
        var h = bitmap.height
        if (w > DimenUtil.X_AXIS_DOT) {
            val ratio = DimenUtil.X_AXIS_DOT / (w + 0.0)
            h = (h * ratio).toInt()
        }
        val realHeight = DimenUtil.px2Mm(h, DimenUtil.EDGE.HEIGHT)
        val coefficient = maxPrintWidthPX / minOf(w.toFloat(), DimenUtil.X_AXIS_DOT.toFloat())
        val calFixHeightMM = realHeight * coefficient
        if (calFixHeightMM > maxPrintHeightMM) {
            val sendHeight = DimenUtil.mm2Px(maxPrintHeightMM, DimenUtil.EDGE.HEIGHT)
            val realWidth = (w * sendHeight).toFloat() / bitmap.height
            try {
                val print = Bitmap.createBitmap(maxPrintWidthPX.toInt(), sendHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(print)
                canvas.drawColor(Color.WHITE)
                //图片居中
                val left = (maxPrintWidthPX - realWidth) / 2
                canvas.drawBitmap(ImageUtils.resizeBitmap(bitmap, realWidth.toInt(), sendHeight), left, 0f, null)
                ImageUtils.saveToJPEGFile(dstImage, false, print)
                return dstImage
            } catch (e: Exception) {
                // Unlike the path overload, a failure here returns an empty string, since there is
                // no input path to fall back to.
                return ""
            }

        } else {
            ImageUtils.saveToJPEGFile(dstImage, false, bitmap)
            return dstImage
        }
    }

}
