// Stands in for the print mechanism of the Bluetooth thermal printer ("mr.in", model M001, a print
// head 384 dots wide): it reads the byte stream the app sends over RFCOMM, answers the status
// frames through its owner, and lays each print job out as paper, written as a PNG file.
package stub.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import javax.imageio.ImageIO

/**
 * One printed job: the PNG of the paper that came out (1 pixel = 1 dot, black on white), its size
 * in dots and the print density the job ran with.
 */
data class PrintJob(
    val file: File,
    val widthDots: Int,
    val heightDots: Int,
    val density: Int,
)

/**
 * Decodes what the app writes to the printer, in any chunking:
 * - ESC @ (1B 40) starts a job (and ends the one before), resetting the alignment to left;
 * - ESC a n (1B 61 n) alignment 0 left, 1 centre, 2 right; ESC J n (1B 4A n) feeds n dots;
 * - GS v 0 m xL xH yL yH d… (1D 76 30) a raster image, (xL + 256 xH) bytes a row, (yL + 256 yH)
 *   rows, the most significant bit leftmost, 1 = black (m: bit 0 doubles the width, bit 1 the
 *   height), as PrinterWriter writes it;
 * - text bytes (GBK) printed at LF (0A); LF alone feeds one line;
 * - the printer's own frames 1F 11 code [value] (PrinterUtils): 02 n density, 0A t auto-off timer,
 *   the others queries — handed to [onStatusFrame], whose answer the owner sends back.
 * A job ends at the next ESC @, when no byte has come for `idleMillis`, or when the connection ends;
 * a job that put nothing on paper leaves no file.
 */
internal class PrintJobDecoder(
    private val paperDots: Int,
    private val onStatusFrame: (code: Int, value: Int) -> Unit,
    private val onJobDone: (rows: List<BooleanArray>) -> Unit,
) {
    private var buf = ByteArray(4096)
    private var len = 0

    private var inJob = false
    private var align = 0
    private val rows = ArrayList<BooleanArray>()
    private val text = ByteArrayOutputStream()
    @Volatile
    private var lastByteAt = 0L

    @Synchronized
    fun feed(data: ByteArray, count: Int) {
        lastByteAt = System.currentTimeMillis()
        if (len + count > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, len + count))
        System.arraycopy(data, 0, buf, len, count)
        len += count
        var i = 0
        while (i < len) {
            val used = step(i)
            if (used == 0) break // the command is not complete yet
            i += used
        }
        System.arraycopy(buf, i, buf, 0, len - i)
        len -= i
    }

    /** Ends a job that has been quiet for idleMillis. */
    @Synchronized
    fun tick(now: Long, idleMillis: Long) {
        if (inJob && now - lastByteAt >= idleMillis) endJob()
    }

    /** Ends the job in progress, if any (the connection ended). */
    @Synchronized
    fun close() {
        len = 0
        endJob()
    }

    /** Decodes the command at [i]; returns the bytes it took, 0 when more are needed. */
    private fun step(i: Int): Int {
        val avail = len - i
        fun u(k: Int) = buf[i + k].toInt() and 0xFF
        when (u(0)) {
            0x1B -> {
                if (avail < 2) return 0
                // Any other ESC command is taken as two bytes, so the parameter bytes that ESC/POS
                // commands such as ESC E n carry are read as text or further commands.
                return when (u(1)) {
                    0x40 -> { endJob(); inJob = true; align = 0; 2 }
                    // ESC/POS also takes n as 48, 49 or 50 for left, centre and right; here those
                    // values all print left.
                    0x61 -> if (avail < 3) 0 else { align = u(2); 3 }
                    0x4A -> if (avail < 3) 0 else { printText(); blank(u(2)); 3 }
                    else -> 2
                }
            }
            0x1D -> {
                if (avail < 2) return 0
                // Other GS commands likewise drop only two bytes, leaving their parameters to be
                // read as more input.
                if (u(1) != 0x76) return 2
                if (avail < 8) return 0
                val widthBytes = u(4) or (u(5) shl 8)
                val height = u(6) or (u(7) shl 8)
                val size = widthBytes * height
                if (avail < 8 + size) return 0
                raster(u(3), widthBytes, height, i + 8)
                return 8 + size
            }
            0x1F -> {
                if (avail < 2) return 0
                if (u(1) != 0x11) return 2
                if (avail < 3) return 0
                val code = u(2)
                if (code == 0x02 || code == 0x0A) {
                    if (avail < 4) return 0
                    onStatusFrame(code, u(3))
                    return 4
                }
                onStatusFrame(code, -1)
                return 3
            }
            0x0A -> {
                inJob = true
                if (text.size() > 0) printText() else blank(LINE_DOTS)
                return 1
            }
            0x0D -> return 1
            else -> {
                if (u(0) >= 0x20) {
                    inJob = true
                    text.write(u(0))
                }
                return 1
            }
        }
    }

    private fun raster(mode: Int, widthBytes: Int, height: Int, at: Int) {
        inJob = true
        printText()
        val xScale = if (mode and 1 != 0) 2 else 1
        val yScale = if (mode and 2 != 0) 2 else 1
        val width = widthBytes * 8 * xScale
        val x0 = when (align) {
            1 -> (paperDots - width) / 2
            2 -> paperDots - width
            else -> 0
        }.coerceAtLeast(0)
        for (y in 0 until height) {
            val row = BooleanArray(paperDots)
            for (x in 0 until widthBytes * 8) {
                val bit = (buf[at + y * widthBytes + x / 8].toInt() shr (7 - x % 8)) and 1
                if (bit == 1) {
                    for (s in 0 until xScale) {
                        val px = x0 + x * xScale + s
                        if (px < paperDots) row[px] = true // dots past the head are lost
                    }
                }
            }
            repeat(yScale) { rows.add(if (it == 0) row else row.copyOf()) }
        }
    }

    private fun blank(dots: Int) {
        repeat(dots) { rows.add(BooleanArray(paperDots)) }
    }

    /** Prints the buffered text as one line (24-dot font) in the current alignment. */
    private fun printText() {
        if (text.size() == 0) return
        // A real printer wraps text that runs past the head's width; here the line is drawn once
        // and the rest is cut off.
        val line = String(text.toByteArray(), GBK)
        text.reset()
        val bitmap = Bitmap.createBitmap(paperDots, LINE_DOTS, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.BLACK
        paint.textSize = 24f
        paint.textAlign = when (align) {
            1 -> Paint.Align.CENTER
            2 -> Paint.Align.RIGHT
            else -> Paint.Align.LEFT
        }
        val x = when (align) {
            1 -> paperDots / 2f
            2 -> paperDots.toFloat()
            else -> 0f
        }
        canvas.drawText(line, x, 20f, paint)
        val px = IntArray(paperDots)
        for (y in 0 until LINE_DOTS) {
            bitmap.getPixels(px, 0, paperDots, 0, y, paperDots, 1)
            rows.add(BooleanArray(paperDots) { (px[it] and 0xFF) < 128 && (px[it] ushr 24) > 0 })
        }
        bitmap.recycle()
    }

    private fun endJob() {
        if (!inJob) return
        printText()
        inJob = false
        val done = ArrayList(rows)
        rows.clear()
        if (done.any { r -> r.any { it } }) onJobDone(done)
    }

    companion object {
        private val GBK: Charset = Charset.forName("GBK")
        /** One text line, and the feed of a bare LF. */
        const val LINE_DOTS = 24

        /** Writes the rows as a 1-bit PNG, black dots on white paper. */
        fun writePng(rows: List<BooleanArray>, width: Int, file: File) {
            val image = BufferedImage(width, maxOf(rows.size, 1), BufferedImage.TYPE_BYTE_BINARY)
            for (y in 0 until image.height) {
                val row = rows.getOrNull(y)
                for (x in 0 until width) {
                    val black = row != null && x < row.size && row[x]
                    image.setRGB(x, y, if (black) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            file.parentFile?.mkdirs()
            ImageIO.write(image, "png", file)
        }
    }
}
