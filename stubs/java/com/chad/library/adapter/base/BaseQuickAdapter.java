// Stand-in for BRVAH 2.x (com.chad.library.adapter.base): a RecyclerView adapter over a list that
// inflates one row layout, binds each row through convert(), dispatches item, child and long
// clicks, shows a load-more row, expands tree items (IExpandable) in place and can animate rows
// as they first appear.
package com.chad.library.adapter.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.entity.IExpandable;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.chad.library.adapter.base.loadmore.SimpleLoadMoreView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    /** Row animations for openLoadAnimation. */
    public static final int ALPHAIN = 0x00000001;
    public static final int SCALEIN = 0x00000002;

    /** View type of the load-more row. */
    public static final int LOADING_VIEW = 0x00000222;

    protected Context mContext;
    protected int mLayoutResId;
    protected LayoutInflater mLayoutInflater;
    protected List<T> mData;

    private RecyclerView mRecyclerView;

    private OnItemClickListener mOnItemClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private int mAnimationType = 0;
    private int mLastAnimatedPosition = -1;

    private RequestLoadMoreListener mRequestLoadMoreListener;
    private boolean mLoadMoreEnable = false;
    private boolean mLoading = false;
    private LoadMoreView mLoadMoreView = new SimpleLoadMoreView();

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        if (layoutResId != 0) {
            this.mLayoutResId = layoutResId;
        }
    }

    public BaseQuickAdapter(List<T> data) {
        this(0, data);
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    /** Binds one data row. */
    protected abstract void convert(K helper, T item);

    // ---- data -------------------------------------------------------------------------------

    public List<T> getData() {
        return mData;
    }

    /** The item at {@code position} in the data, or null outside it. */
    public T getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    public void setNewData(List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        // Load-more stays off here after setEnableLoadMore(false); BRVAH's setNewData, when a
        // load-more listener is set, switches load-more back on as well as resetting its state.
        mLoading = false;
        mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
        mLastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        if (newData == null || newData.isEmpty()) {
            return;
        }
        int start = mData.size();
        boolean loadRowWasShown = getLoadMoreViewCount() > 0;
        mData.addAll(newData);
        if (loadRowWasShown) {
            notifyItemRangeInserted(start, newData.size());
        } else {
            notifyDataSetChanged();
        }
    }

    public void replaceData(Collection<? extends T> data) {
        if (data != mData) {
            List<T> copy = new ArrayList<T>(data);
            mData.clear();
            mData.addAll(copy);
        }
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // An out-of-range position is ignored here; BRVAH hands it straight to the list, which
        // throws IndexOutOfBoundsException.
        if (position < 0 || position >= mData.size()) {
            return;
        }
        mData.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, mData.size() - position);
    }

    /** This adapter has no header rows, so data positions equal adapter positions. */
    public int getHeaderLayoutCount() {
        // Always 0 here, as this stub has no header view; in BRVAH it is 1 once a header is added,
        // and every position passed to listeners is shifted by it.
        return 0;
    }

    // ---- listeners --------------------------------------------------------------------------

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    public OnItemChildClickListener getOnItemChildClickListener() {
        return mOnItemChildClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public OnItemLongClickListener getOnItemLongClickListener() {
        return mOnItemLongClickListener;
    }

    // ---- animation --------------------------------------------------------------------------

    /** Rows animate (ALPHAIN: fade in, SCALEIN: grow) the first time each position appears. */
    public void openLoadAnimation(int animationType) {
        // Type 0 turns animation off in this stub; BRVAH's openLoadAnimation always turns it on,
        // with alpha as the default.
        mAnimationType = animationType;
    }

    @Override
    public void onViewAttachedToWindow(K holder) {
        super.onViewAttachedToWindow(holder);
        int type = holder.getItemViewType();
        if (isFixedViewType(type)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
            return;
        }
        int position = holder.getLayoutPosition();
        if (mAnimationType != 0 && position > mLastAnimatedPosition) {
            mLastAnimatedPosition = position;
            View v = holder.itemView;
            Animator[] animators;
            if (mAnimationType == SCALEIN) {
                animators = new Animator[]{
                        ObjectAnimator.ofFloat(v, "scaleX", .5f, 1f),
                        ObjectAnimator.ofFloat(v, "scaleY", .5f, 1f)};
            } else {
                // Every type but SCALEIN fades in here, so BRVAH's slide-in types (3 to 5) fade
                // rather than slide.
                animators = new Animator[]{ObjectAnimator.ofFloat(v, "alpha", 0f, 1f)};
            }
            for (Animator anim : animators) {
                anim.setDuration(300).start();
            }
        }
    }

    // ---- RecyclerView.Adapter ---------------------------------------------------------------

    @Override
    public int getItemCount() {
        return mData.size() + getLoadMoreViewCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= mData.size()) {
            return LOADING_VIEW;
        }
        return getDefItemViewType(position);
    }

    protected int getDefItemViewType(int position) {
        return 0;
    }

    protected boolean isFixedViewType(int type) {
        return type == LOADING_VIEW;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        K holder;
        if (viewType == LOADING_VIEW) {
            holder = createBaseViewHolder(mLoadMoreView.createView(parent));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLoadMoreView.getLoadMoreStatus() == LoadMoreView.STATUS_FAIL) {
                        // Tapping the failure row asks for the same page again.
                        mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
                        notifyItemChanged(mData.size());
                    }
                }
            });
        } else {
            holder = onCreateDefViewHolder(parent, viewType);
        }
        holder.setAdapter(this);
        return holder;
    }

    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(parent, mLayoutResId);
    }

    protected K createBaseViewHolder(ViewGroup parent, int layoutResId) {
        return createBaseViewHolder(getItemView(layoutResId, parent));
    }

    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        return (K) new BaseViewHolder(view);
    }

    protected View getItemView(int layoutResId, ViewGroup parent) {
        if (mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(parent.getContext());
        }
        return mLayoutInflater.inflate(layoutResId, parent, false);
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        ensureFullSpanLookup();
        if (holder.getItemViewType() == LOADING_VIEW) {
            bindLoadMore(holder);
            return;
        }
        bindClicks(holder);
        convert(holder, getItem(position));
    }

    /** Item clicks are wired before convert(), so a row's own listener set in convert wins. */
    protected void bindClicks(final K holder) {
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getLayoutPosition();
                    if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position - getHeaderLayoutCount());
                    }
                }
            });
        }
        if (mOnItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = holder.getLayoutPosition();
                    return mOnItemLongClickListener != null && position != RecyclerView.NO_POSITION
                            && mOnItemLongClickListener.onItemLongClick(BaseQuickAdapter.this, v, position - getHeaderLayoutCount());
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mContext = recyclerView.getContext();
        ensureFullSpanLookup();
    }

    /**
     * In a grid, fixed rows (load-more, section headers) take the whole width, unless the caller
     * installed a span lookup of its own.
     */
    private void ensureFullSpanLookup() {
        if (mRecyclerView == null || !(mRecyclerView.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }
        final GridLayoutManager grid = (GridLayoutManager) mRecyclerView.getLayoutManager();
        // A lookup the caller already set on the grid is kept here; BRVAH replaces it when
        // attached and takes custom spans through its own setSpanSizeLookup.
        if (!(grid.getSpanSizeLookup() instanceof GridLayoutManager.DefaultSpanSizeLookup)) {
            return;
        }
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isFixedViewType(getItemViewType(position)) ? grid.getSpanCount() : 1;
            }
        });
    }

    // ---- load more --------------------------------------------------------------------------

    /**
     * When the last row (the load-more row) comes into view, the listener is asked for the next
     * page once; the caller then reports loadMoreComplete, loadMoreEnd or loadMoreFail.
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mRequestLoadMoreListener = listener;
        mLoadMoreEnable = true;
        mLoading = false;
        if (recyclerView != null) {
            mRecyclerView = recyclerView;
        }
    }

    public void setEnableLoadMore(boolean enable) {
        mLoadMoreEnable = enable;
        mLoading = false;
        mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
        notifyDataSetChanged();
    }

    public void setLoadMoreView(LoadMoreView loadMoreView) {
        mLoadMoreView = loadMoreView;
    }

    public int getLoadMoreViewCount() {
        if (mRequestLoadMoreListener == null || !mLoadMoreEnable || mData.isEmpty()) {
            return 0;
        }
        return 1;
    }

    /** The current page arrived; the next one is asked for when the row shows again. */
    public void loadMoreComplete() {
        setLoadState(LoadMoreView.STATUS_DEFAULT);
    }

    /** No more pages: the row shows its end state and asks for nothing more. */
    public void loadMoreEnd() {
        setLoadState(LoadMoreView.STATUS_END);
    }

    /** The page failed: the row shows its failure state; a tap on it retries. */
    public void loadMoreFail() {
        setLoadState(LoadMoreView.STATUS_FAIL);
    }

    private void setLoadState(int status) {
        if (getLoadMoreViewCount() == 0) {
            mLoading = false;
            return;
        }
        mLoading = false;
        mLoadMoreView.setLoadMoreStatus(status);
        notifyItemChanged(mData.size());
    }

    private void bindLoadMore(K holder) {
        if (mLoadMoreView.getLoadMoreStatus() == LoadMoreView.STATUS_DEFAULT && !mLoading
                && mRequestLoadMoreListener != null) {
            mLoading = true;
            mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_LOADING);
            // Posted so that the caller's reaction does not change the adapter during layout.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    if (mRequestLoadMoreListener != null) {
                        mRequestLoadMoreListener.onLoadMoreRequested();
                    }
                }
            });
        }
        mLoadMoreView.convert(holder);
    }

    // ---- expandable items -------------------------------------------------------------------

    private static boolean hasSubItems(IExpandable item) {
        List list = item.getSubItems();
        return list != null && list.size() > 0;
    }

    public int expand(int position) {
        return expand(position, true, true);
    }

    public int expand(int position, boolean animate) {
        return expand(position, animate, true);
    }

    /**
     * Inserts the children of the tree item at {@code position} after it (and, below them, the
     * children of those that are themselves expanded). Returns the number of rows inserted.
     */
    @SuppressWarnings("unchecked")
    public int expand(int position, boolean animate, boolean shouldNotify) {
        T item = getItem(position);
        if (!(item instanceof IExpandable)) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        if (!hasSubItems(expandable)) {
            expandable.setExpanded(true);
            if (shouldNotify) {
                notifyItemChanged(position);
            }
            return 0;
        }
        int count = 0;
        if (!expandable.isExpanded()) {
            List<T> list = expandable.getSubItems();
            mData.addAll(position + 1, list);
            count = list.size() + insertExpandedChildren(position + 1, list);
            expandable.setExpanded(true);
        }
        // The animate flag is ignored: this stub always sends item and range notices, while BRVAH
        // calls notifyDataSetChanged when animate is false.
        if (shouldNotify) {
            notifyItemChanged(position);
            notifyItemRangeInserted(position + 1, count);
        }
        return count;
    }

    /** For each expanded item of {@code list} (placed at {@code start}), inserts its children. */
    @SuppressWarnings("unchecked")
    private int insertExpandedChildren(int start, List list) {
        int added = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            Object sub = list.get(i);
            if (sub instanceof IExpandable) {
                IExpandable child = (IExpandable) sub;
                if (child.isExpanded() && hasSubItems(child)) {
                    List<T> grand = child.getSubItems();
                    mData.addAll(start + i + 1, grand);
                    added += grand.size() + insertExpandedChildren(start + i + 1, grand);
                }
            }
        }
        return added;
    }

    /** Rows currently shown below an item: its children and, below expanded ones, theirs. */
    private static int shownDescendants(IExpandable item) {
        if (!item.isExpanded() || !hasSubItems(item)) {
            return 0;
        }
        int n = 0;
        for (Object sub : item.getSubItems()) {
            n++;
            if (sub instanceof IExpandable) {
                n += shownDescendants((IExpandable) sub);
            }
        }
        return n;
    }

    public int collapse(int position) {
        return collapse(position, true, true);
    }

    public int collapse(int position, boolean animate) {
        return collapse(position, animate, true);
    }

    /** Removes the rows shown below the tree item at {@code position}. Returns how many. */
    public int collapse(int position, boolean animate, boolean shouldNotify) {
        T item = getItem(position);
        if (!(item instanceof IExpandable)) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        int count = Math.min(shownDescendants(expandable), mData.size() - position - 1);
        for (int i = 0; i < count; i++) {
            mData.remove(position + 1);
        }
        expandable.setExpanded(false);
        // As in expand, animate is ignored here; BRVAH falls back to notifyDataSetChanged when it
        // is false.
        if (shouldNotify) {
            notifyItemChanged(position);
            notifyItemRangeRemoved(position + 1, count);
        }
        return count;
    }

    /** Expands every tree item, at every depth. */
    public void expandAll() {
        for (int i = mData.size() - 1; i >= 0; i--) {
            expandAll(i, false, false);
        }
        notifyDataSetChanged();
    }

    public int expandAll(int position, boolean animate, boolean notify) {
        T item = getItem(position);
        if (!(item instanceof IExpandable)) {
            return 0;
        }
        collapse(position, false, false);
        markExpanded((IExpandable) item);
        ((IExpandable) item).setExpanded(false);
        int count = expand(position, false, false);
        if (notify) {
            notifyDataSetChanged();
        }
        return count;
    }

    private static void markExpanded(IExpandable item) {
        if (!hasSubItems(item)) {
            return;
        }
        for (Object sub : item.getSubItems()) {
            if (sub instanceof IExpandable) {
                ((IExpandable) sub).setExpanded(true);
                markExpanded((IExpandable) sub);
            }
        }
    }

    /** Position of the tree item whose children hold the item at {@code position}, or -1. */
    public int getParentPositionInAll(int position) {
        T item = getItem(position);
        if (item == null) {
            return -1;
        }
        // This stub finds the parent by the item's identity among earlier tree items' children;
        // BRVAH goes by getLevel for tree items and by the nearest expanded tree item above for
        // others.
        for (int i = position - 1; i >= 0; i--) {
            T candidate = mData.get(i);
            if (candidate instanceof IExpandable) {
                List subs = ((IExpandable) candidate).getSubItems();
                if (subs != null) {
                    for (Object sub : subs) {
                        if (sub == item) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }
}
