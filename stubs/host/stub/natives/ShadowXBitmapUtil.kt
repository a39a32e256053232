/*
 * Stand-in for the native library "xBitmap" (with OpenCV's Android natives) behind extern.XBitmapUtil,
 * which the first commit doesn't hold and which can't load on this host. A Robolectric shadow
 * (registered in src/test/resources/robolectric.properties): XBitmapUtil's bitmap methods keep
 * their contract (result size, when src is recycled) and compute here in Kotlin what nSauvola
 * and nDithering computed natively: Sauvola's local-threshold binarisation, and error-diffusion
 * dithering to black and white.
 */
package stub.natives

import android.graphics.Bitmap
import android.graphics.Color
import extern.XBitmapUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import kotlin.math.sqrt

@Implements(XBitmapUtil::class)
class ShadowXBitmapUtil {
    companion object {
        /** Sauvola's parameters: window side (pixels, odd), k, and the dynamic range R of the deviation. */
        const val WINDOW = 25
        const val K = 0.2
        const val R = 128.0

        @JvmStatic @Implementation
        fun sauvola(src: Bitmap): Bitmap = sauvola(src, true)

        @JvmStatic @Implementation
        fun sauvola(src: Bitmap, recycle: Boolean): Bitmap {
            val w = src.width; val h = src.height
            val g = gray(src)
            // Integral images of the grey values and their squares give each window's mean and deviation.
            val sum = DoubleArray((w + 1) * (h + 1)); val sq = DoubleArray((w + 1) * (h + 1))
            for (y in 0 until h) {
                var rs = 0.0; var rq = 0.0
                for (x in 0 until w) {
                    val v = g[y * w + x].toDouble(); rs += v; rq += v * v
                    sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + rs
                    sq[(y + 1) * (w + 1) + x + 1] = sq[y * (w + 1) + x + 1] + rq
                }
            }
            val half = WINDOW / 2
            val out = IntArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                val x0 = maxOf(0, x - half); val x1 = minOf(w, x + half + 1)
                val y0 = maxOf(0, y - half); val y1 = minOf(h, y + half + 1)
                val n = ((x1 - x0) * (y1 - y0)).toDouble()
                fun area(a: DoubleArray) = a[y1 * (w + 1) + x1] - a[y0 * (w + 1) + x1] - a[y1 * (w + 1) + x0] + a[y0 * (w + 1) + x0]
                val mean = area(sum) / n
                val sd = sqrt(maxOf(0.0, area(sq) / n - mean * mean))
                val t = mean * (1 + K * (sd / R - 1))
                out[y * w + x] = if (g[y * w + x] > t) Color.WHITE else Color.BLACK
            }
            val dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            dst.setPixels(out, 0, w, 0, 0, w, h)
            if (recycle) src.recycle()
            return dst
        }

        /** Floyd–Steinberg error diffusion around [thresh] (0–255); src is recycled. */
        @JvmStatic @Implementation
        fun dithering(src: Bitmap, thresh: Int): Bitmap {
            val w = src.width; val h = src.height
            val e = gray(src).map { it.toFloat() }.toFloatArray()
            val out = IntArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                val i = y * w + x
                val old = e[i]; val black = old < thresh
                out[i] = if (black) Color.BLACK else Color.WHITE
                val err = old - if (black) 0f else 255f
                if (x + 1 < w) e[i + 1] += err * 7 / 16
                if (y + 1 < h) {
                    if (x > 0) e[i + w - 1] += err * 3 / 16
                    e[i + w] += err * 5 / 16
                    if (x + 1 < w) e[i + w + 1] += err / 16
                }
            }
            val dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            dst.setPixels(out, 0, w, 0, 0, w, h)
            src.recycle()
            return dst
        }

        /** Grey values (0–255) of the bitmap's pixels; transparent pixels count as white. */
        private fun gray(src: Bitmap): IntArray {
            val px = IntArray(src.width * src.height)
            src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
            return IntArray(px.size) { i ->
                val c = px[i]; val a = Color.alpha(c)
                val l = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                (l * a + 255 * (255 - a)) / 255
            }
        }
    }
}
