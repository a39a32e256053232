/*
 * Shows one channel's materials in a three-column grid and can print any of them. The list comes
 * from the API one page at a time and each page is appended to the adapter. The lifecycle hooks
 * run in order: initView builds the views and adapter, initData reads the channel code and
 * registers a connectivity receiver, initListener wires the clicks, and loadData starts the first
 * request after a short delay. getMaterialListById is the one fetch path, used for the first load,
 * for load-more and for retries after reconnecting, and it shares mNextRequestPage, mLoadingMore
 * and isNetworkAvailable with those callers. Tapping print downloads a scaled bitmap in
 * DownloadImagTask and passes it to printIt.
 */
package com.landarix.mprinter.ui.material

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Handler
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.chad.library.adapter.base.BaseQuickAdapter
import com.landarix.fastcamera.utils.ScreenUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.ChannelInfoBean
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.LazyLoadFragment
import com.landarix.mprinter.ui.material.adapter.MaterialListAdapter
import com.landarix.mprinter.ui.material.preview.ImagePreviewActivity
import com.landarix.mprinter.widget.loadmore.CustomLoadMoreView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChannelListFragment : LazyLoadFragment(), BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Created in initRecyclerView around mMaterialList; it stays null if no activity was attached
     * then, which is why every use is null-safe.
     */
    var mAdapter: MaterialListAdapter? = null
    /**
     * Channel code taken from the "channelCode" argument and sent as the "gid" request parameter,
     * or an empty string when absent.
     */
    var mMaterialId: String? = null
    var mProgressBar: ProgressBar? = null
    private var mRecyclerView: RecyclerView? = null
    private var mErrorView: View? = null
    private var mNotDataView: View? = null
    // 记录当前网络状态
    private var isNetworkAvailable = true
    // 监听网络变化的广播
    private var mNetBroadcastReceiver: BroadcastReceiver? = null
    // RecyclerView的状态
    var mNextRequestPage = 1
    /**
     * True only while a request started by onLoadMoreRequested is pending; it decides whether
     * loadMoreComplete or loadMoreFail is called, and the fetch's finally block clears it.
     */
    var mLoadingMore = false
    private var mConnectionView: TextView? = null
    private var mRetryView: TextView? = null
    var mErrorLayoutView: RelativeLayout? = null
    private var mTopErrorImageView: ImageView? = null

    /**
     * Backing list given to the adapter; new pages are appended through addData, never by
     * replacing the list.
     */
    private val mMaterialList = ArrayList<ChannelInfoBean.Data>()

    /**
     * Keyed by adapter position: true while that item's print download runs, set back to false in
     * onPostExecute.
     */
    @SuppressLint("UseSparseArrays")
    private val mDownloadingFlagMap = HashMap<Int, Boolean>()

    override fun provideContentViewId(): Int = R.layout.fragment_channal_list

    override fun initView(rootView: View?) {
        mErrorLayoutView = rootView?.findViewById(R.id.error_container)
        mTopErrorImageView = rootView?.findViewById(R.id.img_top_error)
        mProgressBar = rootView?.findViewById(R.id.progressBar)
        mConnectionView = rootView?.findViewById(R.id.tv_connection)
        mRetryView = rootView?.findViewById(R.id.tv_retry)
        initRecyclerView(rootView)
    }

    /**
     * With no arguments, no channel code is read and the connectivity receiver is never
     * registered.
     */
    override fun initData() {
        val bundle = arguments
        if (bundle != null) {
            mMaterialId = bundle.getString("channelCode")
            registerNetworkReceiver()
        }
    }

    override fun initListener() {
        mAdapter?.setOnLoadMoreListener(this, mRecyclerView)

        mErrorView?.setOnClickListener { }

        mNotDataView?.setOnClickListener { }

        // Opens the system settings screen so the user can turn networking on.
        mConnectionView?.setOnClickListener { startActivity(Intent("android.settings.SETTINGS")) }

        // 点击图片预览
        mAdapter?.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The preview gets the whole loaded list plus the tapped index, so it can page
                // through neighbours.
                ImagePreviewActivity.start(mActivity, mAdapter?.data ?: ArrayList(), position)
            }

        }
        // 点击编辑或者打印
        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.editView -> {
                    ImagePreviewActivity.start(mActivity, mAdapter?.data ?: ArrayList(), position)
                }
                R.id.printView -> {
                    if (!isPrintAble) {
                        return@setOnItemChildClickListener
                    }
                    val item: ChannelInfoBean.Data? = mAdapter?.getItem(position)
                    // The picture URL is resized to the screen width, capped by scaleImageStr at
                    // 1080 pixels.
                    val oldUrl: String = scaleImageStr(item?.materialPic ?: "", ScreenUtils.getScreenWidth(context))
                    // A missing entry counts as not downloading. The flag is set before execute,
                    // so a second tap during the download only shows a toast.
                    if (!(mDownloadingFlagMap[position] ?: false)) {
                        mDownloadingFlagMap[position] = true
                        DownloadImagTask(position).execute(oldUrl)
                    } else {
                        ToastUtils.showShort(R.string.downloading_picture)
                    }
                }
            }
        }
    }

    override fun loadData() {
        // Fetches after a 90 ms delay and only when the adapter is empty, so coming back to a
        // fragment that already holds data does not request page 1 again.
        Handler().postDelayed({
            if (mAdapter != null && mAdapter?.data != null &&
                    mAdapter?.data?.size == 0) {
                getMaterialListById()
            }
        }, 90)
    }

    /** 注册一个网络状态变化的广播 */
    private fun registerNetworkReceiver() {
        val filter = IntentFilter()
        filter.addAction(REGISTER_CONNECTIVITY)
        mNetBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // Reacts only when the connection returns after getMaterialListById marked it
                // unavailable; resetting the flag here makes later broadcasts while connected do
                // nothing.
                if (intent.action == REGISTER_CONNECTIVITY && NetworkUtils.isConnected()
                        && !isNetworkAvailable) {
                    // 重新获取数据
                    isNetworkAvailable = true
                    if (mAdapter != null && mAdapter?.data != null &&
                            mAdapter?.data?.size == 0) {
                        getMaterialListById()
                    } else {
                        getMaterialListById()
                    }
                }
            }
        }
        // Registered on the fragment's context; onDetach unregisters it.
        context?.registerReceiver(mNetBroadcastReceiver, filter)
    }

    /**
     * Appends a resize query whose width is capped at 1080: width 720 ends the URL with w_720,
     * width 1440 with w_1080.
     */
    private fun scaleImageStr(originPic: String, width: Int): String {
        val sBuilder = StringBuilder(originPic)
        sBuilder.append("?x-oss-process=image/resize,m_lfit,w_")
        if (width > 1080) {
            sBuilder.append(1080)
        } else {
            sBuilder.append(width)
        }
        return sBuilder.toString()
    }

    /** 初始化RecyclerView的属性设置 适配器 */
    private fun initRecyclerView(rootView: View?) {
        // Without an attached activity, setup stops here and the adapter and RecyclerView stay
        // null.
        val fragmentActivity = activity ?: return
        mRecyclerView = rootView?.findViewById(R.id.recycle_view)
        val mLayoutManager = GridLayoutManager(fragmentActivity,
                SPAN_COUNT, GridLayoutManager.VERTICAL, false)
        // The empty and error views take layout params from the RecyclerView's parent but are not
        // attached to it (attachToRoot is false).
        mNotDataView = fragmentActivity.layoutInflater.inflate(R.layout.empty_view,
                mRecyclerView?.parent as ViewGroup, false)
        mErrorView = fragmentActivity.layoutInflater.inflate(R.layout.error_view,
                mRecyclerView?.parent as ViewGroup, false)

        // 初始化适配器
        mAdapter = MaterialListAdapter(mMaterialList)
        // Turns on the adapter's load-more footer, drawn by CustomLoadMoreView, which calls
        // onLoadMoreRequested near the end of the list.
        mAdapter?.setEnableLoadMore(true)
        mAdapter?.setLoadMoreView(CustomLoadMoreView())

        mRecyclerView?.apply {
            layoutManager = mLayoutManager
            adapter = mAdapter
            itemAnimator = DefaultItemAnimator()
        }
    }

    /** 发送网络请求，根据id获取素材列表里面的数据 */
    private fun getMaterialListById() {
        val fragmentActivity = activity ?: return
        // 首先判断是否有网络连接
        if (!NetworkUtils.isConnected()) {
            isNetworkAvailable = false
            // 显示错误提示框
            if (mAdapter != null && mAdapter?.data != null &&
                    mAdapter?.data?.size == 0) {
                showNoNetworkLayout()
                return
            } else { // 错误提示框不是第一次显示
                mAdapter?.loadMoreFail()
                ToastUtils.showLong(fragmentActivity.resources.getString(R.string.network_error))
                return
            }
        } else {
            if (mAdapter != null && mAdapter?.data != null &&
                    mAdapter?.data?.size == 0) {
                // The central spinner is shown only for the first page; later pages use the
                // load-more footer instead.
                mProgressBar?.visibility = View.VISIBLE
            }
        }

        // The request runs in the block passed to launchOnIO, and every view change is moved to
        // Dispatchers.Main with withContext.
        launchOnIO {
            try {
                val params = HashMap<String, String>()
                params["gid"] = mMaterialId ?: ""
                // Page number and a page size of 20 are sent as strings because the parameter map
                // is String to String.
                params["page"] = "$mNextRequestPage"
                params["limit"] = LIMIT_COUNT
                val result = ApiClient.apiService.getMaterialDetailById(params).await()

                if (result.status == Result.SUCCESS) {
                    withContext(Dispatchers.Main) {
                        mProgressBar?.visibility = View.INVISIBLE
                        mErrorLayoutView?.visibility = View.INVISIBLE
                        // Advances only on success, so a failed page is requested again. Example:
                        // after page 1 loads the counter becomes 2, which the next load-more
                        // sends.
                        mNextRequestPage++
                        if (!result.hasNextPage) {
                            mAdapter?.loadMoreEnd()
                        } else {
                            if (mLoadingMore) {
                                mAdapter?.loadMoreComplete()
                            }
                        }
                        mAdapter?.addData(result.dataList)
                        mAdapter?.notifyDataSetChanged()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        mProgressBar?.visibility = View.INVISIBLE
                        if (mLoadingMore) {
                            mAdapter?.loadMoreFail()
                        }
                        ToastUtils.showShort(result.message)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    mProgressBar?.visibility = View.INVISIBLE
                    if (mLoadingMore) {
                        mAdapter?.loadMoreFail()
                    }
                    ToastUtils.showShort(R.string.network_error)
                }
            } finally {
                // Clears the load-more flag after success, a server error or an exception alike.
                mLoadingMore = false
            }
        }
    }

    // 网络连接失败 显示UI
    private fun showNoNetworkLayout() {
        // After 10 ms, shows the error layout with the network image, the settings link and the
        // failure message.
        Handler().postDelayed({
            mErrorLayoutView?.visibility = View.VISIBLE
            mTopErrorImageView?.setImageResource(R.mipmap.network_error)
            mConnectionView?.visibility = View.VISIBLE
            mRetryView?.text = resources.getString(R.string.the_network_request_fails)
        }, 10)
    }

    override fun onDetach() {
        super.onDetach()
        // Setting the field to null afterwards prevents a second unregister on a later detach.
        if (mNetBroadcastReceiver != null) {
            context!!.unregisterReceiver(mNetBroadcastReceiver)
            mNetBroadcastReceiver = null
        }
    }

    /* *********************************接口函数重写*********************************** */
    @SuppressLint("StaticFieldLeak")
    inner class DownloadImagTask(private var position: Int): AsyncTask<String, Int, Bitmap?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            mProgressBar?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String?): Bitmap? {
            val url = params[0]
            val options = RequestOptions()
            options.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).centerInside()
            // submit returns a future; get blocks this background thread until the bitmap is
            // ready, and any exception becomes a null result.
            val bitmapFutureTarget = Glide
                    .with(this@ChannelListFragment)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .submit()
            return try {
                bitmapFutureTarget.get()
            } catch (e: Exception) {
                null
            }
        }

        override fun onPostExecute(result: Bitmap?) {
            // The flag is cleared whether or not the download worked, so a failed item can be
            // tapped again.
            mDownloadingFlagMap[position] = false
            if (result != null) {
                printIt(result)
            } else {
                ToastUtils.showShort(R.string.fail_download_picture)
            }
            mProgressBar?.visibility = View.GONE
        }
    }

    /**
     * The flag is set before fetching so the result is reported through loadMoreComplete or
     * loadMoreFail.
     */
    override fun onLoadMoreRequested() {
        mLoadingMore = true
        getMaterialListById()
    }


    /* **********************************常量定义*************************************** */
    companion object {
        private const val REGISTER_CONNECTIVITY = ConnectivityManager.CONNECTIVITY_ACTION
        /**
         * Number of grid columns used by the GridLayoutManager.
         */
        private const val SPAN_COUNT = 3
        private const val LIMIT_COUNT = "20"
    }
}
