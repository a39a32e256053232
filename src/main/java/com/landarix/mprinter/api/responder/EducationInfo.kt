/*
 * Gson-mapped, serializable pair of a school stage and a subject, each given as id and name.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class EducationInfo : Serializable {

    /**
     * Each field stays null when the JSON lacks its key.
     */
    @SerializedName("stageId") var stageId: Long? = null
    @SerializedName("stageName") var stageName: String? = null
    @SerializedName("subjectId") var subjectId: Long? = null
    @SerializedName("subjectName") var subjectName: String? = null

}
