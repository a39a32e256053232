/*
 * Shows a three-level tree of book categories, their sections and their small sections as an
 * expandable list, with one row layout per item type. Clicking a chapter first collapses every
 * expanded row, then opens or closes the clicked chapter, so afterwards at most that chapter is
 * expanded. Sections toggle on their own without touching siblings. A click on any row that has no
 * children, or on a small section, reports that item's id through OnSelectedChapterListener.
 * currExpandIndex remembers the adapter position of the last chapter with children that was
 * clicked.
 */
package com.landarix.mprinter.ui.encyclopedia.adpter;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.landarix.mprinter.R;
import com.landarix.mprinter.api.responder.Book;

import java.util.List;

public class ExpandChapterFilterAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    public static final int TYPE_CHAPTER = 0;
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_COURSE = 2;

    /**
     * -1 means no chapter has been clicked yet; stored values are adapter positions, so they
     * include any header rows.
     */
    private int currExpandIndex = -1;

    private OnSelectedChapterListener mListener;

    public ExpandChapterFilterAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(TYPE_CHAPTER, R.layout.item_expandable_chapter);
        addItemType(TYPE_SECTION, R.layout.item_expandable_section);
        addItemType(TYPE_COURSE, R.layout.item_expandable_course);
    }

    @Override
    protected void convert(BaseViewHolder holder, MultiItemEntity item) {
        // Casts assume chapter rows hold BookCategory, section rows hold Section, and course rows
        // hold SmallSection; a mismatched item throws ClassCastException.
        switch (holder.getItemViewType()) {
            case TYPE_CHAPTER:
                final Book.BookCategory bookCategory = (Book.BookCategory) item;
                // A childless chapter shows the course icon because it acts as a selectable leaf;
                // otherwise the icon follows the expanded state.
                if (bookCategory.getSubItems().size() == 0) {
                    holder.setText(R.id.title, bookCategory.getName())
                            .setImageResource(R.id.iv_state, R.mipmap.ic_course);
                } else {
                    holder.setText(R.id.title, bookCategory.getName())
                            .setImageResource(R.id.iv_state, bookCategory.isExpanded() ? R.mipmap.ic_chapter_des : R.mipmap.ic_chapter_add);
                }
                holder.itemView.setOnClickListener(v -> {
                    // The state must be read before collapseAll, because afterwards every row,
                    // this one included, reports collapsed.
                    boolean isExp = bookCategory.isExpanded();
                    collapseAll();
                    // The position is read after collapseAll, so it already reflects rows removed
                    // above this chapter.
                    int pos = holder.getAdapterPosition();
                    if (bookCategory.getSubItems().size() > 0) {
                        // Example: chapter at position 1 is open and was last clicked; a second
                        // click sees isExp true, collapseAll closes it, and collapse(1) leaves it
                        // closed. A third click sees isExp false and expands it again.
                        if (currExpandIndex == pos) {
                            if (isExp) {
                                collapse(pos);
                            } else {
                                expand(pos);
                            }
                        } else {
                            // collapseAll has already run, so this reads false and a click on a
                            // different chapter always expands it.
                            if (bookCategory.isExpanded()) {
                                collapse(pos);
                            } else {
                                expand(pos);
                            }
                        }
                        currExpandIndex = pos;
                    } else {
                        if (bookCategory.getSubItems().size() == 0) {
                            if (mListener != null) mListener.onSelectedChapter(bookCategory.getId());
                        }
                    }
                });
                break;
            case TYPE_SECTION:
                final Book.BookCategory.Section section = (Book.BookCategory.Section) item;
                if (section.getSubItems().size() == 0) {
                    holder.setText(R.id.title, section.getName())
                            .setImageResource(R.id.iv_state, R.mipmap.ic_course);
                } else {
                    holder.setText(R.id.title, section.getName())
                            .setImageResource(R.id.iv_state, section.isExpanded() ? R.mipmap.ic_section_des : R.mipmap.ic_section_add);
                }
                // Sections toggle only themselves, so several sections under the open chapter may
                // be expanded at once.
                holder.itemView.setOnClickListener(v -> {
                    int pos = holder.getAdapterPosition();
                    if (section.getSubItems().size() > 0) {
                        if (section.isExpanded()) {
                            collapse(pos);
                        } else {
                            expand(pos);
                        }
                    } else {
                        if (section.getSubItems().size() == 0) {
                            if (mListener != null) mListener.onSelectedChapter(section.getId());
                        }
                    }
                });
                break;
            case TYPE_COURSE:
                final Book.BookCategory.Section.SmallSection smallSection = (Book.BookCategory.Section.SmallSection) item;
                holder.setText(R.id.tv, smallSection.getName())
                        .setImageResource(R.id.iv_state, R.mipmap.ic_course);
                // Small sections never expand; every click reports their id.
                holder.itemView.setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onSelectedChapter(smallSection.getId());
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 选中监听
     */
    public void setOnSelectedChapterListener(OnSelectedChapterListener listener) {
        mListener = listener;
    }

    /**
     * Receives the id of the chosen row, whichever of the three levels it came from.
     */
    public interface OnSelectedChapterListener {
        void onSelectedChapter(String id);
    }

    private void collapseAll() {
        // Example: with 2 headers and 5 data items the loop visits positions 6 down to 2. Going
        // from the end backwards means removing an expanded row's children never shifts the rows
        // still to be visited.
        int pos = getData().size() - 1 + getHeaderLayoutCount();
        for (int i = pos; i >= getHeaderLayoutCount(); i--) {
            this.collapse(i, true, true);
        }
    }
}
