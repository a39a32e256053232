/*
 * Lets the user crop a photo whose file path and rotation come in the fragment arguments. Inside
 * launchOnIO it decodes the file, turns it by the stored angle and then shows it in the
 * CropImageView on the main thread. The rotate button turns the shown image by another 90 degrees.
 * Confirm saves the crop as a JPEG and returns its path with RESULT_OK, while cancel just
 * finishes. rotateBitmap swaps the shared bitmap field for a new copy, so code must read the field
 * after each call instead of keeping the old reference.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.landarix.mprinter.PHOTO_PATH
import com.landarix.mprinter.PHOTO_ROTATE
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.ImageUtils
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StickerCropFragment : BaseFragment() {

    companion object {
        const val KEY_CROP_IMAGE_PATH = "crop_image_path"
        /**
         * A null or empty path gives an empty bundle, so onViewCreated finds no path and loads
         * nothing. The rotation is stored only together with a path: newBundle("a.jpg", 90) holds
         * both keys, and newBundle("") holds none.
         */
        fun newBundle(path: String? = null, r: Int = 0): Bundle {
            return Bundle().apply {
                path?.takeIf { path.isNotEmpty() }?.run {
                    putString(PHOTO_PATH, path)
                    putInt(PHOTO_ROTATE, r)
                }
            }
        }
    }

    private var srcPath: String? = null
    private var photoRotate: Int? = 0
    /**
     * This is assigned only after decoding, and the rotate button checks shown before reading it.
     */
    private lateinit var bitmap: Bitmap
    // Set once the loaded, turned bitmap is shown; rotate taps before that are ignored.
    private var shown = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_crop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.run {
            launchOnIO {
                srcPath = arguments?.getString(PHOTO_PATH)
                photoRotate = arguments?.getInt(PHOTO_ROTATE)

                srcPath?.let {
                    bitmap = BitmapFactory.decodeFile(it)
                    // This call reassigns bitmap, so the setImageBitmap below shows the turned
                    // copy, not the decoded original.
                    rotateBitmap(bitmap, photoRotate!!.toFloat())

                    withContext(Dispatchers.Main) {
                        requireView().findViewById<CropImageView>(R.id.cropImageView).apply {
                            // The user cannot shrink the crop rectangle below 200 by 200 pixels.
                            setMinCropResultSize(200, 200)
                            setImageBitmap(bitmap)
                        }
                        shown = true
                    }
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_crop_cancel).setOnClickListener {
            finish()
        }
        requireView().findViewById<ImageView>(R.id.iv_crop_back).setOnClickListener {
            if (!shown) return@setOnClickListener
            // Rotating and showing on the main thread keeps taps in order and swaps the shown
            // bitmap before the old one is drawn again.
            GlobalScope.launch(Dispatchers.Main) {
                rotateBitmap(bitmap, 90f)

                withContext(Dispatchers.Main) {
                    requireView().findViewById<CropImageView>(R.id.cropImageView).setImageBitmap(bitmap)
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_crop_confirm).setOnClickListener {
            val path = cropImage()
            val intent = Intent().apply {
                putExtra(KEY_CROP_IMAGE_PATH, path)
            }

            setResult(Activity.RESULT_OK, intent)
            finish()
        }

    }

    private fun cropImage(): String {
        val croppedImage = requireView().findViewById<CropImageView>(R.id.cropImageView).croppedImage
        // The returned file path is what confirm sends back under KEY_CROP_IMAGE_PATH.
        val path = ImageUtils.saveToJPEGFile(ImageUtils.getJPGSFileName(), false, croppedImage)
        return path
    }

    // Replaces the current bitmap with a rotated copy and recycles the original.
    fun rotateBitmap(origin: Bitmap?, alpha: Float) {
        if (origin == null) {
            return
        }
        val width = origin.width
        val height = origin.height
        val matrix = Matrix()
        matrix.setRotate(alpha)
        val newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false)
        // For an identity matrix, for example alpha 0, createBitmap can hand back the source
        // itself. Returning here keeps bitmap unchanged and stops the shown image from being
        // recycled.
        if (newBM == origin) {
            return
        }
        // The old bitmap is recycled only after the copy exists. Callers then put the new bitmap
        // on the view so the recycled one is not drawn.
        origin.recycle()
        bitmap = newBM
    }
}
