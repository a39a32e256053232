/*
 * Base fragment that turns views, bitmaps or image paths into image files and opens a printer
 * dialog for them, with the ability to close its activity cleanly. Every public print method first
 * passes the isPrintAble gate, which checks the connected device and paper state. Views and
 * bitmaps are captured to files with PixelShot. The resulting path array goes to the private
 * printIt, where the isDialogShowing flag keeps only one printer dialog open at a time. Coroutines
 * started through launchOnUI or launchOnIO are tracked in jobs, so finish can cancel and await
 * them before it closes the host activity.
 */
package com.landarix.mprinter.ui

import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.View

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ToastUtils
import com.muddzdev.pixelshot.PixelShot
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.dialog.MessageDialog
import com.landarix.mprinter.dialog.PrinterControllerDialog
import com.landarix.mprinter.ui.device.DevicesFragment
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.utils.PermissionsUtils
import com.landarix.mprinter.utils.ProgressUtils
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

open class BaseFragment : Fragment() {

    /**
     * The fragment's root view, for callers written against a newer Fragment (support 28 has no
     * requireView). Throws when the view is not created yet or already destroyed.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    private var isDeviceListShow: Boolean = false

    /**
     * Set when a printer dialog is shown and cleared by its cancel or confirm callback, so a
     * second capture cannot stack another dialog.
     */
    private var isDialogShowing = false
    /**
     * An empty name turns off the page start and end reporting in onResume and onPause.
     */
    private var mPageName = ""
    private var isPrintAble = false
    protected fun setPageName(name: String) {
        mPageName = name
    }

    override fun onResume() {
        super.onResume()
        if (mPageName.isNotEmpty()) {
            MobclickAgent.onPageStart(mPageName)
        }
    }

    override fun onPause() {
        super.onPause()
        if (mPageName.isNotEmpty()) {
            MobclickAgent.onPageEnd(mPageName)
        }
    }

    /**
     * Closes the host activity through finish, which runs asynchronously, and returns false.
     * Subclasses override this to handle back presses themselves.
     */
    open fun onBackPressed(): Boolean {
        finish()
        return false
    }

    protected fun setPrintAble(isPrintAble: Boolean) {
        this.isPrintAble = isPrintAble
    }

    /**
     * Checks run in order and stop at the first failure. A fragment that is not added fails
     * quietly. With no connected device, it opens the device list screen. A paper-lack state shows
     * a warning dialog.
     */
    protected fun isPrintAble(): Boolean {
        if (!isAdded) return false
        val api = QYAPI.getInstance()
        if (api.connectedDevice == null) {
            startActivity(BackAbleActivity.newIntent(DevicesFragment::class.java))
            return false
        }
        if (App.instance.paperState == DeviceState.PAPER_LACK) {
            val title = resources.getString(R.string.tip_lack_paper_title)
            val message = resources.getString(R.string.tip_lack_paper_message)
            val confirmText = resources.getString(R.string.tip_confirm)
            MessageDialog.showWarningDialog(title, message, confirmText)
            return false
        }
        return true
    }

    override fun onDestroy() {
        // Hides the warning dialog before super so a dialog opened by isPrintAble is closed when
        // this fragment goes away.
        MessageDialog.hideWarningDialog()
        super.onDestroy()
    }

    /**
     * Captures the view into the images folder with the given size and rotation, passing zeros to
     * PixelShot unchanged. On success, it hands the paths and onConfirm to the dialog step. No
     * progress indicator is shown here.
     */
    fun printIt(view: View, width: Int = 0, height: Int = 0, rotate: Int = 0
    , onConfirm: (() -> Unit)?= null) {
        if(!isPrintAble())
            return
        PixelShot.of(view)
                .setPath(PathUtil.images())
                .setWidth(width)
                .setHeight(height)
                .setRotate(rotate)
                .setResultListener(object : PixelShot.PixelShotListener {
                    override fun onPixelShotSuccess(paths: Array<String>) {
                        printIt(paths, onConfirm)
                    }

                    override fun onPixelShotFailed() {

                    }
                })
                .save()
    }



    fun printDoc(view: View, width: Int = 0, height: Int = 0, rotate: Int = 0
                           , onConfirm: (() -> Unit)?= null) {
        if (!isPrintAble()) return
        // The progress indicator is dismissed in both the success and failure callbacks, so it
        // never stays on screen after the capture ends.
        ProgressUtils.show(context!!)
        PixelShot.of(view)
                .setPath(PathUtil.images())
                .setWidth(width)
                .setHeight(height)
                .setRotate(rotate)
                .setResultListener(object : PixelShot.PixelShotListener {
                    override fun onPixelShotSuccess(paths: Array<String>) {
                        printIt(paths, onConfirm)
                        ProgressUtils.dismiss()
                    }

                    override fun onPixelShotFailed() {
                        ProgressUtils.dismiss()
                    }
                })
                .save()
    }

    /**
     * Saves one bitmap as an image file and prints it. This variant offers no confirm callback.
     */
    fun printIt(bitmap: Bitmap, rotate: Int = 0) {
        if (!isPrintAble()) return
        ProgressUtils.show(context!!)
        PixelShot.of(context!!, bitmap)
                .setPath(PathUtil.images())
                .setRotate(rotate)
                .setResultListener(object : PixelShot.PixelShotListener {
                    override fun onPixelShotSuccess(paths: Array<String>) {
                        printIt(paths)
                        ProgressUtils.dismiss()
                    }

                    override fun onPixelShotFailed() {
                        ProgressUtils.dismiss()
                    }
                })
                .save()
    }

    /**
     * All saved paths go to a single printer dialog, not one dialog per bitmap.
     */
    fun printBitmaps(bitmaps: List<Bitmap>, rotate: Int = 0) {
        if (!isPrintAble()) return
        ProgressUtils.show(context!!)
        PixelShot.of(context!!, bitmaps)
                .setPath(PathUtil.images())
                .setRotate(rotate)
                .setResultListener(object : PixelShot.PixelShotListener {
                    override fun onPixelShotSuccess(paths: Array<String>) {
                        printIt(paths)
                        ProgressUtils.dismiss()
                    }

                    override fun onPixelShotFailed() {
                        ProgressUtils.dismiss()
                    }
                })
                .save()
    }

    fun printIt(views: List<View>, rotate: Int = 0) {
        if (!isPrintAble()) return
        ProgressUtils.show(context!!)
        PixelShot.of(views)
                .setPath(PathUtil.images())
                .setRotate(rotate)
                .setResultListener(object : PixelShot.PixelShotListener {
                    override fun onPixelShotSuccess(paths: Array<String>) {
                        printIt(paths)
                        ProgressUtils.dismiss()
                    }

                    override fun onPixelShotFailed() {
                        ProgressUtils.dismiss()
                    }
                })
                .save()
    }

    /**
     * An empty list returns silently, unlike the array path, which shows an empty-data toast.
     */
    fun printIt(paths: List<String>) {
        if (!isPrintAble()) return
        if (paths.isNotEmpty()) {
            printIt(paths.toTypedArray())
        }
    }

    /**
     * A null or empty array shows a toast instead of a dialog. Both dialog callbacks clear the
     * flag, and confirm then runs the caller's callback. For example, if two captures finish back
     * to back, the second returns here until the first dialog is cancelled or confirmed.
     */
    private fun printIt(paths: Array<String>?, onConfirm: (() -> Unit)?= null) {
        if (paths == null || paths.isEmpty()) {
            ToastUtils.showLong(resources.getString(R.string.print_data_empty_tips))
            return
        }
        if (isDialogShowing) return
        isDialogShowing = true
        val onFinish: () -> Unit = {
            isDialogShowing = false
        }
        val confirm: () -> Unit = {
            isDialogShowing = false
            onConfirm?.invoke()
        }
        PrinterControllerDialog(context!!, mData = paths
                , onCancel = onFinish
                , onConfirm = confirm).show()
    }

    /** 将View保存到系统相册中 */
    fun saveToSystemGallery(view: View) {
        // Falls back to the app-specific pictures folder when the public pictures path is empty.
        // Media scanning makes the saved file visible in the gallery.
        var path = PathUtils.getExternalPicturesPath()
        if (TextUtils.isEmpty(path)) {
            path = PathUtils.getExternalAppPicturesPath()
        }
        PixelShot.of(view)
                .setPath(path)
                .setMediaScan(true)
                .save()
    }

    /**
     * The finishing coroutine is itself added to jobs by launchOnIO, so it skips its own Job.
     * Otherwise cancelAndJoin would wait on itself. Every other tracked job is cancelled and
     * awaited before the activity is finished on the main thread.
     */
    fun finish() {
        hideSoftInput()
        launchOnIO {
            for (job in jobs) {
                if (job != coroutineContext[Job]) job.cancelAndJoin()
            }
            withContext(Dispatchers.Main) {
                activity?.finish()
            }
        }
    }

    /**
     * With an intent, both the result code and the intent are forwarded. Without one, only the
     * code is sent. Nothing happens when the fragment is detached.
     */
    fun setResult(resultCode: Int, intent: Intent? = null) {
        if (intent != null) {
            activity?.setResult(resultCode, intent) ?: return
        } else {
            activity?.setResult(resultCode)
        }
    }

    /**
     * 隐藏键盘
     */
    fun hideSoftInput() {
        activity?.let {
            KeyboardUtils.hideSoftInputByToggle(it)
        }
    }

    /**
     * 显示键盘
     */
    fun showSoftInput(view: View) {
        KeyboardUtils.showSoftInput(activity)
    }


    fun showSoftInput() {
        KeyboardUtils.showSoftInput(activity)
    }

    /**
     * 切换键盘显示状态
     */
    fun toggleSoftInput() = KeyboardUtils.toggleSoftInput()

    /**
     * A copy-on-write list lets finish iterate while completion handlers remove jobs from other
     * threads.
     */
    internal val jobs: MutableList<Job> = CopyOnWriteArrayList()

    /**
     * Launch a coroutine task on MainThread.
     */
    fun launchOnUI(block: suspend CoroutineScope.() -> Unit): Job {
        // GlobalScope jobs are not tied to the fragment lifecycle. They leave jobs on completion,
        // and only finish cancels them.
        val job = GlobalScope.launch(Dispatchers.Main, block = block)
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
        return job
    }

    /**
     * Launch a coroutine task on IO Thread.
     */
    fun launchOnIO(block: suspend CoroutineScope.() -> Unit): Job {
        val job = GlobalScope.launch(Dispatchers.IO, block = block)
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
        return job
    }

    /**
     * Returns true, meaning the click should be ignored, when the storage write permission check
     * fails or when less than 1000 ms have passed since the last accepted click. For example, if a
     * click is accepted at 5000 ms, a click at 5600 ms returns true, and one at 6100 ms returns
     * false and becomes the new reference time.
     */
    fun isClickFast(fragment: Fragment = this): Boolean {
        if (!PermissionsUtils.checkWriteStoragePermission(fragment)) {
            return true
        }
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis()
            return false
        }
        return true
    }

    /**
     * Time in milliseconds of the last accepted click. Its starting value of 0 lets the first
     * click pass.
     */
    private var lastClickTime: Long = 0
}
