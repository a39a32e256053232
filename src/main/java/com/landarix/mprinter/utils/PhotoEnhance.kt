package com.landarix.mprinter.utils

/**
 * Holder of the wrong-question book's photo enhancement state. EnhanceFragment keeps one per
 * screen; the enhancement itself runs through QYAPI.textEnhancement and the GPUImage filters.
 */
class PhotoEnhance
