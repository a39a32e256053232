/*
 * Serializable answer record. Unlike in Question, cateId is a String here and every field is
 * non-null.
 */
package com.landarix.mprinter.api.responder

import java.io.Serializable

data class QuestionAnswer(
    var id: Int,
    var questionId: String,
    var answer: String,
    var sortIndex: Int,
    var cateId: String,
    var subjectId: String
) : Serializable
