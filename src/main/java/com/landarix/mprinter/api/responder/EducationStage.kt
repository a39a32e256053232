/*
 * Stage record whose id, name and K12 flag alone drive data-class equality and copy; subjects and
 * question count are mutable extras outside it.
 */
package com.landarix.mprinter.api.responder

import java.io.Serializable

data class EducationStage(
        val stageId: Int,
        val stageName: String,
        val isK12: Boolean
) : Serializable {

    var subjects: List<Subject>? = null

    var userQuestionCount: Int? = null
}
