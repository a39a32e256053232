// Stand-in for Fotoapparat (io.fotoapparat): size transformers for photo results.
package io.fotoapparat.result.transformer

import io.fotoapparat.parameter.Resolution

/** Scales the photo's size by [scaleFactor] (1f keeps it). */
fun scaled(scaleFactor: Float): (Resolution) -> Resolution = {
    Resolution(Math.max(1, (it.width * scaleFactor).toInt()), Math.max(1, (it.height * scaleFactor).toInt()))
}

/** Keeps the photo's size. */
fun originalResolution(): (Resolution) -> Resolution = { it }
