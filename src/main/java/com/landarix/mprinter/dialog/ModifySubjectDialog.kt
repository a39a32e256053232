/*
 * Full-screen picker where the user chooses a period from mData in a four-column grid, then one of
 * that period's subjects in a paged grid whose page count and position drive a page indicator. The
 * period adapter's selectedId indexes mData, and subjectList records, per period index, the chosen
 * subject position or -1. Picking a period reloads the subject grid from that period's subjects,
 * and confirming passes the stage and subject to the listener. A subject created through
 * AddSubjectDialog is appended both to the period's data and to the grid.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.Toast

import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.StateInfo
import com.landarix.mprinter.api.responder.Subject
import com.landarix.mprinter.api.responder.SubjectIcon
import com.landarix.mprinter.dialog.subject.AddSubjectDialog
import com.landarix.mprinter.dialog.subject.PageIndicator
import com.landarix.mprinter.dialog.subject.adapter.SubjectAdapter
import com.landarix.mprinter.widget.layoutmanager.PagerGridLayoutManager
import com.landarix.mprinter.widget.layoutmanager.PagerGridSnapHelper

/**
 * The subjects lists inside mData are changed in place by getSubjects and by added subjects.
 */
class ModifySubjectDialog(context: Context, internal val mData: List<StateInfo>,
                          internal val mIconList: List<SubjectIcon>) :
        Dialog(context, R.style.dialog_full_screen) {

    private var mIvCancel: ImageView? = null
    private var mIvConfirm: ImageView? = null
    private var mRvPeriod: RecyclerView? = null
    internal var mAdapterPeriod: SubjectAdapter? = null
    private var mRvSubject: RecyclerView? = null
    internal var mAdapterSubject: SubjectAdapter? = null
    private var mPageIndicator: PageIndicator? = null
    /**
     * Index into mData of the period whose slot in subjectList receives subject picks.
     */
    private var currentGradle: Int = 0
    /**
     * Eleven slots indexed by period position, where -1 means no subject chosen for that period.
     */
    private var subjectList: MutableList<Int> = mutableListOf(-1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1)


    private var mOnClickEventListener: OnClickEventListener? = null

    init {
        setContentView(R.layout.ques_dialog_modify_subject)
        initView()
        initEvent()
    }

    /**
     * Rebuilt on each read from mData's stateName values in the same order, so list positions
     * match mData indices; a null stateName throws.
     */
    private val period: List<String>
        get() {
            val list = ArrayList<String>()
            for (data in mData) {
                list.add(data.stateName!!)
            }
            return list
        }

    private fun initView() {
        mIvCancel = findViewById(R.id.iv_cancel)
        mIvConfirm = findViewById(R.id.iv_confirm)
        mRvPeriod = findViewById(R.id.rv_period)
        mRvSubject = findViewById(R.id.rv_subject)
        mPageIndicator = findViewById(R.id.page_indicator)
    }

    private fun initEvent() {
        initClick()
        initPeriod()
        initSubject()
    }

    private fun initClick() {
        mIvCancel!!.setOnClickListener {
            if (isShowing) {
                dismiss()
            }
        }

        mIvConfirm!!.setOnClickListener {
            // With no subject selected, a toast is shown and the dialog stays open. Otherwise the
            // dialog is dismissed first, then the listener gets stageId as a Long, stateName only
            // when isK12 is true and an empty string otherwise, and the subject at the selected
            // index. The listener must be set before confirming.
            val info = mData[mAdapterPeriod!!.selectedId]
            val selectSubject = mAdapterSubject!!.selectedId
            if (selectSubject < 0) {
                Toast.makeText(context, "请选择科目", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (isShowing) {
                dismiss()
            }
            val subject = info.subjects!![selectSubject]
            mOnClickEventListener!!.onConfirm(info.stageId!!.toLong(),
                    if (info.isK12!!) info.stateName!! else "",
                    subject.subjectId, subject.name!!)
        }
    }

    fun getCurrentGradle(): Int {
        return currentGradle
    }

    fun setCurrentGradle(currentGradle: Int) {
        this.currentGradle = currentGradle
    }

    fun getSubjectList(): MutableList<Int> {
        return subjectList
    }

    fun setSubjectList(subjectList: MutableList<Int>) {
        this.subjectList = subjectList
    }

    private fun initPeriod() {
        mAdapterPeriod = object : SubjectAdapter(context) {
            // Switching period restores that period's remembered subject index, or -1, as the grid
            // selection before reloading the grid.
            override fun onItemClick(position: Int) {
                setCurrentGradle(position)
                mAdapterSubject!!.selectedId = subjectList[position]
                mAdapterSubject!!.update(getSubjects(position), !mData[position].isK12!!)
            }
        }
        mAdapterPeriod!!.update(period)
        mRvPeriod!!.layoutManager = GridLayoutManager(context, 4)
        mRvPeriod!!.adapter = mAdapterPeriod
    }

    private fun initSubject() {
        mAdapterSubject = object : SubjectAdapter(context) {
            override fun onItemClick(position: Int) {
                super.onItemClick(position)
                // Only the current period keeps a choice: every slot is cleared, then the current
                // one is set. For example, position 2 picked under period 1 gives [-1, 2, -1,
                // ...].
                for (index in 0 until getSubjectList().size) {
                    getSubjectList()[index] = -1
                }
                getSubjectList()[getCurrentGradle()] = position
            }

            // Opens AddSubjectDialog with all icon URLs and the stage id of the selected period.
            override fun onAdd() {
                val list = ArrayList<String>()
                for (icon in mIconList) {
                    list.add(icon.url!!)
                }
                AddSubjectDialog(this@ModifySubjectDialog.context, list,
                        mData[mAdapterPeriod!!.selectedId].stageId!!.toLong()).apply {
                    setOnClickEventListener(object : AddSubjectDialog.OnClickEventListener {
                        override fun onSuccess(subjectID: Long, subjectName: String) {
                            // The new subject is added to the period's data so a later confirm can
                            // index it, and to the grid through post, so the adapter change runs
                            // on a later main-thread pass.
                            mData[mAdapterPeriod!!.selectedId].subjects!!.apply {
                                add(Subject(subjectID, subjectName, "", "0", ""))
                                mRvPeriod!!.post {
                                    mAdapterSubject!!.add(subjectName)
                                }
                            }
                        }

                        override fun onCancel() {

                        }

                        override fun onFailed() {

                        }
                    })
                    show()
                }
            }
        }
        mRvSubject!!.adapter = mAdapterSubject
        // 3 rows, 4 columns, orientation 1
        val pagerGridLayoutManager = PagerGridLayoutManager(3, 4, 1)

        val helper = PagerGridSnapHelper()
        helper.attachToRecyclerView(mRvSubject)

        //设置页码监听
        pagerGridLayoutManager.setPageListener(object : PagerGridLayoutManager.PageListener {
            override fun onPageSizeChanged(pageSize: Int) {
                mPageIndicator!!.setPageSize(pageSize)
            }

            override fun onPageSelect(pageIndex: Int) {
                mPageIndicator!!.setSelectedPage(pageIndex)
            }
        })
        mRvSubject!!.layoutManager = pagerGridLayoutManager
        // The grid starts on period 0, so mData must not be empty.
        mAdapterSubject!!.update(getSubjects(0), !mData[0].isK12!!)
    }

    /**
     * Leaves subjectList unchanged; call setSelectedSubject afterwards to record a subject for
     * this period.
     */
    fun setSelectedPeriod(index: Int) {
        currentGradle = index
        mAdapterPeriod!!.selectedId = index
        mAdapterSubject!!.update(getSubjects(index), !mData[index].isK12!!)
    }

    fun setSelectedSubject(index: Int) {
        // Writes into the current period's slot, so it belongs after setSelectedPeriod.
        subjectList[currentGradle] = index
        mAdapterSubject!!.selectedId = index
    }

    fun setOnClickEventListener(listener: OnClickEventListener) {
        mOnClickEventListener = listener
    }

    /**
     * Returns the names of that period's subjects in order. When subjects is null, it installs an
     * empty list on mData, so later added subjects have a list to join, and it returns an empty
     * result.
     */
    private fun getSubjects(position: Int): List<String> {
        val subjects = mData[position].subjects
        val subjectList = ArrayList<String?>()
        if (subjects != null) {
            for (subject in subjects) {
                subjectList.add(subject.name)
            }
        } else {
            mData[position].subjects = ArrayList()
        }
        // The cast only changes the declared nullability, so a null name stays in the returned
        // list.
        @Suppress("UNCHECKED_CAST")
        return subjectList as List<String>
    }

    interface OnClickEventListener {
        /**
         * Called from the confirm button with the values described there.
         */
        fun onConfirm(stateId: Long, stateName: String, subId: Long, subName: String)

        fun onCancel()
    }
}
