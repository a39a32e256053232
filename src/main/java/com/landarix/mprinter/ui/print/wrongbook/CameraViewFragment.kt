/*
 * Shows a live camera preview through Fotoapparat, lets the user switch the torch, take a photo or
 * pick one from an album, and passes the image path to CropFragment before closing. onViewCreated
 * checks the camera permission and builds the Fotoapparat instance. onStart and onStop start and
 * stop the camera only while permissionsGranted is true, and onRequestPermissionsResult starts it
 * if the grant comes later. A captured frame is rotated and saved as a JPEG on an IO coroutine,
 * and the crop screen is then opened on the main thread. Album picks come back through
 * onActivityResult under REQUEST_CODE_ALBUM.
 */
package com.landarix.mprinter.ui.print.wrongbook

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.print.photo.PhotoPickerWrapperFragment
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PermissionsUtils

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.log.logcat
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.Zoom
import io.fotoapparat.result.transformer.scaled
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.off
import io.fotoapparat.selector.torch
import io.fotoapparat.view.CameraRenderer

import kotlinx.android.synthetic.main.fragment_camera_view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraViewFragment : BaseFragment() {
    private var cameraZoom: Zoom.VariableZoom? = null

    private lateinit var fotoapparat: Fotoapparat

    /**
     * Gates every start and stop of the camera; it is set in onViewCreated and switched to true by
     * onRequestPermissionsResult.
     */
    private var permissionsGranted: Boolean = false

    /**
     * Its lensPosition and configuration are read once, when the Fotoapparat instance is built.
     */
    private var activeCamera: Camera = Camera.Back

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_camera_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        permissionsGranted = PermissionsUtils.checkCameraPermission(this)

        // Built once per view; as a lateinit field, any start, stop or capture reached before this
        // line throws.
        fotoapparat = Fotoapparat(
                context = context!!,
                view = cameraView as CameraRenderer,   // view which will draw the camera preview
                focusView = focusView, // (optional) we want to have auto-focus enabled
                logger = logcat(),  // (optional) we want to log camera events in 'android.util.Log'
                lensPosition = activeCamera.lensPosition,
                scaleType = ScaleType.CenterCrop, // (optional) we want to center the preview
                cameraErrorCallback = { Log.e("CameraViewFragment", "Camera error: ", it) },
                cameraConfiguration = activeCamera.configuration
        )

        // Without permission the preview stays hidden until a grant arrives through
        // onRequestPermissionsResult.
        if (permissionsGranted) {
            cameraView.visibility = View.VISIBLE
        }

        iv_takeshot.setOnClickListener { takePicture() }
        cb_light_control.setOnCheckedChangeListener { _, isChecked -> toggleFlash(isChecked) }
        iv_close.setOnClickListener { finish() }
        iv_imgscan.setOnClickListener {
            // The picker's result comes back to onActivityResult under REQUEST_CODE_ALBUM.
            startActivityForResult(BackAbleActivity.newIntent(PhotoPickerWrapperFragment::class.java, PhotoPickerWrapperFragment.newBundle(false)),
                    REQUEST_CODE_ALBUM)
        }
    }

    private fun toggleFlash(isChecked: Boolean) {
        // When checked, firstAvailable asks for the torch and falls back to off on devices without
        // one; when unchecked, the flash is always off.
        val cfg = UpdateConfiguration(
                flashMode = if (isChecked) firstAvailable(
                        torch(),
                        off()
                ) else off()

        )
        fotoapparat.updateConfiguration(cfg)
    }

    private fun takePicture() {
        fotoapparat
                .autoFocus()
                .takePicture()
                .toBitmap(scaled(1f))
                .whenDone {
                    // A null result means the capture gave no bitmap, so nothing is saved and the
                    // preview keeps running.
                    if (it == null)
                        return@whenDone
                    // The camera is stopped before the slow bitmap work begins, because this
                    // screen closes once the file is saved.
                    fotoapparat.stop()
                    val scope = GlobalScope
                    scope.launch(Dispatchers.IO) {
                        val bitmap = it.bitmap
                        val matrix = Matrix()
                        // A 90-degree rotation swaps the dimensions, so a 4000x3000 frame is saved
                        // as 3000x4000.
                        matrix.setRotate(90f)
                        val rotatedBitmap = Bitmap.createBitmap(
                                bitmap!!, 0, 0, bitmap.width, bitmap.height, matrix, true
                        )
                        val filePath = ImageUtils.saveToJPEGFile(ImageUtils.getJPGSFileName(), false, rotatedBitmap)
                        withContext(Dispatchers.Main) {
                            // The IO work can finish after the fragment has been detached;
                            // starting an activity then would fail, so the result is dropped.
                            if (isAdded) {
                                // Passing true here and false for album picks tells CropFragment
                                // where the path came from.
                                startActivity(BackAbleActivity.newIntent(CropFragment::class.java, CropFragment.newBundle(filePath, true)))
                                finish()
                            }
                        }
                    }

                }
    }

    override fun onStart() {
        super.onStart()
        if (permissionsGranted) {
            fotoapparat.start()
        }
    }

    override fun onStop() {
        super.onStop()
        if (permissionsGranted) {
            fotoapparat.stop()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the grant results are checked, not the request code, so any fully granted request
        // starts the camera.
        if (PermissionsUtils.verifyPermissions(grantResults)) {
            permissionsGranted = true
            fotoapparat.start()
            cameraView.visibility = View.VISIBLE
        }
    }

    companion object {
        const val REQUEST_CODE_ALBUM = 1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ALBUM && resultCode == Activity.RESULT_OK) {
            // Only the first selected path is used; a missing extra gives null, which shows the
            // error toast and closes the screen.
            val selectPath = data?.getStringArrayListExtra("SELECTED_PHOTOS")?.get(0)
            if (selectPath != null) {
                startActivity(BackAbleActivity.newIntent(CropFragment::class.java, CropFragment.newBundle(selectPath, false)))
                finish()
            } else {
                ToastUtils.showShort(getString(R.string.img_get_error))
                finish()
            }
        }
    }


}
