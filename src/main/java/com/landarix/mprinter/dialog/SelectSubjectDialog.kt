/*
 * Shows a wheel picker of subjects read from the app database and passes the picked Subject to
 * onConfirm. The layout is set in init, so the views can be found right away. The subject list is
 * observed as LiveData under the supplied lifecycleOwner, and the wheel is refilled on every
 * change. Subjects named "Other" are left out.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.content.Context
import android.text.TextUtils
import android.widget.TextView

import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Subject
import com.landarix.mprinter.widget.textview.FontTextView
import com.zyyoona7.wheel.IWheelEntity
import com.zyyoona7.wheel.WheelView

class SelectSubjectDialog(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    title:String? = null,
    private val onConfirm: (Subject) -> Unit
) :
    Dialog(context, R.style.Dialog_Alert_Theme) {

    init {

        setContentView(R.layout.dialog_selectsubject)
        // Updates follow the supplied owner's lifecycle, not the dialog's, so they keep arriving
        // while the dialog is hidden.
        AppDatabase.getInstance(context).subjectDao()
            .getAll(context.resources.getString(R.string.subject_other)).observe(this.lifecycleOwner,
                object : Observer<List<Subject>> {
                    override fun onChanged(subjects: List<Subject>?) {
                        val listSubject = ArrayList<SubjectEntity>()
                        subjects?.forEach {
                            // The comparison ignores case, so "other" and "OTHER" are dropped too.
                            if (!it.name.equals("Other",true))
                                listSubject.add(SubjectEntity(it));
                        }
                        this@SelectSubjectDialog.findViewById<WheelView<SubjectEntity>>(R.id.wheelview_subject)
                            .setData(listSubject);
                    }
                })

        findViewById<FontTextView>(R.id.tv_cancel).setOnClickListener { this.dismiss() }
        findViewById<FontTextView>(R.id.tv_confirm).setOnClickListener {
            // With no selected item, onConfirm is skipped but the dialog still closes.
            this@SelectSubjectDialog.findViewById<WheelView<SubjectEntity>>(R.id.wheelview_subject).selectedItemData?.let {
                onConfirm.invoke(it.enitty)
            }
            this.dismiss()
        }
        // A null or empty title keeps the layout's own text.
        if (!TextUtils.isEmpty(title)){
            findViewById<TextView>(R.id.title_tv).text = title
        }
    }

    /**
     * Wraps a Subject so the wheel shows its name.
     */
    inner class SubjectEntity(val enitty: Subject) : IWheelEntity {
        override fun getWheelText(): String {
            return enitty.name
        }
    }
}
