/*
 * Loads the education stage list and stores it on the activity as mEducationStageList on the main
 * thread. It then opens the selection dialog when asked. Non-success statuses and thrown
 * exceptions dismiss progress and toast a message.
 */
package com.landarix.mprinter.ui.encyclopedia

import android.util.Log
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.EducationStage
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取教育阶段列表，isClicked 为 true 时随后显示选择对话框
 */
suspend fun EncyclopediaActivity.fetchEducationStageList(isClicked: Boolean) {
    try {
        val deferred = ApiClient.apiService.getEducationStageList()
        val result = deferred.await()
        if (result.status == Result.SUCCESS) {
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                // If data is not an ArrayList, this cast throws and the catch below toasts the
                // exception message. Each fetch replaces the stored list.
                mEducationStageList = result.data as ArrayList<EducationStage>
                if (isClicked) showEducationStageDialog()
            }
        } else {
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                ToastUtils.showShort(result.msg)
            }
        }
    } catch (exception: Exception) {
        Log.e("ApiClient", Log.getStackTraceString(exception))
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
            // The raw exception message is shown here, not a fixed string.
            ToastUtils.showShort(exception.message)
        }
    }
}
