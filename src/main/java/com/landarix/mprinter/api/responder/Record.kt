/*
 * Holds one question record as its JSON arrives, mapped by Gson, and as Java serialization writes
 * it whole, so every nested type it holds must also be serializable.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only subject, stage, collection flag, property list and webViewHeight can change after
 * construction. The original image URL is read from the JSON key named in its annotation, not from
 * the property name.
 */
data class Record(
    val questionId: String,
    var subjectId: String,
    var subject: String,
    var stageId: String,
    var stageName: String,
    val cateId: Long,
    val content: String,
    val label: String,
    val analyse: String,
    val discuss: String,
    val options: ArrayList<QuestionOption>,
    val fixImgUrl: String,
    @SerializedName(value = "oriainalImgUrl")
    val originalImgUrl: String,
    var isCollection: Boolean,
    val isPrint: Boolean,
    val deletable: Boolean,
    var propertyValueList: ArrayList<String>,
    val year: String,
    val createDatetime: String,
    val points: ArrayList<QuestionPoint>,
    val realCount: Int,
    val degreeStartNumber: Int,
    val isRight: Int,
    val id: String,
    val updateDatetime: String,

    var webViewHeight: Float? = null,
) : Serializable {
    data class Option(val questionOption: String) : Serializable

    data class Point(val name: String) : Serializable

}
