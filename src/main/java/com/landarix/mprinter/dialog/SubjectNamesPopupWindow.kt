/*
 * Shows subjects as a four-column grid in a popup and reports the tapped one through the
 * onItemClick callback. The list comes from a live database query observed against the given
 * lifecycle owner. Each time the query emits, the whole list is rebuilt: a leading "all" entry is
 * added and the subject named Other is left out. The popup slides down from above when shown and
 * back up when dismissed.
 */
package com.landarix.mprinter.dialog

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Subject

import razerdp.basepopup.BasePopupWindow

class SubjectNamesPopupWindow(
        context: Context,
        private val lifecycle: LifecycleOwner,
        private var onItemClick: ((Subject) -> Unit)
) : BasePopupWindow(context) {
    private lateinit var adapter: SubjectNameAdapter

    init {
        // The recycler view is looked up in the layout that onCreateContentView supplies.
        val rv = contentView.findViewById<RecyclerView>(R.id.rv_subjectnames)
        adapter = SubjectNameAdapter(ArrayList())
        rv.adapter = adapter
        rv.layoutManager = GridLayoutManager(context, 4)
        // This is a child-click listener, so only taps on the name text view reach it, because
        // convert registers that view. The position indexes the adapter's current list, so
        // position 0 is the synthetic "all" subject.
        adapter.onItemChildClickListener =
                BaseQuickAdapter.OnItemChildClickListener { clickedAdapter, _, position -> onItemClick.invoke((clickedAdapter.getItem(position) as Subject)) }
        val db = AppDatabase.getInstance(context)
        // Each emission replaces the adapter's data in full, and updates follow the owner's
        // lifecycle. If the data is null, only the "all" entry is shown.
        db.subjectDao().all.observe(lifecycle, Observer { data ->
                    // The "all subjects" entry comes first; the "Other" subject is left out
                    val newData = ArrayList<Subject>()
                    val subjectAll = context.resources.getString(R.string.subject_all)
                    // This entry is built here rather than read from the database, so every other
                    // field keeps its constructor default.
                    newData.add(Subject(name = subjectAll))
                    data?.forEach {
                        // The comparison ignores case, so "other" and "OTHER" are skipped as well.
                        if (!it.name.equals("Other", true)) {
                            newData.add(it)
                        }
                    }
                    adapter.setNewData(newData)
                })
        // Touching outside does not close the popup; it has to be dismissed in code.
        setAllowDismissWhenTouchOutside(false)
        setAllowInterceptTouchEvent(false)
        setAlignBackground(true)
    }

    class SubjectNameAdapter(data: MutableList<Subject>) :
            BaseQuickAdapter<Subject, BaseViewHolder>(R.layout.item_subject_name, data) {
        /**
         * Registering the child click here is what makes the tap on tv_subjectname reach the
         * listener set in init.
         */
        override fun convert(helper: BaseViewHolder, item: Subject) {
            (helper.getView<View>(R.id.tv_subjectname) as TextView).text = item.name
            helper.addOnClickListener(R.id.tv_subjectname)
        }
    }

    override fun onCreateContentView(): View {
        return createPopupById(R.layout.dialog_subject_list)
    }

    override fun onCreateShowAnimation(): Animation {
        // The popup starts 350 dp above its resting place and moves down to it over 450 ms. A
        // tension of 1 lets it pass its place slightly before settling.
        return TranslateAnimation(0f, 0f, -ConvertUtils.dp2px(350f).toFloat(), 0f).apply {
            duration = 450
            interpolator = OvershootInterpolator(1f)
        }
    }

    override fun onCreateDismissAnimation(): Animation {
        // This mirrors the show animation, moving from rest to 350 dp above over 450 ms with its
        // own interpolator tension.
        return TranslateAnimation(0f, 0f, 0f, -ConvertUtils.dp2px(350f).toFloat()).apply {
            duration = 450
            interpolator = OvershootInterpolator(-4f)
        }
    }

}
