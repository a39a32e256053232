/*
 * Supplies typefaces: asset fonts cached by name, and a font list that joins built-in entries,
 * fonts already downloaded and fonts the server offers to a bound device. loadTypeface builds that
 * list in this order and refreshes the shared downloadMaterial list from the two-level cache under
 * the key "dataSource". downloadTypeface saves a font file into the fonts directory and, on
 * success, appends the font to downloadMaterial and writes that list back under the same key. A
 * later loadTypeface call then lists the font among the downloaded entries rather than the server
 * entries.
 */
package com.landarix.mprinter.utils

import android.content.Context
import android.graphics.Typeface
import android.preference.PreferenceManager
import android.support.v4.util.SimpleArrayMap
import android.util.Log
import com.blankj.utilcode.util.CacheDoubleUtils
import com.blankj.utilcode.util.ToastUtils
import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.landarix.qyapi.QYAPI.DEVICE_NUMBER
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.FontMaterial
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.extensions.get
import java.io.File
import java.io.IOException

object TypefaceHelper {

    /**
     * Keyed by asset path, and guarded by synchronizing on the map itself in get.
     */
    private val TYPEFACE_CACHE = SimpleArrayMap<String, Typeface>()
    /**
     * 已下载的字体
     */
    private val downloadMaterial = ArrayList<FontMaterial>()

    // 从assets读取字体并缓存
    fun get(context: Context, name: String): Typeface? {
        // The check, create and put all run under the lock, so concurrent callers asking for the
        // same name create the typeface once.
        synchronized(TYPEFACE_CACHE) {
            if (!TYPEFACE_CACHE.containsKey(name)) {
                try {
                    val typeface = Typeface.createFromAsset(context.assets, name)
                    TYPEFACE_CACHE.put(name, typeface)
                } catch (e: Exception) {
                    Log.e("TypefaceHelper", "Could not get typeface '$name' because ${e.message}")
                    // A failed load is not cached, so the next call tries the asset again.
                    return null
                }

            }
            return TYPEFACE_CACHE[name]
        }
    }

    suspend fun loadTypeface(context: Context): List<FontMaterial> {
        val dataSourceAll = ArrayList<FontMaterial>()
        // 本地字体
        val dataSourceLocal = ArrayList<FontMaterial>()
        // An entry with only a name, for the default font.
        dataSourceLocal.add(FontMaterial(materialName = "默认字体"))

        val assetBasePath = "font"
        val assert = context.assets
        try {
            val arr = assert.list(assetBasePath)!!
            for (name in arr) {
                // Only file names containing pmzdbtt or zkklt produce entries, and each points at
                // a fixed file under PathUtil.fonts(), not at the asset.
                if (name.contains("pmzdbtt")) {
                    dataSourceLocal.add(FontMaterial(materialName = "小圆", materialPath = "${PathUtil.fonts()}${File.separator}pmzdbtt.ttf"))
                } else if (name.contains("zkklt")) {
                    dataSourceLocal.add(FontMaterial(materialName = "快乐", materialPath = "${PathUtil.fonts()}${File.separator}zkklt.ttf"))
                }
            }
            // Local entries are added only when the listing succeeds; after an IOException the
            // result lacks even the default entry.
            dataSourceAll.addAll(dataSourceLocal)

        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        // 从缓存中读取已下载字体数据
        val cacheList = CacheDoubleUtils.getInstance().getSerializable("dataSource") as List<FontMaterial>?
        if (cacheList != null) {
            //已下载字体数据
            // The memory cache can hand back downloadMaterial itself, which clear() would empty.
            if (cacheList !== downloadMaterial) {
                downloadMaterial.clear()
                // Replacing the content keeps the same list object that downloadTypeface appends
                // to.
                downloadMaterial.addAll(cacheList)
            }
            dataSourceAll.addAll(downloadMaterial)
        }

        // 从服务器读取所有字体
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing or empty device number means the device is unbound, and it gets only local and
        // downloaded fonts.
        val deviceNumber = sharedPreferences.get(DEVICE_NUMBER, String::class.java, "")
        if (deviceNumber == null || deviceNumber.isEmpty()) {
            // 没有绑定
            return dataSourceAll
        }

        val dataSource = ArrayList<FontMaterial>()
        // 网络请求所有字体结果
        var tmp: Result<List<FontMaterial>>? = null
        try {
             // A null apiService leaves tmp null, which the return at the next step handles; any
             // thrown failure returns the list built so far.
             tmp = ApiClient.apiService?.getTypefaceList(deviceNumber)
                     ?.await()
        } catch (e: Throwable) {
            Log.i("网络字体", Log.getStackTraceString(e))
            return dataSourceAll
        }

        val typefaceResult: Result<List<FontMaterial>>
        try {
            typefaceResult = tmp ?: return dataSourceAll
            val data = typefaceResult.data
            // A non-success status or null data falls through to the final return without server
            // fonts.
            if (typefaceResult.status == Result.SUCCESS && data != null ) {
                dataSource.addAll(data)

                return if (downloadMaterial.isEmpty()) {
                    dataSourceAll.addAll(dataSource)
                    dataSourceAll
                }else {
                    //剔除已下载字体数据
                    for (i in dataSource) {
                        var show = true
                        for (j in downloadMaterial) {
                            if (i.materialName == j.materialName) {
                                show = false
                            }
                        }
                        if (show) {
                            dataSourceAll.add(i)
                        }
                    }
                    dataSourceAll
                }
            }

        } catch (e: Throwable) {
            Log.i("网络字体", Log.getStackTraceString(e))
            return dataSourceAll
        }

        return dataSourceAll
    }



    /**
     * Needs a non-null context and a font whose materialUrl is set; the progress dialog shown here
     * is dismissed by taskEnd on every outcome.
     */
    private fun downloadTypeface(context: Context?, font: FontMaterial, onCompletion: (file: File) -> Unit) {
        ProgressUtils.show(context!!)
        //使用字体真实的下载地址
        val url = font.materialUrl!!
        val path = PathUtil.fonts()
        val pathFile = File(path)

        // The target is the fonts directory, so the download sets the file name; an already
        // completed file ends as COMPLETED without being fetched again.
        val task = DownloadTask.Builder(url, pathFile)
                .setMinIntervalMillisCallbackProcess(30) // 下载进度回调间隔30毫秒
                .setPassIfAlreadyCompleted(true) // 已下载完成的文件不再重复下载
                .build()
        // Only taskEnd acts; the other callbacks are empty.
        task.enqueue(object : DownloadListener {
            override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {

            }

            override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {

            }

            override fun connectTrialStart(task: DownloadTask, requestHeaderFields: Map<String, List<String>>) {

            }

            override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: Map<String, List<String>>) {

            }

            override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaderFields: Map<String, List<String>>) {

            }

            override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {

            }

            override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {

            }

            override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: Map<String, List<String>>) {

            }

            override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {

            }

            override fun taskStart(task: DownloadTask) {

            }

            override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
                if (cause == EndCause.COMPLETED) {
                    font.isSelected = true
                    val real = task.file
                    // materialPath is taken from the file actually saved.
                    font.materialPath = real?.path!!
                    // onCompletion runs only if the file exists, but the font is recorded as
                    // downloaded either way.
                    if (real!!.exists() && real.isFile) {
                        onCompletion(real)
                    }

                    downloadMaterial.add(font)
                    //缓存已下载好的字体数据
                    val cacheUtils = CacheDoubleUtils.getInstance()
                    // The live list object is cached, which is why loadTypeface compares identity
                    // before clearing.
                    cacheUtils.put("dataSource", downloadMaterial)
                } else {
                    // Any end cause other than COMPLETED only shows a toast and records nothing.
                    ToastUtils.showLong(context.resources.getString(R.string.failed_to_load))
                }
                ProgressUtils.dismiss()
            }
        })

    }
}
