/*
 * Holds one area record parsed by Gson: the JSON key "code" fills codeAreaName, while "areaCode"
 * fills codeArea.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

data class Area (
    @SerializedName("code")
    var codeAreaName : String? = "",
    @SerializedName("areaCode")
    var codeArea : String? = "",
    @SerializedName("country")
    var country: String? = "",
)
