package com.landarix.mprinter.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.view.View
import java.io.File
import java.io.FileOutputStream

/**
 * Turns a laid-out view into a bitmap and, for the saving calls, into a PNG under
 * [PathUtil.images], whose path is returned.
 */
object SaveViewUtil {

    /** Draws [view] at the given size on white. */
    fun createViewBitmap(view: View, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    /** Saves the whole view, at its laid-out size, and returns the file's path. */
    fun saveBitmap(view: View): String {
        return save(createViewBitmap(view, view.width, view.height))
    }

    /**
     * Saves the view turned a quarter turn clockwise, so a line of text laid along the paper's
     * length prints across it; returns the file's path.
     */
    fun saveBitmapHorizontial(view: View): String {
        val bitmap = createViewBitmap(view, view.width, view.height)
        val matrix = Matrix()
        matrix.postRotate(90f)
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated != bitmap) {
            bitmap.recycle()
        }
        return save(rotated)
    }

    private fun save(bitmap: Bitmap): String {
        val dir = File(PathUtil.images())
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "view_" + System.currentTimeMillis() + "_" + System.nanoTime() % 1000 + ".png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
