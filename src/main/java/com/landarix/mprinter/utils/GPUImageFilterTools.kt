package com.landarix.mprinter.utils

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter

/**
 * Drives one GPUImage filter from a 0..100 slider; 50 is the filter's neutral value.
 */
object GPUImageFilterTools {

    class FilterAdjuster(private val filter: GPUImageFilter) {

        /**
         * Sets the filter's parameter for [percentage] (0..100). Filters without a known
         * parameter are left as they are.
         */
        fun adjust(percentage: Int) {
            when (filter) {
                is GPUImageBrightnessFilter -> filter.setBrightness(range(percentage, -1.0f, 1.0f))
                is GPUImageSaturationFilter -> filter.setSaturation(range(percentage, 0.0f, 2.0f))
                is GPUImageContrastFilter -> filter.setContrast(range(percentage, 0.0f, 2.0f))
                is GPUImageSharpenFilter -> filter.setSharpness(range(percentage, -4.0f, 4.0f))
            }
        }

        private fun range(percentage: Int, start: Float, end: Float): Float {
            return (end - start) * percentage.coerceIn(0, 100) / 100.0f + start
        }
    }
}
