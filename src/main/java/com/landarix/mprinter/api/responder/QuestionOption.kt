/*
 * Option of a question that Gson fills in. All four fields are nullable Strings, including
 * sortIndex.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class QuestionOption : Serializable {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("questionId")
    var questionId: String? = null

    @SerializedName("questionOption")
    var questionOption: String? = null

    @SerializedName("sortIndex")
    var sortIndex: String? = null
}
