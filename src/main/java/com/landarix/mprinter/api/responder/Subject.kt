/*
 * Serializable subject entry carrying IDs, names and a URL.
 */
package com.landarix.mprinter.api.responder

import java.io.Serializable

data class Subject(
    val subjectId: Long,
    val name: String,
    val enName: String,
    val stageId: String,
    val url: String
) : Serializable {
    /**
     * Declared in the body, so these are left out of equals, hashCode and copy.
     */
    var isChecked: Boolean? = null
    var userQuestionCount: Int? = null
}
