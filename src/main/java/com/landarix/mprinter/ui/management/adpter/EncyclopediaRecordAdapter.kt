/*
 * Binds Record items into encyclopedia list rows. Each row gets a gray count line and a black time
 * line built from small HTML snippets, a star rating, a WebView showing the record's stem HTML,
 * and favorite and action controls. The WebView height comes from a round trip: the page reports
 * its content height in dp through the JavaScript bridge, and the bridge stores it as pixels in
 * the Record's webViewHeight. The next bind of that row then uses the stored height instead of
 * WRAP_CONTENT. Favorite-button taps go to ActionCollectionListener, and the four action views go
 * through the base adapter's child-click mechanism.
 */
package com.landarix.mprinter.ui.management.adpter

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.utils.HtmlUtil
import com.landarix.mprinter.widget.FavoriteButton
import com.landarix.mprinter.widget.ratingbar.BaseRatingBar

class EncyclopediaRecordAdapter(dataList: MutableList<Record>) : BaseQuickAdapter<Record, BaseViewHolder>(R.layout.item_encyclopedia_record, dataList) {

  /**
   * Null until set; favorite-button taps do nothing while it is null.
   */
  private var mListener: ActionCollectionListener? = null

  fun setActionCollectionListener(listener: ActionCollectionListener) {
    mListener = listener
  }

  /**
   * Runs on every bind, including rebinds after notifyItemChanged, so each step resets the
   * recycled row's views from the item.
   */
  override fun convert(holder: BaseViewHolder?, item: Record?) {
    initSpanStr(holder, item)
    initDegree(holder, item)
    initWebView(holder, item)
    initClickListener(holder, item)
  }

  private fun initSpanStr(holder: BaseViewHolder?, item: Record?) {
    holder?.let {
      val categoryHtml = "<font color='#9E9E9E'>真题次数: ${item?.realCount ?: 0}</font>"
      val time = item?.updateDatetime ?: ""
      val timeHtml = "<font color='#000000'>$time</font>"
      // SDK levels above N use the flags overload of Html.fromHtml, and N and below use the
      // single-argument call.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
        holder.setText(R.id.timeView, Html.fromHtml(timeHtml, Html.FROM_HTML_MODE_LEGACY))
        holder.setText(R.id.tv_category, Html.fromHtml(categoryHtml, Html.FROM_HTML_MODE_LEGACY))
      } else {
        holder.setText(R.id.timeView, Html.fromHtml(timeHtml))
        holder.setText(R.id.tv_category, Html.fromHtml(categoryHtml))
      }

    }
  }

  private fun initDegree(holder: BaseViewHolder?, item: Record?) {
    holder?.let {
      val ratingBaseBar = it.getView<BaseRatingBar>(R.id.view_degree)
      // A missing degree shows one star, not zero.
      ratingBaseBar.setRating(item?.degreeStartNumber ?: 1f)
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun initWebView(holder: BaseViewHolder?, item: Record?) {
    holder?.let {
      val webView = it.getView<WebView>(R.id.wv_content)
      val setting = webView.settings
      setting.javaScriptEnabled = true
      setting.useWideViewPort = true
      setting.loadWithOverviewMode = true
      setting.loadsImagesAutomatically = true
      setting.allowFileAccess = true
      // The position passed to the page is 1-based (adapterPosition + 1). The page echoes it back
      // as "no" in getWebViewContentHeight, which subtracts one to find the Record again.
      webView.loadDataWithBaseURL(null, HtmlUtil.getRecordStemHtml(mContext, item, (holder.adapterPosition + 1)), "text/html", "utf-8", null)
      val params = webView.layoutParams
      val webViewHeight = item?.webViewHeight
      // A stored height of 0 counts as no height yet, so the view wraps its content until the page
      // reports one.
      if (webViewHeight != null && webViewHeight != 0.toFloat()) {
        Log.e("重绘", "${holder.adapterPosition}-$webViewHeight")
        params.height = webViewHeight.toInt()
      } else {
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
      }
      webView.layoutParams = params
      // The page script must call the bridge by the name "webViewHeight".
      webView.addJavascriptInterface(JavaScriptInterface(), "webViewHeight")
    }
  }

  private fun initClickListener(holder: BaseViewHolder?, item: Record?) {
    holder?.let {
      // deletable shows the favorite layout and checks the button. It also picks the label:
      // cancel_collection when true, collected when false.
      it.setVisible(R.id.favoriteLayout, item?.deletable ?: false)
      val favoriteButton = it.getView<FavoriteButton>(R.id.view_favorite)
      favoriteButton.isChecked = item?.deletable ?: false
      it.setText(R.id.tv_action_favorites, if (item != null && item.deletable) mContext.resources.getString(R.string.cancel_collection) else mContext.resources.getString(R.string.collected))
      favoriteButton.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
          if (mListener != null) {
            // The adapter position is read at tap time, so it reflects moves made since the row
            // was bound.
            mListener?.actionCollection(it.adapterPosition)
          }
        }
      })
      // These taps reach the base adapter's child-click listener, not mListener.
      it.addOnClickListener(R.id.tv_action_favorites)
      it.addOnClickListener(R.id.tv_action_result)
      it.addOnClickListener(R.id.tv_action_same)
      it.addOnClickListener(R.id.tv_action_print)
    }
  }

  // Receives the rendered content height from the page; "no" is the 1-based item position
  inner class JavaScriptInterface {
    @JavascriptInterface
    fun getWebViewContentHeight(height: Float, questionId: String, no: String) {
      Log.e("webViewHeight", "${ConvertUtils.dp2px(height).toFloat()}-$questionId-$no")
      // Bridge calls arrive off the main thread, so reading data and calling notifyItemChanged are
      // posted to the main looper.
      Handler(Looper.getMainLooper()).post {
      // A report whose "no" falls outside 1..data.size is dropped, for example after the list has
      // shrunk.
      if (no.toInt() - 1 < 0 || no.toInt() - 1 >= data.size) return@post
      // The first report only stores the height, which takes effect on the next bind. A later
      // report rebinds the row only when its pixel height is smaller than the stored one. For
      // example, with 900 stored and 300 dp reported at density 2, the row gets 600 and is
      // rebound.
      if (data[no.toInt() - 1].webViewHeight == null) {
        data[no.toInt() - 1].webViewHeight = ConvertUtils.dp2px(height).toFloat()
      } else {
        if (data[no.toInt() - 1].webViewHeight!!.equals(ConvertUtils.dp2px(height))) {
        } else {
          if (data[no.toInt() - 1].webViewHeight!! > ConvertUtils.dp2px(height)) {
            data[no.toInt() - 1].webViewHeight = ConvertUtils.dp2px(height).toFloat()
            notifyItemChanged(no.toInt() - 1)
          }
        }
      }
      }
    }
  }

  /**
   * Implemented by the host to handle favorite-button taps; it receives the row's adapter
   * position.
   */
  interface ActionCollectionListener {
    fun actionCollection(position: Int)
  }

}
