/*
 * Shows a modal filter picker in which each attribute heading fills a whole grid row and its
 * values sit four to a row beneath it, with one value chosen per heading. Tapping a value changes
 * the attributes' working selection (selectedPosition, selectedValues) in place. Confirm copies
 * that into originalPosition and sends the chosen value ids to the listener as one comma-separated
 * string, while cancel rolls the working selection back to the last confirmed one. The adapter is
 * built from whatever list setFilterAttributesList holds when the content is built, so the list
 * must be set first.
 */
package com.landarix.mprinter.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ImageButton
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.android.flexbox.FlexboxLayoutManager
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.FilterAttributes
import com.landarix.mprinter.utils.OptAnimationLoader

class ExaminationFilterDialog(context: Context) : Dialog(context, R.style.Dialog_Alert_Theme), View.OnClickListener {
    companion object {
        /**
         * View types that getItemViewType reports for headings and for values, used by the span
         * lookup and by convert.
         */
        const val TYPE_PARENT = 0
        const val TYPE_CHILD = 1
    }

    private var mModalInAnim: AnimationSet
    private var mModalOutAnim: AnimationSet

    private var mAdapter: Adapter? = null
    private var mFilterAttributesList = ArrayList<FilterAttributes>()
    private var mListener: CompleteSelectAttrListener? = null
    private var mDialogView: View? = null
    /**
     * Read when the out animation ends, to choose between cancel and dismiss.
     */
    private var mCloseFromCancel = false

    init {
        setCancelable(true)
        // Touches outside never close the dialog, so it closes only through back (cancelable) or
        // the two buttons.
        setCanceledOnTouchOutside(false)
        mModalInAnim = OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_out) as AnimationSet
        mModalOutAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                mDialogView!!.visibility = View.GONE
                // Posting defers the real close until after this animation callback has returned.
                mDialogView!!.post {
                    if (mCloseFromCancel) {
                        super@ExaminationFilterDialog.cancel()
                    } else {
                        super@ExaminationFilterDialog.dismiss()
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getDialog()
    }

    /**
     * Builds a fresh adapter from the current list on each call, and ends with expandAll so every
     * value is visible at first.
     */
    private fun getDialog() {
        setContentView(R.layout.examination_filter_dialog)
        window?.let {
            mDialogView = it.decorView.findViewById(android.R.id.content)
        }

        findViewById<ImageButton>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_confirm).setOnClickListener(this)

        mAdapter = Adapter(mFilterAttributesList)

        val layoutManager = GridLayoutManager(context, 4)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With 4 spans, a heading takes all 4 and fills a row, while each value takes 1, so
            // four values fit on a row.
            override fun getSpanSize(position: Int): Int {
                val type = mAdapter?.getItemViewType(position)
                return when (type) {
                    TYPE_PARENT -> layoutManager.spanCount
                    TYPE_CHILD -> 1
                    else -> -1
                }
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = layoutManager

        mAdapter?.expandAll()
    }

    fun showDialog() {
        getDialog()
        show()
    }

    override fun onStart() {
        super.onStart()
        mDialogView?.startAnimation(mModalInAnim)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_cancel -> {
                // While collapsed, the adapter data holds only headings, which is why each entry
                // below can be cast to FilterAttributes; expandAll afterwards puts the values
                // back.
                collapseAll()

                // Restore the selection that was confirmed last time
                mAdapter?.let {
                    for (data in it.data) {
                        val filterAttributes = data as FilterAttributes
                        // Nothing picked and nothing confirmed, so the heading is just cleared.
                        if (filterAttributes.originalPosition == -1 && filterAttributes.selectedPosition == -1) {
                            filterAttributes.selectedPosition = -1
                            filterAttributes.selectedValues = null
                            continue
                        } else {
                            // A value's index among its heading's sub items is its flat position
                            // minus parentPosition minus 1, so with parentPosition 3 and
                            // selectedPosition 5 this is sub item 1.
                            val selectedValues = filterAttributes.getSubItem(
                                filterAttributes.selectedPosition - filterAttributes.parentPosition
                                        - 1
                            )
                            // An originalPosition of -1 means no value was ever confirmed, so no
                            // value is marked selected again.
                            val originalValues = if (filterAttributes.originalPosition == -1) null else filterAttributes.getSubItem(
                                filterAttributes.originalPosition - filterAttributes.parentPosition
                                        - 1
                            )
                            selectedValues.isSelected = false
                            originalValues?.isSelected = true
                            // The working selection takes back the confirmed position and id.
                            filterAttributes.selectedPosition = filterAttributes.originalPosition
                            filterAttributes.selectedValues = originalValues?.propertyValueId
                        }
                    }
                }

                mAdapter?.expandAll()

                dismissWithAnimation()
                dismiss()
            }
            R.id.btn_confirm -> {
                collapseAll()
                mAdapter?.let {
                    val builder = StringBuilder()
                    for (data in it.data) {
                        val filterAttributes = data as FilterAttributes
                        if (filterAttributes.originalPosition == -1 && filterAttributes.selectedPosition == -1) {
                            continue
                        } else {
                            // The current pick becomes the confirmed one that a later cancel
                            // returns to.
                            filterAttributes.originalPosition = filterAttributes.selectedPosition
                            val values =
                                filterAttributes.getSubItem(
                                    filterAttributes.selectedPosition - filterAttributes.parentPosition - 1
                                )
                            builder.append(values.propertyValueId).append(",")
                        }
                    }
                    if (mListener != null) {
                        var s = builder.toString()
                        // Drops the trailing separator, so value ids 7 and 12 give "7,12," and
                        // then "7,12"; with no picks the listener gets an empty string.
                        if (s.length > 1) {
                            s = s.trimEnd(',')
                        }
                        mListener?.onClick(s)
                    }
                }
                mAdapter?.expandAll()

                dismissWithAnimation()
                dismiss()
            }
        }
    }

    private fun dismissWithAnimation() {
        dismissWithAnimation(false)
    }

    private fun dismissWithAnimation(fromCancel: Boolean) {
        // The current callers pass false, so the out animation ends in dismiss rather than cancel.
        mCloseFromCancel = fromCancel
        mDialogView?.startAnimation(mModalOutAnim)
    }

    fun setFilterAttributesList(list: List<FilterAttributes>): ExaminationFilterDialog {
        // The list passed in must really be an ArrayList or the cast throws ClassCastException;
        // the same instance is kept, so changes to it show in the dialog.
        mFilterAttributesList = list as ArrayList<FilterAttributes>
        return this
    }

    fun setCompleteSelectAttrListener(listener: CompleteSelectAttrListener): ExaminationFilterDialog {
        mListener = listener
        return this
    }

    interface CompleteSelectAttrListener {
        /**
         * Receives the confirmed value ids joined by commas.
         */
        fun onClick(valuesStr: String)
    }

    class Adapter(dataList: List<MultiItemEntity>) :
        BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(dataList) {

        init {
            addItemType(TYPE_PARENT, R.layout.item_dialog_parent)
            addItemType(TYPE_CHILD, R.layout.item_dialog_child)
        }

        override fun convert(holder: BaseViewHolder?, item: MultiItemEntity?) {
            if (holder != null) {
                when (holder.itemViewType) {
                    TYPE_PARENT -> {
                        val filterAttributes = item as FilterAttributes

                        val tvParent = holder.getView<TextView>(R.id.tv_parent)
                        // Fixes the heading row height at 35dp, converted to pixels for the
                        // current screen density.
                        tvParent.layoutParams.height = ConvertUtils.dp2px(35f)
                        tvParent.setTextSize(14f)

                        if (tvParent.layoutParams is FlexboxLayoutManager.LayoutParams) {
                            (tvParent.layoutParams as FlexboxLayoutManager.LayoutParams).isWrapBefore = true
                            (tvParent.layoutParams as FlexboxLayoutManager.LayoutParams).flexBasisPercent = 1f
                        }

                        holder.setText(R.id.tv_parent, filterAttributes.propertyKeyName)
                    }
                    TYPE_CHILD -> {
                        val values = item as FilterAttributes.Values
                        holder.setText(R.id.tv_child, values.propertyValueName)
                        // A selected value gets the bg_red_frame background and the others
                        // bg_grade_frame, so a value's isSelected flag decides how it looks.
                        if (values.isSelected) {
                            holder.setBackgroundRes(R.id.tv_child, R.drawable.bg_red_frame)
                        } else {
                            holder.setBackgroundRes(R.id.tv_child, R.drawable.bg_grade_frame)
                        }
                    }
                }

                initClickListener(holder)
            }
        }

        private fun initClickListener(holder: BaseViewHolder?) {
            if (holder != null) {
                // Only value rows react, and the selection is single-choice per heading: the
                // previous value is unmarked, then the tapped one is marked.
                holder.itemView.setOnClickListener { view ->
                    if (holder.itemViewType == TYPE_CHILD) {
                        val parentPosition = getParentPositionInAll(holder.adapterPosition)
                        var parentFilter = mData[parentPosition] as FilterAttributes

                        // 更新父级的选中属性
                        if (parentFilter.selectedValues != null) {
                            // selectedPosition is a flat adapter position, so it is used directly
                            // as an index into mData.
                            val lastSelectedValues = mData[parentFilter.selectedPosition] as FilterAttributes.Values
                            lastSelectedValues.isSelected = false
                            // Redraws the old value so it loses its selected background.
                            notifyItemChanged(parentFilter.selectedPosition)
                        }

                        parentFilter.selectedPosition = holder.adapterPosition
                        val values =
                            parentFilter.subItems[holder.adapterPosition - parentPosition - 1] as FilterAttributes.Values
                        values.isSelected = true
                        parentFilter.selectedValues = values.propertyValueId
                        notifyItemChanged(parentFilter.selectedPosition)
                    }
                }
            }
        }

    }

    private fun collapseAll() {
        if (mAdapter != null) {
            // Walks from the last position down to the first after the headers, so collapsing one
            // item removes only rows below it and the positions still to visit stay valid.
            for (i in mAdapter!!.data.size - 1 + mAdapter!!.headerLayoutCount downTo mAdapter!!.headerLayoutCount) {
                mAdapter!!.collapse(i, true, true)
            }
        }
    }

}
