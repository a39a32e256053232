// Stand-in for zyyoona7 WheelView (com.zyyoona7.wheel): a vertical wheel of items drawn as text
// (IWheelEntity.getWheelText(), else toString()). The selected item sits in the middle between two
// divider lines; dragging scrolls the wheel, a fling keeps it turning, and it always settles on an
// item. A tap above or below the middle moves one item that way.
// Layout attributes (app:...): wv_visibleItems (odd count shown, default 5), wv_textSize (px or
// sp/dp value), wv_selectedItemTextColor, wv_normalItemTextColor (#colors), wv_selectedItemPosition.
package com.zyyoona7.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * The wheel is drawn flat only: the library's WheelView also offers curved (3D) drawing, cyclic
 * scrolling and a scroll sound, which this stub leaves out.
 */
public class WheelView<T> extends View {
    public interface OnItemSelectedListener<T> {
        void onItemSelected(WheelView<T> wheelView, T data, int position);
    }

    private final List<T> mData = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop, mMinFling, mMaxFling;
    private int mVisibleItems = 5;
    private float mTextSize;
    private int mSelectedColor = Color.BLACK;
    private int mNormalColor = Color.GRAY;
    private int mItemHeight;
    /** Scroll offset in pixels; item i is in the middle when mScrollY == i * mItemHeight. */
    private int mScrollY;
    private int mSelectedPosition;
    private float mDownY, mLastY;
    private boolean mDragging;
    private OnItemSelectedListener<T> mListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        if (attrs != null) {
            // Attributes are matched by raw name and parsed from their literal text. A resource or
            // theme reference such as @dimen or @color fails to parse, the exception is swallowed
            // and the default is kept. The library reads these as styled attributes and resolves
            // such references.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String n = attrs.getAttributeName(i);
                String v = attrs.getAttributeValue(i);
                try {
                    switch (n) {
                        case "wv_visibleItems": mVisibleItems = Integer.parseInt(v); break;
                        case "wv_textSize": mTextSize = parseDimension(v, mTextSize); break;
                        case "wv_selectedItemTextColor": mSelectedColor = Color.parseColor(v); break;
                        case "wv_normalItemTextColor": mNormalColor = Color.parseColor(v); break;
                        case "wv_selectedItemPosition": mSelectedPosition = Integer.parseInt(v); break;
                        default: break;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (mVisibleItems < 3) mVisibleItems = 3;
        if (mVisibleItems % 2 == 0) mVisibleItems++;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mTextSize);
        mDividerPaint.setColor(Color.LTGRAY);
        mDividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        computeItemHeight();
    }

    private float parseDimension(String v, float def) {
        float d = getResources().getDisplayMetrics().density;
        float sd = getResources().getDisplayMetrics().scaledDensity;
        if (v.endsWith("sp")) return Float.parseFloat(v.substring(0, v.length() - 2)) * sd;
        if (v.endsWith("dip")) return Float.parseFloat(v.substring(0, v.length() - 3)) * d;
        if (v.endsWith("dp")) return Float.parseFloat(v.substring(0, v.length() - 2)) * d;
        if (v.endsWith("px")) return Float.parseFloat(v.substring(0, v.length() - 2));
        try {
            return Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void computeItemHeight() {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        mItemHeight = Math.max(1, (int) (textHeight * 2.0f));
    }

    public void setData(List<T> data) {
        mData.clear();
        if (data != null) mData.addAll(data);
        if (mSelectedPosition >= mData.size()) mSelectedPosition = Math.max(0, mData.size() - 1);
        mScroller.forceFinished(true);
        mScrollY = mSelectedPosition * mItemHeight;
        requestLayout();
        invalidate();
    }

    public List<T> getData() {
        return mData;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        mListener = listener;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public void setSelectedItemPosition(int position) {
        if (mData.isEmpty()) {
            mSelectedPosition = Math.max(0, position);
            return;
        }
        mScroller.forceFinished(true);
        mSelectedPosition = Math.max(0, Math.min(mData.size() - 1, position));
        mScrollY = mSelectedPosition * mItemHeight;
        invalidate();
    }

    /** The item in the middle of the wheel, or null when the wheel has no items. */
    public T getSelectedItemData() {
        if (mData.isEmpty()) return null;
        return mData.get(Math.max(0, Math.min(mData.size() - 1, mSelectedPosition)));
    }

    public void setTextSize(float px) {
        mTextSize = px;
        mPaint.setTextSize(px);
        computeItemHeight();
        mScrollY = mSelectedPosition * mItemHeight;
        requestLayout();
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    public void setNormalItemTextColor(int color) {
        mNormalColor = color;
        invalidate();
    }

    protected String getItemText(T item) {
        if (item == null) return "";
        if (item instanceof IWheelEntity) return ((IWheelEntity) item).getWheelText();
        return String.valueOf(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxText = 0;
        for (T item : mData) {
            maxText = Math.max(maxText, (int) mPaint.measureText(getItemText(item)));
        }
        int w = maxText + getPaddingLeft() + getPaddingRight() + (int) (mTextSize * 2);
        int h = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float half = mItemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), centerY - half, getWidth() - getPaddingRight(), centerY - half, mDividerPaint);
        canvas.drawLine(getPaddingLeft(), centerY + half, getWidth() - getPaddingRight(), centerY + half, mDividerPaint);
        if (mData.isEmpty()) return;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float baselineOffset = -(fm.ascent + fm.descent) / 2f;
        int first = (int) Math.floor((float) mScrollY / mItemHeight) - mVisibleItems / 2 - 1;
        int last = first + mVisibleItems + 2;
        for (int i = Math.max(0, first); i <= Math.min(mData.size() - 1, last); i++) {
            float y = centerY + i * mItemHeight - mScrollY;
            float distance = Math.abs(y - centerY);
            boolean selected = distance < half;
            mPaint.setColor(selected ? mSelectedColor : mNormalColor);
            float fade = Math.max(0.25f, 1f - distance / (mItemHeight * (mVisibleItems / 2f + 0.5f)));
            mPaint.setAlpha((int) (255 * (selected ? 1f : fade)));
            mPaint.setTextSize(selected ? mTextSize : mTextSize * 0.9f);
            canvas.drawText(getItemText(mData.get(i)), centerX, y + baselineOffset, mPaint);
        }
        mPaint.setTextSize(mTextSize);
        mPaint.setAlpha(255);
    }

    private int maxScroll() {
        return Math.max(0, (mData.size() - 1) * mItemHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mData.isEmpty()) return super.onTouchEvent(event);
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                mScroller.forceFinished(true);
                mDownY = mLastY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) mDragging = true;
                if (mDragging) {
                    mScrollY = Math.max(-mItemHeight, Math.min(maxScroll() + mItemHeight, mScrollY + (int) (mLastY - y)));
                    invalidate();
                }
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
                    int vy = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(vy) > mMinFling) {
                        mScroller.fling(0, mScrollY, 0, -vy, 0, 0, 0, maxScroll());
                        int target = Math.round((float) mScroller.getFinalY() / mItemHeight) * mItemHeight;
                        mScroller.setFinalY(Math.max(0, Math.min(maxScroll(), target)));
                        postInvalidateOnAnimation();
                    } else {
                        settle();
                    }
                } else {
                    float centerY = getHeight() / 2f;
                    int steps = Math.round((event.getY() - centerY) / mItemHeight);
                    int target = Math.max(0, Math.min(mData.size() - 1, mSelectedPosition + steps));
                    smoothScrollTo(target * mItemHeight);
                    performClick();
                }
                mDragging = false;
                recycleTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                settle();
                recycleTracker();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void settle() {
        int target = Math.round((float) mScrollY / mItemHeight);
        target = Math.max(0, Math.min(mData.size() - 1, target));
        smoothScrollTo(target * mItemHeight);
    }

    private void smoothScrollTo(int y) {
        mScroller.startScroll(0, mScrollY, 0, y - mScrollY, 200);
        postInvalidateOnAnimation();
        if (mScroller.isFinished() || y == mScrollY) {
            mScrollY = y;
            updateSelection();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mScrollY = mScroller.getCurrY();
            postInvalidateOnAnimation();
            if (mScroller.isFinished()) updateSelection();
        } else if (mScrollY % mItemHeight != 0 && !mDragging) {
            settle();
        } else {
            updateSelection();
        }
    }

    private void updateSelection() {
        if (mData.isEmpty()) return;
        int pos = Math.max(0, Math.min(mData.size() - 1, Math.round((float) mScrollY / mItemHeight)));
        if (pos != mSelectedPosition) {
            mSelectedPosition = pos;
            if (mListener != null) mListener.onItemSelected(this, mData.get(pos), pos);
        }
    }
}
