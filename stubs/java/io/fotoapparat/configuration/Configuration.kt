// Stand-in for Fotoapparat (io.fotoapparat): how the camera is set up: one selector per parameter.
package io.fotoapparat.configuration

import io.fotoapparat.preview.Frame
import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.FocusModeSelector
import io.fotoapparat.selector.FpsRangeSelector
import io.fotoapparat.selector.ResolutionSelector
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.infinity
import io.fotoapparat.selector.off

/** The whole set-up used when the camera starts. */
data class CameraConfiguration(
    val flashMode: FlashSelector = off(),
    val focusMode: FocusModeSelector = firstAvailable(continuousFocusPicture(), autoFocus(), fixed(), infinity()),
    val jpegQuality: Int = 90,
    val frameProcessor: ((Frame) -> Unit)? = null,
    val previewFpsRange: FpsRangeSelector = highestFps(),
    val pictureResolution: ResolutionSelector = highestResolution(),
    val previewResolution: ResolutionSelector = highestResolution()
) {
    /** This configuration with the non-null parts of [update] put in. */
    fun merge(update: UpdateConfiguration): CameraConfiguration = copy(
        flashMode = update.flashMode ?: flashMode,
        focusMode = update.focusMode ?: focusMode,
        jpegQuality = update.jpegQuality ?: jpegQuality,
        frameProcessor = update.frameProcessor ?: frameProcessor,
        previewFpsRange = update.previewFpsRange ?: previewFpsRange,
        pictureResolution = update.pictureResolution ?: pictureResolution,
        previewResolution = update.previewResolution ?: previewResolution
    )

    companion object {
        @JvmStatic
        fun default(): CameraConfiguration = CameraConfiguration()
    }
}

/** Changes for a running camera; null parts stay as they are. */
data class UpdateConfiguration(
    val flashMode: FlashSelector? = null,
    val focusMode: FocusModeSelector? = null,
    val jpegQuality: Int? = null,
    val frameProcessor: ((Frame) -> Unit)? = null,
    val previewFpsRange: FpsRangeSelector? = null,
    val pictureResolution: ResolutionSelector? = null,
    val previewResolution: ResolutionSelector? = null
)
