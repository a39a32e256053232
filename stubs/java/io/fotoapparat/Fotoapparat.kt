// Stand-in for Fotoapparat (io.fotoapparat): a camera session over android.hardware.Camera. start()
// opens the camera whose facing the lens selector picks, applies the configuration's selectors to
// the parameters the camera supports (flash, focus, fps, picture and preview size), shows the
// preview in the CameraRenderer and feeds preview frames to the frame processor; takePicture()
// captures a JPEG (or, when the camera hands back no image data, the last preview frame). Errors go
// to cameraErrorCallback.
package io.fotoapparat

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.Logger
import io.fotoapparat.log.none
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.Zoom
import io.fotoapparat.parameter.allFlashes
import io.fotoapparat.parameter.allFocusModes
import io.fotoapparat.preview.Frame
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.Photo
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraRenderer
import io.fotoapparat.view.FocusView
import java.io.ByteArrayOutputStream

@Suppress("DEPRECATION")
class Fotoapparat @JvmOverloads constructor(
    private val context: Context,
    private val view: CameraRenderer,
    private val focusView: FocusView? = null,
    private val lensPosition: Iterable<LensPosition>.() -> LensPosition? = back(),
    private val scaleType: ScaleType = ScaleType.CenterCrop,
    cameraConfiguration: CameraConfiguration = CameraConfiguration.default(),
    private val cameraErrorCallback: (CameraException) -> Unit = {},
    private val logger: Logger = none()
) {
    private var configuration = cameraConfiguration
    private var camera: Camera? = null
    private var cameraInfo: Camera.CameraInfo? = null
    private var lastFrame: ByteArray? = null
    private var previewSize: Resolution? = null
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            val c = camera ?: return
            try {
                c.setPreviewDisplay(holder)
                c.startPreview()
            } catch (e: Exception) {
                logger.log("Preview surface failed: $e")
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        override fun surfaceDestroyed(holder: SurfaceHolder) {}
    }

    val isStarted: Boolean get() = camera != null

    /** Opens the camera and starts the preview. */
    fun start() {
        // This runs on the caller's thread, and so do the other methods here, unlike the library's
        // Fotoapparat, which does its camera work on a background executor of its own.
        if (camera != null) return
        val available = LinkedHashMap<LensPosition, Int>()
        val count = try { Camera.getNumberOfCameras() } catch (e: Exception) { 0 }
        for (id in 0 until count) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(id, info)
            val position = when (info.facing) {
                Camera.CameraInfo.CAMERA_FACING_FRONT -> LensPosition.Front
                Camera.CameraInfo.CAMERA_FACING_BACK -> LensPosition.Back
                else -> LensPosition.External
            }
            if (!available.containsKey(position)) available[position] = id
        }
        val chosen = lensPosition(available.keys)
        val id = chosen?.let { available[it] }
        if (id == null) {
            cameraErrorCallback(CameraException("No camera for the requested lens position among ${available.keys}"))
            return
        }
        val opened = try {
            Camera.open(id)
        } catch (e: Exception) {
            cameraErrorCallback(CameraException("Camera $id could not be opened", e))
            return
        }
        camera = opened
        cameraInfo = Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }
        logger.log("Opened camera $id ($chosen)")
        applyConfiguration(opened)
        try {
            opened.setDisplayOrientation(displayOrientation())
        } catch (e: Exception) {
            logger.log("Display orientation not set: $e")
        }
        view.setScaleType(scaleType)
        previewSize?.let { size ->
            val turned = if (displayOrientation() % 180 != 0) size.flipDimensions() else size
            view.setPreviewResolution(turned)
        }
        val holder = view.getSurfaceHolder()
        holder.addCallback(surfaceCallback)
        try {
            opened.setPreviewDisplay(holder)
        } catch (e: Exception) {
            logger.log("Preview display not ready yet: $e")
        }
        opened.setPreviewCallback { data, _ ->
            if (data != null && data.isNotEmpty()) {
                lastFrame = data
                val size = previewSize
                val processor = configuration.frameProcessor
                if (processor != null && size != null) processor(Frame(size, data, frameRotation()))
            }
        }
        try {
            opened.startPreview()
        } catch (e: Exception) {
            cameraErrorCallback(CameraException("Preview could not start", e))
        }
        // The tapped point and the view size are ignored: any tap only calls autoFocus() with no
        // focus area set, whereas the library focuses on the tapped point.
        focusView?.focusListener = { _, _, _ -> autoFocus() }
    }

    /** Stops the preview and releases the camera. */
    fun stop() {
        val c = camera ?: return
        camera = null
        focusView?.focusListener = null
        view.getSurfaceHolder().removeCallback(surfaceCallback)
        try {
            c.setPreviewCallback(null)
            c.stopPreview()
        } catch (e: Exception) {
            logger.log("Stopping preview failed: $e")
        }
        c.release()
        logger.log("Camera released")
    }

    /** Applies the non-null parts of [newConfiguration] (to the running camera too). */
    fun updateConfiguration(newConfiguration: UpdateConfiguration) {
        configuration = configuration.merge(newConfiguration)
        camera?.let { applyConfiguration(it) }
    }

    /** Asks the camera to focus (when its focus mode allows); returns this for chaining. */
    fun autoFocus(): Fotoapparat {
        val c = camera ?: return this
        try {
            val mode = c.parameters.focusMode
            if (mode == Camera.Parameters.FOCUS_MODE_AUTO || mode == Camera.Parameters.FOCUS_MODE_MACRO) {
                c.autoFocus { success, _ -> logger.log("Auto focus: $success") }
            }
        } catch (e: Exception) {
            logger.log("Auto focus failed: $e")
        }
        return this
    }

    /** The zoom the camera offers (FixedZoom when it has none or is not started). */
    fun getZoom(): Zoom {
        val p = try { camera?.parameters } catch (e: Exception) { null } ?: return Zoom.FixedZoom
        return if (p.isZoomSupported) Zoom.VariableZoom(p.maxZoom, p.zoomRatios ?: emptyList()) else Zoom.FixedZoom
    }

    /** Zooms to [zoomLevel] in 0..1 of the camera's range. */
    fun setZoom(zoomLevel: Float) {
        val c = camera ?: return
        try {
            val p = c.parameters
            if (p.isZoomSupported) {
                p.zoom = Math.round(zoomLevel.coerceIn(0f, 1f) * p.maxZoom)
                c.parameters = p
            }
        } catch (e: Exception) {
            logger.log("Zoom failed: $e")
        }
    }

    /** Takes a picture; the preview goes on afterwards. */
    fun takePicture(): PhotoResult {
        val pending = PendingResult<Photo>()
        val c = camera
        if (c == null) {
            pending.complete(null)
            return PhotoResult(pending)
        }
        val rotation = frameRotation()
        try {
            c.takePicture(null, null, Camera.PictureCallback { data, cam ->
                val jpeg = if (data != null && data.isNotEmpty()) data else lastFrameAsJpeg()
                pending.complete(if (jpeg == null || jpeg.isEmpty()) null else Photo(jpeg, rotation))
                try {
                    if (camera === cam) cam.startPreview()
                } catch (e: Exception) {
                    logger.log("Preview restart failed: $e")
                }
            })
        } catch (e: Exception) {
            cameraErrorCallback(CameraException("Taking a picture failed", e))
            pending.complete(null)
        }
        return PhotoResult(pending)
    }

    private fun lastFrameAsJpeg(): ByteArray? {
        val frame = lastFrame ?: return null
        val size = previewSize ?: return null
        return try {
            val yuv = YuvImage(frame, ImageFormat.NV21, size.width, size.height, null)
            val out = ByteArrayOutputStream()
            if (yuv.compressToJpeg(Rect(0, 0, size.width, size.height), configuration.jpegQuality, out)) out.toByteArray() else null
        } catch (e: Exception) {
            null
        }
    }

    private fun applyConfiguration(c: Camera) {
        val p = try { c.parameters } catch (e: Exception) {
            cameraErrorCallback(CameraException("Camera parameters unavailable", e)); return
        }
        val flashes = p.supportedFlashModes?.mapNotNull { name -> allFlashes.firstOrNull { it.cameraName == name } }
            ?: listOf(Flash.Off)
        configuration.flashMode(flashes)?.let { if (p.supportedFlashModes != null) p.flashMode = it.cameraName }

        val focusModes = p.supportedFocusModes?.mapNotNull { name -> allFocusModes.firstOrNull { it.cameraName == name } }
            ?: emptyList<FocusMode>()
        configuration.focusMode(focusModes)?.let { p.focusMode = it.cameraName }

        val fpsRanges = p.supportedPreviewFpsRange?.map { FpsRange(it[0], it[1]) } ?: emptyList()
        configuration.previewFpsRange(fpsRanges)?.let { p.setPreviewFpsRange(it.min, it.max) }

        val pictureSizes = p.supportedPictureSizes?.map { Resolution(it.width, it.height) } ?: emptyList()
        configuration.pictureResolution(pictureSizes)?.let { p.setPictureSize(it.width, it.height) }

        val previewSizes = p.supportedPreviewSizes?.map { Resolution(it.width, it.height) } ?: emptyList()
        val preview = configuration.previewResolution(previewSizes)
        preview?.let { p.setPreviewSize(it.width, it.height) }
        previewSize = preview ?: p.previewSize?.let { Resolution(it.width, it.height) }

        p.jpegQuality = configuration.jpegQuality
        try {
            c.parameters = p
        } catch (e: Exception) {
            cameraErrorCallback(CameraException("Camera rejected the parameters", e))
        }
    }

    private fun displayRotationDegrees(): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        return when (wm?.defaultDisplay?.rotation ?: Surface.ROTATION_0) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /** Degrees the preview must turn to look upright on the display. */
    private fun displayOrientation(): Int {
        val info = cameraInfo ?: return 0
        val degrees = displayRotationDegrees()
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }

    /** Degrees a captured image must turn (clockwise) to be upright. */
    private fun frameRotation(): Int {
        val info = cameraInfo ?: return 0
        val degrees = displayRotationDegrees()
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (info.orientation + degrees) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }
}
