/*
 * Lets the user crop and straighten one image file, then uploads the result and opens a follow-up
 * screen based on the server's answer. The path arrives in the fragment arguments built by
 * newBundle and is loaded into the uCrop view, while a full-size blocking view swallows touches
 * until loading ends. Confirming, after a storage permission check, crops to JPEG at quality 90
 * and wraps the outcome in a UCropResult that onCropFinish branches on. With a connection,
 * getQeust rotates, compresses and posts the image off the main thread, switching to the main
 * thread for dialogs and navigation. The confirm button is disabled while work runs and enabled
 * again by onResume and by several outcome paths.
 */
package com.landarix.mprinter.ui.print.scan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.NetworkUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.dialog.LandscapeProgressDialog
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.LandscapeBackAbleActivity
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PermissionsUtils
import com.landarix.mprinter.utils.ProgressUtils
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.callback.BitmapCropCallback
import com.yalantis.ucrop.view.GestureCropImageView
import com.yalantis.ucrop.view.OverlayView
import com.yalantis.ucrop.view.TransformImageView
import com.yalantis.ucrop.view.UCropView
import com.yalantis.ucrop.view.widget.HorizontalProgressWheelView

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import top.zibin.luban.Luban

class ImageCropFragment : BaseFragment() {
    /**
     * Crop and overlay views are taken from mUCropView in onViewCreated and stay null before that.
     */
    private var mGestureCropImageView: GestureCropImageView? = null
    private var mOverlayView: OverlayView? = null
    private var mBlockingView: View? = null
    /**
     * Set in onViewCreated before setImageData reads it; an absent argument becomes an empty
     * string, which makes setImageData return without loading anything.
     */
    private lateinit var mImagePath: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_image_crop, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mUCropView = view.findViewById(R.id.ucrop)
        // mUCropView is assigned on the previous line, so the non-null assertion here depends on
        // that order.
        mGestureCropImageView = mUCropView!!.getCropImageView()
        mOverlayView = mUCropView?.getOverlayView()

        // Registered before setImageData runs, so the load callbacks below receive the
        // load-complete or load-failure event.
        mGestureCropImageView!!.setTransformImageListener(mImageListener)

        setupRotateWidget(view)
        // The blocking view is added clickable, so the crop area ignores touches until
        // onLoadComplete clears it.
        addBlockingView(view)
        view.findViewById<View>(R.id.iv_crop_confirm).setOnClickListener {
            Log.i("cropAndSaveImage","cropAndSaveImage")
            // If checkWriteStoragePermission returns false, this tap does nothing further.
            if (PermissionsUtils.checkWriteStoragePermission(this@ImageCropFragment)) {
                cropAndSaveImage()
            }
        }

        view.findViewById<View>(R.id.iv_crop_back).setOnClickListener {
            activity?.finish()
        }

        mImagePath =arguments?.getString(EXTRACT_IMAGE_PATH,"")?:""
        // Crop options are applied before the image is loaded on the next line.
        processOptions()
        setImageData()
    }

    override fun onResume() {
        super.onResume()
        // Turns confirm back on whenever the fragment resumes, for example on returning from a
        // screen opened by getQeust.
        view!!.findViewById<ImageView>(R.id.iv_crop_confirm).isEnabled = true
    }

    /**
     * Loads the image from the path passed in the arguments into the crop view.
     */
    private fun setImageData() {
        if (TextUtils.isEmpty(mImagePath)) {
            return
        }
        val inputUri = Uri.fromFile(File(mImagePath))
        // The output is a fresh JPEG file name from ImageUtils; uCrop writes the cropped bitmap
        // there.
        val outputUri = Uri.fromFile(File(ImageUtils.getJPGSFileName()))

        if (inputUri != null && outputUri != null) {
            try {
                mGestureCropImageView?.setImageUri(inputUri, outputUri)
            } catch (e: Exception) {
                // A load exception takes the same error path as a failed crop, which enables
                // confirm again.
                onCropFinish(getError(e))
            }

        } else {
            onCropFinish(getError(NullPointerException(getString(R.string.ucrop_error_input_data_is_absent))))
        }
    }

    /**
     * Adds a view that covers the crop area.
     * When it's clickable - user won't be able to click/touch anything below it.
     * Need to block user input while loading and cropping an image.
     */
    private fun addBlockingView(view: View) {
        // The view is created only once, but it is added to the photo box on every call.
        if (mBlockingView == null) {
            mBlockingView = View(context)
            val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            mBlockingView?.layoutParams = lp
            mBlockingView?.isClickable = true
        }
        val photoBox = view.findViewById<View>(R.id.ucrop_photobox) as RelativeLayout
        photoBox.addView(mBlockingView)
    }

    private fun setupRotateWidget(view: View) {
        mTextViewRotateAngle = view.findViewById(R.id.text_rotate_angle)
        val rotateScrollWheel = view.findViewById<View>(R.id.rotate_scroll_wheel) as HorizontalProgressWheelView

        rotateScrollWheel.setScrollingListener(object : HorizontalProgressWheelView.ScrollingListener {
            override fun onScrollStart() {
                mGestureCropImageView!!.cancelAllAnimations()
            }

            override fun onScroll(delta: Float, totalDistance: Float) {
                // The wheel's pixel delta becomes degrees; a delta of 84 gives 84 / 42 = 2
                // degrees.
                val rotationRadius = delta / ROTATE_WIDGET_SENSITIVITY_COEFFICIENT
                val lastSetAngle = fineRotate
                fineRotate += rotationRadius
                // Fine rotation is kept within -40 to 40 degrees. At 39.5, a step of +1 would give
                // 40.5, so the total is rolled back and neither the image nor the angle text
                // changes.
                if(fineRotate <= 40 && fineRotate >= -40){
                    mGestureCropImageView!!.postRotate(rotationRadius)
                    setAngleText(fineRotate)
                }else{
                    fineRotate = lastSetAngle
                }
            }

            override fun onScrollEnd() {
                // When the wheel is released, the image is adjusted so that it covers the crop
                // bounds again.
                mGestureCropImageView!!.setImageToWrapCropBounds()
            }
        })

        view.findViewById<View>(R.id.wrapper_rotate_by_angle).setOnClickListener {
            // Each tap turns the image a quarter turn counter-clockwise. thickRotate steps through
            // -90, -180 and -270, then returns to 0 at -360.
            rotateByAngle(-90)
            thickRotate = thickRotate - 90
            if(thickRotate == -360){
                thickRotate = 0
            }
        }
    }

    /**
     * Running total of wheel rotation in degrees, kept apart from the quarter turns.
     */
    private var fineRotate:Float = 0.0F
    private var thickRotate = 0

    private fun rotateByAngle(angle: Int) {
        mGestureCropImageView?.postRotate(angle.toFloat())
        mGestureCropImageView?.setImageToWrapCropBounds()
    }

    private fun setAngleText(angle: Float) {
        if (mTextViewRotateAngle != null) {
            // Shown with one decimal, e.g. 12.345 becomes "12.3°", using the device locale's
            // decimal separator.
            mTextViewRotateAngle!!.text = String.format(Locale.getDefault(), "%.1f°", angle)
        }
    }

    private var mTextViewRotateAngle: TextView? = null

    private fun loadingProgress(showLoader: Boolean) {
        if (showLoader) {
            ProgressUtils.show(context!!)
        } else {
            ProgressUtils.dismiss()
        }
    }

    /**
     * Crops the image, saves it to the output uri and hands the result to [onCropFinish].
     */
    private fun cropAndSaveImage() {
        // Disabled so a second crop cannot start while this one is running.
        view!!.findViewById<ImageView>(R.id.iv_crop_confirm).isEnabled = false
        mBlockingView?.isClickable = true
        loadingProgress(true)

        // JPEG format and quality 90 come from the companion defaults at the bottom of the class.
        mGestureCropImageView?.cropAndSaveImage(mCompressFormat, mCompressQuality, object : BitmapCropCallback {
            override fun onBitmapCropped(resultUri: Uri, offsetX: Int, offsetY: Int, imageWidth: Int, imageHeight: Int) {
                loadingProgress(false)
                mBlockingView?.isClickable = false
                // Only the output uri is used later; aspect ratio, offsets and size are passed as
                // zeros.
                onCropFinish(getResult(resultUri, 0f, 0, 0, 0, 0))
            }

            override fun onCropFailure(t: Throwable) {
                loadingProgress(false)
                mBlockingView?.isClickable = false
                onCropFinish(getError(t))
            }
        })
    }

    private fun onCropFinish(result: UCropResult) {

        when (result.mResultCode) {
            UCrop.RESULT_ERROR -> {
                // The callback can arrive after the fragment is detached, so confirm is touched
                // only while it is added.
                if(isAdded)
                view!!.findViewById<ImageView>(R.id.iv_crop_confirm)?.apply {
                    isEnabled = true
                }
            }
            Activity.RESULT_OK -> {
                // Reads back the output uri that getResult stored in the intent.
                val imagePath = UCrop.getOutput(result.mResultData)!!.path
                if(NetworkUtils.isConnected()){
                    getQeust(imagePath!!)
                }else{
                    // When offline, a network error dialog stays up for 2 seconds and confirm is
                    // then enabled; no upload happens.
                    launchOnUI {
                        landscapeProgressDialog = LandscapeProgressDialog(context!!)
                        landscapeProgressDialog.setLabel(resources.getString(R.string.network_error))
                        landscapeProgressDialog.setCanceledOnTouchOutside(true)
                        landscapeProgressDialog.show()
                        val imageView = ImageView(context) // 实例化一个ImageView控件
                        landscapeProgressDialog.setView(imageView)
                        // The delay suspends instead of blocking, so the main thread stays
                        // responsive while the dialog is shown.
                        withContext(Dispatchers.IO) {
                            delay(2000)
                        }
                        landscapeProgressDialog.dismiss()
                        view!!.findViewById<ImageView>(R.id.iv_crop_confirm)?.apply {
                            isEnabled = true
                        }

                    }
                }
            }
        }

    }

    /**
     * Only load completion and load failure are acted on; rotate and scale events are ignored.
     */
    private val mImageListener = object : TransformImageView.TransformImageListener {
        override fun onRotate(currentAngle: Float) {

        }

        override fun onScale(currentScale: Float) {

        }

        override fun onLoadComplete() {
            // Fades the crop view to full opacity over 300 ms once the image is ready.
            mUCropView!!.animate().alpha(1f).setDuration(300).setInterpolator(AccelerateInterpolator())
            mBlockingView!!.isClickable = false
            loadingProgress(false)
        }

        override fun onLoadFailure(e: Exception) {
            onCropFinish(getError(e))
        }

    }

    /**
     * A new dialog object is assigned for each phase of the upload; the catch block checks
     * isInitialized before dismissing.
     */
    private lateinit var landscapeProgressDialog: LandscapeProgressDialog

    private fun getQeust(imagePath: String){
        launchOnIO {
            try {
                val bitmap = BitmapFactory.decodeFile(imagePath)
                // The cropped image is turned by -90 degrees and saved as a new JPEG. That file is
                // passed to the next screens, while a compressed copy is uploaded.
                val  rotatedImage = ImageUtils.rotaingImageView(-90, bitmap)
                val imagePathJpg = ImageUtils.getJPGSFileName()
                ImageUtils.saveToJPEGFile(imagePathJpg,false,rotatedImage)
                //保存成功后地址 imagePath
                val compressedImageFiles:MutableList<File> = Luban.with(context)
                    .load(imagePathJpg)
                    .get()

                // If compression returns no files, first() throws, and the catch below handles it
                // like any other failure.
                var file1 = compressedImageFiles.first()
                var path1 = file1.path
                //requestFile封装图片
                val requestFile:RequestBody = RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    File(path1)
                )

                val formBody:MultipartBody.Builder =  MultipartBody.Builder()
                formBody.setType(MultipartBody.FORM)
                // The compressed file's path is sent as the file name of the "oriainalFile" part.
                formBody.addFormDataPart("oriainalFile",path1,requestFile)
                // The waiting dialog is shown only while the fragment is still added.
                if(isAdded){
                    withContext(Dispatchers.Main) {
                        landscapeProgressDialog = LandscapeProgressDialog(context!!)
                        landscapeProgressDialog.setLabel(resources.getString(R.string.intelligent_problem_solving))
                        landscapeProgressDialog.setView(null)
                        landscapeProgressDialog.setCanceledOnTouchOutside(false)
                        landscapeProgressDialog.show()
                    }
                }

                // Suspends until the response arrives; network or parsing errors land in the catch
                // block.
                val result = ApiClient.apiService.getQuest(formBody.build()).await()
                if(isAdded){
                    withContext(Dispatchers.Main) {
                        landscapeProgressDialog.dismiss()
                        view!!.findViewById<ImageView>(R.id.iv_crop_confirm).isEnabled = true
                        // On success, the next screen gets the uncompressed rotated JPEG path
                        // together with the returned data.
                        if (result.status == Result.SUCCESS) {
                            startActivity(
                                    LandscapeBackAbleActivity.newIntent(
                                            SubjectCheckFragment::class.java,
                                            SubjectCheckFragment.newBunble(imagePathJpg, result.data!!)))
                        }else if(result.status == Result.RECOGNITION_FAILURE){
                            // On a recognition failure, a message dialog stays up for 3 seconds
                            // and then closes itself.
                            landscapeProgressDialog = LandscapeProgressDialog(context!!)
                            landscapeProgressDialog.setLabel(resources.getString(R.string.too_little_picture_and_text_information))
                            landscapeProgressDialog.setCanceledOnTouchOutside(true)
                            landscapeProgressDialog.show()
                            val imageView = ImageView(context) // 实例化一个ImageView控件
                            landscapeProgressDialog.setView(imageView)
                            withContext(Dispatchers.IO) {
                                delay(3000)
                            }
                            landscapeProgressDialog.dismiss()

                        }else if(result.status == Result.REQUEST_LIMIT){
                            // When the request limit is hit, the image enhancement screen opens;
                            // missing response fields are passed as empty strings.
                            activity?.let {
                                it.startActivity(
                                    LandscapeBackAbleActivity.newIntent(
                                        ImageEnhanceFragment::class.java,
                                        ImageEnhanceFragment.newBundle(
                                            result.data?.questionId?:"",
                                            imagePathJpg,
                                            result.data?.oriainalImgUrl?:""
                                        )
                                        , false
                                    )
                                )
                            }
                        }
                    }
                }
            }catch (e:Exception){
                // Any failure in the whole chain is logged, any dialog that was created is
                // dismissed, and confirm is enabled again.
                Log.i("cropAndSaveImage",Log.getStackTraceString(e))
                withContext(Dispatchers.Main) {
                    if (::landscapeProgressDialog.isInitialized) landscapeProgressDialog.dismiss()
                    view?.findViewById<ImageView>(R.id.iv_crop_confirm)?.isEnabled = true
                }
            }
        }


    }

    private fun processOptions() {
        // Scaling by gesture is on and rotating by gesture is off, so rotation comes only from the
        // wheel and the quarter-turn button.
        mGestureCropImageView?.isScaleEnabled = true
        mGestureCropImageView?.isRotateEnabled = false
        mOverlayView?.setFreestyleCropMode(2)
        mOverlayView?.setShowCropFrame(true)
        mOverlayView?.setCropGridColor(resources.getColor(R.color.white))
        // The crop rectangle cannot be made smaller than 10 dp.
        mOverlayView?.setCropRectMinSize(ConvertUtils.dp2px(10f))
    }



    private var mUCropView: UCropView? = null

    private fun getError(throwable: Throwable): UCropResult {
        // Wraps the throwable under uCrop's error key with RESULT_ERROR, so onCropFinish only
        // re-enables confirm.
        val intent = Intent().putExtra(UCrop.EXTRA_ERROR, throwable)
        return UCropResult(UCrop.RESULT_ERROR, intent)
    }

    private fun getResult(uri: Uri?, resultAspectRatio: Float, offsetX: Int, offsetY: Int, imageWidth: Int, imageHeight: Int): UCropResult {
        // Packs the crop output under uCrop's result keys, so UCrop.getOutput can read the uri
        // back in onCropFinish.
        val intent = Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, uri)
                .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, resultAspectRatio)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, imageWidth)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, imageHeight)
                .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_X, offsetX)
                .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_Y, offsetY)
        return UCropResult(Activity.RESULT_OK, intent)
    }



    /**
     * Pairs a result code with its data intent, in the same shape as an activity result.
     */
    private class UCropResult(var mResultCode: Int, var mResultData: Intent)


    companion object {
        /**
         * Argument key that newBundle writes and onViewCreated reads.
         */
        private  val EXTRACT_IMAGE_PATH = "image_path"
        private const val ROTATE_WIDGET_SENSITIVITY_COEFFICIENT = 42
        private const val DEFAULT_COMPRESS_QUALITY = 90
        private val DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG

        /**
         * Builds the arguments this fragment expects; the path should point to a readable image
         * file.
         */
        fun newBundle(imagePath:String):Bundle{
            val bundle = Bundle()
            bundle.putString(EXTRACT_IMAGE_PATH,imagePath)
            return bundle
        }
    }

    private val mCompressFormat = DEFAULT_COMPRESS_FORMAT
    private val mCompressQuality = DEFAULT_COMPRESS_QUALITY
}
