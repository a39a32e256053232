/*
 * Extends the Luban compression builder to return a Bitmap for an image path, reusing a same-named
 * file already in the cache directory or compressing the source into it otherwise. A decoded PNG
 * is redrawn over a white background, and an output that is missing or cannot be decoded yields a
 * 1x1 bitmap.
 */
package com.landarix.mprinter.extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.blankj.utilcode.util.FileUtils
import com.landarix.mprinter.utils.CommUtils
import com.landarix.mprinter.utils.PathUtil
import java.io.File
import top.zibin.luban.Luban

fun Luban.Builder.getBitmap(filePath: String, cacheDir: String = PathUtil.images()): Bitmap{
    FileUtils.createOrExistsDir(cacheDir)
    setTargetDir(cacheDir)
    setRenameListener { File(it).name }
    var name = File(filePath).name
    var outputFile: File
    // The cache is matched by file name alone, because the rename listener keeps the source name,
    // so a different source with the same name returns the earlier cached copy.
    outputFile = if (FileUtils.isFileExists(cacheDir + File.separator + name)) {
        File(cacheDir + File.separator + name)
    } else {
        var list = load(filePath).get()
        list.first()
    }
    if (outputFile.exists()) {
        var bitmap = CommUtils.getPreviewBitmap(outputFile.path)
        if (bitmap == null) bitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)!!
        var newBitmap: Bitmap
        if (outputFile.absolutePath.endsWith(".png")) {
            //路径包含文件格式
            newBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(newBitmap)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            bitmap.recycle()
        } else {
            newBitmap = bitmap
        }
        return newBitmap;
    } else {
        return Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)
    }
}
