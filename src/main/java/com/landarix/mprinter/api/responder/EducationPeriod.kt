/*
 * Gson-mapped, serializable stage entry with a K12 flag, stage id and name, all nullable.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class EducationPeriod : Serializable {
    @SerializedName("isK12")
    var isK12: Boolean? = null

    @SerializedName("stageId")
    var stageId: Int? = null

    @SerializedName("stateName")
    var stateName: String? = null

}
