/*
 * Decodes the image at the param's path into originalBitmap and filterBitmap, makes a 200x200
 * smallBitmap for the filter previews, and copies the saved rotation. It then builds the filter,
 * adjust and editor views on the main thread.
 */
package com.landarix.mprinter.ui.print.photo

import com.blankj.utilcode.util.ImageUtils
import com.landarix.mprinter.extensions.getBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.zibin.luban.Luban

suspend fun PhotoImageParamFragment.initImageAndViews() {
    originalBitmap = Luban.with(context!!).getBitmap(getImageParam().imgPath)
    filterBitmap = originalBitmap
    smallBitmap = ImageUtils.scale(originalBitmap, 200, 200)
    currentRotation = getImageParam().imgRotation

    // The bitmaps must be set before this point, because the filter view's previews read
    // smallBitmap.
    withContext(Dispatchers.Main) {
        initFilterView()
        initAdjustView()
        initEditerView()
    }
}
