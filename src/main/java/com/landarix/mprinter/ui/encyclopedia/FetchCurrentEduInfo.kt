/*
 * Requests the current education info and sends each outcome to main-thread UI code. A success
 * status dismisses progress and passes the loader and result to CurrentEduInfoSuccessHandler. A
 * server-exception status goes to CurrentEduInfoErrorHandler. Any other status clears the right
 * title and toasts the server message.
 */
package com.landarix.mprinter.ui.encyclopedia

import android.util.Log
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EncyclopediaActivity.fetchCurrentEduInfo(loader: CurrentEduInfoLoader) {
    try {
        val result = ApiClient.apiService.getCurrentEduInfo().await()
        if (result.status == Result.SUCCESS) {
            ProgressUtils.dismiss()
            // UI work is moved to the main dispatcher because the await above may resume on
            // another thread.
            withContext(Dispatchers.Main) { CurrentEduInfoSuccessHandler(loader, result).handle() }
        } else if (result.status == Result.SERVER_EXCEPTION) {
            withContext(Dispatchers.Main) { CurrentEduInfoErrorHandler(loader).handle() }
        } else {
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                val tvRight = findViewById<TextView>(R.id.tv_right_title)
                tvRight.text = ""
                ToastUtils.showShort(result.msg)
            }

        }
    } catch (exception: Exception) {
        Log.e("ApiClient", Log.getStackTraceString(exception))
        // This also catches exceptions thrown inside the handler blocks above, and reports them as
        // a network error.
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
            ToastUtils.showShort(R.string.network_error)
        }
    }
}
