package com.landarix.mprinter.ui.management.adpter

import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.android.flexbox.FlexboxLayoutManager
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.FilterAttributes

/**
 * The attribute filter list of AttributesFilterActivity: each attribute is a header row followed
 * by its values; tapping a value selects it as that attribute's single choice. Same model and
 * selection rule as ExaminationFilterDialog's adapter.
 */
class AttributesFilterAdapter(dataList: List<MultiItemEntity>) :
    BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(dataList) {

    companion object {
        const val TYPE_PARENT = 0
        const val TYPE_CHILD = 1
    }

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
                    tvParent.layoutParams.height = ConvertUtils.dp2px(35f)
                    tvParent.setTextSize(14f)
                    // Under the Flexbox layout manager the header starts a new line and fills it.
                    if (tvParent.layoutParams is FlexboxLayoutManager.LayoutParams) {
                        (tvParent.layoutParams as FlexboxLayoutManager.LayoutParams).isWrapBefore = true
                        (tvParent.layoutParams as FlexboxLayoutManager.LayoutParams).flexBasisPercent = 1f
                    }
                    holder.setText(R.id.tv_parent, filterAttributes.propertyKeyName)
                }
                TYPE_CHILD -> {
                    val values = item as FilterAttributes.Values
                    holder.setText(R.id.tv_child, values.propertyValueName)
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

    private fun initClickListener(holder: BaseViewHolder) {
        holder.itemView.setOnClickListener {
            if (holder.itemViewType == TYPE_CHILD) {
                // The header's position in the flat, expanded list.
                val parentPosition = getParentPositionInAll(holder.adapterPosition)
                val parentFilter = mData[parentPosition] as FilterAttributes
                // The previous choice is found by its stored flat position and deselected.
                if (parentFilter.selectedValues != null) {
                    val lastSelectedValues = mData[parentFilter.selectedPosition] as FilterAttributes.Values
                    lastSelectedValues.isSelected = false
                    notifyItemChanged(parentFilter.selectedPosition)
                }
                parentFilter.selectedPosition = holder.adapterPosition
                val values = parentFilter.subItems[holder.adapterPosition - parentPosition - 1] as FilterAttributes.Values
                values.isSelected = true
                parentFilter.selectedValues = values.propertyValueId
                notifyItemChanged(parentFilter.selectedPosition)
            }
        }
    }
}
