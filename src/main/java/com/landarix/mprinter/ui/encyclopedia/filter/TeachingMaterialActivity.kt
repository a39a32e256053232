/*
 * Shows the teaching materials of one subject as expandable groups whose children are books, and
 * hands the chosen book back to earlier screens through an event bus. The subject id arrives as an
 * intent extra set by start and is read in initView. The request then dereferences it with !!, so
 * it must be present. The list is loaded in a coroutine on the IO dispatcher, and the adapter and
 * messages are updated on the main dispatcher. Picking a book posts a TeachingMaterialEvent and
 * closes the screen.
 */
package com.landarix.mprinter.ui.encyclopedia.filter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.TeachingMaterial
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.encyclopedia.adpter.ExpandTeachingAdapter
import com.landarix.mprinter.ui.encyclopedia.model.TeachingMaterialEvent
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.utils.StatusBarUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 选择教材
 */
class TeachingMaterialActivity : BaseActivity() {
    private var mSubjectId: String? = null

    /**
     * Created lazily with an empty list; it is filled only by replaceData once the request
     * succeeds.
     */
    private val mAdapter: ExpandTeachingAdapter by lazy { ExpandTeachingAdapter(mutableListOf()) }

    companion object {
        /**
         * Callers should open the screen through this method so the "subjectId" key matches the
         * one initView reads.
         */
        fun start(context: Context, subjectId: String) {
            val intent = Intent(context, TeachingMaterialActivity::class.java)
            intent.putExtra("subjectId", subjectId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teaching_material)
        // Order matters: initView stores mSubjectId before initData starts the request that uses
        // it.
        initView()
        initData()
        initListener()
    }

    private fun initView() {
        mSubjectId = intent.getStringExtra("subjectId")

        StatusBarUtils.immersiveStatusBar(this, null, 0f)

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "选择教材"

        val layoutManager = LinearLayoutManager(this)
        val rv: RecyclerView? = findViewById(R.id.recyclerView)
        rv?.adapter = mAdapter
        rv?.layoutManager = layoutManager
    }

    private fun initData() {
        getTeachingMaterialList()
    }

    private fun initListener() {
        // Item点击事件
        mAdapter.setOnSemesterBookClickListener(object : ExpandTeachingAdapter.OnSemesterBookClickListener {
            override fun onClick(holder: BaseViewHolder, teachingMaterial: TeachingMaterial, book: TeachingMaterial.Book) {
                // Subscribers elsewhere receive both the group and the chosen book, then finish
                // returns to the previous screen.
                RxBus.getInstance().post(TeachingMaterialEvent(teachingMaterial, book))
                finish()
            }
        })

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    /**
     * 获取教材列表
     */
    private fun getTeachingMaterialList(){
        // When offline, only a toast is shown; no loading dialog appears and no request is made.
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showLong(resources.getString(R.string.network_error))
            return
        }
        ProgressUtils.show(this)
        launchOnIO {
            try {
                // await suspends until the response arrives. Any exception, including a null
                // subject id or null data, falls into the catch below.
                ApiClient.apiService.getTeachingMaterialList(mSubjectId!!).await().run {
                    if (this.status == Result.SUCCESS) { // 成功后隐藏加载框
                        ProgressUtils.dismiss()
                        withContext(Dispatchers.Main) {
                            mAdapter.replaceData(
                                    generateExpandData(data!!)
                            )
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            ProgressUtils.dismiss()
                            ToastUtils.showShort(msg)
                        }
                    }
                }
            }catch (e:Exception){
                Log.e("ApiClient", Log.getStackTraceString(e))
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    ToastUtils.showShort(R.string.network_error)
                }
            }
        }
    }

    /**
     * Copies each material's books into subItems so the expandable adapter treats books as that
     * group's children. It changes the given items in place and returns the same list.
     */
    private fun generateExpandData(teachingMaterialList: List<TeachingMaterial>): List<TeachingMaterial> {
        teachingMaterialList.forEach {
            it.subItems = it.books
        }
        return teachingMaterialList
    }
}
