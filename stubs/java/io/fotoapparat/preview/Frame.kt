// Stand-in for Fotoapparat (io.fotoapparat): one preview frame (NV21 bytes) for a frame processor.
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)
