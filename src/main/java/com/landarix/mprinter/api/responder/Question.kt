/*
 * Mutable, Serializable model of one question that Gson fills in, linking a parent question,
 * knowledge points and choice options. Each @SerializedName key equals its property name, so a
 * property can be renamed without changing the JSON key as long as the annotation stays. Every
 * property has a default value, which gives Gson a no-arg constructor to build the object with.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class Question : Serializable {
    companion object {
        const val TYPE_CHOICE = 1
    }

    @SerializedName("questionId")
    var questionId: String? = null

    @SerializedName("subjectId")
    var subjectId: String? = null

    @SerializedName("subject")
    var subject: String? = null

    /**
     * Non-null Int that defaults to 0, so a missing key reads as 0 rather than null.
     */
    @SerializedName("cateId")
    var cateId = 0

    @SerializedName("content")
    var content: String? = null

    @SerializedName("label")
    var label: String? = null

    @SerializedName("labelReportId")
    var labelReportId: String? = null

    @SerializedName("parentId")
    var parentId: String? = null

    @SerializedName("parentContent")
    var parentContent: String? = null

    @SerializedName("method")
    var method: String? = null

    @SerializedName("analyse")
    var analyse: String? = null

    @SerializedName("discuss")
    var discuss: String? = null

    @SerializedName("seq")
    var seq: Int? = null

    /**
     * With element type Any, Gson decides each entry's type itself, building maps, lists, strings
     * or doubles.
     */
    @SerializedName("topics")
    var topics: ArrayList<Any>? = null

    @SerializedName("points")
    var points: ArrayList<QuestionPoint>? = null

    @SerializedName("options")
    var options: ArrayList<QuestionOption>? = null

    @SerializedName("realCount")
    var realCount: Int? = null

    @SerializedName("degreeStartNumber")
    var degreeStartNumber: String? = null

    @SerializedName("stageName")
    var stageName: String? = null

    @SerializedName("oriainalImgUrl")
    var oriainalImgUrl: String? = null

}
