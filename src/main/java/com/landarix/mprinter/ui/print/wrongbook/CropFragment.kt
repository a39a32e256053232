/*
 * Loads the photo whose path is in the fragment's arguments, turns it upright from its EXIF
 * rotation, and shows it in a crop view. From there the user can turn it in 90-degree steps,
 * cancel, or confirm. Confirming saves the cropped region as a JPEG and opens EnhanceFragment with
 * the saved file's path. The bitmap field is shared state: rotateBitmap replaces it with each
 * turned copy, so callers pass that field in and then redisplay it.
 */
package com.landarix.mprinter.ui.print.wrongbook

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.landarix.mprinter.PHOTO_FROM
import com.landarix.mprinter.PHOTO_PATH
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.ImageUtils
import kotlinx.android.synthetic.main.fragment_crop.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CropFragment : BaseFragment() {
    private var srcPath : String? = null
    /**
     * True from a confirm tap until the crop is saved or found empty; extra taps in that time
     * start nothing.
     */
    private var isCroping = false
    private lateinit var bitmap: Bitmap
    // Set once the loaded, turned bitmap is shown; rotate taps before that are ignored.
    private var shown = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_crop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments nothing is loaded, shown stays false and the rotate button does
        // nothing.
        arguments?.let {
            launchOnIO {
                srcPath = arguments?.getString(PHOTO_PATH)
                srcPath?.let { it1 ->
                    bitmap = BitmapFactory.decodeFile(it1)
                    // correct the orientation stored in the photo's EXIF data
                    bitmap = com.blankj.utilcode.util.ImageUtils.rotate(bitmap,
                            com.blankj.utilcode.util.ImageUtils.getRotateDegree(srcPath),
                            bitmap.width / 2f, bitmap.height / 2f)
                    // The 360-degree pass runs on the IO dispatcher first. Then the view is set
                    // and shown is raised on the main thread, so rotate taps only ever act on a
                    // loaded bitmap.
                    withContext(Dispatchers.Main){
                        withContext(Dispatchers.IO){
                            rotateBitmap(bitmap,360f)
                        }
                        cropImageView.setImageBitmap(bitmap)
                        shown = true
                    }
                }
            }
        }
        iv_crop_cancel.setOnClickListener {
            finish()
        }


        iv_crop_back.setOnClickListener {
            if (!shown) return@setOnClickListener
            rotateBitmap(bitmap,90f)
            cropImageView.setImageBitmap(bitmap)
        }
        iv_crop_confirm.setOnClickListener {
            if (!isCroping) {
                isCroping = true
                launchOnUI {
                    // A null crop clears the guard and stops, so the user can tap confirm again.
                    val bm = cropImageView.croppedImage ?: run {
                        isCroping = false
                        return@launchOnUI
                    }
                    Log.i("croppedImage","${bm.width}, ${bm.height}")
                    var uri = ""
                    withContext(Dispatchers.IO) {
                        uri = ImageUtils.saveToJPEGFile(ImageUtils.getJPGSFileName(), false,bm)
                    }
                    startActivity(BackAbleActivity.newIntent(EnhanceFragment::class.java,EnhanceFragment.newBundle(uri)))
                    finish()
                    isCroping = false
                }


            }

        }
    }
    private fun cropImage(): String{
        val bm = cropImageView.croppedImage
        return ImageUtils.saveToJPEGFile(ImageUtils.getJPGSFileName(),false,bm)

    }
    /**
     * Stores the turned copy in the bitmap field rather than returning it, so origin should be
     * that field. For example, turning a 400x300 bitmap by 90 degrees gives a 300x400 one. A null
     * origin changes nothing.
     */
    fun rotateBitmap(origin: Bitmap?, alpha: Float) {
        if (origin == null) {
            return
        }
        val width = origin.width
        val height = origin.height
        val matrix = Matrix()
        matrix.setRotate(alpha)
        val newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false)
        // createBitmap can return the same instance when the result is unchanged; recycling it
        // then would destroy the bitmap still in use.
        if (newBM == origin) {
            return
        }
        origin.recycle()
        bitmap = newBM
    }



    companion object {
        /**
         * @param fromCamera 相册或者相机
         */
        fun newBundle(path : String? = null, fromCamera : Boolean) = Bundle().apply {
            if(!TextUtils.isEmpty(path))
                putString(PHOTO_PATH,path)
            putBoolean(PHOTO_FROM,fromCamera)
        }
    }
}
