// Stand-in for Fotoapparat (io.fotoapparat): the result of taking a picture. The JPEG arrives
// from the camera; toBitmap decodes it (off the main thread) at the size the transformer asks for,
// and whenDone gets the BitmapPhoto, or null when the camera gave no readable picture, on the main
// thread.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import io.fotoapparat.parameter.Resolution
import java.io.File
import java.io.FileOutputStream

/** A decoded photo; [rotationDegrees] turns it upright (clockwise). */
class BitmapPhoto(@JvmField val bitmap: Bitmap, @JvmField val rotationDegrees: Int)

/** The JPEG bytes of a photo and the turn (clockwise degrees) that makes it upright. */
class Photo(@JvmField val encodedImage: ByteArray, @JvmField val rotationDegrees: Int)

/** A value that becomes available later; callbacks run on the main thread. */
class PendingResult<T> internal constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val callbacks = ArrayList<(T?) -> Unit>()
    private var done = false
    private var value: T? = null

    internal fun complete(result: T?) {
        mainHandler.post {
            if (done) return@post
            done = true
            value = result
            val list = ArrayList(callbacks)
            callbacks.clear()
            list.forEach { it(result) }
        }
    }

    /** Calls [callback] with the result (null on failure) once it is there. */
    fun whenDone(callback: (T?) -> Unit) {
        mainHandler.post {
            if (done) callback(value) else callbacks.add(callback)
        }
    }

    /** A result made from this one by [transform], run off the main thread. */
    fun <R> transform(transform: (T?) -> R?): PendingResult<R> {
        val next = PendingResult<R>()
        whenDone { v -> Thread { next.complete(try { transform(v) } catch (e: Exception) { null }) }.start() }
        return next
    }
}

/** What takePicture() returns. */
class PhotoResult internal constructor(internal val photo: PendingResult<Photo>) {

    /** The photo decoded to a Bitmap of the size [sizeTransformer] gives for the picture's size. */
    fun toBitmap(sizeTransformer: (Resolution) -> Resolution = { it }): PendingResult<BitmapPhoto> =
        photo.transform { p ->
            if (p == null || p.encodedImage.isEmpty()) return@transform null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(p.encodedImage, 0, p.encodedImage.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@transform null
            val target = sizeTransformer(Resolution(bounds.outWidth, bounds.outHeight))
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= target.width && bounds.outHeight / (sample * 2) >= target.height) sample *= 2
            val decoded = BitmapFactory.decodeByteArray(p.encodedImage, 0, p.encodedImage.size,
                BitmapFactory.Options().apply { inSampleSize = sample }) ?: return@transform null
            val bitmap = if (decoded.width != target.width || decoded.height != target.height)
                Bitmap.createScaledBitmap(decoded, target.width, target.height, true) else decoded
            BitmapPhoto(bitmap, p.rotationDegrees)
        }

    /** The JPEG as it came from the camera. */
    fun toPendingResult(): PendingResult<Photo> = photo

    /** Writes the JPEG to [file]; the result is Unit on success, null on failure. */
    fun saveToFile(file: File): PendingResult<Unit> = photo.transform { p ->
        if (p == null || p.encodedImage.isEmpty()) return@transform null
        FileOutputStream(file).use { it.write(p.encodedImage) }
        Unit
    }
}
