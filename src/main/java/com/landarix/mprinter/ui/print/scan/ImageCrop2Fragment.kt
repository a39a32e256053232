/*
 * Lets the user crop, rotate and fine-tilt a photo loaded from a file path, then passes the
 * cropped result either to the image enhancement screen or to an upload for question recognition.
 * The arguments from newBundle supply the path and an optional print type. The image is decoded
 * off the main thread into the shared bitmap field, and the 90-degree rotate button replaces that
 * field in place. Confirming saves the crop as a JPEG and then either rotates and compresses it
 * for the original-print flow or, when no print type is set, uploads it through getQeust.
 */
package com.landarix.mprinter.ui.print.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.PHOTO_PATH
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.dialog.LandscapeProgressDialog
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.LandscapeBackAbleActivity
import com.landarix.mprinter.utils.ImageUtils
import com.theartofdev.edmodo.cropper.CropImageView
import com.yalantis.ucrop.view.widget.HorizontalProgressWheelView
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import top.zibin.luban.Luban

class ImageCrop2Fragment : BaseFragment() {

    companion object {

        /**
         * Stores the path and print type only when the path is non-empty; an empty path gives an
         * empty bundle, so onViewCreated finds no path and never loads an image.
         */
        fun newBundle(path: String, printType: String?): Bundle {
            val args = Bundle()
            if (!TextUtils.isEmpty(path)) {
                args.putString(PHOTO_PATH, path)
                args.putString("PRINT_TYPE", printType)
            }
            return args
        }
    }

    var srcPath: String? = null // 裁剪起始图片

    /**
     * This is the image shown in the crop view; it is filled on the IO dispatcher and swapped out
     * by rotateBitmap, which recycles the previous instance.
     */
    var bitmap: Bitmap? = null
    var mPrintType: String? = null // 打印类型：原文打印

    // 画面校准用
    private var fineRotate = 0f

    /**
     * Shared by the offline notice and the upload progress in getQeust; each creates a new dialog
     * in this field, and the error paths dismiss whatever it currently holds.
     */
    var landscapeProgressDialog: LandscapeProgressDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setPageName("pg_scanCrop")
        return inflater.inflate(R.layout.fragment_image_crop2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (null != arguments) {
            srcPath = arguments?.getString(PHOTO_PATH)
            mPrintType = arguments?.getString("PRINT_TYPE")
            srcPath?.let { Log.e("ImageCrop2Fragment", "${srcPath}ebd") }

            // Decoding runs on the IO dispatcher, and the view is touched only back on Main and
            // only while the fragment is still added, since the decode may finish after the
            // fragment is gone; a null decode leaves the crop view empty.
            launchOnIO {
                //裁剪原图
                srcPath?.let {srcP->
                    bitmap = BitmapFactory.decodeFile(srcP)
                    withContext(Dispatchers.Main) {
                        if (bitmap != null && isAdded) {
                            //设置CropImageView控件的最小裁剪尺寸
                            requireView().findViewById<CropImageView>(R.id.cropImageView)
                                .setMinCropResultSize(100, 300);
                            // 设置Bitmap，显示图片
                            requireView().findViewById<CropImageView>(R.id.cropImageView)?.setImageBitmap(bitmap)
                        }
                    }
                }
            }
        }

        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // 旋转草稿图
        view.findViewById<ImageView>(R.id.wrapper_rotate_by_angle).setOnClickListener {
            // This rotates the shared bitmap field on the main thread, then sets the new bitmap
            // back on the crop view from Main.
            GlobalScope.launch(Dispatchers.Main) {
                // This runs on Main, so the rotation finishes before the view update below; by
                // then the field holds the new bitmap and the old one is recycled, so the view
                // must be given the new one at once.
                rotateBitmap(bitmap, -90f) // 生成旋转后的草稿图

                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        // 将草稿图放回
                        requireView().findViewById<CropImageView>(R.id.cropImageView)?.setImageBitmap(bitmap)
                        "ac_scanCrop_rotate90".sendEventToMob()
                    }
                }
            }
        }

        view.findViewById<ImageView>(R.id.iv_crop_confirm).setOnClickListener {
            // Disabling first stops repeat taps from starting a second save or upload; each exit
            // path below, or onResume, turns the button back on.
            requireView().findViewById<ImageView>(R.id.iv_crop_confirm)?.isEnabled = false
            Log.i("croppedImage", "croppedImage")
            //获取最终裁剪结果的Bitmap
            launchOnUI {
                // A null cropped image re-enables the button and ends this click.
                val croppedImage = requireView().findViewById<CropImageView>(R.id.cropImageView).croppedImage ?: run {
                    requireView().findViewById<ImageView>(R.id.iv_crop_confirm)?.isEnabled = true
                    return@launchOnUI
                }
                Log.i("croppedImage", "${croppedImage.width}, ${croppedImage.height}")

                // Starts empty and is filled on IO; the empty check before uploading relies on
                // this.
                var path = ""
                withContext(Dispatchers.IO) {
                    path = ImageUtils.getJPGSFileName()
                    ImageUtils.saveToJPEGFile(path, false, croppedImage)
                }

                // With a non-null print type the elvis branch below never runs, because this let
                // yields a non-null value; only ORIGINAL_PRINT_TYPE acts, and any other value
                // leaves the button disabled until onResume.
                mPrintType?.let {
                    when (it) {
                        "ORIGINAL_PRINT_TYPE" -> {
                            launch(Dispatchers.IO) {
                                // Decodes the saved crop, turns it -90 degrees and writes a new
                                // JPEG, whose path goes to the enhancement screen.
                                val path2 = saveBitmapToFile(path)
                                withContext(Dispatchers.Main) {
                                    activity?.run {
                                        startActivity(LandscapeBackAbleActivity.newIntent(
                                            ImageEnhanceFragment::class.java,
                                            ImageEnhanceFragment.newBundle("", path2, "", mPrintType), false))
                                    }
                                }
                            }
                        }
                        else -> {}
                    }
                } ?: let {
                    // Reached only when no print type was given; when offline or with no saved
                    // path, it shows the network error label for two seconds instead of uploading.
                    if (NetworkUtils.isConnected() && !TextUtils.isEmpty(path)) {
                        getQeust(path)
                    } else {
                        withContext(Dispatchers.Main) {
                            landscapeProgressDialog = LandscapeProgressDialog(context!!)
                            landscapeProgressDialog?.setLabel(resources.getString(R.string.network_error))
                            landscapeProgressDialog?.setCanceledOnTouchOutside(true)
                            landscapeProgressDialog?.show()
                            val pv = ImageView(context)
                            landscapeProgressDialog?.setView(pv)
                            withContext(Dispatchers.IO) {
                                // The two-second wait suspends rather than blocking; after it the
                                // dialog closes and the button works again.
                                delay(2000)
                            }
                            landscapeProgressDialog?.dismiss()
                            requireView().findViewById<ImageView>(R.id.iv_crop_confirm)?.isEnabled = true
                        }
                    }
                }
            }
        }
        //精细旋转滑轮
        setupRotateWidget(view)
    }

    /**
     * 旋转图片草稿
     */
    fun rotateBitmap(origin: Bitmap?, alpha: Float) {
        // Null input is ignored. The result always goes into the bitmap field, whichever bitmap
        // was passed in, so callers pass that field.
        origin ?: return

        val width = origin.width
        val height = origin.height
        val matrix = Matrix()
        matrix.setRotate(alpha)
        // 围绕原地进行旋转
        val newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false)
        // createBitmap may return the source itself, and recycling it then would destroy the only
        // copy, so the swap is skipped; for -90 degrees a 400x300 image becomes a new 300x400
        // bitmap and the old one is recycled.
        if (newBM == origin) {
            return
        }
        origin.recycle()
        bitmap = newBM
    }

    /**
     * Prepares and uploads the cropped image for recognition inside one IO coroutine. The saved
     * crop is decoded, turned -90 degrees, written to a new JPEG and compressed with Luban, and
     * the first compressed file becomes the multipart part named oriainalFile. A progress dialog
     * covers the request, and the response status picks the next screen. Any exception, including
     * first() on an empty Luban result, goes to the catch and shows the network error toast.
     */
    fun getQeust(imagePath: String) {
        launchOnIO {
            try {
                val bitmap = BitmapFactory.decodeFile(imagePath)
                val source = ImageUtils.rotaingImageView(-90, bitmap)
                val path = ImageUtils.getJPGSFileName()
                ImageUtils.saveToJPEGFile(path, false, source)
                val ctx = getContext()
                val compressFiles = Luban.with(ctx).load(path).get()

                val file = compressFiles.first()
                val filePath = file.path// 压缩后的目录
                val file1 = File(filePath)
                val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file1)
                val builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                builder.addFormDataPart("oriainalFile", filePath, requestFile)
                // The dialog is shown only while the fragment is attached, because context!! needs
                // a context.
                if (isAdded) {
                    withContext(Dispatchers.Main) {
                        landscapeProgressDialog = LandscapeProgressDialog(context!!)
                        landscapeProgressDialog?.setLabel(resources.getString(R.string.intelligent_problem_solving))
                        landscapeProgressDialog?.setView(null)
                        landscapeProgressDialog?.setCanceledOnTouchOutside(false)
                        landscapeProgressDialog?.show()
                    }
                }
                // await suspends this coroutine until the call completes; an exception thrown here
                // goes to the catch below.
                val result = ApiClient.apiService.getQuest(builder.build()).await()
                if (isAdded) {
                    withContext(Dispatchers.Main) {
                        landscapeProgressDialog?.dismiss()
                        requireView().findViewById<ImageView>(R.id.iv_crop_confirm)?.isEnabled = true
                        when {
                            // The next screens receive the rotated JPEG path written before
                            // compression, not the compressed file that was uploaded.
                            result.status == Result.SUCCESS -> {
                                startActivity(LandscapeBackAbleActivity.newIntent(SubjectCheckFragment::class.java, SubjectCheckFragment.newBunble(path, result.data!!)))
                            }
                            // Recognition failure and request limit both open the enhancement
                            // screen in the same way, with empty strings for a missing question id
                            // or image URL.
                            result.status == Result.RECOGNITION_FAILURE -> {
                                activity?.run {
                                    startActivity(LandscapeBackAbleActivity.newIntent(
                                        ImageEnhanceFragment::class.java,
                                        ImageEnhanceFragment.newBundle(result.data?.questionId ?:"", path, result.data?.oriainalImgUrl ?: ""), false))
                                }
                            }
                            result.status == Result.REQUEST_LIMIT -> {
                                activity?.run {
                                    startActivity(LandscapeBackAbleActivity.newIntent(ImageEnhanceFragment::class.java,
                                                      ImageEnhanceFragment.newBundle(result.data?.questionId ?: "", path, result.data?.oriainalImgUrl ?:""), false))
                                }
                            }
                            else -> {
                                // Any other status shows the network error toast and re-enables
                                // the button.
                                activity?.run {
                                    ToastUtils.showShort(resources.getString(R.string.network_error))
                                    landscapeProgressDialog?.dismiss()
                                    findViewById<ImageView>(R.id.iv_crop_confirm).isEnabled = true
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                // Errors are logged, and the cleanup on Main runs only while the fragment is still
                // attached.
                Log.i("cropAndSaveImage", Log.getStackTraceString(ex))
                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        activity?.run {
                            ToastUtils.showShort(resources.getString(R.string.network_error))
                            landscapeProgressDialog?.dismiss()
                            findViewById<ImageView>(R.id.iv_crop_confirm)?.isEnabled = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the same decode, -90 rotate, save and compress steps as getQeust but blocks, so callers
     * run it on IO; it returns the path of the rotated JPEG written before compression, and an
     * empty compression result throws from first().
     */
    fun saveBitmapToFile(imagePath: String): String {
        val bitmap = BitmapFactory.decodeFile(imagePath)
        val source = ImageUtils.rotaingImageView(-90, bitmap)
        val path = ImageUtils.getJPGSFileName()
        ImageUtils.saveToJPEGFile(path, false, source)
        val ctx = getContext()
        val compressFiles = Luban.with(ctx).load(path).get()

        val file = compressFiles.first()
        val filePath = file.path// 压缩后的目录
        return path
    }

    override fun onResume() {
        super.onResume()
        // Re-enabling here covers flows that leave the button disabled after opening another
        // screen.
        requireView().findViewById<ImageView>(R.id.iv_crop_confirm)?.isEnabled = true
    }

    /**
     * 对水平滑轮添加操作监听
     * @param view
     */
    private fun setupRotateWidget(view: View) {
        (view.findViewById<View>(R.id.rotate_scroll_wheel) as HorizontalProgressWheelView)
            .setScrollingListener(object : HorizontalProgressWheelView.ScrollingListener {
                override fun onScrollStart() {}

                // Each scroll adds delta/42 degrees, and a step that would leave the range -40 to
                // 40 is undone. From 39.5, a delta of 42 gives 40.5, which is rejected, so 39.5
                // stays. The view gets the angle truncated toward zero, so 12.9 becomes 12, while
                // the label shows 12.9.
                override fun onScroll(delta: Float, totalDistance: Float) {
                    val oldRotate = fineRotate
                    fineRotate += delta / 42
                    if (fineRotate <= 40f && fineRotate >= -40f) {
                        requireView().findViewById<CropImageView>(R.id.cropImageView)
                            .setRotatedDegrees(fineRotate.toInt())
                        setAngleText(fineRotate)
                    } else {
                        fineRotate = oldRotate
                    }
                }

                override fun onScrollEnd() {}
            })
    }

    /**
     * Formats the angle with one decimal and a degree sign in the default locale, so some locales
     * show a comma, as in 12,9°.
     */
    private fun setAngleText(angle: Float) {
        if (requireView().findViewById<TextView>(R.id.text_view_rotate) != null) {
            requireView().findViewById<TextView>(R.id.text_view_rotate).text =
                String.format(Locale.getDefault(), "%.1f\u00B0", angle)
        }
    }
}
