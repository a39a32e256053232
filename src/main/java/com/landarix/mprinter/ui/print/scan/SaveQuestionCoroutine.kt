/*
 * Saves a question. On the main dispatcher it first shows progress and disables the confirm
 * button. It then posts a multipart form with qid, either a replacement image with isRight 0 or
 * just isRight 1, the optional original image URL, the subject id and the values. The reply is
 * handled back on the main dispatcher: a success status shows the success dialog and posts a
 * record-change event, and both the normal and the error paths reset the progress and the button.
 */
package com.landarix.mprinter.ui.print.scan

import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.encyclopedia.model.NotifyRecordChangeEvent
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal class SaveQuestionCoroutine(private val fragment: SaveSubjectFragment,
                                     private val qid: String,
                                     private val path: String?,
                                     private val values: String) {

    suspend fun invokeSuspend() {
        withContext(Dispatchers.Main) {
            // With no context, progress and button disabling are skipped, but the upload still
            // goes ahead.
            if (fragment.context != null) {
                ProgressUtils.show(fragment.context!!)
                fragment.view!!.findViewById<TextView>(R.id.tv_confirm)
                    .setEnabled(false)
            }
        }
        //字符串"null"视为空
        if (!TextUtils.isEmpty(fragment.subjectId) && "null".equals(fragment.subjectId, ignoreCase = true)) {
            // The match ignores case, so "NULL" or "Null" is also cleared to an empty sjid.
            fragment.subjectId = ""
        }
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("qid", qid)
        if (!path.isNullOrEmpty()) { //修改了题目原图
            val mediaType = MediaType.parse("multipart/form-data")
            val file = File(path)
            val requestBody = RequestBody.create(mediaType, file)
            builder.addFormDataPart("ff", path, requestBody)
            builder.addFormDataPart("isRight", "0")
        } else { // 原版,没有修改题目后上传
            builder.addFormDataPart("isRight", "1") //0不正确,1正确
        }

        // The original image is sent as a plain text URL field, not as a file, and only when one
        // is set.
        if (!fragment.mOrigImageUrl.isNullOrEmpty()) {
            Log.i("mOrigImagePath", fragment.mOrigImageUrl!!)
            builder.addFormDataPart("ou", fragment.mOrigImageUrl!!)
        }
        val requestBody = builder.addFormDataPart("sjid", fragment.subjectId)
            .addFormDataPart("valuesStr", values)
            .build()
        try {
            val responseBody = ApiClient.apiService.saveQuestion(requestBody).await()
            withContext(Dispatchers.Main) {
                // If the fragment was detached in the meantime nothing here runs, so progress is
                // not dismissed on this path.
                if (fragment.isAdded) {
                    // A non-success status shows no message; only the progress and the button are
                    // reset.
                    if (responseBody.status == Result.SUCCESS) {
                        fragment.showSuccessDialog()

                        //刷新百科列表界面数据
                        val notifyRecordChangeEvent = NotifyRecordChangeEvent(true)
                        RxBus.getInstance().post(notifyRecordChangeEvent)
                    }
                    ProgressUtils.dismiss()
                    fragment.view!!.findViewById<TextView>(R.id.tv_confirm).setEnabled(true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showLong(R.string.network_error)
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                // The null-checked lookup lets this path run even after the fragment's view is
                // gone.
                fragment.view?.findViewById<TextView>(R.id.tv_confirm)?.setEnabled(true)
            }
        }
    }
}
