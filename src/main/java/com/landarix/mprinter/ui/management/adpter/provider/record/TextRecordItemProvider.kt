/*
 * Renders a Record as text: an optional line of knowledge points, an HTML stem in a WebView, and
 * click handling. Binding runs initPoint, then initWebView, then initListener. Inside the page,
 * JavaScript calls back through the bridge registered as "webViewHeight". That bridge maps a
 * 1-based number to an index in adapter.data. It stores the reported content height on that
 * Record, so later binds size the WebView from the cached value. Clicks from the page or the row
 * reach webViewClickListener with the record and its index as a string.
 */
package com.landarix.mprinter.ui.management.adpter.provider.record

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.ui.management.adpter.PictureRecord2Adapter
import com.landarix.mprinter.utils.HtmlUtil

class TextRecordItemProvider(val adapter: PictureRecord2Adapter,
                             val webViewClickListener: PictureRecord2Adapter.WebViewClickListener?) : BaseRecordItemProvider() {

    override fun viewType(): Int {
        return 100
    }

    override fun layout(): Int {
        return R.layout.item_text_record
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun setData(helper: BaseViewHolder, item: Record) {
        initPoint(helper, item)
        initWebView(helper, item)
        initListener(helper, item)
    }


    @SuppressLint("SetTextI18n")
    private fun initPoint(helper: BaseViewHolder, item: Record?) {
        val pointLayout = helper.getView<FlexboxLayout>(R.id.pointLayout)
        pointLayout.removeAllViews() //清除复用部分
        // Joins the names after the prefix string, each followed by "-". For points A and B this
        // gives the prefix plus "A-B-", and the substring below drops the last "-" to leave "A-B".
        if ((item?.points?.size ?: 0) > 0) {
            val pointStr = StringBuilder(mContext.getString(R.string.text_exam_point))
            item?.points?.apply {
                for (knowPoint in this)
                    pointStr.append(knowPoint.name + "-")
            }
            val point = pointStr.toString()
            pointLayout?.apply {
                val pointView = TextView(mContext)
                pointView.setTextColor(mContext.resources.getColor(R.color.pink))
                pointView.text = point.substring(0, point.length - 1)
                pointLayout.addView(pointView)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(helper: BaseViewHolder, item: Record) {
        //文本
        val webView = helper.getView<WebView>(R.id.wv_content)
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        // Only records with isRight equal to 1 get content. Others load an empty page at height 0,
        // which collapses the WebView in a recycled row.
        if (item.isRight == 1) {
            webView?.settings?.apply {
                javaScriptEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                loadsImagesAutomatically = true
                allowFileAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
            }

            // Passes the 1-based position; the bridge methods treat their no argument as 1-based
            // and subtract 1.
            val newContent = HtmlUtil.getRecordStemHtml(mContext, item, helper.adapterPosition + 1)
            webView?.loadDataWithBaseURL(null, newContent, "text/html", "utf-8", null)

            webView?.layoutParams?.apply {
                // With no cached height, -2 (WRAP_CONTENT) lets the WebView size itself. Otherwise
                // the cached pixel height set by the bridge is used.
                if (item.webViewHeight == null || item.webViewHeight == 0f) {
                    this.height = -2
                } else {
                    this.height = item.webViewHeight!!.toInt()
                }
                webView.layoutParams = this
                // Registered on every bind under the name the page's script calls.
                webView.addJavascriptInterface(JavaScriptInterface(), "webViewHeight")
            }
        } else {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            val layoutParams = webView.layoutParams
            layoutParams.height = 0
            webView.layoutParams = layoutParams
        }

        helper.addOnClickListener(R.id.wv_content)
    }


    private fun initListener(helper: BaseViewHolder, item: Record) {
        // A tap on the whole row sends the record and its current adapter position.
        helper.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (item != null && webViewClickListener != null) {
                    webViewClickListener.onClick(item, helper.adapterPosition.toString())
                }
            }
        })
    }

    inner class JavaScriptInterface {
        @JavascriptInterface
        fun getWebViewContentHeight(height: Float, questionId: String, no: String) {
            // WebView calls bridge methods off the main thread. The call is re-posted to the main
            // looper before adapter data is read or notifyItemChanged is called.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler(Looper.getMainLooper()).post { getWebViewContentHeight(height, questionId, no) }
                return
            }
            // A non-numeric no is ignored; "3" maps to index 2, and out-of-range indexes return.
            val index = (no.toIntOrNull() ?: return) - 1
            if (index !in adapter.data.indices) {
                return
            }
            val record = adapter.data[index]
            //图文高度
            if (record.webViewHeight == null) {
                adapter.data[index].webViewHeight = ConvertUtils.dp2px(height).toFloat()
            } else {
                if (record.webViewHeight != ConvertUtils.dp2px(height).toFloat()) {
                    //旧高度大于新高度时更新
                    if (record.webViewHeight!! > ConvertUtils.dp2px(height)) {
                        adapter.data[index].webViewHeight = ConvertUtils.dp2px(height).toFloat()
                        adapter.notifyItemChanged(index)
                    }
                }
            }
        }

        @JavascriptInterface
        fun contentClick(no: String) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Handler(Looper.getMainLooper()).post { contentClick(no) }
                return
            }
            val number = no.toIntOrNull() ?: return
            // Numbers below 1 or past the end of the data are ignored.
            if (number > 0 && number - 1 in adapter.data.indices) {
                val questionPoint = adapter.getItem(number - 1)
                if (questionPoint != null && webViewClickListener != null) {
                    webViewClickListener.onClick(questionPoint, (number - 1).toString())
                }
            }
        }
    }


}
