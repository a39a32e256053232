/*
 * Lists .doc and .docx files found under external storage in a swipeable list and caches that list
 * as JSON in SPUtils under the key "json". Once storage permissions are granted, the search engine
 * must be built before initData runs, because initData starts it through a nullable reference.
 * Cached items are shown at once while the search keeps running. Each batch of results is merged
 * into the adapter by case-insensitive name. When the search finishes, or after a delete, saveData
 * rewrites the cache, so the next launch starts from the merged list.
 */
package com.landarix.mprinter.ui.print.word

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SPUtils
import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landarix.mprinter.R
import com.landarix.mprinter.dialog.WarningDialog
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.print.word.model.WordListPermissionEvent
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.widget.textview.FontTextView
import com.telmevik.filesearcher.filter.FileFilter
import com.telmevik.filesearcher.searchengine.FileItem
import com.telmevik.filesearcher.searchengine.SearchEngine

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WordListFragment : BaseFragment() {


  /**
   * Created in onViewCreated before any permission check, so the search callback and initData can
   * rely on it.
   */
  private var adapter: WordFileAdapter? = null
  /**
   * Stays null until permissions are granted and initializeSearchEngine runs.
   */
  private var searchEngine: SearchEngine? = null


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_word_list, container, false)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<TextView>(R.id.tv_title).setText(R.string.word_print)
    view.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

    // The adapter must exist before checkPermission, which may start the search and load data at
    // once.
    adapter = WordFileAdapter(context!!)
    view.findViewById<RecyclerView>(R.id.file_list).adapter = adapter
    view.findViewById<RecyclerView>(R.id.file_list).layoutManager = LinearLayoutManager(context)

    checkPermission()
  }

  private fun initData() {
    // The search starts even when a cache exists, so files added since the last run still get
    // merged in.
    this.searchEngine?.start()
    val json = SPUtils.getInstance().getString("json")
    Log.i("items1", json)
    // saveData stores an empty string when the list is empty, so that case falls through to the
    // progress path below.
    if (!TextUtils.isEmpty(json)) {
      val list = Gson().fromJson<ArrayList<FileItem>>(json, object : TypeToken<List<FileItem>>() {}.type)
      // A non-empty cache is shown directly and the progress indicator is skipped.
      if (list != null && !list.isEmpty()) {
        adapter?.addItem(list)
        return
      }
    }

    ProgressUtils.show(context!!)
    // After three seconds the progress is dismissed even if the search is still running. The empty
    // tip appears only if no results have arrived by then.
    launchOnIO {
      delay(3000)
      withContext(Dispatchers.Main) {
        // Skips UI work if the fragment was detached during the delay.
        if (isAdded) {
          ProgressUtils.dismiss()

          if (adapter?.itemCount == 0) {
            view!!.findViewById<FontTextView>(R.id.empty_tips)?.visibility = View.VISIBLE
          }
        }
      }
    }
  }

  /**
   * Called from the search's onFinish and after deletes. Keeps the cached JSON and the empty tip
   * in step with the adapter.
   */
  fun saveData() {
    if (adapter?.itemCount == 0) {
      SPUtils.getInstance().put("json", "")
      view?.findViewById<FontTextView>(R.id.empty_tips)?.visibility = View.VISIBLE
    } else {
      val json = Gson().toJson(adapter?.getAllItem())
      SPUtils.getInstance().put("json", json)
      view?.findViewById<FontTextView>(R.id.empty_tips)?.visibility = View.GONE
    }
  }

  private fun initializeSearchEngine() {
    val fileFilter = FileFilter()
    fileFilter.withKeyword(".doc")
    fileFilter.withKeyword(".docx")
    // The scan is rooted at the external storage directory and uses the two keywords as the
    // filter.
    val file = File(Environment.getExternalStorageDirectory().absolutePath)

    searchEngine = SearchEngine(file, fileFilter)
    searchEngine?.setCallback(object : SearchEngine.SearchEngineCallback {
      override fun onFind(items: MutableList<out FileItem>) {
        if (items.isEmpty()) {
          return
        }
        Log.i("items", Gson().toJson(items))
        // Merge step: existing items are kept and each found item is appended only if no existing
        // name matches it ignoring case. For example, with "Report.DOC" listed and a batch of
        // "report.doc" and "plan.docx", only "plan.docx" is added.
        val old = adapter?.getAllItem()
        val new = ArrayList<FileItem>()
        new.addAll(old!!)
        items.forEach { item ->
          var isNotExit = true
          old.forEach { oldItem ->
            if (item.name.toUpperCase() == oldItem.name.toUpperCase()) {
              isNotExit = false
            }
          }
          if (isNotExit) {
            new.add(item)
          }
        }

        // Clearing and re-adding replaces the adapter contents, and addItem triggers a full
        // refresh.
        adapter?.clear()
        adapter?.addItem(new)
      }

      override fun onSearchDirectory(file: File) {
        // no op
      }

      // Dismisses the progress in case the three-second timer has not fired yet, then persists the
      // merged list.
      override fun onFinish() {
        ProgressUtils.dismiss()

        saveData()
      }
    })
  }

  private fun checkPermission() {
    // If every permission is already held, this starts the search directly. Otherwise the grant
    // result is expected as a WordListPermissionEvent on RxBus.
    requestRuntimePermission(arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE))

    RxBus.getInstance().toObservable(this, WordListPermissionEvent::class.java).observeOn(
        AndroidSchedulers.mainThread()).doOnNext {
      // A grant runs the same start-up path as the already-granted case, and a denial closes the
      // screen.
      if (it.granted) {
        initializeSearchEngine()
        initData()
      } else {
        finish()
      }
    }.subscribe()
  }

  private fun requestRuntimePermission(permissions: Array<out String>) {

    activity?.let {
      val allPermission = ArrayList<String>()
      permissions.forEach { permission ->
        val result = ContextCompat.checkSelfPermission(it, permission)
        if (result != PackageManager.PERMISSION_GRANTED) {
          // 没有权限
          allPermission.add(permission)
        }
      }

      // An empty list means nothing is missing, so no system dialog is shown.
      if (allPermission.isEmpty()) {
        initializeSearchEngine()
        initData()
      } else {
        ActivityCompat.requestPermissions(it, allPermission.toTypedArray(),
            837)
      }
    }
  }


  /**
   * Declared inner so it can call the fragment's startActivity, getString and saveData.
   */
  inner class WordFileAdapter(val context: Context) :
      RecyclerSwipeAdapter<WordFileAdapter.ViewHolder>() {

    private val items = ArrayList<FileItem>()

    /**
     * Returns the backing list itself, so the merge and saveData read the live contents.
     */
    fun getAllItem(): ArrayList<FileItem> {
      return items
    }

    fun clear() {
      items.clear()
    }

    override fun getSwipeLayoutResourceId(position: Int): Int {
      return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val view = LayoutInflater.from(context).inflate(
          R.layout.item_file, parent, false)
      return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val item = items[position]

      holder.swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
      holder.fileNameTv.text = item.name
      holder.sizeTv.text = item.detail
      holder.dateTv.text = item.date
      // A tap closes any open swipe and opens WordDisplay2Fragment inside BackAbleActivity with
      // the item in its bundle.
      holder.llContent.setOnClickListener {
        holder.swipeLayout.close()
        startActivity(BackAbleActivity.newIntent(WordDisplay2Fragment::class.java,
            WordDisplay2Fragment.newBundle(item)))
      }
      holder.deleteTv.setOnClickListener {
        // Uses the position captured at bind time. Every change calls notifyDataSetChanged, so
        // rows are rebound with fresh positions.
        showWarningDeleteDialog(holder, position)
      }
    }

    override fun getItemCount(): Int {
      return items.size
    }

    fun addItem(item: List<FileItem>) {
      items.addAll(item)
      notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

      var swipeLayout: SwipeLayout
      var llContent: LinearLayout
      var fileNameTv: TextView
      var sizeTv: TextView
      var deleteTv: TextView
      var dateTv: TextView

      init {
        swipeLayout = itemView.findViewById<View>(R.id.swipe_layout) as SwipeLayout
        llContent = itemView.findViewById(R.id.ll_content)
        fileNameTv = itemView.findViewById(R.id.file_name)
        sizeTv = itemView.findViewById(R.id.size)
        deleteTv = itemView.findViewById(R.id.delete)
        dateTv = itemView.findViewById(R.id.create_date)
      }
    }

    /**
     * On confirm, the item is removed from the list, the file is deleted from disk and the cache
     * is rewritten. On cancel, the swipe is only closed.
     */
    fun showWarningDeleteDialog(holder: ViewHolder, position: Int) {
      WarningDialog(context, getString(R.string.word_delete_warningDialog_tips), {
        val item = items.removeAt(position)
        notifyDataSetChanged()
        FileUtils.delete(item.file)
        saveData()
      }, {
        holder.swipeLayout.close()
      }).show()
    }
  }

}
