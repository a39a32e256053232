// Stand-in for uCrop: the horizontal "progress wheel" (com.yalantis.ucrop.view.widget): a strip of
// tick lines the user drags sideways; the ticks move with the finger and a ScrollingListener hears
// onScrollStart, onScroll(delta, totalDistance) for each move (delta in pixels, negative when the
// finger moves right) and onScrollEnd when the finger lifts.
package com.yalantis.ucrop.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizontalProgressWheelView extends View {

    public interface ScrollingListener {
        void onScrollStart();

        void onScroll(float delta, float totalDistance);

        void onScrollEnd();
    }

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMiddleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScrollingListener mScrollingListener;
    private float mLastTouchedPosition;
    private boolean mScrollStarted;
    private float mTotalScrollDistance;
    private int mLineSpacing;
    private int mLineWidth;

    public HorizontalProgressWheelView(Context context) {
        this(context, null);
    }

    public HorizontalProgressWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalProgressWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Line width and spacing are worked out here from the screen density, and the colours are
        // fixed. uCrop reads these from its own dimension and colour resources, and lets
        // setMiddleLineColor change the middle line.
        float density = context.getResources().getDisplayMetrics().density;
        mLineWidth = Math.max(1, Math.round(2 * density));
        mLineSpacing = Math.max(2, Math.round(10 * density));
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(mLineWidth);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mMiddleLinePaint.setColor(Color.WHITE);
        mMiddleLinePaint.setStrokeWidth(mLineWidth * 1.5f);
        mMiddleLinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setScrollingListener(ScrollingListener scrollingListener) {
        mScrollingListener = scrollingListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchedPosition = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrollingListener != null && mScrollStarted) {
                    mScrollStarted = false;
                    mScrollingListener.onScrollEnd();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float distance = event.getX() - mLastTouchedPosition;
                if (distance != 0) {
                    if (!mScrollStarted) {
                        mScrollStarted = true;
                        if (mScrollingListener != null) {
                            mScrollingListener.onScrollStart();
                        }
                    }
                    onScrollEvent(event, distance);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void onScrollEvent(MotionEvent event, float distance) {
        mTotalScrollDistance -= distance;
        postInvalidate();
        mLastTouchedPosition = event.getX();
        if (mScrollingListener != null) {
            mScrollingListener.onScroll(-distance, mTotalScrollDistance);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float offset = mTotalScrollDistance % mLineSpacing;
        float top = getPaddingTop() + height / 4f;
        float bottom = getPaddingTop() + height * 3 / 4f;
        int lines = width / mLineSpacing;
        for (int i = 0; i <= lines; i++) {
            float x = getPaddingLeft() + i * mLineSpacing - offset;
            if (x < getPaddingLeft() || x > getPaddingLeft() + width) {
                continue;
            }
            // Ticks fade toward both ends of the strip.
            float edge = Math.min(x - getPaddingLeft(), getPaddingLeft() + width - x) / (width / 2f);
            mLinePaint.setAlpha((int) (255 * Math.max(0.2f, Math.min(1f, edge * 2))));
            canvas.drawLine(x, top, x, bottom, mLinePaint);
        }
        float middle = getPaddingLeft() + width / 2f;
        canvas.drawLine(middle, getPaddingTop() + height / 8f, middle, getPaddingTop() + height * 7 / 8f, mMiddleLinePaint);
    }
}
