/*
 * Turns a horizontal SeekBar upright by giving the base class swapped width and height and
 * rotating its drawing. Measuring, size changes and drawing all run on the swapped axes. Touches
 * are handled here alone: the y position becomes progress, and the end of a gesture calls the stop
 * listener.
 */
package com.landarix.mprinter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out upright: the bottom is 0 and the top is max. The listener hears when the
 * finger leaves the bar.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Told when a drag on the bar ends.
     */
    public interface StopTrackingTouchListener {
        void onStopTrackingTouch(SeekBar seekBar);
    }

    private StopTrackingTouchListener mStopTrackingTouchListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStopTrackingTouchListener(StopTrackingTouchListener listener) {
        mStopTrackingTouchListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class gets the height as its width, so it lays the track out along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measures with the specs swapped, then swaps the result back so the view takes the
        // upright size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 degree turn the base class's x axis runs upward; shifting by the height
        // puts its start at the bottom edge.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the thumb is placed for the swapped size
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The SeekBar's own touch handling never runs. Progress changes only through
        // setProgressFromY, and only this class's listener hears that a drag ended.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromY(event.getY());
                if (mStopTrackingTouchListener != null) {
                    mStopTrackingTouchListener.onStopTrackingTouch(this);
                }
                break;
            // Cancel keeps the last progress and only reports the end of the drag.
            case MotionEvent.ACTION_CANCEL:
                if (mStopTrackingTouchListener != null) {
                    mStopTrackingTouchListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        // Returning true keeps the move and up events coming.
        return true;
    }

    private void setProgressFromY(float y) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        float fromBottom = getHeight() - getPaddingBottom() - y;
        // With a 200 px track, no padding and max 100, y 50 is 150 px above the bottom, which
        // gives 75; points outside the track clamp to 0 or max.
        int progress = Math.round(getMax() * fromBottom / height);
        setProgress(Math.max(0, Math.min(getMax(), progress)));
    }
}
