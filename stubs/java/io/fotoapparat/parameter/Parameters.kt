// Stand-in for Fotoapparat (io.fotoapparat): the camera parameters the selectors choose among,
// with their android.hardware.Camera names.
package io.fotoapparat.parameter

/** A picture or preview size in pixels. */
data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
    val aspectRatio: Float get() = if (width == 0 || height == 0) Float.NaN else width.toFloat() / height.toFloat()
    fun flipDimensions(): Resolution = Resolution(height, width)
}

/** A preview frame-rate range, in frames per second times 1000 (as the camera reports it). */
data class FpsRange(val min: Int, val max: Int) {
    val isFixed: Boolean get() = min == max
}

sealed class Flash(internal val cameraName: String) {
    object Off : Flash("off")
    object On : Flash("on")
    object Auto : Flash("auto")
    object AutoRedEye : Flash("red-eye")
    object Torch : Flash("torch")

    override fun toString(): String = javaClass.simpleName
}

sealed class FocusMode(internal val cameraName: String) {
    object Fixed : FocusMode("fixed")
    object Infinity : FocusMode("infinity")
    object Macro : FocusMode("macro")
    object Auto : FocusMode("auto")
    object ContinuousFocusPicture : FocusMode("continuous-picture")
    object ContinuousFocusVideo : FocusMode("continuous-video")
    object Edof : FocusMode("edof")

    override fun toString(): String = javaClass.simpleName
}

internal val allFlashes = listOf(Flash.Off, Flash.On, Flash.Auto, Flash.AutoRedEye, Flash.Torch)
internal val allFocusModes = listOf(
    FocusMode.Fixed, FocusMode.Infinity, FocusMode.Macro, FocusMode.Auto,
    FocusMode.ContinuousFocusPicture, FocusMode.ContinuousFocusVideo, FocusMode.Edof
)

/** How the preview fills the camera view. */
sealed class ScaleType {
    /** Covers the whole view; the preview's edges may be cut off. */
    object CenterCrop : ScaleType()

    /** Shows the whole preview inside the view; bars may remain. */
    object CenterInside : ScaleType()
}

/** The camera's zoom ability. */
sealed class Zoom {
    object FixedZoom : Zoom()

    /** maxZoom is the highest zoom index; zoomRatios[i] is the magnification of index i times 100. */
    data class VariableZoom(val maxZoom: Int, val zoomRatios: List<Int>) : Zoom()
}
