// Stand-in for Fotoapparat (io.fotoapparat): selectors: functions that pick one value out of
// those a camera supports (or null when none fits).
package io.fotoapparat.selector

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution

typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?
typealias FlashSelector = Iterable<Flash>.() -> Flash?
typealias FocusModeSelector = Iterable<FocusMode>.() -> FocusMode?
typealias FpsRangeSelector = Iterable<FpsRange>.() -> FpsRange?
typealias ResolutionSelector = Iterable<Resolution>.() -> Resolution?

private fun <T> single(value: T): Iterable<T>.() -> T? = { if (contains(value)) value else null }

/** The first selector that picks something. */
fun <T> firstAvailable(vararg functions: Iterable<T>.() -> T?): Iterable<T>.() -> T? = {
    var result: T? = null
    for (f in functions) {
        result = f(this)
        if (result != null) break
    }
    result
}

fun back(): LensPositionSelector = single(LensPosition.Back)
fun front(): LensPositionSelector = single(LensPosition.Front)
fun external(): LensPositionSelector = single(LensPosition.External)

fun off(): FlashSelector = single(Flash.Off)
fun on(): FlashSelector = single(Flash.On)
fun autoFlash(): FlashSelector = single(Flash.Auto)
fun torch(): FlashSelector = single(Flash.Torch)

fun fixed(): FocusModeSelector = single(FocusMode.Fixed)
fun infinity(): FocusModeSelector = single(FocusMode.Infinity)
fun macro(): FocusModeSelector = single(FocusMode.Macro)
fun autoFocus(): FocusModeSelector = single(FocusMode.Auto)
fun continuousFocusPicture(): FocusModeSelector = single(FocusMode.ContinuousFocusPicture)
fun continuousFocusVideo(): FocusModeSelector = single(FocusMode.ContinuousFocusVideo)

/** The range with the highest maximum, the wider one on a tie. */
fun highestFps(): FpsRangeSelector = { maxWith(compareBy<FpsRange>({ it.max }, { it.max - it.min })) }

fun lowestFps(): FpsRangeSelector = { minWith(compareBy<FpsRange>({ it.max }, { it.min })) }

fun highestResolution(): ResolutionSelector = { maxByOrNull { it.area } }

fun lowestResolution(): ResolutionSelector = { minByOrNull { it.area } }

/** Applies [selector] to the sizes whose aspect ratio is within [tolerance] of [ratio]. */
fun aspectRatio(ratio: Float, selector: ResolutionSelector = highestResolution(), tolerance: Double = 0.0): ResolutionSelector = {
    val matching = filter { Math.abs(it.aspectRatio - ratio) <= ratio * Math.max(tolerance, 0.01) }
    selector(matching)
}

/** Sizes of 16:9. */
fun wideRatio(selector: ResolutionSelector = highestResolution()): ResolutionSelector = aspectRatio(16f / 9f, selector)

/** Sizes of 4:3. */
fun standardRatio(selector: ResolutionSelector = highestResolution()): ResolutionSelector = aspectRatio(4f / 3f, selector)
