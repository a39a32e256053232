/*
 * Holds a paged response whose JSON "data" array Gson maps into question records, each with its
 * subject, content, points, options, counters and difficulty, plus two mutable fields for
 * favourite state and a view height.
 */
package com.landarix.mprinter.api.responder

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SubjectInfoBean(
    val status: Int,
    val logId: Long,
    val message: String,
    @SerializedName("data") val dataList: ArrayList<Data>,
    val pageNum: Int,
    val pageSize: Int,
    val totalNum: Int,
    val showPage: Int,
    val hasNextPage: Boolean,
) {
    /**
     * Only Data is Serializable, so serialising a question also requires its point and option
     * elements to be Serializable.
     */
    data class Data(
        val questionId: String,
        val subjectId: Int,
        val subject: String,
        val cateId: Int,
        val content: String,
        val label: String,
        val labelReportId: String,
        val seq: Int,
        val points: ArrayList<QuestionPoint>,
        val options: ArrayList<QuestionOption>,
        val viewCount: Int,
        val downCount: Int,
        val realCount: Int,
        val paperCount: Int,
        val favTime: Int,
        val score: Int,
        val degree: Float,
        val degreeStartNumber: Int,
        var isCollection: Boolean,
        var webViewHeight:Float? = null,
    ):Serializable
}
