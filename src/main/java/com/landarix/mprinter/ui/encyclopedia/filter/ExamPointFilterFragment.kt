/*
 * Shows a subject's exam points as a two-level expandable list and opens a filtered result screen
 * when a point is picked. Data is fetched only once the view exists and the page is visible. The
 * flags isViewPrepare, userVisibleHint and hadLoadData track this, so whichever of onViewCreated
 * or setUserVisibleHint comes last starts the request. The attribute string sent with a pick comes
 * from the latest SelectedSubjectAttrsEvent on RxBus.
 */
package com.landarix.mprinter.ui.encyclopedia.filter

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.ExamPoint
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.encyclopedia.adpter.ExpandExamPointFilterAdapter
import com.landarix.mprinter.ui.encyclopedia.model.SelectedSubjectAttrsEvent
import com.landarix.mprinter.ui.encyclopedia.result.SubjectFilterResultActivity
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExamPointFilterFragment : BaseFragment() {

    companion object {
        /**
         * The subject id travels in the arguments bundle and is read back in onViewCreated, while
         * the title is set straight on the instance field.
         */
        fun getInstance(title: String, subjectId: String): ExamPointFilterFragment {
            val sf = ExamPointFilterFragment()
            val bundle = Bundle()
            bundle.putString("subjectId", subjectId)
            sf.arguments = bundle
            sf.mTitle = title
            return sf
        }
    }

    internal var subjectId: String? = null
    private var mTitle: String? = null
    /**
     * Becomes true only on the main thread after a successful load, and is checked in
     * lazyLoadDataIfPrepare before any request is made.
     */
    internal var hadLoadData: Boolean = false
    private var isViewPrepare: Boolean = false
    private val mAdapter by lazy { ExpandExamPointFilterAdapter(ArrayList()) }
    /**
     * Holds the latest attributes string from SelectedSubjectAttrsEvent; it stays null until an
     * event arrives, and a null value is sent as an empty string.
     */
    private var mAttributesStr: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setPageName("pg_examPoint")
        return inflater.inflate(R.layout.fragment_test_sites_filter, container, false)
    }

    /**
     * This can be called before the view exists, so loading goes through the same guard that
     * onViewCreated uses.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            lazyLoadDataIfPrepare()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subjectId = arguments?.getString("subjectId")
        isViewPrepare = true
        initView()
        initListener()
        lazyLoadDataIfPrepare()
    }

    private fun initView() {
        val manager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView?>(R.id.recyclerView)?.run {
            adapter = mAdapter
            layoutManager = manager
        }
    }

    private fun initListener(){
        mAdapter.setOnSelectedExamPointListener(object : ExpandExamPointFilterAdapter.OnSelectedPointListener{
            override fun onSelectedPoint(name: String?) {
                // Passes the subject id or an empty string, then two empty strings, then the
                // picked name twice, then the attributes or an empty string; a null name throws
                // here.
                activity?.let { SubjectFilterResultActivity.start(it,subjectId?:"","","",name!!,name,mAttributesStr?:"") }
            }
        })
        // Each event only overwrites mAttributesStr on the main thread, so a pick uses whichever
        // attributes arrived last.
        RxBus.getInstance().toObservable(this@ExamPointFilterFragment, SelectedSubjectAttrsEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                mAttributesStr = it.attributesStr
            }
            .subscribe()
    }

    private fun lazyLoadDataIfPrepare() {
        // Example: if the page becomes visible before its view is created, isViewPrepare is still
        // false, so nothing loads until onViewCreated calls back in.
        if (userVisibleHint && isViewPrepare && !hadLoadData) {
            lazyLoad()
            hadLoadData = false
        }
    }

    private fun lazyLoad() {
        getExamPointListByBookId()
    }

    /**
     * 根据学科id获取考点列表
     */
    private fun getExamPointListByBookId() {
        activity?.let {activity ->
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showLong(activity.resources.getString(R.string.network_error))
                // Because let is inline, this return leaves getExamPointListByBookId entirely, and
                // no progress dialog is shown.
                return
            }

            if (!activity.isFinishing) {
                launchOnIO {
                    try {
                        withContext(Dispatchers.Main) {
                            // The progress dialog is shown on the main thread before the request
                            // and dismissed in each of the success, failure-status and exception
                            // branches.
                            ProgressUtils.show(context!!)
                        }
                        val examPointList = ApiClient.apiService.getExamPointList(subjectId!!).await()
                        if (examPointList.status == Result.SUCCESS) {
                            ProgressUtils.dismiss()
                            withContext(Dispatchers.Main) {
                                // A null data list becomes an empty list, which clears the adapter
                                // rather than keeping the old rows.
                                mAdapter.replaceData(generateExpandData(examPointList.data?.toMutableList() ?: ArrayList()))
                                hadLoadData = true
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                ProgressUtils.dismiss()
                                ToastUtils.showShort(examPointList.msg)
                            }
                        }

                    } catch (e: Exception) {
                        // Any exception from the request or the await, not only a network fault,
                        // ends with the generic network error toast.
                        withContext(Dispatchers.Main) {
                            ProgressUtils.dismiss()
                            ToastUtils.showShort(R.string.network_error)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops a later visibility change from loading data into a view that no longer exists.
        isViewPrepare  = false
    }

    override fun onDestroy() {
        super.onDestroy()
        hadLoadData = false
    }

    /**
     * 给数据条目加上条目类型  第一层二层
     */
    internal fun generateExpandData(examPointList: MutableList<ExamPoint>): MutableList<ExamPoint> {
        // Mutates the given list in place and returns it. Each top-level point gets its parentList
        // as children, and each of those gets oneChildren, or a new empty list when that is null
        // or empty, so the adapter sees exactly two levels.
        for (examPoint in examPointList) {
            examPoint.subItems = examPoint.parentList
            for (item in examPoint.parentList) {
                if (item.oneChildren.isNullOrEmpty()) {
                    item.subItems = java.util.ArrayList()
                } else {
                    item.subItems = item.oneChildren
                }
            }
        }
        return examPointList
    }
}
