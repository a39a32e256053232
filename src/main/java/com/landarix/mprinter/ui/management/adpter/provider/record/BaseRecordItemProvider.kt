/*
 * Binds the parts every Record row shares in a multi-type list: an HTML-styled update time, a
 * delete icon, and a wrapping row of property labels. The row is then handed to the subclass
 * through setData, which fills in the rest. Each subclass supplies its own view type and layout.
 * Because rows are recycled, every bind rebuilds the label list from scratch.
 */
package com.landarix.mprinter.ui.management.adpter.provider.record

import android.annotation.SuppressLint
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Record

abstract class BaseRecordItemProvider : BaseItemProvider<Record, BaseViewHolder>() {

    override fun convert(helper: BaseViewHolder?, item: Record?, position: Int) {
        if (helper == null) {
            return
        }
        // A null updateDatetime becomes an empty string inside the black font tag, so the time
        // view shows nothing.
        val dateTIme = StringBuilder("<font color='#000000'>").append(item?.updateDatetime
                ?: "").append("</font>").toString()

        // Only API levels above N use the two-argument fromHtml with legacy mode; older ones use
        // the single-argument overload.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            helper.setText(R.id.timeView, Html.fromHtml("" + dateTIme, Html.FROM_HTML_MODE_LEGACY))
        } else {
            helper.setText(R.id.timeView, Html.fromHtml("" + dateTIme))
        }

        // A null deletable hides the trash icon, the same as false.
        helper.setVisible(R.id.trashBoxView, item?.deletable ?: false)

        initLabel(helper, item)
        //添加点击事件
        helper.addOnClickListener(R.id.trashBoxView)
        // setData runs last, so the subclass can change anything set above.
        setData(helper, item!!)
    }

    @SuppressLint("InflateParams")
    private fun initLabel(helper: BaseViewHolder, item: Record?) {
        val pointLayout = helper.getView<RecyclerView>(R.id.labelLayout)
        // A null propertyValueList becomes an empty list, so no labels are drawn.
        val labelWordAdapter = LabelWordAdapter(item?.propertyValueList ?: ArrayList())

        //属性结构布局管理器
        val layoutManager = FlexboxLayoutManager(mContext)
        // Labels are laid out left to right and wrap onto new lines, starting from the left and
        // top.
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.alignItems = AlignItems.FLEX_START
        layoutManager.justifyContent = JustifyContent.FLEX_START
        // A fresh layout manager and adapter are assigned on every bind, replacing whatever a
        // recycled row held.
        pointLayout?.layoutManager = layoutManager
        pointLayout?.adapter = labelWordAdapter
    }

    /**
     * Receives the item after the shared views are bound; it must set the type-specific views.
     */
    protected abstract fun setData(helper: BaseViewHolder, item: Record)

    /**
     * Adapter for the label RecyclerView: each string fills one item_label view, and null shows as
     * empty text.
     */
    inner class LabelWordAdapter(dataList: List<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_label, dataList) {
        override fun convert(helper: BaseViewHolder?, item: String?) {
            if (helper == null) {
                return
            }
            helper.getView<TextView>(R.id.labelView).text = item ?: ""
        }
    }
}
