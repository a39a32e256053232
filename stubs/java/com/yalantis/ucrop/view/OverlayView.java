// Stand-in for uCrop (com.yalantis.ucrop): the layer over the image that shows the crop
// rectangle: the outside is dimmed, with a frame and a 3 x 3 grid. The rectangle gets the target
// aspect ratio, as large as fits the view (less padding), centred. In freestyle mode its corners
// and edges can be dragged (never smaller than the minimum size); mode 1 also moves it by its
// inside, mode 2 lets touches inside it pass to the image below.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.yalantis.ucrop.callback.OverlayViewChangeListener;

public class OverlayView extends View {
    public static final int FREESTYLE_CROP_MODE_DISABLE = 0;
    public static final int FREESTYLE_CROP_MODE_ENABLE = 1;
    public static final int FREESTYLE_CROP_MODE_ENABLE_WITH_PASS_THROUGH = 2;
    private static final int NONE = 0, MOVE = 1, LEFT = 2, TOP = 4, RIGHT = 8, BOTTOM = 16;

    private final RectF mCropViewRect = new RectF();
    private float mTargetAspectRatio;
    private int mFreestyleCropMode = FREESTYLE_CROP_MODE_DISABLE;
    private boolean mShowCropFrame = true;
    private boolean mShowCropGrid = true;
    private int mCropRectMinSize;
    private final float mTouchThreshold;
    private final int mPadding;
    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OverlayViewChangeListener mCallback;
    private int mDragMode = NONE;
    private float mLastX, mLastY;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float d = getResources().getDisplayMetrics().density;
        mTouchThreshold = 30 * d;
        mPadding = (int) (16 * d);
        mCropRectMinSize = (int) (100 * d);
        mDimPaint.setColor(0x8C000000);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(d);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setColor(0x80FFFFFF);
        mGridPaint.setStrokeWidth(d);
        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setStrokeWidth(3 * d);
    }

    public void setOverlayViewChangeListener(OverlayViewChangeListener callback) {
        mCallback = callback;
    }

    public RectF getCropViewRect() {
        return mCropViewRect;
    }

    public int getFreestyleCropMode() {
        return mFreestyleCropMode;
    }

    public void setFreestyleCropMode(int mode) {
        mFreestyleCropMode = mode;
        invalidate();
    }

    public void setShowCropFrame(boolean show) {
        mShowCropFrame = show;
        invalidate();
    }

    public void setShowCropGrid(boolean show) {
        mShowCropGrid = show;
        invalidate();
    }

    public void setCropGridColor(int color) {
        mGridPaint.setColor(color);
        invalidate();
    }

    public void setCropFrameColor(int color) {
        mFramePaint.setColor(color);
        invalidate();
    }

    public void setDimmedColor(int color) {
        mDimPaint.setColor(color);
        invalidate();
    }

    /** Smallest width and height of the rectangle, in pixels. */
    public void setCropRectMinSize(int minSize) {
        mCropRectMinSize = minSize;
    }

    /** Sets the aspect ratio (width / height) and lays the rectangle out anew. */
    public void setTargetAspectRatio(float targetAspectRatio) {
        mTargetAspectRatio = targetAspectRatio;
        if (getWidth() > 0) {
            setupCropBounds();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setupCropBounds();
                }
            });
        }
    }

    private void setupCropBounds() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mPadding;
        int h = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * mPadding;
        if (w <= 0 || h <= 0) return;
        float ratio = mTargetAspectRatio > 0 ? mTargetAspectRatio : (float) w / h;
        float cw = w, ch = w / ratio;
        if (ch > h) {
            ch = h;
            cw = h * ratio;
        }
        float left = getPaddingLeft() + mPadding + (w - cw) / 2f;
        float top = getPaddingTop() + mPadding + (h - ch) / 2f;
        mCropViewRect.set(left, top, left + cw, top + ch);
        if (mCallback != null) mCallback.onCropRectUpdated(new RectF(mCropViewRect));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mTargetAspectRatio > 0) setupCropBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCropViewRect.isEmpty()) return;
        RectF c = mCropViewRect;
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dim.addRect(c, Path.Direction.CW);
        canvas.drawPath(dim, mDimPaint);
        if (mShowCropGrid) {
            for (int i = 1; i < 3; i++) {
                float x = c.left + c.width() * i / 3f;
                float y = c.top + c.height() * i / 3f;
                canvas.drawLine(x, c.top, x, c.bottom, mGridPaint);
                canvas.drawLine(c.left, y, c.right, y, mGridPaint);
            }
        }
        if (mShowCropFrame) canvas.drawRect(c, mFramePaint);
        if (mFreestyleCropMode != FREESTYLE_CROP_MODE_DISABLE) {
            float len = Math.min(mTouchThreshold, Math.min(c.width(), c.height()) / 3f);
            float[][] corners = {{c.left, c.top, 1, 1}, {c.right, c.top, -1, 1}, {c.left, c.bottom, 1, -1}, {c.right, c.bottom, -1, -1}};
            for (float[] k : corners) {
                canvas.drawLine(k[0], k[1], k[0] + k[2] * len, k[1], mCornerPaint);
                canvas.drawLine(k[0], k[1], k[0], k[1] + k[3] * len, mCornerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCropViewRect.isEmpty() || mFreestyleCropMode == FREESTYLE_CROP_MODE_DISABLE) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                RectF c = mCropViewRect;
                int mode = NONE;
                boolean inY = y > c.top - mTouchThreshold && y < c.bottom + mTouchThreshold;
                boolean inX = x > c.left - mTouchThreshold && x < c.right + mTouchThreshold;
                // In this stub any of the four edges, as well as a corner, grabs the rectangle for
                // resizing. uCrop's own overlay resizes only by its four corners, and in mode 1 a
                // touch inside the rectangle moves it.
                if (inY && Math.abs(x - c.left) < mTouchThreshold) mode |= LEFT;
                if (inY && Math.abs(x - c.right) < mTouchThreshold) mode |= RIGHT;
                if (inX && Math.abs(y - c.top) < mTouchThreshold) mode |= TOP;
                if (inX && Math.abs(y - c.bottom) < mTouchThreshold) mode |= BOTTOM;
                if ((mode & LEFT) != 0 && (mode & RIGHT) != 0) mode &= Math.abs(x - c.left) < Math.abs(x - c.right) ? ~RIGHT : ~LEFT;
                if ((mode & TOP) != 0 && (mode & BOTTOM) != 0) mode &= Math.abs(y - c.top) < Math.abs(y - c.bottom) ? ~BOTTOM : ~TOP;
                if (mode == NONE && c.contains(x, y) && mFreestyleCropMode == FREESTYLE_CROP_MODE_ENABLE) mode = MOVE;
                mDragMode = mode;
                mLastX = x;
                mLastY = y;
                if (mode != NONE && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return mode != NONE;
            }
            case MotionEvent.ACTION_MOVE:
                if (mDragMode == NONE) return false;
                drag(x - mLastX, y - mLastY);
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragMode != NONE && mCallback != null) mCallback.onCropRectUpdated(new RectF(mCropViewRect));
                mDragMode = NONE;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return mDragMode != NONE;
        }
    }

    private void drag(float dx, float dy) {
        RectF c = mCropViewRect;
        float minL = getPaddingLeft() + mPadding, minT = getPaddingTop() + mPadding;
        float maxR = getWidth() - getPaddingRight() - mPadding, maxB = getHeight() - getPaddingBottom() - mPadding;
        float min = Math.min(mCropRectMinSize, Math.min(maxR - minL, maxB - minT));
        if (mDragMode == MOVE) {
            float ox = Math.max(minL - c.left, Math.min(maxR - c.right, dx));
            float oy = Math.max(minT - c.top, Math.min(maxB - c.bottom, dy));
            c.offset(ox, oy);
            return;
        }
        if ((mDragMode & LEFT) != 0) c.left = Math.max(minL, Math.min(c.right - min, c.left + dx));
        if ((mDragMode & RIGHT) != 0) c.right = Math.min(maxR, Math.max(c.left + min, c.right + dx));
        if ((mDragMode & TOP) != 0) c.top = Math.max(minT, Math.min(c.bottom - min, c.top + dy));
        if ((mDragMode & BOTTOM) != 0) c.bottom = Math.min(maxB, Math.max(c.top + min, c.bottom + dy));
    }
}
