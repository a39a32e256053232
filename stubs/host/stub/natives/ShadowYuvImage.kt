/*
 * Stand-in for the phone's native YUV-to-JPEG encoder behind android.graphics.YuvImage, which
 * Robolectric doesn't provide (compressToJpeg always failed). A Robolectric shadow (registered in
 * src/test/resources/robolectric.properties): it converts the NV21 frame the shadow camera hands
 * over (the camera's preview format) to RGB and writes it as a JPEG, as the device would.
 */
package stub.natives

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // YUY2 frames, which YuvImage also encodes, give false here; a rectangle outside the frame
        // gives false, where YuvImage throws.
        if (real.yuvFormat != ImageFormat.NV21) return false
        // Rows are taken as width bytes apart; YuvImage's strides are ignored.
        val w = real.width; val h = real.height; val d = real.yuvData
        val r = Rect(0, 0, w, h)
        if (!r.contains(rectangle) || rectangle.isEmpty) return false
        val px = IntArray(rectangle.width() * rectangle.height())
        for (y in rectangle.top until rectangle.bottom) for (x in rectangle.left until rectangle.right) {
            val yy = (d[y * w + x].toInt() and 255) - 16
            val o = w * h + (y / 2) * w + (x / 2) * 2
            val v = (d[o].toInt() and 255) - 128; val u = (d[o + 1].toInt() and 255) - 128
            fun c(f: Double) = f.toInt().coerceIn(0, 255)
            val rr = c(1.164 * yy + 1.596 * v); val gg = c(1.164 * yy - 0.813 * v - 0.391 * u); val bb = c(1.164 * yy + 2.018 * u)
            px[(y - rectangle.top) * rectangle.width() + (x - rectangle.left)] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
        }
        val bmp = Bitmap.createBitmap(px, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
        return bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
