package com.landarix.mprinter.utils

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter

/**
 * The photo filters offered in the image panels, by their index in R.array.fliterArray
 * (Original, Grayscale, Sepia, Sketch, Invert, Contrast). An unknown index gives the plain filter.
 */
object GPUImageUtil {

    fun getFilter(index: Int): GPUImageFilter {
        return when (index) {
            1 -> GPUImageGrayscaleFilter()
            2 -> GPUImageSepiaToneFilter()
            3 -> GPUImageSketchFilter()
            4 -> GPUImageColorInvertFilter()
            5 -> GPUImageContrastFilter(1.5f)
            else -> GPUImageFilter()
        }
    }
}
