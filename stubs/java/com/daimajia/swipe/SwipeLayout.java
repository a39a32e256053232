// Stand-in for daimajia swipe (com.daimajia.swipe): a FrameLayout whose last child (the surface)
// can be dragged sideways to uncover the child before it (the bottom view). The bottom view's
// layout_gravity picks the edge: end/right (the default) reveals it on the right, start/left on the
// left. ShowMode.PullOut moves the bottom view in with the surface; LayDown leaves it in place under
// the surface. A drag past half the bottom view's width (or a fling) opens, else it closes.
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode {
        LayDown,
        PullOut
    }

    public enum Status {
        Middle,
        Open,
        Close
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final ViewDragHelper dragHelper;
    private ShowMode showMode = ShowMode.PullOut;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private boolean swipeEnabled = true;
    private Status lastStatus = Status.Close;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("show_mode".equals(attrs.getAttributeName(i))) {
                    String v = attrs.getAttributeValue(i);
                    showMode = ("lay_down".equals(v) || "0".equals(v)) ? ShowMode.LayDown : ShowMode.PullOut;
                }
            }
        }
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return swipeEnabled && child == getSurfaceView() && getBottomView() != null;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return dragDistance();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int range = dragDistance();
                int base = getPaddingLeft();
                if (revealsOnRight()) return Math.max(base - range, Math.min(base, left));
                return Math.max(base, Math.min(base + range, left));
            }

            // The surface only moves sideways in this stub. The library also supports top and
            // bottom drag edges, chosen with its drag_edge attribute, and several bottom views at
            // once.
            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return getPaddingTop();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                layoutBottom();
                Status s = getOpenStatus();
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    if (lastStatus == Status.Close && s != Status.Close) l.onStartOpen(SwipeLayout.this);
                    if (lastStatus == Status.Open && s != Status.Open) l.onStartClose(SwipeLayout.this);
                    l.onUpdate(SwipeLayout.this, left - getPaddingLeft(), 0);
                    if (s == Status.Open && lastStatus != Status.Open) l.onOpen(SwipeLayout.this);
                    if (s == Status.Close && lastStatus != Status.Close) l.onClose(SwipeLayout.this);
                }
                lastStatus = s;
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(SwipeLayout.this, xvel, yvel);
                int offset = Math.abs(releasedChild.getLeft() - getPaddingLeft());
                boolean open;
                float minFling = dragHelper.getMinVelocity();
                if (revealsOnRight() ? xvel < -minFling : xvel > minFling) open = true;
                else if (revealsOnRight() ? xvel > minFling : xvel < -minFling) open = false;
                else open = offset > dragDistance() / 2;
                if (open) open(); else close();
            }
        });
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener l) {
        listeners.add(l);
    }

    public void removeSwipeListener(SwipeListener l) {
        listeners.remove(l);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    /** The dragged child: the last one. */
    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** The uncovered child: the one before the surface. */
    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(getChildCount() - 2);
    }

    private boolean revealsOnRight() {
        View bottom = getBottomView();
        if (bottom == null) return true;
        int g = ((LayoutParams) bottom.getLayoutParams()).gravity;
        if (g == -1) return true;
        int abs = Gravity.getAbsoluteGravity(g, ViewCompat.getLayoutDirection(this)) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return abs != Gravity.LEFT;
    }

    private int dragDistance() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    public Status getOpenStatus() {
        View surface = getSurfaceView();
        if (surface == null) return Status.Close;
        int offset = Math.abs(surface.getLeft() - getPaddingLeft());
        if (offset == 0) return Status.Close;
        if (offset >= dragDistance()) return Status.Open;
        return Status.Middle;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View surface = getSurfaceView();
        int surfaceLeft = surface != null ? surface.getLeft() : 0;
        boolean wasOpen = surface != null && getOpenStatus() == Status.Open;
        super.onLayout(changed, left, top, right, bottom);
        if (surface == null) return;
        int l = getPaddingLeft();
        if (wasOpen) {
            l += revealsOnRight() ? -dragDistance() : dragDistance();
        } else if (surfaceLeft != l && getOpenStatus() != Status.Close) {
            l = surfaceLeft;
        }
        surface.layout(l, surface.getTop(), l + surface.getMeasuredWidth(), surface.getTop() + surface.getMeasuredHeight());
        layoutBottom();
    }

    /** Places the bottom view beside (PullOut) or under (LayDown) the surface's current position. */
    private void layoutBottom() {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface == null || bottom == null) return;
        int w = bottom.getMeasuredWidth();
        int top = bottom.getTop();
        int h = bottom.getMeasuredHeight();
        int l;
        if (showMode == ShowMode.PullOut) {
            l = revealsOnRight() ? surface.getRight() : surface.getLeft() - w;
        } else {
            l = revealsOnRight() ? getWidth() - getPaddingRight() - w : getPaddingLeft();
        }
        bottom.layout(l, top, l + w, top + h);
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) return;
        int target = getPaddingLeft() + (revealsOnRight() ? -dragDistance() : dragDistance());
        moveSurface(surface, target, smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) return;
        moveSurface(surface, getPaddingLeft(), smooth);
    }

    public void toggle() {
        if (getOpenStatus() == Status.Open) close(); else open();
    }

    private void moveSurface(View surface, int targetLeft, boolean smooth) {
        if (smooth && isLaidOut() && dragHelper.smoothSlideViewTo(surface, targetLeft, getPaddingTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dragHelper.abort();
            int dx = targetLeft - surface.getLeft();
            surface.offsetLeftAndRight(dx);
            layoutBottom();
            Status s = getOpenStatus();
            for (SwipeListener l : new ArrayList<>(listeners)) {
                if (s == Status.Open && lastStatus != Status.Open) l.onOpen(this);
                if (s == Status.Close && lastStatus != Status.Close) l.onClose(this);
            }
            lastStatus = s;
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return false;
        boolean intercept = dragHelper.shouldInterceptTouchEvent(ev);
        if (intercept && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        return true;
    }
}
