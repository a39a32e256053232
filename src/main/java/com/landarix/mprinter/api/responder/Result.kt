/*
 * Generic response wrapper mapped by Gson, holding a status code, the JSON "message" text and
 * optional data.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

data class Result<T>(
        val status: Int,
        @SerializedName("message")
        val msg: String,
        val data: T? = null
) {
    /**
     * Named integer codes for the status field.
     */
    companion object {
        val SUCCESS = 2000

        val USER_NOT_EXIST = 5027

        val TOKEN_ERROR = 5012

        val ATTRIBUTE_ALREADY_EXISTS = 5003

        val SERVER_EXCEPTION = 5010

        val RECOGNITION_FAILURE = 5033

        val REQUEST_LIMIT = 5035
    }
}
