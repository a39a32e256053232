/*
 * Shows a three-level tree of exam points, their parent entries and the children of those parents
 * as an expandable list, with one row layout per item type. Clicking a top-level exam point first
 * collapses every expanded row, then opens or closes the clicked one, so afterwards at most that
 * point is expanded. Parent rows toggle on their own. A click on any childless row, or on a child
 * row, reports that item's number through OnSelectedPointListener. currExpandIndex tracks the
 * adapter position of the last top-level point with children that was clicked.
 */
package com.landarix.mprinter.ui.encyclopedia.adpter;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.landarix.mprinter.R;
import com.landarix.mprinter.api.responder.ExamPoint;

import java.util.List;

public class ExpandExamPointFilterAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    public static final int TYPE_CHAPTER = 0;
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_COURSE = 2;

    /**
     * -1 until a top-level point with children is clicked; values are adapter positions, so header
     * rows are counted in them.
     */
    private int currExpandIndex = -1;

    private OnSelectedPointListener mListener = null;

    public ExpandExamPointFilterAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(TYPE_CHAPTER, R.layout.item_expandable_chapter);
        addItemType(TYPE_SECTION, R.layout.item_expandable_section);
        addItemType(TYPE_COURSE, R.layout.item_expandable_course);
    }

    @Override
    protected void convert(BaseViewHolder holder, MultiItemEntity item) {
        // Casts assume each view type holds the matching ExamPoint level; a mismatched item throws
        // ClassCastException.
        switch (holder.getItemViewType()) {
            case TYPE_CHAPTER:
                final ExamPoint examPoint = (ExamPoint) item;
                // A childless point shows the leaf icon and acts as a selection; otherwise the
                // icon shows whether it is open.
                if (examPoint.getSubItems().size() == 0) {
                    holder.setText(R.id.title, examPoint.getName()).setImageResource(R.id.iv_state, R.mipmap.ic_course);
                } else {
                    holder.setText(R.id.title, examPoint.getName())
                            .setImageResource(R.id.iv_state, examPoint.isExpanded() ? R.mipmap.ic_chapter_des : R.mipmap.ic_chapter_add);
                }

                holder.itemView.setOnClickListener(v -> {
                    // Captured before collapseAll clears every expanded flag, because only this
                    // value tells whether the point was open before the click.
                    boolean isExp = examPoint.isExpanded();
                    collapseAll();
                    // Read after collapseAll, so the position already accounts for child rows
                    // removed above it.
                    int pos = holder.getAdapterPosition();
                    if (examPoint.getSubItems().size() > 0) {
                        // A repeat click on the last clicked point uses the captured state: it
                        // closes the point if it was open and reopens it if it was closed.
                        if (currExpandIndex == pos) {
                            if (isExp) {
                                collapse(pos);
                            } else {
                                expand(pos);
                            }
                        } else {
                            // After collapseAll this is false, so a newly clicked point is always
                            // expanded.
                            if (examPoint.isExpanded()) {
                                collapse(pos);
                            } else {
                                expand(pos);
                            }
                        }
                        currExpandIndex = pos;
                    } else {
                        if (examPoint.getSubItems().size() == 0) {
                            if (mListener != null) mListener.onSelectedPoint(examPoint.getNo());
                        }
                    }
                });
                break;
            case TYPE_SECTION:
                final ExamPoint.Parent parent = (ExamPoint.Parent) item;

                if (parent.getSubItems().size() == 0) {
                    holder.setText(R.id.title, parent.getName()).setImageResource(R.id.iv_state, R.mipmap.ic_course);
                } else {
                    holder.setText(R.id.title, parent.getName())
                            .setImageResource(R.id.iv_state, parent.isExpanded() ? R.mipmap.ic_section_des : R.mipmap.ic_section_add);
                }
                // Parent rows open or close independently, without collapsing their siblings.
                holder.itemView.setOnClickListener(v -> {
                    int pos = holder.getAdapterPosition();
                    if (parent.getSubItems().size() > 0) {
                        if (parent.isExpanded()) {
                            collapse(pos);
                        } else {
                            expand(pos);
                        }
                    } else {
                        if (parent.getSubItems().size() == 0) {
                            if (mListener != null) mListener.onSelectedPoint(parent.getNo());
                        }
                    }
                });
                break;
            case TYPE_COURSE:
                final ExamPoint.Parent.OneChildren smallSection = (ExamPoint.Parent.OneChildren) item;
                holder.setText(R.id.tv, smallSection.getName()).setImageResource(R.id.iv_state, R.mipmap.ic_course);
                // Child rows are leaves, so a click only reports their number.
                holder.itemView.setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onSelectedPoint(smallSection.getNo());
                    }
                });
                break;
            default:
                break;
        }
    }

    private void collapseAll() {
        // Walks from the last data row back to the first, offset by the header count. The backward
        // order keeps the positions still to be visited valid as collapsed rows drop their
        // children from the data.
        int pos = getData().size() - 1 + getHeaderLayoutCount();
        for (int i = pos; i >= getHeaderLayoutCount(); i--) {
            this.collapse(i, true, true);
        }
    }

    /**
     * 选中监听
     */
    public void setOnSelectedExamPointListener(OnSelectedPointListener listener) {
        mListener = listener;
    }

    /**
     * Receives the number of the selected entry, from any of the three levels.
     */
    public interface OnSelectedPointListener {
        void onSelectedPoint(String no);
    }

}
