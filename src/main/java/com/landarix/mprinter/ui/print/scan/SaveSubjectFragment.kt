/*
 * Gathers a user's choice of up to four attribute tags (mastery, importance, wrong reason, source
 * of error) for a question, then either updates an existing record, compresses two images before
 * saving, or saves the question directly. The companion builds the argument Bundle. onViewCreated
 * binds four TagFlowLayouts to adapters over four shared lists, reads the arguments into fields,
 * and then calls loadData, which fills those lists on an IO launch. The confirm button leads to
 * getSelectedAttributeId, which joins the selected value IDs and chooses a save path by
 * mResourceName and mPrintType. Label add, edit and delete work is handed to helper objects that
 * are given this fragment.
 */
package com.landarix.mprinter.ui.print.scan

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.QuestionEvaluate
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.management.question.PictureRecordFragment
import com.zhy.view.flowlayout.TagFlowLayout
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import top.limuyang2.ldialog.LDialog

class SaveSubjectFragment : BaseFragment() {

    companion object {

        private const val BUNDLE_QID = "BUNDLE_QID"
        private const val BUNDLE_IMAGE_PATH = "BUNDLE_IMAGE_PATH"
        private const val BUNDLE_IS_PRINT = "BUNDLE_IS_PRINT"
        private const val BUNDLE_SUBJECT_ID = "BUNDLE_SUBJECT_ID"
        private const val BUNDLE_ORIG_IMAGE_URL = "BUNDLE_ORIG_IMAGE_URL"
        private const val BUNDLE_RESOURCE_NAME = "BUNDLE_RESOURCE_NAME"
        private const val BUNDLE_RECORD_ITEM = "BUNDLE_RECORD_ITEM"
        private const val BUNDLE_RECORD_POSITION = "BUNDLE_RECORD_POSITION"
        private const val BUNDLE_ORIG_IMAGE_PATH = "BUNDLE_ORIG_IMAGE_PATH"

        /**
         * imagePath and origImageUrl are stored only when non-empty, so a missing or empty value
         * reads back as the "" default in onViewCreated. The other nullable strings are stored
         * even when null and read back as null.
         */
        fun newBundle(
            qid: String,
            sid: String,
            origImageUrl: String?,
            imagePath: String?,
            isPrinted: Boolean,
            resourceName: String?,
            record: String?,
            recordPosition: String?,
            printType: String?,
            origImagePath: String?
        ): Bundle {
            val bundle = Bundle()
            bundle.putString(BUNDLE_QID, qid)
            bundle.putString(BUNDLE_SUBJECT_ID, sid)
            if (!TextUtils.isEmpty(imagePath)) {
                bundle.putString(BUNDLE_IMAGE_PATH, imagePath)
            }
            if (!TextUtils.isEmpty(origImageUrl)) {
                bundle.putString(BUNDLE_ORIG_IMAGE_URL, origImageUrl)
            }
            bundle.putBoolean(BUNDLE_IS_PRINT, isPrinted)
            bundle.putString(BUNDLE_RESOURCE_NAME, resourceName)
            bundle.putString(BUNDLE_RECORD_ITEM, record)
            bundle.putString(BUNDLE_RECORD_POSITION, recordPosition)
            // The literal key "PRINT_TYPE" has no constant, so it must match the literal read in
            // onViewCreated exactly, or mPrintType comes back null and the direct-save branch
            // runs.
            bundle.putString("PRINT_TYPE", printType)
            bundle.putString(BUNDLE_ORIG_IMAGE_PATH, origImagePath)
            return bundle
        }
    }

    //1.是否是打印
    private var mIsPrint = false

    //2.修改知识点的时候需要用到
    var mRecord: Record? = null

    //3.原图路径，压缩时使用
    private var mOrigImagePath: String? = null

    //0. 打印类型
    private var mPrintType: String? = null

    //1. mastery 掌握程度数据源
    val masteryData = mutableListOf<QuestionEvaluate.Value>()

    //2. importance 重要程度数据源
    val importanceData = mutableListOf<QuestionEvaluate.Value>()

    //3.  wrongReason 错误原因
    val wrongReasonData = mutableListOf<QuestionEvaluate.Value>()

    //4. sourceOfError 错误来源
    val sourceOfErrorData = mutableListOf<QuestionEvaluate.Value>()

    /**
     * These default to "" rather than null, which matches the "" defaults passed to getString when
     * the arguments are read.
     */
    private var mQid = ""
    private var mImagePath = ""
    var mOrigImageUrl = ""
    var subjectId = ""

    //5. 来源页面名称
    private var mResourceName: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_save_subject, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //1. 初始化头部
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener(FinishClickListener(this))
        view.findViewById<TextView>(R.id.tv_title).setText(R.string.save_test_questions)

        // The adapters get the activity's inflater to build tag views, and each holds the same
        // list instance that the loader fills later.
        val inflater = LayoutInflater.from(activity)
        //2.0 掌握程度
        view.findViewById<TagFlowLayout>(R.id.fl_mastery).adapter =
            WrongReasonTagAdapter(this, inflater, masteryData)
        //2.1 重要程度
        view.findViewById<TagFlowLayout>(R.id.fl_importance).adapter =
            WrongReasonTagAdapterAlt(this, inflater, importanceData)
        //2.2 错误原因
        view.findViewById<TagFlowLayout>(R.id.fl_wrong_reason).adapter =
            WrongReasonLastTagAdapter(this, inflater, wrongReasonData)
        // Only the wrong-reason and source-of-error groups get click and long-click listeners;
        // mastery and importance respond only through their adapters.
        view.findViewById<TagFlowLayout>(R.id.fl_wrong_reason)
            .setOnTagLongClickListener(WrongReasonLongClickListener(this))
        view.findViewById<TagFlowLayout>(R.id.fl_wrong_reason)
            .setOnTagClickListener(WrongReasonClickListener(this))
        //2.3错误来源
        view.findViewById<TagFlowLayout>(R.id.fl_source_of_error).adapter =
            SourceOfErrorTagAdapter(this, inflater, sourceOfErrorData)
        view.findViewById<TagFlowLayout>(R.id.fl_source_of_error)
            .setOnTagLongClickListener(SourceOfErrorLongClickListener(this))
        view.findViewById<TagFlowLayout>(R.id.fl_source_of_error)
            .setOnTagClickListener(SourceOfErrorClickListener(this))

        // The arguments are read before loadData, so mRecord, mPrintType and the other fields are
        // already set when the load starts.
        arguments?.let {
            mQid = it.getString(BUNDLE_QID, "")
            mImagePath = it.getString(BUNDLE_IMAGE_PATH, "")
            mIsPrint = it.getBoolean(BUNDLE_IS_PRINT, false)
            subjectId = it.getString(BUNDLE_SUBJECT_ID, "")
            mOrigImageUrl = it.getString(BUNDLE_ORIG_IMAGE_URL, "")
            mResourceName = it.getString(BUNDLE_RESOURCE_NAME)
            //获取知识点
            val recordStr = it.getString(BUNDLE_RECORD_ITEM)
            // Gson parses the record JSON here; a malformed string throws, and a null string
            // leaves mRecord null.
            recordStr?.let { str ->
                mRecord = Gson().fromJson(str, Record::class.java)
            }
            mRecordPosition = it.getString(BUNDLE_RECORD_POSITION)
            //获取标识
            mPrintType = it.getString("PRINT_TYPE")
            //获取 补充的，方便与区分进行压缩处理
            mOrigImagePath = it.getString(BUNDLE_ORIG_IMAGE_PATH)
        }
        //加载数据
        loadData()

        //3.底部按钮
        view.findViewById<TextView>(R.id.tv_confirm).setOnClickListener(SelectedAttributeClickListener(this))
    }

    private var mRecordPosition: String? = null


    /**
     * 直接修改知识点
     */
    private fun updateRecord(attributesValues: String, recordId: String) {
        // The update runs in launchOnIO with the comma-joined value IDs and the record's id.
        launchOnIO { updateRecordInBackground(attributesValues, recordId) }
    }

    /**
     * 获取被选中的属性ID并保存
     */
    fun getSelectedAttributeId() {
        //1.0 掌握程度
        val masteryId =
            if (view!!.findViewById<TagFlowLayout>(R.id.fl_mastery).selectedList.isNotEmpty()) {
                // selectedList holds positions, and first() takes only one of them; that position
                // indexes masteryData, so the list must still match what the adapter shows.
                masteryData[view!!.findViewById<TagFlowLayout>(R.id.fl_mastery).selectedList.first()].propertyValueId
            } else {
                ""
            }
        //1.1 重要程度
        val importanceId =
            if (view!!.findViewById<TagFlowLayout>(R.id.fl_importance).selectedList.isNotEmpty()) {
                importanceData[view!!.findViewById<TagFlowLayout>(R.id.fl_importance).selectedList.first()].propertyValueId
            } else {
                ""
            }
        //1.2 错误原因
        val wrongReasonId =
            if (view!!.findViewById<TagFlowLayout>(R.id.fl_wrong_reason).selectedList.isNotEmpty()) {
                wrongReasonData[view!!.findViewById<TagFlowLayout>(R.id.fl_wrong_reason).selectedList.first()].propertyValueId
            } else {
                ""
            }
        //1.3 错误来源
        val sourceOfErrorId =
            if (view!!.findViewById<TagFlowLayout>(R.id.fl_source_of_error).selectedList.isNotEmpty()) {
                sourceOfErrorData[view!!.findViewById<TagFlowLayout>(R.id.fl_source_of_error).selectedList.first()].propertyValueId
            } else {
                ""
            }
        // Each non-empty ID is added with a trailing comma, and the last comma is then cut off.
        // For example, mastery "3", no importance, wrong reason "7" and source "9" give "3,7,9,"
        // and then "3,7,9".
        var valueIds = ""
        if (!TextUtils.isEmpty(masteryId)) valueIds += "$masteryId,"
        if (!TextUtils.isEmpty(importanceId)) valueIds += "$importanceId,"
        if (!TextUtils.isEmpty(wrongReasonId)) valueIds += "$wrongReasonId,"
        if (!TextUtils.isEmpty(sourceOfErrorId)) valueIds += "$sourceOfErrorId,"
        // With no selections valueIds stays "", and the trim is skipped, so substring is never
        // called with an end of -1.
        if (!TextUtils.isEmpty(valueIds)) {
            valueIds = valueIds.substring(0, valueIds.length - 1)
        }
        // Coming from PictureRecordFragment means an existing record is edited. Otherwise
        // mPrintType picks the path: "ORIGINAL_PRINT_TYPE" compresses and then saves, null saves
        // directly, and any other value does nothing because the when has no else branch.
        if (mResourceName != null && mResourceName == PictureRecordFragment::class.java.simpleName) {
            if (mRecord != null) {
                updateRecord(valueIds, mRecord!!.id)
            } else {
                // Without a parsed record there is no id to update, so the user only sees a toast.
                ToastUtils.showShort("记录不能为空")
            }
        } else {
            when (mPrintType) {
                "ORIGINAL_PRINT_TYPE" -> {
                    // compressImage only starts asynchronous work, so the event is sent before the
                    // save has finished.
                    compressImage(valueIds)
                    "ac_saveSubject_confirm".sendEventToMob()
                }
                null -> {
                    saveQuestion(mQid, valueIds, mImagePath)
                    "ac_saveSubject_confirm".sendEventToMob()
                }
            }
        }
    }

    /**
     * 获取被选中的属性
     */
    fun getSelectedAttributeValues(): String {

        //1.0 掌握程度
        val mastery: String? =
            if (view!!.findViewById<TagFlowLayout>(R.id.fl_mastery).selectedList.isNotEmpty()) {
                // This mirrors getSelectedAttributeId but reads names instead of IDs, using the
                // same position-into-list rule.
                masteryData[view!!.findViewById<TagFlowLayout>(R.id.fl_mastery).selectedList.first()].propertyValueName
            } else {
                ""
            }
        //2.0 重要程度
        val importance: String? =
            if (view!!.findViewById<TagFlowLayout>(R.id.fl_importance).selectedList.isNotEmpty()) {
                importanceData[view!!.findViewById<TagFlowLayout>(R.id.fl_importance).selectedList.first()].propertyValueName
            } else {
                ""
            }
        //3.0 错误原因
        val wrongReason: String? =
            if (view!!.findViewById<TagFlowLayout>(R.id.fl_wrong_reason).selectedList.isNotEmpty()) {
                wrongReasonData[view!!.findViewById<TagFlowLayout>(R.id.fl_wrong_reason).selectedList.first()].propertyValueName
            } else {
                ""
            }
        //4.0 错误来源
        val sourceOfError: String? =
            if (view!!.findViewById<TagFlowLayout>(R.id.fl_source_of_error).selectedList.isNotEmpty()) {
                sourceOfErrorData[view!!.findViewById<TagFlowLayout>(R.id.fl_source_of_error).selectedList.first()].propertyValueName
            } else {
                ""
            }

        //过滤
        var valueIds = ""
        // Empty names are skipped and the last comma is trimmed. For example, mastery "Good" and
        // wrong reason "Careless" give "Good,Careless", and no selection gives "".
        if (!TextUtils.isEmpty(mastery)) valueIds += "$mastery,"
        if (!TextUtils.isEmpty(importance)) valueIds += "$importance,"
        if (!TextUtils.isEmpty(wrongReason)) valueIds += "$wrongReason,"
        if (!TextUtils.isEmpty(sourceOfError)) valueIds += "$sourceOfError,"
        if (!TextUtils.isEmpty(valueIds)) {
            valueIds = valueIds.substring(0, valueIds.length - 1)
        }

        return valueIds
    }

    /**
     * 自定义属性对话框
     */
    fun showBottomDialog(propertyKeyId: String, value: QuestionEvaluate.Value) {
        // This shows a full-width sheet at the bottom. The handler gets the tapped value and its
        // key id. Nothing is shown when the fragment has no activity.
        activity?.also {
            LDialog.init(it.supportFragmentManager)
                .setLayoutRes(R.layout.dialog_save_subject_menu)
                .setGravity(Gravity.BOTTOM)
                .setWidthScale(1f)
                .setAnimStyle(R.style.LDialogBottomAnimation)
                .setViewHandlerListener(BottomDialogHandler(this, propertyKeyId, value))
                .show()
        }
    }

    /**
     * 输入对话框
     */
    fun showInputDialog(propertyKeyId: String, value: QuestionEvaluate.Value?, title: String = "") {
        // The dismiss listener and the view handler get the same title, value and key id, so both
        // sides of the dialog act on the same label.
        activity?.let {
            LDialog.init(it.supportFragmentManager)
                .setLayoutRes(R.layout.dialog_save_subject_input)
                .setWidthScale(0.9f)
                .setDismissListener(InputDialogDismissListener(this, title, value, propertyKeyId))
                .setAnimStyle(R.style.LDialogBottomAnimation)
                .setViewHandlerListener(InputDialogHandler(this, title, value, propertyKeyId))
                .show()
            // The keyboard is requested right after show, and only when an activity exists, since
            // this call is inside the let.
            showSoftInput()
        }
    }

    fun loadData() {
        // The loader gets this fragment, and the four tag lists it fills are the ones the adapters
        // already hold.
        launchOnIO { SubjectDataLoader(this@SaveSubjectFragment).load() }
    }

    /**
     * This changes the flags in place and returns the same list. Matching is by propertyValueName
     * against the record's list, not by id. For example, a record list ["Careless"] against
     * "Careless" and "Forgot" sets true and false. With no record, the flags are left as they are.
     */
    fun changeSelectedAttribute(propertyValuesList: ArrayList<QuestionEvaluate.Value>): ArrayList<QuestionEvaluate.Value> {
        if (mRecord != null) {
            propertyValuesList.forEach {
                //如果打印当时知识点中包含当前知识点设置当前知识点为选中,否则设置为不选中
                it.isChecked = mRecord?.propertyValueList?.contains(it.propertyValueName) ?: false
            }
        }
        return propertyValuesList
    }

    /**
     * 修改标签
     */
    fun modifyOrSaveLabel(kidString: String, vidString: String, nameString: String) {
        // The same LabelSaver call handles both editing and adding a label; its arguments are the
        // key id, value id and name strings.
        launchOnIO { LabelSaver(this@SaveSubjectFragment, kidString, vidString, nameString).save() }
    }

    /**
     * 删除标签
     */
    fun deleteLabel(kidString: String, vidString: String) {
        // The helper is built with the key and value ids and then invoked as a function inside the
        // IO launch.
        launchOnIO { DeleteLabelCoroutine(this@SaveSubjectFragment, kidString, vidString)() }
    }

    private fun saveQuestion(qid: String, values: String, path: String? = null) {
        // The caller passes mImagePath, which may be "" when no image path was supplied in the
        // arguments.
        launchOnIO { SaveQuestionCoroutine(this@SaveSubjectFragment, qid, path, values).invokeSuspend() }
    }

    /**
     * 保存错题
     */
    fun saveErrorQuestion(fixImagePath: String, originalImagePath: String, values: String) {
        // The edited and original image paths are passed separately along with the joined
        // attribute values.
        launchOnIO { SaveErrorQuestionCoroutine(this@SaveSubjectFragment, fixImagePath, originalImagePath, values).invokeSuspend() }
    }

    /**
     * 打印同时压缩图片的逻辑
     */
    private fun compressImage(values: String) {
        //1.打印
        activity?.also {
            // Both the edited path and the original path are needed, because they are compressed
            // together.
            if (mImagePath.isNotEmpty() && !mOrigImagePath.isNullOrEmpty()) {
                // The progress coroutine runs on the UI. The list [edited, original] is mapped by
                // the compressor on the io scheduler, and the result goes back to the main thread
                // with the same values string.
                launchOnUI { CompressImageProgressCoroutine(it, this@SaveSubjectFragment, values)() }
                Flowable.just(arrayListOf(mImagePath, mOrigImagePath!!))
                    .observeOn(Schedulers.io())
                    .map(CompressImageCompressor(it))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(CompressImageResultConsumer(this@SaveSubjectFragment, values))
                    .subscribe()
            } else {
                // If either path is missing, nothing is compressed or saved, and the user only
                // sees this toast.
                ToastUtils.showShort(it.resources.getString(R.string.error_check_picture))
            }
        }
    }

    /**
     * 保存试题成功
     */
    fun showSuccessDialog() {
        // This shows a success dialog at 90% width, whose view setup is handled by
        // SuccessDialogHandler with this fragment; it is skipped when the fragment has no
        // activity.
        activity?.also {
            LDialog.init(it.supportFragmentManager)
                .setLayoutRes(R.layout.dialog_save_subject_success)
                .setWidthScale(0.9f)
                .setAnimStyle(R.style.LDialogBottomAnimation)
                .setViewHandlerListener(SuccessDialogHandler(this))
                .show()
        }
    }
}
