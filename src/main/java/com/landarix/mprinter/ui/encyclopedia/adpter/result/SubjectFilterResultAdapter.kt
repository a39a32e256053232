/*
 * Shows question search results as rows whose question body is HTML rendered in a WebView, with a
 * difficulty rating, a count, a favorite toggle and several action buttons. convert binds each
 * row. It loads the question HTML numbered by the row's 1-based position, sizes the WebView from a
 * cached height or lets it wrap, and registers JavaScriptInterface so the page can report its
 * content height. Reported heights are stored on the item. A smaller one triggers a rebind and a
 * scroll, so the row shrinks to fit. Favorite clicks go to the listener set through
 * setActionCollectionListener.
 */
package com.landarix.mprinter.ui.encyclopedia.adpter.result

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.SubjectInfoBean
import com.landarix.mprinter.utils.HtmlUtil
import com.landarix.mprinter.widget.FavoriteButton
import com.landarix.mprinter.widget.ratingbar.BaseRatingBar

/**
 * @description 试题筛选结果
 */
class SubjectFilterResultAdapter(dataList: ArrayList<SubjectInfoBean.Data>) :
        BaseQuickAdapter<SubjectInfoBean.Data, BaseViewHolder>(R.layout.item_question, dataList) {

    /**
     * Used only to scroll to a row after its height shrinks; it stays null unless setRecyclerView
     * is called, and then no scroll happens.
     */
    private var mRecyclerView: RecyclerView? = null

    /**
     * 收藏点击事件回调接口
     */
    interface ActionCollectionListener {
        /**
         * Receives the row's adapter position and the row's favoriteLayout view, not the button
         * that was clicked.
         */
        fun actionCollection(position: Int, view: View)
    }

    /**
     * Stays null until setActionCollectionListener is called; until then, clicks on the favorite
     * button do nothing.
     */
    private var mListener: ActionCollectionListener? = null

    fun setActionCollectionListener(listener: ActionCollectionListener) {
        this.mListener = listener
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun convert(holder: BaseViewHolder?, item: SubjectInfoBean.Data?) {

        if (holder != null) {
            val webView = holder.getView<WebView>(R.id.webView)
            val favoriteButton = holder.getView<FavoriteButton>(R.id.view_favorite)
            webView.isHorizontalScrollBarEnabled = false
            webView.isVerticalScrollBarEnabled = false
            val webSettings = webView.settings
            if (webSettings != null) {
                webSettings.javaScriptEnabled = true
                webSettings.useWideViewPort = true
                webSettings.loadWithOverviewMode = true
                webSettings.loadsImagesAutomatically = true
                webSettings.allowFileAccess = true
            }
            // The row number passed is adapterPosition + 1, so the first row gets 1.
            // getWebViewContentHeight subtracts 1 from the reported `no`, so the two only agree if
            // the page echoes this number.
            webView.loadDataWithBaseURL(null, HtmlUtil.getDetailStemHtml(mContext, item, holder.adapterPosition + 1), "text/html", "utf-8", null)
            val params = webView.layoutParams
            // A cached height wins, so a recycled row keeps its measured size. A null or 0 height
            // falls back to WRAP_CONTENT for the first load. For example, a cached 300f gives 300
            // px.
            if (item != null && item.webViewHeight != null && item.webViewHeight != 0f) {
                Log.e("重绘", "${holder.adapterPosition}" + "-" + item.webViewHeight)
                params.height = item.webViewHeight!!.toInt()
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            webView.layoutParams = params
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The rating and count are set only once the page has finished loading. The
                    // rating falls back to 1 when item is null.
                    holder.getView<BaseRatingBar>(R.id.view_degree).setRating(item?.degreeStartNumber ?: 1f)
                    holder.setText(R.id.tv_category, "${item?.realCount}")
                }
            }
            favoriteButton.isChecked = item?.isCollection ?: false
            holder.setText(R.id.tv_action_favorites, if (item != null && item.isCollection) mContext.resources.getString(R.string.cancel_collection)
            else mContext.resources.getString(R.string.collected))
            // The page reaches this object as the JavaScript global webViewHeight.
            webView.addJavascriptInterface(JavaScriptInterface(), "webViewHeight")
            favoriteButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (mListener != null) {
                        // The position is read at click time, so it reflects any moves made since
                        // the row was bound.
                        mListener?.let { it.actionCollection(holder.adapterPosition, holder.getView(R.id.favoriteLayout)) }
                    }
                }
            })
            // These child clicks go through BaseQuickAdapter's item child click listener,
            // separately from mListener.
            holder.addOnClickListener(R.id.favoriteLayout)
            holder.addOnClickListener(R.id.tv_action_same)
            holder.addOnClickListener(R.id.tv_action_result)
            holder.addOnClickListener(R.id.tv_action_print)
        }
    }

    inner class JavaScriptInterface {
        @JavascriptInterface
        fun getWebViewContentHeight(height: Float, questionId: String, no: String) {
            Log.e("webViewHeight", ConvertUtils.dp2px(height).toFloat().toString() + "-" + "$questionId-$no")
            // A report of " 3 " trims to 3 and gives index 2. A non-numeric `no` returns early,
            // and "0" gives -1, which the bounds check below rejects.
            val index = (no.trim().toIntOrNull() ?: return) - 1
            // JavascriptInterface methods run on a WebView background thread. Posting moves the
            // data access and notifyItemChanged onto the main thread, and the bounds check is
            // repeated there because the list may have changed by then.
            Handler(Looper.getMainLooper()).post {
                if (index !in data.indices) {
                    return@post
                }
                // The first report is stored without a refresh. It takes effect the next time the
                // row is bound.
                if (data[index].webViewHeight == null) {
                    data[index].webViewHeight = ConvertUtils.dp2px(height).toFloat()
                } else {
                    if (data[index].webViewHeight != ConvertUtils.dp2px(height).toFloat()) {
                        // Only a shrink is applied. With 300 stored, a report of 250 stores 250
                        // and rebinds, while a report of 350 is ignored.
                        if (data[index].webViewHeight!! > ConvertUtils.dp2px(height).toFloat()) {
                            data[index].webViewHeight = ConvertUtils.dp2px(height).toFloat()
                            // The rebind reloads the page, which reports again. A report equal to
                            // the stored height changes nothing, so the cycle ends.
                            notifyItemChanged(index)
                            if (mRecyclerView != null && index != 0) {
                                mRecyclerView!!.smoothScrollToPosition(index)
                            }
                        }
                    }
                }
            }
        }
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        mRecyclerView = recyclerView
    }
}
