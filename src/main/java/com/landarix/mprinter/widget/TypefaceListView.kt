/*
 * Shows a horizontal, single-select list of fonts and reports the chosen one to `onTypefaceChange`
 * as a path and a `Typeface`. Callers must call `initTypeface` first. It installs the layout
 * manager and adapter once, then loads entries on an IO coroutine in three stages: built-in
 * defaults, downloads cached under the key "dataSource", and a server list. Each stage is appended
 * on the main thread. Tapping an entry applies the default font, loads the font from its stored
 * path, or downloads it with okdownload. A completed download fills in the entry's path, adds it
 * to `downloadMaterial` and writes that list back to the same cache key.
 */
package com.landarix.mprinter.widget

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.widget.CheckBox

import com.blankj.utilcode.util.CacheDoubleUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.FontMaterial
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.qyapi.QYAPI

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TypefaceListView : RecyclerView {
    /**
     * Receives the file path ("" for the default font) and the loaded typeface; while null,
     * selections change only the checkboxes.
     */
    private var onTypefaceChange: ((path: String, typeface: Typeface) -> Unit)? = null

    fun setOnTypefaceChange(listener: (path: String, typeface: Typeface) -> Unit) {
        this.onTypefaceChange = listener
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Rows in display order: defaults, cached downloads, then server fonts not yet downloaded; it
     * is handed to the adapter with `setNewData`, and each change is followed by
     * `notifyDataSetChanged`.
     */
    private var dataSource = ArrayList<FontMaterial>()

    /**
     * Fonts whose download completed; used to drop duplicate server entries by `materialName` and
     * persisted after each new download.
     */
    private val downloadMaterial = ArrayList<FontMaterial>()

    /**
     * Both lists are emptied first so a repeated call does not stack entries; the adapter and
     * layout manager are created only on the first call.
     */
    fun initTypeface() {
        dataSource.clear()
        downloadMaterial.clear()
        if (adapter == null) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = FontAdapter()
            val fontAdapter = adapter as FontAdapter
            fontAdapter.setNewData(dataSource)
        }
        // The three stages run in sequence, so server fonts always land after the default and
        // cached ones.
        GlobalScope.launch(Dispatchers.IO) {
            val defMaterialData = ArrayList<FontMaterial>()
            // The click handler recognises the default entry by this exact name, so the two
            // strings must stay equal.
            defMaterialData.add(FontMaterial(materialName = "默认字体", isSelected = true))
            val assetManager = context?.assets ?: throw NullPointerException()
            try {
                // An asset whose name contains either substring adds an entry pointing to a file
                // of that name in `PathUtil.fonts()`, not to the asset itself.
                val fontList = assetManager.list("font") ?: throw NullPointerException()
                fontList.forEach {
                    when {
                        it.contains("pmzdbtt") -> defMaterialData.add(FontMaterial(materialName = "小圆", materialPath = PathUtil.fonts() + File.separator + "pmzdbtt.ttf"))
                        it.contains("zkklt") -> defMaterialData.add(FontMaterial(materialName = "快乐", materialPath = PathUtil.fonts() + File.separator + "zkklt.ttf"))
                    }
                }
                // List and adapter changes are made on the main thread; the IO coroutine only
                // builds temporary lists.
                withContext(Dispatchers.Main) {
                    dataSource.addAll(defMaterialData)
                    adapter?.notifyDataSetChanged()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Restores fonts downloaded in earlier sessions; the stored object is the
            // `downloadMaterial` list written in `taskEnd`.
            val savedMaterialData = CacheDoubleUtils.getInstance().getSerializable("dataSource")
            if (savedMaterialData != null) {
                withContext(Dispatchers.Main) {
                    downloadMaterial.addAll(savedMaterialData as List<FontMaterial>)
                    dataSource.addAll(downloadMaterial)
                    adapter?.notifyDataSetChanged()
                }
            }

            // Without device info the server stage is skipped and only local entries are shown.
            val deviceInfo = QYAPI.getInstance().getDeviceInfo(null)
            deviceInfo ?: return@launch
            val deviceNo = if (deviceInfo.deviceNumber.isEmpty()) "" else deviceInfo.deviceNumber
            val fetchMaterialData = ArrayList<FontMaterial>()
            try {
                // Any failure here or in the merge below is caught and logged under the tag
                // "网络字体", leaving the local entries in place.
                val typefaceListResult = ApiClient.apiService?.getTypefaceList(deviceNo)?.await()
                if (typefaceListResult != null && typefaceListResult.status == Result.SUCCESS) {
                    // A successful response with no data ends the coroutine without touching the
                    // list.
                    val apiListMaterialData = typefaceListResult.data ?: return@launch
                    fetchMaterialData.addAll(apiListMaterialData)
                    withContext(Dispatchers.Main) {
                    if (downloadMaterial.isEmpty()) {
                        dataSource.addAll(fetchMaterialData)
                    } else {
                        // only add fonts that are not already downloaded
                        fetchMaterialData.forEach { first ->
                            var flag = true
                            // Example: the server returns A, B, C and the cache holds B; `flag`
                            // turns false only for B, so A and C are appended. `return@second`
                            // skips to the next cached item rather than stopping the loop, which
                            // still gives the right flag.
                            downloadMaterial.forEach second@{ second ->
                                if (first.materialName == second.materialName) {
                                    flag = false
                                    return@second
                                }
                            }
                            if (flag) dataSource.add(first)
                        }
                    }
                    adapter?.notifyDataSetChanged()
                    }
                }
            } catch (t: Throwable) {
                Log.i("网络字体", Log.getStackTraceString(t))
                t is CancellationException
            }
        }
    }

    /**
     * Marks every entry whose path equals `path` and clears all others; if none match, nothing is
     * shown as selected.
     */
    fun setCurrentTypeface(path: String) {
        dataSource.forEach {
            it.isSelected = it.materialPath == path
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Shows the progress dialog, then downloads into `PathUtil.fonts()`; `taskEnd` dismisses the
     * dialog whatever the outcome.
     */
    private fun downloadTypeface(materialName: String, materialUrl: String) {
        ProgressUtils.show(context ?: throw NullPointerException())
        DownloadTask.Builder(materialUrl, File(PathUtil.fonts()))
                    // the minimal interval millisecond for callback progress.
                    .setMinIntervalMillisCallbackProcess(30)
                    // ignore the same task has already completed in the past.
                    .setPassIfAlreadyCompleted(true)
                    .build()
                    .enqueue(object : DownloadListener {
                        override fun taskStart(task: DownloadTask) {}

                        override fun connectTrialStart(task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>) {}

                        override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {}

                        override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {}

                        override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {}

                        override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {}

                        override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {}

                        override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {}

                        override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {}

                        override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {}

                        // Only `COMPLETED` is treated as success; every other cause shows the
                        // "failed to load" toast.
                        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
                            if (cause == EndCause.COMPLETED) {
                                // The search looks for the entry by name, not by row, because the
                                // list may have been reloaded since the tap.
                                val size = this@TypefaceListView.dataSource.size
                                for (index in 0 until size) {
                                    if (dataSource[index] == null) {
                                        continue
                                    } else {
                                        val name = dataSource[index].materialName ?: continue
                                        if (name == materialName) {
                                            dataSource[index].isSelected = true
                                            val file = task.file
                                            // The path is stored before the file is checked, so
                                            // later taps on this entry go straight to loading the
                                            // file instead of downloading.
                                            dataSource[index].materialPath = file?.path ?: throw NullPointerException()
                                            file ?: throw NullPointerException()
                                            if (file.exists() && file.isFile) {
                                                onTypefaceChange?.let {
                                                    try {
                                                        // If the file cannot be parsed, the exception is
                                                        // swallowed and the callback is not invoked; the
                                                        // entry stays selected.
                                                        val typeface = Typeface.createFromFile(file)
                                                        it(file.path, typeface)
                                                    } catch (e: Exception) {
                                                    }
                                                }
                                            }
                                            // The cache key matches the one read in
                                            // `initTypeface`, so this entry reappears, with its
                                            // path, on the next load.
                                            downloadMaterial.add(dataSource[index])
                                            CacheDoubleUtils.getInstance().put("dataSource", downloadMaterial)
                                            // Stops at the first entry with a matching name.
                                            break
                                        }
                                    }
                                }
                            } else {
                                ToastUtils.showLong(resources.getString(R.string.failed_to_load))
                            }
                            ProgressUtils.dismiss()
                        }
                    })
    }

    /**
     * It is declared as an inner class so clicks can reach the view's callback and
     * `downloadTypeface`.
     */
    inner class FontAdapter : BaseQuickAdapter<FontMaterial, BaseViewHolder>(R.layout.item_text_selection, ArrayList()) {
        override fun convert(helper: BaseViewHolder, item: FontMaterial) {
            // Each row takes a third of the screen width, so three fonts fit across.
            helper.itemView.layoutParams.width = ScreenUtils.getScreenWidth() / 3
            helper.setText(R.id.cb_text_selection, item.materialName)
            helper.setChecked(R.id.cb_text_selection, item.isSelected)
            helper.getView<CheckBox>(R.id.cb_text_selection).setOnClickListener {
                // Enforces single selection: all rows are cleared, the tapped one is checked, and
                // the list is redrawn before the font is applied.
                data.forEach { it.isSelected = false }
                item.isSelected = true
                notifyDataSetChanged()
                // Three cases. The default entry reports "" with `Typeface.DEFAULT`. An entry with
                // an empty path is downloaded. Any other entry is loaded from its stored path.
                when (item.materialName) {
                    "默认字体" -> {
                        onTypefaceChange?.let { it("", Typeface.DEFAULT) }
                    }
                    else -> {
                        if (TextUtils.isEmpty(item.materialPath)) {
                            try {
                                // A null name or URL throws here and is caught, so the tap only
                                // changes the selection.
                                this@TypefaceListView.downloadTypeface(
                                        item.materialName ?: throw NullPointerException(),
                                        item.materialUrl ?: throw NullPointerException()
                                )
                            } catch (e: Exception) {
                            }
                        } else {
                            onTypefaceChange?.let {
                                try {
                                    // A load failure is swallowed after the selection has already
                                    // moved, so the checkbox can show a font that was never
                                    // applied.
                                    val typeface = Typeface.createFromFile(File(item.materialPath))
                                    it(item.materialPath ?: throw NullPointerException(), typeface)
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
