/*
 * Shows a modal dialog for picking an education stage from a wrapping flexbox list, and plays an
 * exit animation before it closes. setEducationStageList feeds the adapter. Item clicks write the
 * shared companion mCurrGrade, and the adapter reads it to highlight a row. Confirm hands
 * mCurrGrade to the confirm listener, while the cancel button hands over a fixed stage. Back-press
 * and the fallback paths run the modal-out animation, whose end callback calls Dialog's own cancel
 * or dismiss depending on mCloseFromCancel.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.Button
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.EducationStage
import com.landarix.mprinter.utils.OptAnimationLoader
import kotlinx.android.synthetic.main.select_grade_dialog.*

class SelectGradeDialog(context: Context) : Dialog(context, R.style.Dialog_Alert_Theme), View.OnClickListener {

    // Created in initView during onCreate and null before that, so setEducationStageList called
    // before the dialog is shown only stores the list.
    private var mAdapter: Adapter? = null
    // Both animations run on the window's content view; if the window is null this stays null and
    // dismissWithAnimation does nothing.
    private var mDialogView: View? = null

    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null
    // Written by dismissWithAnimation and read when the exit animation ends, to choose between
    // Dialog.cancel and Dialog.dismiss.
    private var mCloseFromCancel: Boolean = false
    companion object {
        const val GRADE_ELEMENTARY = 1
        const val GRADE_JUNIOR = 2
        const val GRADE_SENIOR = 3
        /**
         * Kept in the companion so every dialog instance and the nested Adapter share one
         * selection; rows are matched to it by stageId.
         */
        var mCurrGrade:EducationStage = EducationStage(1,"小学",true)
    }

    private var mCancelClickListener: OnSelectGradeClickListener? = null
    private var mConfirmClickListener: OnSelectGradeClickListener? = null
    private var mEducationStageList: ArrayList<EducationStage> = ArrayList()


    init {
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        // The casts require both anim resources to have a set as their root element.
        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.modal_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.modal_out) as AnimationSet
        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // The view is hidden before closing, so a later onStart has to make it visible
                // again.
                mDialogView!!.visibility = View.GONE
                // Close the dialog only after the exit animation has finished
                mDialogView!!.post({
                    if (mCloseFromCancel) {
                        // Calling the superclass directly bypasses the override of cancel, which
                        // would otherwise start the exit animation again and loop.
                        super@SelectGradeDialog.cancel()
                    } else {
                        super@SelectGradeDialog.dismiss()
                    }
                })
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_grade_dialog)
        val w = this.window
        if (w != null) {
            mDialogView = w.decorView.findViewById(android.R.id.content)
        }
        // initView must run first, because initListener attaches to the adapter it creates; in the
        // other order the safe call would skip the listener.
        initView()
        initListener()
        findViewById<TextView>(R.id.iv_elementary).setOnClickListener(this)
        findViewById<TextView>(R.id.iv_senior).setOnClickListener(this)
        findViewById<TextView>(R.id.iv_junior).setOnClickListener(this)
        findViewById<Button>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
    }

    fun initView() {
        mAdapter = Adapter(mEducationStageList)
        val flexboxLayoutMg =
            FlexboxLayoutManager(context).apply {
                flexWrap = FlexWrap.WRAP
                flexDirection = FlexDirection.ROW

                alignItems = AlignItems.CENTER
                justifyContent = JustifyContent.FLEX_START
            }
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = flexboxLayoutMg

    }

    private fun initListener() {
        mAdapter?.setOnItemClickListener { adapter, view, i ->
            run {
                // notifyDataSetChanged rebinds every row, so convert moves the highlight from the
                // old stage to the clicked one.
                mCurrGrade = adapter.data[i] as EducationStage
                adapter.notifyDataSetChanged()
            }
        }
    }


    override fun onStart() {
        // Undoes the GONE set at the end of a previous exit animation, so a dialog shown again
        // becomes visible.
        mDialogView!!.visibility = View.VISIBLE
        mDialogView!!.startAnimation(mModalInAnim)
    }



    // Writes the companion value, so the change is seen by every instance.
    fun setCurrentGrade(currGrade: EducationStage): SelectGradeDialog {
        mCurrGrade = currGrade
        return this
    }

    fun setCancelClickListener(listener: OnSelectGradeClickListener) : SelectGradeDialog{
        mCancelClickListener = listener
        return this
    }
    fun setConfirmClickListener(listener: OnSelectGradeClickListener) : SelectGradeDialog{
        mConfirmClickListener = listener
        return this
    }

    fun getEducationStageList():ArrayList<EducationStage>{
        return mEducationStageList
    }

    // The argument must really be an ArrayList, because it is cast. If the adapter already exists,
    // setNewData refreshes the rows.
    fun setEducationStageList(list: List<EducationStage>):SelectGradeDialog {
        this.mEducationStageList = list as ArrayList<EducationStage>
        mAdapter?.setNewData(this.mEducationStageList)
        return this
    }

    // Back-press cancels go through the exit animation first; touches outside never cancel,
    // because of the flag set in init.
    override fun cancel() {
        dismissWithAnimation(true)
    }

    private fun dismissWithAnimation(fromCancel: Boolean) {
        mCloseFromCancel = fromCancel
        if (mDialogView != null) {
            mDialogView!!.startAnimation(mModalOutAnim)
        }
    }

    private fun dismissWithAnimation() {
        dismissWithAnimation(false)
    }



    // Nested rather than inner, so it holds no dialog reference and reads the selection from the
    // companion.
    class Adapter(var dataList: List<EducationStage>) : BaseQuickAdapter<EducationStage, BaseViewHolder>(R.layout.item_flow_education_stage_text, dataList) {
        override fun convert(helper: BaseViewHolder?, item: EducationStage?) {
            helper?.run {
                setText(R.id.tv_title, item?.stageName)


                // A null item falls through to the unselected frame.
                if (item != null && item.stageId == mCurrGrade.stageId) {
                    setBackgroundRes(R.id.tv_title,R.mipmap.selected_frame)
                } else {
                    setBackgroundRes(R.id.tv_title,R.drawable.bg_grade_frame)
                }
                val layoutParams = getView<TextView>(R.id.tv_title).layoutParams
                if (layoutParams is FlexboxLayoutManager.LayoutParams) {
                    // A flexGrow of 1 stretches the items so they fill each wrapped row.
                    layoutParams.flexGrow = 1.0f;
                }
            }
        }
    }

    // The three fixed stage views only swap backgrounds and leave mCurrGrade unchanged.
    override fun onClick(v: View?) {
        v?.run{
            when(v.id){

                R.id.iv_elementary -> {
                    closeAll()
                    v.background =v.resources.getDrawable(R.mipmap.selected_frame)
                }
                R.id.iv_junior -> {
                    closeAll()
                    v.background = v.resources.getDrawable(R.mipmap.selected_frame)
                }
                R.id.iv_senior -> {
                    closeAll()
                    v.background = v.resources.getDrawable(R.mipmap.selected_frame)
                }

                R.id.btn_cancel -> {
                    if (mCancelClickListener != null) {
                        // The listener gets closeFromCancel=true and a new stage with id 1 rather
                        // than the selection. Because no dismiss follows, the listener must close
                        // the dialog itself.
                        mCancelClickListener!!.onClick(this@SelectGradeDialog, true, EducationStage(1,"小学",true))
                    } else {
                        dismissWithAnimation()
                    }
                }
                R.id.btn_confirm -> {
                    if (mConfirmClickListener != null) {
                        // The same applies here: the listener receives the current shared
                        // selection and must close the dialog.
                        mConfirmClickListener!!.onClick(this@SelectGradeDialog, false, mCurrGrade)
                    } else {
                        dismissWithAnimation()
                    }
                }
            }
        }

    }

    // Resets all three fixed views to the unselected frame before the clicked one is marked.
    private fun closeAll() {
        findViewById<TextView>(R.id.iv_elementary)?.let {
            it.background = it.resources.getDrawable(R.drawable.bg_grade_frame)
        }
        findViewById<TextView>(R.id.iv_junior)?.let {
            it.background = it.resources.getDrawable(R.drawable.bg_grade_frame)
        }
        findViewById<TextView>(R.id.iv_senior)?.let {
            it.background = it.resources.getDrawable(R.drawable.bg_grade_frame)
        }
    }
    // One callback serves both buttons; closeFromCancel tells the two apart.
    interface OnSelectGradeClickListener {
        fun onClick(dialog: SelectGradeDialog, closeFromCancel: Boolean, selectGrade: EducationStage)
    }
}
