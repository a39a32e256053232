/*
 * Builds a QR code bitmap of exactly w by h pixels with ZXing and can stamp a logo in its centre.
 * The logo is first scaled to fit within one fifth of each dimension. Each output pixel then comes
 * from the logo inside the centred logo rectangle and from the QR matrix everywhere else. Returns
 * null for empty content or when encoding fails.
 */
package com.landarix.mprinter.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.text.TextUtils

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.util.Hashtable

object QrCodeCreator {
    fun createQRCode(content: String, w: Int, h: Int, logo: Bitmap?): Bitmap? {
        var bitmap = logo
        if (TextUtils.isEmpty(content)) {
            return null
        }

        //生成二维矩阵,编码时要指定大小,
        //不要生成了图片以后再进行缩放,以防模糊导致识别失败
        if (bitmap != null) {
            val matrix = Matrix()
            // The scale is the smaller of the two ratios, so the logo keeps its aspect ratio. For
            // a 500 x 500 code and a 200 x 100 logo, sx = 0.5 and sy = 1, which gives a 100 x 50
            // logo placed at (200, 225).
            val sx = 1.0f * w / 5f / bitmap!!.width
            val sy = 1.0f * h / 5f / bitmap!!.height
            val scale = Math.min(sx, sy)
            matrix.postScale(scale, scale)
            bitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap!!.width, bitmap!!.height, matrix, true)
        }
        val IMAGE_W: Int
        val IMAGE_H: Int
        val IMAGE_X: Int
        val IMAGE_Y: Int
        if (bitmap != null) {
            IMAGE_W = bitmap!!.getWidth()
            IMAGE_H = bitmap!!.getHeight()
            IMAGE_X = (w - IMAGE_W) / 2
            IMAGE_Y = (h - IMAGE_H) / 2
        } else {
            IMAGE_W = 0
            IMAGE_H = 0
            IMAGE_X = 0
            IMAGE_Y = 0
        }
        // The hints request UTF-8 content, error correction level H (the highest in ZXing) so the
        // code stays readable with the logo over its centre, and no blank margin.
        val hints = Hashtable<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = "utf-8"
        //容错级别
        hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
        //设置空白边距的宽度
        hints[EncodeHintType.MARGIN] = 0
        try {
            val bitMatrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, w, h,
                hints)//生成二维码矩阵信息
            //开始利用二维码数据创建Bitmap图片，分别设为黑（0xFF000000）白（0xFFFFFFFF）两色
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    //在二维码中间区域覆盖logo图片
                    if (x >= IMAGE_X && x < IMAGE_X + IMAGE_W && y >= IMAGE_Y && y < IMAGE_Y + IMAGE_H) {
                        // Without a logo, IMAGE_W and IMAGE_H are 0, so this branch never runs and
                        // the !! is never reached.
                        var pixel: Int = bitmap!!.getPixel(x - IMAGE_X, y - IMAGE_Y)
                        if (pixel == 0) {    //如果覆盖图片上的像素透明，使用二维码本身的颜色
                            // Only a pixel value of exactly 0 is replaced. Partly transparent logo
                            // pixels are copied as they are.
                            pixel = if (bitMatrix.get(x, y)) {
                                Color.BLACK
                            } else {
                                Color.WHITE
                            }
                        }
                        pixels[w * y + x] = pixel
                    } else {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * w + x] = -0x1000000
                        } else {
                            pixels[y * w + x] = -0x1
                        }
                    }
                }
            }

            //生成二维码图片
            val qrCodeBitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888)
            qrCodeBitmap.setPixels(pixels, 0, w, 0, 0, w, h)
            return qrCodeBitmap
        } catch (e: WriterException) {
            // Encoding errors are printed, and the method then falls through to return null.
            System.out.print(e)
        }

        return null
    }
}
