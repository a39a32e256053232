/*
 * Stand-in for GPUImage's OpenGL ES renderer (jp.co.cyberagent.android.gpuimage.GPUImage) on this
 * host, which has no GL/EGL. A Robolectric shadow (registered in
 * src/test/resources/robolectric.properties): GPUImage reports GL ES 2 as there, and
 * getBitmapWithFilterApplied hands back a plain copy of the picture it is given (same size, the
 * filters' settings kept on the filters but not drawn). It does no filter maths of its own.
 */
package stub.natives

import android.content.Context
import android.graphics.Bitmap
import jp.co.cyberagent.android.gpuimage.GPUImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * supportsOpenGLES2 is always true here, where GPUImage checks the device's reported GL ES
 * version.
 */
@Implements(GPUImage::class)
class ShadowGPUImage {
    /** The stand-in renderer is this host's GL ES 2. */
    @Implementation
    protected fun supportsOpenGLES2(context: Context): Boolean = true

    /** The picture as it came, copied, where the GL renderer would have drawn it through the filters. */
    @Implementation
    fun getBitmapWithFilterApplied(bitmap: Bitmap, recycle: Boolean): Bitmap {
        val copy = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        if (recycle) bitmap.recycle()
        return copy
    }
}
