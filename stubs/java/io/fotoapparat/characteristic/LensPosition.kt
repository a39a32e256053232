// Stand-in for Fotoapparat (io.fotoapparat): which way a camera faces.
package io.fotoapparat.characteristic

sealed class LensPosition {
    object Back : LensPosition()
    object Front : LensPosition()
    object External : LensPosition()

    override fun toString(): String = javaClass.simpleName
}
