/*
 * Builds a multipart form from an optional corrected image, an optional original image, the
 * subject id and the values string, then posts it through saveQuestion. The reply goes to
 * SaveErrorQuestionResultAction on the main dispatcher. Any exception instead shows a
 * network-error toast and runs SaveErrorQuestionDoneAction on the main dispatcher. Both actions
 * receive this object, through which they reach the fragment.
 */
package com.landarix.mprinter.ui.print.scan

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal class SaveErrorQuestionCoroutine(val fragment: SaveSubjectFragment,
                                          private val fixImagePath: String,
                                          private val originalImagePath: String,
                                          private val values: String) {

    suspend fun invokeSuspend() {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // An empty path skips both the image part and the isRight flag; the path string also
        // serves as the part's filename.
        if (fixImagePath.isNotEmpty()) {
            val mediaType = MediaType.parse("multipart/form-data")
            val file = File(fixImagePath)
            val body = RequestBody.create(mediaType, file)
            builder.addFormDataPart("ff", fixImagePath, body)
            builder.addFormDataPart("isRight", "0") //0不正确,1正确
        }
        if (originalImagePath.isNotEmpty()) {
            val mediaType = MediaType.parse("multipart/form-data")
            val file = File(originalImagePath)
            val body = RequestBody.create(mediaType, file)
            builder.addFormDataPart("orgFile", originalImagePath, body)
        }

        // subjectId is sent as it stands here, without the "null" check that SaveQuestionCoroutine
        // applies.
        val requestBody = builder.addFormDataPart("sjid", fragment.subjectId)
            .addFormDataPart("valuesStr", values)
            .build()
        try {
            val responseBody = ApiClient.apiService.saveQuestion(requestBody).await()
            withContext(Dispatchers.Main) {
                SaveErrorQuestionResultAction(this@SaveErrorQuestionCoroutine, responseBody)(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showLong(R.string.network_error)
            withContext(Dispatchers.Main) {
                SaveErrorQuestionDoneAction(this@SaveErrorQuestionCoroutine)(this)
            }
        }
    }
}
