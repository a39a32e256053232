/*
 * Shows a photo from a file path in a CropImageView, turned 90 degrees clockwise. The bitmap is
 * decoded and rotated on an IO coroutine, then handed to the view on the main thread, so the image
 * appears some time after construction.
 */
package com.landarix.mprinter.dialog

import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.text.TextUtils
import android.view.View

import com.landarix.mprinter.R
import com.landarix.mprinter.utils.ImageUtils
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import razerdp.basepopup.BasePopupWindow

class CropPopupWindow(context: Context, private val lifecycleOwner: LifecycleOwner, photoPath: String, private val listener: (String) -> Unit) : BasePopupWindow(context) {
    private lateinit var bitmap: Bitmap
    private var srcPath: String

    init {
        this.srcPath = photoPath
        val cropImageView = contentView.findViewById<CropImageView>(R.id.cropImageView)
        GlobalScope.launch(Dispatchers.IO) {
            // An empty path leaves bitmap uninitialised, and the main-thread check below treats
            // that as nothing to show.
            if (TextUtils.isEmpty(srcPath).not()) {
                bitmap = ImageUtils.loadBitmapFormPath(srcPath)

                // 旋转图片
                val matrix = Matrix()
                matrix.setRotate(90.0f)
                // createBitmap with the matrix returns a new rotated bitmap whose width and height
                // are swapped, so 4000x3000 becomes 3000x4000. Passing true for filter smooths the
                // result.
                bitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }

            withContext(Dispatchers.Main) {
                if (::bitmap.isInitialized) {
                    cropImageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    override fun onCreateContentView(): View {
        val contentView = createPopupById(R.layout.fragment_crop)
        return contentView
    }
}
