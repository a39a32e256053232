/*
 * Shows a full-screen dialog where the user names a subject and picks one icon from a paged grid,
 * then saves it to the server. The constructor runs initView before initEvent because initEvent
 * uses the views initView finds. On confirm, the name and icon are checked, then a form is posted
 * on an IO coroutine. On success the registered listener gets the saved id and name and the dialog
 * closes; otherwise a toast shows the server message or a network error.
 */
package com.landarix.mprinter.dialog.subject

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.dialog.subject.adapter.SubjectIconAdapter
import com.landarix.mprinter.widget.layoutmanager.PagerGridLayoutManager
import com.landarix.mprinter.widget.layoutmanager.PagerGridSnapHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MultipartBody

/**
 * mIconIndex is the icon selected at start, msubjectId of -1 marks a new subject, and a non-empty
 * mName fills the text field for editing.
 */
class AddSubjectDialog(context: Context, private val mIconList: List<String>, private val mStageID: Long, private val mIconIndex: Int = 0, private val msubjectId:Long=-1, private val mName:String = "") : Dialog(context, R.style.dialog_full_screen) {
    private var mIvConfirm: ImageView? = null
    private var mIvCancel: ImageView? = null
    private var mEtSubject: EditText? = null
    private var mRvSubjectIcon: RecyclerView? = null
    private var mPageIndicator: PageIndicator? = null
    private var mAdapterSubjectIcon: SubjectIconAdapter? = null
    private var mOnClickEventListener: OnClickEventListener? = null


    init {
        setContentView(R.layout.ques_dialog_add_subject)
        initView()
        initEvent()
    }

    private fun initView() {
        mIvConfirm = findViewById(R.id.iv_confirm)
        mIvCancel = findViewById(R.id.iv_cancel)
        mEtSubject = findViewById(R.id.et_subject)
        mRvSubjectIcon = findViewById(R.id.rv_subject_icon)
        mPageIndicator = findViewById(R.id.page_indicator)
        // A filled-in name gets the cursor after its last character and the field takes focus.
        if(mName.isNotEmpty()) {
            mEtSubject!!.setText(mName)
            mEtSubject!!.setSelection(mName.length)
            mEtSubject!!.requestFocus()
        }
    }

    private fun initEvent() {
        mAdapterSubjectIcon = SubjectIconAdapter(context)
        mRvSubjectIcon!!.adapter = mAdapterSubjectIcon
        val pagerGridLayoutManager = PagerGridLayoutManager(
            2, 4, 1)
        // Keeps the page indicator in step with the grid by passing on the page count and each
        // newly selected page index.
        pagerGridLayoutManager.setPageListener(object : PagerGridLayoutManager.PageListener{
            override fun onPageSizeChanged(pageSize: Int) {
                mPageIndicator!!.setPageSize(pageSize)
            }

            override fun onPageSelect(pageIndex: Int) {
                mPageIndicator!!.setSelectedPage(pageIndex)
            }
        })
        mRvSubjectIcon!!.layoutManager = pagerGridLayoutManager
        // The snap helper settles a fling on a whole page.
        val pagerGridSnapHelper = PagerGridSnapHelper()
        pagerGridSnapHelper.attachToRecyclerView(mRvSubjectIcon)

        mAdapterSubjectIcon!!.setCurrentSelectedIndex(mIconIndex)
        mAdapterSubjectIcon!!.update(mIconList)

        mIvCancel!!.setOnClickListener { dismiss() }
        mIvConfirm!!.setOnClickListener {
            val subjectName = mEtSubject!!.text.toString()
            // An empty name or an empty selected icon URL shows a short toast and returns without
            // sending a request.
            if(StringUtils.isEmpty(subjectName)){
                Toast.makeText(context, "请输入学科名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if(StringUtils.isEmpty(mAdapterSubjectIcon!!.selectedUrl)){
                Toast.makeText(context, "请选择学科图片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Runs on Dispatchers.IO so the awaited network call stays off the main thread. Any
            // exception thrown in the block, including a failed await, ends in the network-error
            // toast.
            GlobalScope.launch (Dispatchers.IO){
                try {
                    // The form sends the name, the selected icon url and the stage id as sgid.
                    var builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("name", subjectName)
                        .addFormDataPart("url",mAdapterSubjectIcon!!.selectedUrl)
                        .addFormDataPart("sgid",mStageID.toString())
                    // an id is only sent when an existing subject is edited
                    if(msubjectId!=-1L){
                        builder = builder.addFormDataPart("id", msubjectId.toString())
                    }
                    val body = builder.build()
                    val service = ApiClient.apiService
                    val result = service.savesubject(body).await()
                    // Only a SUCCESS status passes the returned subject id and name to the
                    // listener and closes the dialog. Any other status leaves the dialog open.
                    if (result.status == Result.SUCCESS) {
                        mOnClickEventListener!!.onSuccess(result.data!!.subjectId,result.data!!.name)
                        dismiss()
                    } else {
                        ToastUtils.showLong(result.msg)
                    }
                }catch (e:Exception){
                    ToastUtils.showLong(R.string.network_error)
                } }
        }
    }

    interface OnClickEventListener {
        fun onCancel()
        fun onFailed()
        fun onSuccess(subjectID:Long, subjectName:String)
    }

    /**
     * Must be called before confirming, since the success path reads the listener with !!.
     */
    fun setOnClickEventListener(onClickEventListener: OnClickEventListener) {
        this.mOnClickEventListener = onClickEventListener
    }

    /**
     * Adds 0.5 before truncating, which rounds positive values to the nearest pixel. For example,
     * 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so the result is 5.
     */
    fun dp2px(dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }
}
