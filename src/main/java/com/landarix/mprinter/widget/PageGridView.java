/*
 * Shows adapter items as a grid of 2 rows by 4 columns that pages sideways, and tracks which page
 * is showing. PagedLayoutManager places every item by page, row and column, shifted left by its
 * scroll offset, and clamps scrolling to the last page. fling and onScrollStateChanged turn any
 * swipe into a smooth scroll that ends on a page boundary; onPageSettled then records the page and
 * tells the indicator. A data observer on the adapter recounts the pages whenever items change. A
 * gesture detector sees touches before scrolling handles them and turns single taps into item
 * clicks.
 */
package com.landarix.mprinter.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.landarix.mprinter.dialog.subject.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid that pages sideways: each page holds ROWS x COLUMNS cells, filled row by row, and a swipe
 * settles on a whole page. The data must fill whole pages: {@link #preProcess} pads it with the
 * adapter's empty item. An attached {@link PageIndicator} follows the page count and the current
 * page.
 */
public class PageGridView extends RecyclerView {

    private static final int ROWS = 2;
    private static final int COLUMNS = 4;

    /**
     * Kept as a field so the paging code can read the scroll offset and page width directly.
     */
    private final PagedLayoutManager mLayoutManager = new PagedLayoutManager(ROWS, COLUMNS);
    private PageIndicator mPageIndicator;
    private OnItemClickListener mOnItemClickListener;
    private int mCurrentPage = 0;
    private int mPageCount = 0;

    /**
     * Recounts pages on every change, insert or remove, so the indicator follows the adapter
     * without callers telling the view.
     */
    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updatePageCount();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updatePageCount();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updatePageCount();
        }
    };

    public PageGridView(@NonNull Context context) {
        this(context, null);
    }

    public PageGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageGridView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(mLayoutManager);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Taps are found by this detector because this class sets no click listeners on the item
        // views.
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                if (child != null && mOnItemClickListener != null) {
                    int position = getChildAdapterPosition(child);
                    if (position != NO_POSITION) {
                        mOnItemClickListener.onItemClick(PageGridView.this, position);
                    }
                }
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                detector.onTouchEvent(e);
                // Returning false never intercepts, so the RecyclerView still gets every event and
                // scrolls as usual while the detector only watches.
                return false;
            }
        });
    }

    /**
     * An adapter that also implements {@link OnItemClickListener} receives the cell taps.
     */
    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter old = getAdapter();
        // The observer moves to the new adapter, so a replaced adapter no longer changes the page
        // count.
        if (old != null) {
            old.unregisterAdapterDataObserver(mDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
        mOnItemClickListener = adapter instanceof OnItemClickListener ? (OnItemClickListener) adapter : null;
        updatePageCount();
    }

    public void setPageIndicator(PageIndicator pageIndicator) {
        mPageIndicator = pageIndicator;
        if (mPageIndicator != null) {
            // Sends the current count at once, because the indicator may be attached after the
            // adapter.
            mPageIndicator.setPageSize(mPageCount);
        }
    }

    /**
     * Returns a copy of data padded with the adapter's empty item up to a whole number of pages.
     * Data that already fills whole pages comes back unchanged, so it may be processed again.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> preProcess(List<T> data) {
        List<T> result = new ArrayList<>(data);
        int pageSize = ROWS * COLUMNS;
        Adapter adapter = getAdapter();
        if (adapter instanceof PagingAdapter) {
            // With 9 items and 8 cells per page the remainder is 1, so 7 empties are added to
            // reach 16. An empty list has remainder 0 and stays empty.
            int remainder = result.size() % pageSize;
            if (remainder != 0) {
                for (int i = remainder; i < pageSize; i++) {
                    result.add((T) ((PagingAdapter) adapter).getEmpty());
                }
            }
        }
        return result;
    }

    private void updatePageCount() {
        Adapter adapter = getAdapter();
        int itemCount = adapter == null ? 0 : adapter.getItemCount();
        int pageSize = ROWS * COLUMNS;
        // Ceiling division: 0 items give 0 pages, 8 give 1 and 9 give 2.
        int pages = (itemCount + pageSize - 1) / pageSize;
        if (pages != mPageCount) {
            mPageCount = pages;
            // Keeps the current page inside the new range; page 2 becomes 1 when the count drops
            // to 2 pages.
            if (mCurrentPage >= pages) {
                mCurrentPage = Math.max(0, pages - 1);
            }
            if (mPageIndicator != null) {
                mPageIndicator.setPageSize(pages);
            }
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        int pageWidth = mLayoutManager.pageWidth();
        // Returning false when there is no width or no page lets RecyclerView handle the fling
        // itself.
        if (pageWidth <= 0 || mPageCount == 0) {
            return false;
        }
        // The sign of the velocity picks the neighbouring boundary. At an offset of 1.3 page
        // widths, a positive velocity gives floor 1 + 1 = 2, a negative one gives ceil 2 - 1 = 1,
        // and zero rounds to 1.
        int page = Math.round((float) mLayoutManager.getOffsetX() / pageWidth);
        if (velocityX > 0) {
            page = (int) Math.floor((float) mLayoutManager.getOffsetX() / pageWidth) + 1;
        } else if (velocityX < 0) {
            page = (int) Math.ceil((float) mLayoutManager.getOffsetX() / pageWidth) - 1;
        }
        scrollToPage(page);
        // Returning true tells RecyclerView the fling is consumed, so its own free fling does not
        // run.
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // A drag that ends without a fling also arrives here. If it stops between pages, the grid
        // scrolls to the nearest one, and this method runs again when that scroll goes idle.
        if (state == SCROLL_STATE_IDLE) {
            int pageWidth = mLayoutManager.pageWidth();
            if (pageWidth > 0) {
                int page = Math.round((float) mLayoutManager.getOffsetX() / pageWidth);
                if (mLayoutManager.getOffsetX() != page * pageWidth) {
                    scrollToPage(page);
                } else {
                    onPageSettled(page);
                }
            }
        }
    }

    private void scrollToPage(int page) {
        // Clamped to 0..pageCount-1; with no pages, Math.min gives -1 and Math.max brings it back
        // to 0.
        page = Math.max(0, Math.min(mPageCount - 1, page));
        int dx = page * mLayoutManager.pageWidth() - mLayoutManager.getOffsetX();
        if (dx != 0) {
            smoothScrollBy(dx, 0);
        } else {
            onPageSettled(page);
        }
    }

    private void onPageSettled(int page) {
        if (page != mCurrentPage) {
            mCurrentPage = page;
            if (mPageIndicator != null) {
                mPageIndicator.setSelectedPage(page);
            }
        }
    }

    /**
     * Adapter for a {@link PageGridView}: besides binding, it hands out its data list, takes a new
     * one, and names the item that pads the last page.
     */
    public abstract static class PagingAdapter<VH extends ViewHolder, T> extends Adapter<VH> {
        public abstract List<T> getData();

        public abstract void setData(List<T> data);

        public abstract T getEmpty();
    }

    public interface OnItemClickListener {
        void onItemClick(PageGridView pageGridView, int position);
    }

    /**
     * Lays the cells out page by page, rows top to bottom and cells left to right within a page;
     * scrolling moves all of them sideways.
     */
    private static class PagedLayoutManager extends LayoutManager {
        private final int mRows;
        private final int mColumns;
        /**
         * Scroll distance from the first page in pixels; a layout or a scroll leaves it between 0
         * and maxOffset.
         */
        private int mOffsetX = 0;

        PagedLayoutManager(int rows, int columns) {
            mRows = rows;
            mColumns = columns;
        }

        int getOffsetX() {
            return mOffsetX;
        }

        int pageWidth() {
            // A page is the content width inside the padding, so one page fills the visible area.
            return getWidth() - getPaddingLeft() - getPaddingRight();
        }

        private int pageHeight() {
            return getHeight() - getPaddingTop() - getPaddingBottom();
        }

        private int maxOffset() {
            int pageSize = mRows * mColumns;
            int pages = (getItemCount() + pageSize - 1) / pageSize;
            // Left edge of the last page: 16 items make 2 pages, so the maximum is one page width.
            return Math.max(0, (pages - 1) * pageWidth());
        }

        @Override
        public LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        public boolean canScrollHorizontally() {
            return true;
        }

        @Override
        public void onLayoutChildren(Recycler recycler, State state) {
            // Every item is attached and laid out, not only the visible ones, so a scroll can just
            // shift the existing views.
            detachAndScrapAttachedViews(recycler);
            int count = getItemCount();
            if (count == 0 || pageWidth() <= 0) {
                mOffsetX = 0;
                return;
            }
            // Pulls the offset back when the item count has shrunk, so the grid never rests past
            // its last page.
            mOffsetX = Math.min(mOffsetX, maxOffset());
            int cellWidth = pageWidth() / mColumns;
            int cellHeight = pageHeight() / mRows;
            int pageSize = mRows * mColumns;
            for (int i = 0; i < count; i++) {
                View child = recycler.getViewForPosition(i);
                addView(child);
                child.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(cellHeight, View.MeasureSpec.EXACTLY));
                int page = i / pageSize;
                int index = i % pageSize;
                // Item 10 falls on page 1, cell 2, which is column 2 of row 0; with a 400 px page
                // its left is padding + 400 + 200 - offset.
                int left = getPaddingLeft() + page * pageWidth() + (index % mColumns) * cellWidth - mOffsetX;
                int top = getPaddingTop() + (index / mColumns) * cellHeight;
                layoutDecorated(child, left, top, left + cellWidth, top + cellHeight);
            }
        }

        @Override
        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            // Clamped to the scroll range. At either end the consumed distance falls short of dx,
            // which tells RecyclerView an edge was reached.
            int target = Math.max(0, Math.min(maxOffset(), mOffsetX + dx));
            int consumed = target - mOffsetX;
            mOffsetX = target;
            // Shifts the views already laid out instead of laying them out again; a positive
            // change moves them left.
            offsetChildrenHorizontal(-consumed);
            return consumed;
        }
    }
}
