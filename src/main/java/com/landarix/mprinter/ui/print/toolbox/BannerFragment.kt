/*
 * Builds a banner-text editor: each character typed into a field capped at 100 characters becomes
 * a FontView in the font_layout row, and that row is passed to printIt along with its size.
 * Characters can be switched between horizontal and vertical orientation and restyled with a
 * chosen typeface. The font list is filled in a coroutine in three stages: a default entry plus
 * bundled asset fonts, then cached downloaded fonts, then a server list filtered by name against
 * the downloaded ones. Picking a font with no local path downloads it, stores its path, caches the
 * downloaded list and applies it. A global layout listener on the activity's decor view hides the
 * bottom toolbar while the soft keyboard is up; it is added in onViewCreated and removed in
 * onDestroyView.
 */
package com.landarix.mprinter.ui.print.toolbox

import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.blankj.utilcode.util.CacheDoubleUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.landarix.mprinter.Constant
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.FontMaterial
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.widget.FontView
import com.landarix.qyapi.QYAPI
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BannerFragment : BaseFragment() {
    /**
     * Orientation given to each newly created FontView; isVerticalDirection also pushes it to the
     * views already in the layout.
     */
    private var isVertical = false
    /**
     * Font entries shown in the picker; stages of initTypeface append to it and then call
     * notifyDataSetChanged, and taskEnd looks entries up here by name.
     */
    internal var dataSource: ArrayList<FontMaterial> = ArrayList()
    internal val adapter = FontAdapter()
    /**
     * Typeface given to each new FontView; null would leave a new view with its own default.
     */
    private var currentTypeface: Typeface? = Typeface.DEFAULT

    /**
     * Fonts downloaded so far, restored from the cache key "dataSource" and saved again in full
     * after each successful download; their names keep duplicate server entries out of the list.
     */
    internal val downloadMaterial = ArrayList<FontMaterial>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_banner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_title).setText(R.string.print_banner)

       view.findViewById<ImageView>(R.id.iv_back).setOnClickListener(object:View.OnClickListener{
           override fun onClick(v: View) {
               finish()
           }
       })

        if(Constant.IS_INTERNATIONAL){
            view.findViewById<RadioButton>(R.id.font_setting).visibility=View.GONE
        }
        // The font button works as a toggle: one click shows the list, the next hides it and
        // unchecks the button, which a RadioButton would not do by itself.
        view.findViewById<RadioButton>(R.id.font_setting).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
               if (view.findViewById<RecyclerView>(R.id.recyclerview).visibility==View.GONE){
                   view.findViewById<RecyclerView>(R.id.recyclerview).visibility=View.VISIBLE
               }else{
                   view.findViewById<RecyclerView>(R.id.recyclerview).visibility=View.GONE
                   view.findViewById<RadioButton>(R.id.font_setting).isChecked=false
               }
            }
        })
        // Each direction button unchecks the other by hand before the orientation is applied.
        view.findViewById<RadioButton>(R.id.horizontal).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                    view.findViewById<RadioButton>(R.id.vertical).isChecked=false
                    isVerticalDirection(false)
            }
        })
        view.findViewById<RadioButton>(R.id.vertical).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                    view.findViewById<RadioButton>(R.id.horizontal).isChecked=false
                    isVerticalDirection(true)
            }
        })

        // Keeps one FontView per character of the text, in the same order, so view index i matches
        // character i; the incremental branches below rely on that.
        view.findViewById<EditText>(R.id.edit_text).addTextChangedListener(object : TextWatcher {
            private var beforeText: String? = null

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                beforeText = s.toString()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val afterText = s.toString()
                // No previous text, so the layout is rebuilt from the full new text.
                if (TextUtils.isEmpty(beforeText)) {
                    view.findViewById<LinearLayout>(R.id.font_layout).removeAllViews()
                    addToLayout(createFontViews(afterText))
                } else if (afterText.startsWith(beforeText!!)) {
                    // text appended at the end: only add views for the new characters
                    val cutText = afterText.substring(beforeText!!.length, afterText.length)
                    addToLayout(createFontViews(cutText))
                } else if (beforeText!!.startsWith(afterText)) {
                    // text removed from the end: drop the trailing views
                    val cutLen = beforeText!!.length - afterText.length
                    // Example: "abcde" becoming "ab" gives cutLen 3, which removes the views at
                    // indexes 2, 3 and 4.
                    view.findViewById<LinearLayout>(R.id.font_layout).removeViews(afterText.length, cutLen)
                } else {
                    // An edit in the middle or a replaced selection fits neither pattern, so every
                    // view is rebuilt.
                    view.findViewById<LinearLayout>(R.id.font_layout).removeAllViews()
                    addToLayout(createFontViews(afterText))
                }
                view.findViewById<TextView>(R.id.text_count).text = s.toString().length.toString() + "/100"
            }
        })
        // The 100-character limit matches the counter's denominator and caps the row at 100
        // FontViews.
        view.findViewById<EditText>(R.id.edit_text).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(100))
        view.findViewById<TextView>(R.id.text_count).text="0/100"

        // The listener is attached to the activity's decor view rather than the fragment's view,
        // so onDestroyView has to remove it.
        activity!!.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)


        view.findViewById<ImageView>(R.id.iv_right).setImageResource(R.mipmap.print_icon)
        view.findViewById<ImageView>(R.id.iv_right).visibility=View.VISIBLE
        view.findViewById<ImageView>(R.id.iv_right).setOnClickListener(object:View.OnClickListener{
          override  fun onClick(v: View?) {
                if (isClickFast(this@BannerFragment)) return
                val editText = view.findViewById<EditText>(R.id.edit_text)
                val text =  editText.text.toString()
                // Trimming with it <= ' ' strips spaces and control characters, so whitespace-only
                // text shows a toast and prints nothing.
                if (text.trim { it <= ' ' }.isEmpty()) {
                    ToastUtils.showLong(resources.getString(R.string.banner_text_empty_tips))
                    return
                } else {
                    // Passes the layout itself, its current pixel width and height, and 90 to
                    // printIt.
                    printIt(view.findViewById<LinearLayout>(R.id.font_layout), view.findViewById<LinearLayout>(R.id.font_layout).width, view.findViewById<LinearLayout>(R.id.font_layout).height, 90)
                }
            }
        })

        view.findViewById<RecyclerView>(R.id.recyclerview).layoutManager=LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
        view.findViewById<RecyclerView>(R.id.recyclerview).adapter=adapter
        adapter.setNewData(dataSource)

        // Runs after the adapter is attached, so every stage's notifyDataSetChanged reaches the
        // list view.
        initTypeface()
    }

    /**
     * The block runs in a coroutine from launchOnIO and switches to Dispatchers.Main for every
     * change to dataSource and the adapter. The stages run in order: bundled entries, then cached
     * downloads, then the server list.
     */
    private fun initTypeface() {
        launchOnIO {
            val dataList = ArrayList<FontMaterial>()
            // The default entry and the two bundled names must match the exact strings the
            // adapter's click handler switches on.
            val fontMaterial= FontMaterial(materialName = "默认字体")
            dataList.add(fontMaterial)

            val assets = context?.assets;

            try {
                // Only asset names containing one of the two known substrings get an entry. Their
                // paths point into PathUtil.fonts(), and setTypeface(File) ignores them unless a
                // file exists there.
                for (element in assets?.list("font")!!) {
                    when{
                        element.contains("pmzdbtt") -> {dataList.add(FontMaterial(materialName ="小圆",materialPath = PathUtil.fonts() + File.separator + "pmzdbtt.ttf"))}
                        element.contains("zkklt") -> {dataList.add(FontMaterial(materialName ="快乐",materialPath = PathUtil.fonts() + File.separator + "zkklt.ttf"))}
                    }
                }
                withContext(Dispatchers.Main){
                    dataSource.addAll(dataList)
                    adapter.notifyDataSetChanged()
                }
            } catch (e: IOException) {
                // An IOException here skips the whole first stage, including the default entry,
                // but the cache and server stages still run.
                e.printStackTrace();
            }
            val cacheData = CacheDoubleUtils.getInstance().getSerializable("dataSource")
            if (cacheData!=null){
                // The cached object is cast unchecked to a List of FontMaterial.
                downloadMaterial.addAll(cacheData as List<FontMaterial>)
                withContext(Dispatchers.Main){
                    dataSource.addAll(downloadMaterial)
                    adapter.notifyDataSetChanged()
                }
            }
            // The server is asked only when device info is available, with the device number sent
            // to getTypefaceList.
            val api = QYAPI.getInstance().getDeviceInfo(null)
            if (api != null) {
                var device = api.deviceNumber
                val deviceNumber = api.deviceNumber
                if (deviceNumber.isEmpty()) {
                    device = ""
                }
                val data = ArrayList<FontMaterial>()
                try {
                    // A null apiService or null result skips this stage quietly.
                    val result = ApiClient.apiService?.getTypefaceList(device)?.await()
                    if (result != null) {
                        if (result.status == Result.SUCCESS) {
                            result.data?.let { dataList ->
                                data.addAll(dataList)
                                withContext(Dispatchers.Main){
                                // Example: server fonts A, B, C with B already downloaded appends
                                // only A and C, so B stays as the cached entry with its local
                                // path.
                                if (downloadMaterial.isEmpty()){
                                    dataSource.addAll(data)
                                }else{
                                    data.forEach { data ->
                                        var methodIsUse = true
                                        downloadMaterial.forEach { downloadMaterial ->
                                            if (data.materialName == downloadMaterial.materialName){
                                                methodIsUse = false
                                            }
                                        }
                                        if (methodIsUse) dataSource.add(data)
                                    }
                                }
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    val b = e is CancellationException
                    // Any failure, including coroutine cancellation, is logged at info level and
                    // swallowed.
                    Log.i("网络字体", Log.getStackTraceString(e))
                }
            }
        }
    }

    /**
     * Each item is one third of the screen width, and a tap makes that item the only selected
     * entry.
     */
    inner class FontAdapter : BaseQuickAdapter<FontMaterial, BaseViewHolder>(R.layout.item_text_selection, ArrayList()) {
        override fun convert(helper: BaseViewHolder, item: FontMaterial) {
            helper.itemView.layoutParams.width = ScreenUtils.getScreenWidth() / 3

            helper.setText(R.id.cb_text_selection, item.materialName)
            helper.setChecked(R.id.cb_text_selection,item.isSelected)
            helper.getView<CheckBox>(R.id.cb_text_selection)
                    .setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v: View?) {
                            // Clears every selection before marking the tapped item, giving single
                            // selection.
                            data.forEach {
                                it.isSelected = false
                            }
                            item.isSelected = true
                            notifyDataSetChanged()

                            // The bundled names load from their stored path. Any other entry
                            // downloads when it has no local path and loads its file otherwise.
                            when(item.materialName){
                                "默认字体"  -> setTypeface(Typeface.DEFAULT)
                                "小圆"     -> setTypeface(File(item.materialPath))
                                "快乐"     -> setTypeface(File(item.materialPath))
                                else     ->{
                                    if (TextUtils.isEmpty(item.materialPath)){
                                        // Throws if the entry has no name or URL.
                                        downloadTypeface(item.materialName!!,item.materialUrl!!)
                                    }else{
                                        setTypeface(File(item.materialPath))
                                    }
                                }
                            }
                        }

                    })
        }

    }
    /**
     * Hides the bottom toolbar while the keyboard is shown, judged by how far the visible frame's
     * bottom sits above the decor view's bottom.
     */
    var onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {

         override fun onGlobalLayout() {
            //判断窗口可见区域大小
            val r = Rect()
            //获取当前界面可视部分
             activity!!.getWindow().getDecorView().getWindowVisibleDisplayFrame(r)
            //获取DecorView的高度
             val screenHeight = activity!!.getWindow().getDecorView().height
            //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
            val heightDifference = screenHeight - r.bottom
             // Example: a decor height of 2000 px and a visible bottom of 1200 px give 800 px,
             // which is more than 100 dp on common densities, so the toolbar is hidden.
             if(heightDifference>ConvertUtils.dp2px(100f)){
                 //说明键盘是弹出状态
                 view!!.findViewById<LinearLayout>(R.id.bottom_toolbar).visibility=View.GONE
             }else{
                 view!!.findViewById<LinearLayout>(R.id.bottom_toolbar).visibility=View.VISIBLE
             }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (onGlobalLayoutListener != null) {
            val activity = activity!!
            activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    /**
     * Returns null for empty text, which addToLayout treats as nothing to add.
     */
    private fun createFontViews(text: String): List<FontView>? {
        if (TextUtils.isEmpty(text)) {
            return null
        }
        val chars = text.toCharArray()
        val fontViews = ArrayList<FontView>()
        for (c in chars) {
            // Works per Kotlin Char, so a character outside the BMP becomes two views; this
            // matches the String length used for indexes in the watcher.
            val fontView = FontView(context, c.toString(), isVertical)
            val typeface = currentTypeface
            if (typeface != null) {
                fontView.setTypeface(typeface)
            }
            fontViews.add(fontView)
        }
        return fontViews
    }

    private fun addToLayout(fontViews: List<FontView>?) {
        if (fontViews == null) {
            return
        }
        // Each view is a square whose side is the layout's height when this runs. Example: a 120
        // px tall layout gives 120×120 views, and an unmeasured layout gives 0.
        val height = view!!.findViewById<LinearLayout>(R.id.font_layout).height
        val width = LinearLayout.LayoutParams(height, height)
        for (fontView in fontViews) {
            view!!.findViewById<LinearLayout>(R.id.font_layout).addView(fontView, width)
        }
    }

    /**
     * Stores the orientation for future views and applies it to each existing FontView.
     */
    private fun isVerticalDirection(isVertical: Boolean) {
        this.isVertical = isVertical
        val size = view!!.findViewById<LinearLayout>(R.id.font_layout).childCount
        for (i in 0 until size) {
            val chidlView = view!!.findViewById<LinearLayout>(R.id.font_layout).getChildAt(i)
            if (chidlView is FontView) {
                chidlView.setVerticalDirection(isVertical)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard whenever the fragment pauses.
        KeyboardUtils.hideSoftInput(activity)
    }
    /**
     * Stores the typeface for views created later and applies it to every FontView already in the
     * layout.
     */
    private fun setTypeface(tf: Typeface){
        currentTypeface = tf
        val size = view!!.findViewById<LinearLayout>(R.id.font_layout).childCount
        for (i in 0 until size) {
            val chidlView = view!!.findViewById<LinearLayout>(R.id.font_layout).getChildAt(i)
            if (chidlView is FontView) {
                chidlView.setTypeface(tf)
            }
        }
    }

    private fun setTypeface(file: File){
        // Only an existing regular file is loaded. If createFromFile throws, the error is ignored
        // and the current typeface stays.
        if (file.exists() && file.isFile) {
            try {
                val tf = Typeface.createFromFile(file)
                setTypeface(tf)
            } catch (e: Exception) {
            }
        }
    }

     /**
      * Shows a progress dialog and downloads into the PathUtil.fonts() directory. An already
      * completed file is reported as COMPLETED without being fetched again, and progress callbacks
      * come at least 30 ms apart.
      */
     fun downloadTypeface(name: String, url: String){
         ProgressUtils.show(context!!)
        DownloadTask.Builder(url, File(PathUtil.fonts()))
                .setMinIntervalMillisCallbackProcess(30)
                .setPassIfAlreadyCompleted(true)
                .build().enqueue(object: DownloadListener {
                    // Only taskEnd acts; the other callbacks are empty because DownloadListener
                    // requires them.
                    override fun taskStart(task: DownloadTask) {
                    }

                    override fun connectTrialStart(task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>) {
                    }

                    override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {
                    }

                    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {
                    }

                    override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {
                    }

                    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {
                    }

                    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {
                    }

                    override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
                    }

                    override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
                    }

                    override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {
                    }

                    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: java.lang.Exception?) {
                        // On success, the first entry with the same name is marked selected, given
                        // the file path and applied. It is then added to downloadMaterial, and the
                        // whole list is cached. Any other end cause shows a failure toast.
                        if (cause == EndCause.COMPLETED){
                            for (i in 0 until dataSource.size) {
                                if (dataSource[i] != null) {
                                    val tmpName = dataSource[i].materialName
                                    if (tmpName != null) {
                                        if (tmpName!=name){
                                            continue
                                        }else{
                                            dataSource[i].isSelected=true
                                            val file = task.getFile()
                                            dataSource[i].materialPath=file!!.path
                                            if (file!!.exists() && file!!.isFile){
                                                setTypeface(file)
                                            }
                                            downloadMaterial.add(dataSource[i])
                                            // Written under the same key that initTypeface reads
                                            // back.
                                            CacheDoubleUtils.getInstance().put("dataSource",downloadMaterial as Serializable)
                                            break
                                        }
                                    }
                                }
                            }
                        }else{
                            ToastUtils.showLong(R.string.failed_to_load)
                        }
                        // Closes the progress dialog on success and on failure.
                        ProgressUtils.dismiss()
                    }
                })
    }
}
