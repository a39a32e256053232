/*
 * Applies a successful current-education-info result by showing the content container, hiding the
 * empty layout, storing the stage as the activity's currGrade and requesting that grade's subject
 * list.
 */
package com.landarix.mprinter.ui.encyclopedia

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.EducationInfo
import com.landarix.mprinter.api.responder.EducationStage
import com.landarix.mprinter.api.responder.Result

internal class CurrentEduInfoSuccessHandler(private val loader: CurrentEduInfoLoader, private val result: Result<EducationInfo>) {
    fun handle() {
        loader.activity.findViewById<FrameLayout>(R.id.container).visibility = View.VISIBLE
        loader.activity.findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.GONE

        // A null stageId falls back to 3 and a null stageName to "高中", so a sparse response still
        // yields a usable grade.
        val grade = EducationStage(((result.data as EducationInfo).stageId?: 3).toInt(), (result.data as EducationInfo).stageName?: "高中", true)
        loader.activity.currGrade = grade
        loader.activity.getSubjectList(loader.activity.currGrade!!)
    }
}
