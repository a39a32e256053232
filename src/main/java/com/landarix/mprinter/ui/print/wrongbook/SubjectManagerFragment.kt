/*
 * Shows the saved subjects returned by an observed query with the argument "Other" in a
 * four-column grid, and lets the user select and delete them. The fragment and its inner adapter
 * share the showCheckBox flag. Toggling selection mode flips that flag and rebinds every row so
 * the checkboxes appear or hide. Deleting moves each chosen subject's wrong-book entries to the
 * "other" subject on an IO coroutine, then removes the subjects. It also sets RESULT_OK so the
 * caller knows data changed.
 */
package com.landarix.mprinter.ui.print.wrongbook

import android.app.Activity
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Subject
import com.landarix.mprinter.data.entity.WrongBook
import com.landarix.mprinter.dialog.WarningDialog
import com.landarix.mprinter.ui.BaseFragment

import kotlinx.android.synthetic.main.fragment_subject_manager.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubjectManagerFragment : BaseFragment() {
    private lateinit var adapter: SubjectManagerAdapter
    /**
     * The adapter reads this on every bind, so each change must be followed by
     * notifyDataSetChanged for the rows to show it.
     */
    var showCheckBox = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_subject_manager, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_title.setText(R.string.subject_setting)//标题
        recyclerview.layoutManager = GridLayoutManager(context!!, 4)
        adapter = SubjectManagerAdapter(ArrayList<Subject>())
        recyclerview.adapter = adapter
        // Each emission of the observed query replaces the adapter's whole list, for example after
        // the delete below removes rows.
        AppDatabase.getInstance(context!!).subjectDao().getAll("Other").observe(this, Observer {
            adapter.setNewData(it)
        })

        iv_back.setOnClickListener { finish() }
        iv_delete.setOnClickListener {
            val studentPositions = ArrayList<Subject>()
            val wrongBooks = ArrayList<WrongBook>()
            // Only subjects whose isSelected flag was set by the adapter's checkbox or name clicks
            // are collected.
            adapter.data.forEach {
                if (it.isSelected)
                    studentPositions.add(it)
            }
            if (studentPositions.isEmpty())//没有选中的科目
                ToastUtils.showLong(resources.getString(R.string.select_the_text_you_want_to_delete))
            else WarningDialog(context!!, getString(R.string.make_sure_subject)
            , {
                // The result is set before the background work starts, so it is already OK before
                // any update has run.
                setResult(Activity.RESULT_OK);//通知数据有删除
                // The string is read before launching, so the IO block captures only a plain
                // value.
                val SUBJECT_OTHER: String = resources.getString(R.string.subject_other)
                GlobalScope.launch(Dispatchers.IO) {
                    studentPositions.forEach {
                        val detailInfoBeans =
                            AppDatabase.getInstance().wrongBookDao().getSubjectByName(it.name)
                        if (!detailInfoBeans.isEmpty()) {
                            detailInfoBeans.forEach {
                                // When SUBJECT_OTHER_ID is null, the entries keep their old
                                // subject but are still collected and written back unchanged.
                                AppDatabase.SUBJECT_OTHER_ID?.let { otherId ->
                                    it.subjectId = otherId.toLong()
                                    it.name = SUBJECT_OTHER
                                }
                            }
                            wrongBooks.addAll(detailInfoBeans)
                        }
                    }
                    // Entries are reassigned before their old subjects are deleted. For example,
                    // two selected subjects with 3 and 0 entries give one update of 3 rows and
                    // then a delete of 2 subjects.
                    AppDatabase.getInstance().wrongBookDao().update(wrongBooks)
                    AppDatabase.getInstance().subjectDao().delete(studentPositions)
                }
            }).show()
        }
        tv_selected.setOnClickListener {
            // The count query runs off the main thread, and the view changes switch back to Main.
            launchOnIO {
                if (AppDatabase.getInstance(context!!).subjectDao()
                        .getCount("Other") > 0
                ) {
                    withContext(Dispatchers.Main) {
                        showCheckBox = !showCheckBox//CheckBox点击取反
                        adapter.notifyDataSetChanged()
                        if (showCheckBox)
                            tv_selected.text = resources.getString(R.string.select_cancal)
                        else tv_selected.text = resources.getString(R.string.select)
                        iv_delete.visibility = if (showCheckBox) View.VISIBLE else View.GONE
                    }
                } else ToastUtils.showLong(resources.getString(R.string.no_subjects_have_been_saved_yet))
            }
        }
    }

    /**
     * The adapter is inner so that convert can read the fragment's showCheckBox.
     */
    inner class SubjectManagerAdapter(data: List<Subject>) :
        BaseQuickAdapter<Subject, BaseViewHolder>(R.layout.item_subject_name, data) {
        override fun convert(helper: BaseViewHolder, item: Subject) {
            helper.setText(R.id.tv_subjectname, item.name)
            helper.setVisible(R.id.checkBox, showCheckBox)
            val checkBox = helper.getView<CheckBox>(R.id.checkBox)
            checkBox.isChecked = item.isSelected
            // Listeners are set again on each bind, replacing those left by the item previously
            // bound to this holder. Clicking the name toggles the checkbox only in selection mode.
            helper.getView<TextView>(R.id.tv_subjectname).setOnClickListener {
                if (showCheckBox) {//显示CheckBox和不显示时点击要区分开
                    val checkBox = helper.getView<CheckBox>(R.id.checkBox)
                    checkBox.isChecked = !checkBox.isChecked//CheckBox点击取反
                    item.isSelected = checkBox.isChecked
                }
            }
            //CheckBox单独的点击赋值给 Subject
            checkBox.setOnClickListener {
                // By the time the click arrives, the checkbox has already toggled itself, so its
                // new state is copied into the item.
                item.isSelected = checkBox.isChecked
            }
        }
    }
}
