// Stand-in for Fotoapparat (io.fotoapparat): the view that shows the camera preview (a
// SurfaceView the camera draws into), sized by the scale type: CenterCrop covers the view keeping
// the preview's aspect ratio, CenterInside fits it inside.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType

/** Something the camera preview can be shown in. */
interface CameraRenderer {
    fun setScaleType(scaleType: ScaleType)

    /** The preview size as shown (already turned to the display's orientation). */
    fun setPreviewResolution(resolution: Resolution)

    /** The surface the camera draws into. */
    fun getSurfaceHolder(): SurfaceHolder
}

class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CameraRenderer {

    /**
     * The preview is drawn into a SurfaceView in this stub, while the library's CameraView renders
     * it into a TextureView.
     */
    private val surfaceView = SurfaceView(context)
    private var scaleType: ScaleType = ScaleType.CenterCrop
    private var previewResolution: Resolution? = null

    init {
        addView(surfaceView)
    }

    override fun setScaleType(scaleType: ScaleType) {
        this.scaleType = scaleType
        requestLayout()
    }

    override fun setPreviewResolution(resolution: Resolution) {
        previewResolution = resolution
        post { requestLayout() }
    }

    override fun getSurfaceHolder(): SurfaceHolder = surfaceView.holder

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        val res = previewResolution
        if (res == null || res.width <= 0 || res.height <= 0 || w == 0 || h == 0) {
            surfaceView.layout(0, 0, w, h)
            return
        }
        val scale = if (scaleType == ScaleType.CenterCrop)
            Math.max(w.toFloat() / res.width, h.toFloat() / res.height)
        else
            Math.min(w.toFloat() / res.width, h.toFloat() / res.height)
        val sw = (res.width * scale).toInt()
        val sh = (res.height * scale).toInt()
        val l = (w - sw) / 2
        val t = (h - sh) / 2
        surfaceView.layout(l, t, l + sw, t + sh)
    }
}
