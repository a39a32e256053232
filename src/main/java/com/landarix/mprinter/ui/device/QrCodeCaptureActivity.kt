/*
 * Runs a scan with the back camera. onResume starts a decode thread and opens the camera, and the
 * preview starts once both the camera and the surface exist, whichever comes second. The camera is
 * opened on the main thread, so each frame reaches onPreviewFrame there; at most one frame at a
 * time is posted to the decode thread, and its outcome is posted back to the main thread, where
 * the first success ends the activity. onPause releases the camera and stops the thread.
 */
package com.landarix.mprinter.ui.device

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseActivity

/**
 * Scans a printer's QR code with the back camera. Preview frames are decoded with zxing on a
 * worker thread; the first code read is returned to the caller as the extra "SCAN_RESULT" with
 * RESULT_OK. Back returns RESULT_CANCELED.
 */
class QrCodeCaptureActivity : BaseActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    companion object {
        const val SCAN_RESULT = "SCAN_RESULT"
        private const val TAG = "QrCodeCapture"
    }

    private var camera: Camera? = null
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Taken from the camera parameters when the camera opens; frames are decoded at this size.
     */
    private var previewWidth = 0
    private var previewHeight = 0

    private val reader = QRCodeReader()
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var decodeThread: HandlerThread? = null
    private var decodeHandler: Handler? = null

    /** A frame is being decoded; frames arriving meanwhile are skipped. Main thread only. */
    private var decoding = false
    /**
     * Set once a code is read; from then on, later frames and late results are ignored.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_capture)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<SurfaceView>(R.id.preview_view).holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        decodeThread = HandlerThread("QrDecode").also {
            it.start()
            decodeHandler = Handler(it.looper)
        }
        openCamera()
    }

    override fun onPause() {
        closeCamera()
        // quit discards decodes still waiting in the queue, and their completion would then never
        // clear decoding, hence the reset below.
        decodeThread?.quit()
        decodeThread = null
        decodeHandler = null
        decoding = false
        super.onPause()
    }

    private fun openCamera() {
        val c = try {
            Camera.open()
        } catch (e: RuntimeException) {
            Log.e(TAG, "camera unavailable", e)
            null
        }
        if (c == null) {
            // no back camera, or it is in use
            finish()
            return
        }
        camera = c
        // Rotates only the on-screen preview for portrait; frame data keeps the sensor's
        // orientation, so decoding uses the unrotated preview size.
        c.setDisplayOrientation(90)
        val size = c.parameters.previewSize
        previewWidth = size.width
        previewHeight = size.height
        // The surface may already exist when resuming; otherwise surfaceCreated starts the preview
        // later.
        if (surfaceHolder != null) {
            startPreview()
        }
    }

    private fun startPreview() {
        val c = camera ?: return
        try {
            c.setPreviewDisplay(surfaceHolder)
        } catch (e: Exception) {
            Log.e(TAG, "preview display", e)
        }
        c.setPreviewCallback(this)
        c.startPreview()
    }

    private fun closeCamera() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        if (camera != null) {
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        camera?.stopPreview()
    }

    /**
     * A preview frame in the camera's default NV21 format: its first width * height bytes are
     * the luminance the decoder needs.
     */
    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        val handler = decodeHandler
        // Frames are dropped while a decode runs, after a result, or while paused, when there is
        // no decode thread.
        if (data == null || decoding || finished || handler == null) {
            return
        }
        decoding = true
        // Captured now so that the decode uses the size read when this camera opened.
        val width = previewWidth
        val height = previewHeight
        handler.post {
            val text = decode(data, width, height)
            mainHandler.post {
                decoding = false
                if (text != null && !finished) {
                    onDecoded(text)
                }
            }
        }
    }

    private fun decode(data: ByteArray, width: Int, height: Int): String? {
        // A 640 x 480 frame needs at least 307200 bytes of luminance; a shorter array cannot hold
        // them, so it counts as no result.
        if (data.size < width * height) {
            return null
        }
        return try {
            val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
            reader.decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: ReaderException) {
            // No code was found, or it could not be read in this frame; the next frame is tried.
            null
        } finally {
            reader.reset()
        }
    }

    private fun onDecoded(text: String) {
        finished = true
        setResult(Activity.RESULT_OK, Intent().putExtra(SCAN_RESULT, text))
        finish()
    }
}
