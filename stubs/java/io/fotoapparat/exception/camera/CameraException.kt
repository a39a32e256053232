// Stand-in for Fotoapparat (io.fotoapparat): a camera failure handed to cameraErrorCallback.
package io.fotoapparat.exception.camera

class CameraException(message: String, cause: Throwable? = null) : Exception(message, cause)
