/*
 * Base for the app's activities. It wraps the context with the language helper, reports resume and
 * pause to Umeng analytics, hides the soft keyboard before starting another activity, and
 * dismisses the warning dialog on destroy. isPrintAble checks the printer connection and then the
 * paper state, redirecting or warning when either fails. The launch helpers start coroutines in
 * GlobalScope and record them in a shared job list, which finish() cancels and waits on before
 * really finishing.
 */
package com.landarix.mprinter.ui

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.view.inputmethod.InputMethodManager
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.dialog.MessageDialog
import com.landarix.mprinter.ui.device.DevicesFragment
import com.landarix.mprinter.utils.AppLanguageHelper
import com.landarix.qyapi.DeviceState
import com.landarix.qyapi.QYAPI
import com.umeng.analytics.MobclickAgent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList

open class BaseActivity : AppCompatActivity() {

    private var isPrintAble = false

    override fun startActivity(intent: Intent) {
        // Clearing focus and hiding the keyboard through the focused view's window token keeps the
        // soft keyboard from staying open over the next screen.
        val focus = currentFocus
        if (focus != null) {
            focus.clearFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        super.startActivity(intent)
    }

    override fun attachBaseContext(newBase: Context) {
        // Resources for every subclass come from the wrapped context, so strings follow the app's
        // chosen language.
        super.attachBaseContext(AppLanguageHelper.wrapContext(newBase))
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MessageDialog.hideWarningDialog()
    }

    protected fun setPrintAble(printAble: Boolean) {
        isPrintAble = printAble
    }

    /**
     * Checks run in order. With no connected device it opens DevicesFragment in BackAbleActivity
     * and returns false. With paper lacking it shows a warning dialog and returns false. Otherwise
     * it returns true. Since the false paths have visible side effects, call it only right before
     * printing.
     */
    fun isPrintAble(): Boolean {
        val quyinapi = QYAPI.getInstance()
        if (quyinapi.connectedDevice == null) {
            startActivity(BackAbleActivity.newIntent(DevicesFragment::class.java))
            return false
        }

        val localRes = App.instance
        if (localRes.paperState == DeviceState.PAPER_LACK) {
            val paperTitle = resources.getString(R.string.tip_lack_paper_title)
            val paperLack = resources.getString(R.string.tip_lack_paper_message)
            val confirm = resources.getString(R.string.tip_confirm)
            MessageDialog.showWarningDialog(paperTitle, paperLack, confirm)
            return false
        }

        return true
    }

    // Jobs started by the launch helpers that have not completed yet.
    internal val jobs: MutableList<Job> = CopyOnWriteArrayList()

    fun launchOnUI(block: suspend CoroutineScope.() -> Unit): Job {
        // Runs in GlobalScope, so the job outlives the activity unless cancelled through the
        // returned Job or by finish().
        val job = GlobalScope.launch(Dispatchers.Main, block = block)
        // Each job removes itself when it completes or is cancelled, so the list holds only live
        // jobs. The copy-on-write list lets those removals happen on any thread while finish
        // iterates.
        jobs.add(job)
        job.invokeOnCompletion {
            jobs.remove(job)
        }
        return job
    }

    fun launchOnIO(block: suspend CoroutineScope.() -> Unit): Job {
        // Same tracking as launchOnUI, but the block runs on the IO dispatcher.
        val job = GlobalScope.launch(Dispatchers.IO, block = block)
        jobs.add(job)
        job.invokeOnCompletion {
            jobs.remove(job)
        }
        return job
    }

    override fun finish() {
        // Finishing is deferred to an IO coroutine. It cancels every other tracked job and waits
        // for each, then calls the real finish on the main thread. The filter skips this
        // coroutine's own job, which is also in the list, so it does not cancel itself.
        launchOnIO {
            jobs.filter { it != coroutineContext[Job] }.forEach { it.cancelAndJoin() }
            withContext(Dispatchers.Main) { super@BaseActivity.finish() }
        }
    }
}
