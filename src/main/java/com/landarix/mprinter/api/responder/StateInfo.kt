/*
 * Serializable, Gson-mapped stage record with its subject list; every field stays null when its
 * JSON key is absent.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class StateInfo: Serializable {

    @SerializedName("stageId")
    var stageId: Long? = null
    @SerializedName("stageName")
    var stateName: String? = null
    @SerializedName("isK12")
    var isK12: Boolean? = null
    @SerializedName("subjects")
    var subjects: MutableList<Subject>? = null
}
