/*
 * Converts between printer dots and length units for a print head 384 dots wide, and estimates the
 * printed height of an image file. The init block fixes the per-dot sizes at 0.125 horizontally
 * and 0.12369 vertically. mm2Px divides by these sizes and px2Mm multiplies by them.
 * getPrintHeight scales the image to 384 dots wide, converts the resulting height, and divides by
 * 1000.
 */
package com.landarix.mprinter.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager

object DimenUtil {
        /**
         * This converts millimetres to screen pixels using the default display's metrics, so it is
         * independent of the printer dot constants below.
         */
        fun getMM(context: Context, mm: Int): Float {
                val dm = DisplayMetrics()
                val windowManager = context
                        .getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.defaultDisplay.getMetrics(dm)
                return TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_MM,
                        mm.toFloat(),
                        dm
                )
        }
        
        /**
         * These values are assigned only in init, and the private setters keep other code from
         * changing them.
         */
        var X_AXIS_DOT = 0.toInt()
                private set
        var DOT_WIDTH = 0f
                private set
        var DOT_HEIGHT = 0f
                private set
        
        enum class EDGE {
                WIDTH, HEIGHT
        }
        
        fun mm2Px(value: Int, edge: EDGE): Int {
                when (edge) {
                        // For example, 48 / 0.125 gives 384 dots; the result is truncated toward
                        // zero.
                        DimenUtil.EDGE.WIDTH -> return (value / DOT_WIDTH).toInt()
                        DimenUtil.EDGE.HEIGHT -> return (value / DOT_HEIGHT).toInt()
                        else -> return 0
                }
        }
        
        fun px2Mm(value: Int, edge: EDGE): Int {
                when (edge) {
                        // For example, 500 dots × 0.12369 = 61.845, which truncates to 61.
                        DimenUtil.EDGE.WIDTH -> return (value * DOT_WIDTH).toInt()
                        DimenUtil.EDGE.HEIGHT -> return (value * DOT_HEIGHT).toInt()
                        else -> return 0
                }
        }
        
        init {
                X_AXIS_DOT = 384
                DOT_WIDTH = 0.125f
                DOT_HEIGHT = 0.12369f
        }
        
        fun getPrintHeight(path: String): Float {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)
                
                var originalWidth = options.outWidth
                var originalHeight = options.outHeight
                
                var reqWidth = X_AXIS_DOT
                var reqHeight: Int
                
                // An image wider than 384 keeps its aspect ratio. For 768×1000, the height becomes
                // 384/768×1000 = 500, px2Mm gives 61, and the result is 0.061.
                if (originalWidth > reqWidth) {
                        reqHeight = (reqWidth / (originalWidth + 0.0) * originalHeight).toInt()
                } else {
                        reqHeight = originalHeight
                }
                var r = DimenUtil.px2Mm(reqHeight, DimenUtil.EDGE.HEIGHT).toFloat() / 1000.0f
                // This floor also covers undecodable files: outHeight is then -1, px2Mm truncates
                // -0.12369 to 0, and the method returns 0.01.
                if (r <= 0.01f) {
                        return 0.01f
                } else {
                        return r
                }
        }
        
        fun getPrintHeight(path: String, count: Int): Float {
                // An empty path returns 0 instead of the 0.01-per-copy minimum applied below.
                if (TextUtils.isEmpty(path)) return 0.0f
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)
                
                var originalWidth = options.outWidth
                var originalHeight = options.outHeight
                
                var reqWidth = X_AXIS_DOT
                var reqHeight: Int
                
                if (originalWidth > reqWidth) {
                        reqHeight = (reqWidth / (originalWidth + 0.0) * originalHeight).toInt()
                } else {
                        reqHeight = originalHeight
                }
                var r = DimenUtil.px2Mm(reqHeight, DimenUtil.EDGE.HEIGHT).toFloat() / 1000.0f
                // The height is multiplied by the copy count. For example, 0.061 × 3 = 0.183, and
                // the minimum for three copies is 0.03.
                if (r <= 0.01f) {
                        return count * 0.01f
                } else {
                        return r * count
                }
        }
}
