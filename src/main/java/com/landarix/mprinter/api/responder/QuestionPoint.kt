/*
 * Knowledge point that Gson fills in and that nests through children, forming a tree of any depth.
 * A node's children stays null rather than empty when its JSON key is absent, so walkers must
 * check for null.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class QuestionPoint : Serializable {
    @SerializedName("id")
    var id: String? = null

    @SerializedName("subjectId")
    var subjectId: String? = null

    @SerializedName("no")
    var no: String? = null

    @SerializedName("parentNo")
    var parentNo: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("desc")
    var desc: String? = null

    @SerializedName("pointDesc")
    var pointDesc: String? = null

    @SerializedName("children")
    var children: ArrayList<QuestionPoint>? = null
}
