package com.landarix.mprinter.api.responder

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * JSON keys typefaceId, typefaceName and typefaceUrl fill the material fields, so renaming these
 * properties keeps the wire format. Serializable, because the downloaded fonts are cached as a
 * list through CacheDoubleUtils.
 */
data class FontMaterial(@SerializedName("typefaceId") var materialId: String? = null,
                             @SerializedName("typefaceName") var materialName: String? = null,
                             @SerializedName("typefaceUrl") var materialUrl: String? = null,
                             @Expose var materialPath: String = "",
                             @Expose var isSelected: Boolean = false) : Serializable
