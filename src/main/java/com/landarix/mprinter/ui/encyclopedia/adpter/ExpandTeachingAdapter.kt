/*
 * Shows a two-level list of TeachingMaterial parents and their Book children through
 * BaseMultiItemQuickAdapter, with each item type mapped to its own layout. Tapping a parent
 * collapses every row, then expands or collapses the tapped one and stores its position in
 * currExpandIndex. Tapping a book looks up its parent row and passes both to the registered
 * OnSemesterBookClickListener.
 */
package com.landarix.mprinter.ui.encyclopedia.adpter

import android.view.View
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.TeachingMaterial
import com.landarix.mprinter.api.responder.TeachingMaterial.Book

/**
 * 一级目录
 */
class ExpandTeachingAdapter(dataList: List<MultiItemEntity>) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(dataList) {
    companion object{
        /**
         * 一级目录
         */
        const val TYPE_PARENT = 0
        /**
         * 二级目录
         */
        const val TYPE_CHILD = 1
    }
    /**
     * 当前展开为几的index
     */
    private var currExpandIndex = -1
    private var listener: OnSemesterBookClickListener? = null

    init {
        //绑定 layout 对应的 type
        addItemType(TYPE_PARENT, R.layout.item_expandable_chapter)
        addItemType(TYPE_CHILD, R.layout.item_expandable_course)
    }

    override fun convert(holder: BaseViewHolder?, item: MultiItemEntity?) {
        if (holder != null) {
        when (holder.itemViewType) {
            TYPE_PARENT -> {
                val parent = item as TeachingMaterial
                holder.setText(R.id.title, parent.versionName)
                    .setImageResource(R.id.iv_state, if (parent.isExpanded) R.mipmap.ic_chapter_des else R.mipmap.ic_chapter_add)
                holder.itemView.setOnClickListener(View.OnClickListener {
                    // The expanded state is read before collapseAll, so a second tap on the same
                    // parent can tell it was open and leave it closed.
                    val isExpand = parent.isExpanded
                   collapseAll()
                    // Read after collapseAll, so the position counts only the rows left once the
                    // children above have been removed.
                    val pos = holder.adapterPosition
                    // For the same parent as last time, open becomes closed and closed becomes
                    // open. Any other parent is checked on its state as read after collapseAll.
                    if (currExpandIndex==pos){
                        if (isExpand){
                            collapse(pos)
                        }else{
                            expand(pos)
                        }
                    }else{
                        if (parent.isExpanded){
                            collapse(pos)
                        }else{
                            expand(pos)
                        }
                    }
                    currExpandIndex=pos
                })

            }
            TYPE_CHILD -> {
                val book = item as Book
                holder.setText(R.id.tv, book.name)
                    .setImageResource(R.id.iv_state, R.mipmap.ic_course)
                holder.itemView.setOnClickListener {
                    // Without a listener, tapping a book does nothing.
                    if (listener != null) {
                        val pos = holder.adapterPosition
                        // The parent row is found from the child's position, so the listener gets
                        // the material the book belongs to.
                        val parentIndex = getParentPositionInAll(pos)
                        val teachingMaterial = mData[parentIndex] as TeachingMaterial
                        listener!!.onClick(holder, teachingMaterial, book)
                    }
                }
            }
            else -> {

        }
        }
        }
    }

    public fun setOnSemesterBookClickListener(listener: OnSemesterBookClickListener) {
        this.listener = listener
    }

    interface OnSemesterBookClickListener {
        fun onClick(holder: BaseViewHolder, teachingMaterial: TeachingMaterial, book: Book)
    }


    /**
     * 收缩所有节点
     */
    private fun collapseAll() {
        // Walks from the last row to the first, offset by the header count, so collapsing a row
        // never shifts rows still to be visited.
        var i = mData.size - 1 + headerLayoutCount
        while (i >= headerLayoutCount) {
            collapse(i, true, true)
            i--
        }
    }
}
