/*
 * Binds Record items into picture-record rows whose body depends on isRight. When isRight is 1,
 * the row shows the record's stem HTML in a WebView, sized from heights the page reports back
 * through the JavaScript bridge. When isRight is 0, the WebView collapses to zero height and Glide
 * loads the original image into the photo frame. Every row also shows the update time, a pink
 * exam-point line, and a wrapping label list driven by a nested adapter. A trash view is shown for
 * deletable records, and its taps go to the base adapter's child-click listener. Taps on the row,
 * or content taps reported by the page, both reach WebViewClickListener with the Record and its
 * 0-based position as a string.
 */
package com.landarix.mprinter.ui.management.adpter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.landarix.fastcamera.utils.ScreenUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.QuestionPoint
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.utils.HtmlUtil

class PictureRecordAdapter(dataList: MutableList<Record>) : BaseQuickAdapter<Record, BaseViewHolder>(R.layout.item_picture_webview_record, dataList) {

  /**
   * Null until set; row and content taps are dropped while it is null.
   */
  private var webViewClickListener: WebViewClickListener? = null

  fun setWebViewClickListener(listener: WebViewClickListener) {
    this.webViewClickListener = listener
  }

  /**
   * Each step rebuilds the recycled row from this item, clearing or overwriting what the previous
   * item left behind.
   */
  override fun convert(holder: BaseViewHolder?, item: Record?) {
    holder?.let {
      val time = item?.updateDatetime ?: ""
      val timeHtml = "<font color='#000000'>$time</font>"
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
        holder.setText(R.id.timeView, Html.fromHtml("" + timeHtml, Html.FROM_HTML_MODE_LEGACY))
      } else {
        holder.setText(R.id.timeView, Html.fromHtml("" + timeHtml))
      }

      holder.setVisible(R.id.trashBoxView, item?.deletable ?: false)
      holder.addOnClickListener(R.id.trashBoxView)

      initWebView(holder, item)
      initPoint(holder, item)
      initLabel(holder, item)
      initPhoto(holder, item)
      initListener(holder, item)
    }
  }

  private fun initPhoto(holder: BaseViewHolder, item: Record?) {
    val photoLayout = holder.getView<FrameLayout>(R.id.photoLayout)
    // Emptying the frame and clearing its tag removes the previous item's image and marks any
    // Glide load still pending for that item as stale.
    photoLayout.removeAllViews()
    photoLayout.tag = null
    if (item != null && item.isRight == 0) {
      // A fresh ImageView is made for each bind and is added to the frame only once its bitmap
      // arrives.
      addImageToPhotoLayout(ImageView(mContext), photoLayout, item.originalImgUrl)
    } else {
      // Rows that are not isRight 0, and null items, get an empty ImageView.
      photoLayout.addView(ImageView(mContext))
    }
  }

  @SuppressLint("CheckResult")
  private fun addImageToPhotoLayout(photoView: ImageView, photoLayout: FrameLayout, imageUrl: String) {
    val options = RequestOptions()
    options.placeholder(R.mipmap.ic_default)
    // The bitmap is decoded at screen width by 240 dp in pixels, center-cropped; for example, 1080
    // by 720 on a 1080-wide screen at density 3.
    options.override(ScreenUtils.getScreenWidth(mContext), ConvertUtils.dp2px(240f))
    options.centerCrop()
    // The tag records which ImageView this load belongs to; the next bind replaces or clears it.
    photoLayout.tag = photoView
    Glide.with(mContext)
    .asBitmap().load(imageUrl).apply(options)
      .into(object : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
          // This is an identity check. If the row was rebound before the bitmap arrived, the tag
          // no longer points at this view and the bitmap is discarded, so a recycled row never
          // shows another item's image.
          if (photoLayout.tag !== photoView) return
          photoView.setImageBitmap(resource)
          photoLayout.addView(photoView)
          photoLayout.invalidate()
        }
      })
  }

  @SuppressLint("SetTextI18n")
  private fun initPoint(holder: BaseViewHolder, item: Record?) {
    val pointLayout = holder.getView<FlexboxLayout>(R.id.pointLayout)
    pointLayout.removeAllViews()
    // Builds the text_exam_point string followed by each name and a dash, then drops the trailing
    // dash; names A and B give the prefix then "A-B". With no points, the layout stays empty.
    if (item?.points?.size ?: 0 > 0) {
      val pointText = StringBuilder(mContext.getString(R.string.text_exam_point))
      for (point in item?.points ?: mutableListOf<QuestionPoint>()) {
        pointText.append(point.name + "-")
      }
      val point = pointText.toString()
      val pointView = TextView(mContext)
      pointView.setTextColor(mContext.resources.getColor(R.color.pink))
      pointView.text = point.subSequence(0, point.length - 1)
      pointLayout.addView(pointView)
    }
  }

  @SuppressLint("InflateParams")
  private fun initLabel(holder: BaseViewHolder, item: Record?) {
    val labelLayout = holder.getView<RecyclerView>(R.id.labelLayout)
    // A new adapter and FlexboxLayoutManager are created on every bind. Labels flow left to right,
    // wrap onto new lines, and align to the top; a null list gives an empty adapter.
    val labels = item?.propertyValueList ?: ArrayList<String>()
    val labelWordAdapter = LabelWordAdapter(labels)
    val flexboxLayout = FlexboxLayoutManager(mContext)
    flexboxLayout.flexWrap = FlexWrap.WRAP
    flexboxLayout.flexDirection = FlexDirection.ROW
    flexboxLayout.alignItems = AlignItems.FLEX_START
    flexboxLayout.justifyContent = JustifyContent.FLEX_START
    labelLayout.layoutManager = flexboxLayout
    labelLayout.adapter = labelWordAdapter
  }

  /**
   * Shows each label in item_label's labelView; a null label shows as empty text.
   */
  inner class LabelWordAdapter(labels: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_label, labels) {
    override fun convert(holder: BaseViewHolder?, item: String?) {
      holder?.let {
        val labelView = it.getView<TextView>(R.id.labelView)
        labelView.text = item ?: ""
      }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun initWebView(holder: BaseViewHolder, item: Record?) {
    val webView = holder.getView<WebView>(R.id.wv_content)
    // 隐藏垂直和水平滚动条
    webView.isHorizontalScrollBarEnabled = false
    webView.isVerticalScrollBarEnabled = false

    // Only isRight 1 loads the stem HTML. Every other record, and a null item, gets an empty page
    // and height 0, so the WebView takes no space.
    if (item != null && item.isRight == 1) {
      // 设置支持javascript
      val setting = webView.settings
      if (setting != null) {
        setting.javaScriptEnabled = true
        setting.useWideViewPort = true
        setting.loadWithOverviewMode = true
        setting.loadsImagesAutomatically = true
        setting.allowFileAccess = true
      }
      // The page echoes this 1-based position back as "no" to both bridge methods.
      webView.loadDataWithBaseURL(null, HtmlUtil.getRecordStemHtml(mContext, item, (holder.adapterPosition + 1)), "text/html", "utf-8", null)
      val params = webView.layoutParams
      // A null or 0 height wraps the content until the page reports a height.
      if (item.webViewHeight == null || item.webViewHeight == 0.toFloat()) {
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
      } else {
        params.height = item.webViewHeight!!.toInt()
      }
      webView.layoutParams = params
      webView.addJavascriptInterface(JavaScriptInterface(), "webViewHeight")
    } else {
      // Loading an empty document clears the previous item's page from the recycled WebView.
      webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
      val params = webView.layoutParams
      params.height = 0
      webView.layoutParams = params
    }
  }

  private fun initListener(holder: BaseViewHolder, item: Record?) {
    // The position passes as a decimal string of adapterPosition, read at tap time.
    holder.itemView.setOnClickListener {
      if (item != null && webViewClickListener != null) {
        webViewClickListener?.onClick(item, holder.adapterPosition.toString())
      }
    }
  }

  // Callbacks from the page; "no" is the 1-based item position
  inner class JavaScriptInterface {
    @JavascriptInterface
    fun getWebViewContentHeight(height: Float, questionId: String, no: String) {
      // The reported dp height is converted to pixels on the main thread. The first report is only
      // stored, and a later smaller one is stored and rebinds the row; for example, 900 stored and
      // 300 dp reported at density 2 gives 600.
      Handler(Looper.getMainLooper()).post {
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

    @JavascriptInterface
    fun contentClick(no: String) {
      // A "no" below 1 is ignored; otherwise the Record at no - 1 is passed with that 0-based
      // position. This call is not posted to the main looper, so the listener runs on the thread
      // that delivers bridge calls.
      if (no.toInt() > 0) {
        val item = getItem(no.toInt() - 1)
        if (item != null && webViewClickListener != null) {
          webViewClickListener?.onClick(item, (no.toInt() - 1).toString())
        }
      }
    }
  }

  /**
   * position is the 0-based adapter position as a decimal string.
   */
  interface WebViewClickListener {
    fun onClick(record: Record, position: String)
  }
}
