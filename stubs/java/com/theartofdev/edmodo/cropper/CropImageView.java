// Stand-in for android-image-cropper (com.theartofdev.edmodo.cropper): shows a bitmap fitted into
// the view, turned by the rotation set with setRotatedDegrees (any angle; the turned image's
// bounding box is fitted), with a crop window over it. The window's corners and edges are dragged
// to resize it and its inside to move it; it never leaves the image and never gets smaller than the
// minimum crop result size (in image pixels). getCroppedImage() returns the window's part of the
// turned image at the image's own resolution.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    private static final int NONE = 0, MOVE = 1, LEFT = 2, TOP = 4, RIGHT = 8, BOTTOM = 16;
    private Bitmap mBitmap;
    private int mDegrees;
    /** Crop window in the coordinates of the turned image's bounding box (image pixels). */
    private final RectF mCrop = new RectF();
    private int mMinCropW = 40, mMinCropH = 40;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mTouchRadius;
    private int mDragMode = NONE;
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        mDimPaint.setColor(0x99000000);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(0xAAFFFFFF);
        mBorderPaint.setStrokeWidth(2 * d);
        mGuidePaint.setStyle(Paint.Style.STROKE);
        mGuidePaint.setColor(0x77FFFFFF);
        mGuidePaint.setStrokeWidth(d);
        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setStrokeWidth(4 * d);
        mTouchRadius = 24 * d;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** Shows {@code bitmap} (rotation kept) with the crop window over the whole image, less 10 % at each side. */
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        resetCropWindow();
        invalidate();
    }

    /** Smallest crop result, in image pixels. */
    public void setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
        mMinCropW = Math.max(1, minCropResultWidth);
        mMinCropH = Math.max(1, minCropResultHeight);
        fixCrop();
        invalidate();
    }

    public int getRotatedDegrees() {
        return mDegrees;
    }

    /** Turns the image to {@code degrees} (clockwise); the crop window is reset. */
    public void setRotatedDegrees(int degrees) {
        int d = ((degrees % 360) + 360) % 360;
        if (d == mDegrees) return;
        mDegrees = d;
        resetCropWindow();
        invalidate();
    }

    public void rotateImage(int degrees) {
        setRotatedDegrees(mDegrees + degrees);
    }

    /** The crop window in the coordinates of the turned image. */
    public RectF getCropRect() {
        // This is a RectF in the turned image's bounding box, while the library's getCropRect
        // returns a Rect on the source bitmap, in its original orientation.
        return new RectF(mCrop);
    }

    /** The part of the turned image inside the crop window; null without an image. */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) return null;
        int w = Math.max(1, Math.round(mCrop.width()));
        int h = Math.max(1, Math.round(mCrop.height()));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.translate(-mCrop.left, -mCrop.top);
        canvas.concat(imageToBox());
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        return out;
    }

    // ---- geometry ----

    /** Size of the turned image's bounding box. */
    private RectF box() {
        RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        Matrix m = new Matrix();
        m.setRotate(mDegrees, mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
        m.mapRect(r);
        return new RectF(0, 0, r.width(), r.height());
    }

    /** Image pixels to bounding-box coordinates. */
    private Matrix imageToBox() {
        RectF b = box();
        Matrix m = new Matrix();
        m.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
        m.postRotate(mDegrees);
        m.postTranslate(b.width() / 2f, b.height() / 2f);
        return m;
    }

    /** Bounding-box coordinates to view coordinates (fit centre with padding). */
    private Matrix boxToView() {
        RectF b = box();
        float pad = getResources().getDisplayMetrics().density * 12;
        float vw = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * pad;
        float vh = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * pad;
        Matrix m = new Matrix();
        if (vw <= 0 || vh <= 0 || b.width() <= 0 || b.height() <= 0) return m;
        float s = Math.min(vw / b.width(), vh / b.height());
        m.postScale(s, s);
        m.postTranslate(getPaddingLeft() + pad + (vw - b.width() * s) / 2f, getPaddingTop() + pad + (vh - b.height() * s) / 2f);
        return m;
    }

    private float viewScale() {
        float[] v = new float[9];
        boxToView().getValues(v);
        return v[Matrix.MSCALE_X] > 0 ? v[Matrix.MSCALE_X] : 1f;
    }

    private void resetCropWindow() {
        if (mBitmap == null) {
            mCrop.setEmpty();
            return;
        }
        RectF b = box();
        mCrop.set(b.width() * 0.1f, b.height() * 0.1f, b.width() * 0.9f, b.height() * 0.9f);
        fixCrop();
    }

    /** Keeps the window inside the image and at least the minimum size (as far as the image allows). */
    private void fixCrop() {
        if (mBitmap == null) return;
        RectF b = box();
        float minW = Math.min(mMinCropW, b.width());
        float minH = Math.min(mMinCropH, b.height());
        if (mCrop.width() < minW) {
            float cx = mCrop.centerX();
            mCrop.left = cx - minW / 2;
            mCrop.right = cx + minW / 2;
        }
        if (mCrop.height() < minH) {
            float cy = mCrop.centerY();
            mCrop.top = cy - minH / 2;
            mCrop.bottom = cy + minH / 2;
        }
        if (mCrop.left < 0) mCrop.offset(-mCrop.left, 0);
        if (mCrop.top < 0) mCrop.offset(0, -mCrop.top);
        if (mCrop.right > b.width()) mCrop.offset(b.width() - mCrop.right, 0);
        if (mCrop.bottom > b.height()) mCrop.offset(0, b.height() - mCrop.bottom);
        mCrop.intersect(b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled()) return;
        Matrix toView = boxToView();
        canvas.save();
        canvas.concat(toView);
        canvas.concat(imageToBox());
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.restore();

        RectF c = new RectF(mCrop);
        toView.mapRect(c);
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dim.addRect(c, Path.Direction.CW);
        canvas.drawPath(dim, mDimPaint);
        for (int i = 1; i < 3; i++) {
            float x = c.left + c.width() * i / 3f;
            float y = c.top + c.height() * i / 3f;
            canvas.drawLine(x, c.top, x, c.bottom, mGuidePaint);
            canvas.drawLine(c.left, y, c.right, y, mGuidePaint);
        }
        canvas.drawRect(c, mBorderPaint);
        float len = Math.min(mTouchRadius, Math.min(c.width(), c.height()) / 3f);
        float[][] corners = {{c.left, c.top, 1, 1}, {c.right, c.top, -1, 1}, {c.left, c.bottom, 1, -1}, {c.right, c.bottom, -1, -1}};
        for (float[] k : corners) {
            canvas.drawLine(k[0], k[1], k[0] + k[2] * len, k[1], mCornerPaint);
            canvas.drawLine(k[0], k[1], k[0], k[1] + k[3] * len, mCornerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || !isEnabled()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                RectF c = new RectF(mCrop);
                boxToView().mapRect(c);
                float x = event.getX(), y = event.getY();
                int mode = NONE;
                boolean inY = y > c.top - mTouchRadius && y < c.bottom + mTouchRadius;
                boolean inX = x > c.left - mTouchRadius && x < c.right + mTouchRadius;
                if (inY && Math.abs(x - c.left) < mTouchRadius) mode |= LEFT;
                if (inY && Math.abs(x - c.right) < mTouchRadius) mode |= RIGHT;
                if (inX && Math.abs(y - c.top) < mTouchRadius) mode |= TOP;
                if (inX && Math.abs(y - c.bottom) < mTouchRadius) mode |= BOTTOM;
                if ((mode & LEFT) != 0 && (mode & RIGHT) != 0) mode &= Math.abs(x - c.left) < Math.abs(x - c.right) ? ~RIGHT : ~LEFT;
                if ((mode & TOP) != 0 && (mode & BOTTOM) != 0) mode &= Math.abs(y - c.top) < Math.abs(y - c.bottom) ? ~BOTTOM : ~TOP;
                if (mode == NONE && c.contains(x, y)) mode = MOVE;
                mDragMode = mode;
                mLastX = x;
                mLastY = y;
                if (mode != NONE && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return mode != NONE;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDragMode == NONE) return false;
                float s = viewScale();
                float dx = (event.getX() - mLastX) / s, dy = (event.getY() - mLastY) / s;
                mLastX = event.getX();
                mLastY = event.getY();
                drag(dx, dy);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragMode = NONE;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    private void drag(float dx, float dy) {
        RectF b = box();
        float minW = Math.min(mMinCropW, b.width());
        float minH = Math.min(mMinCropH, b.height());
        if (mDragMode == MOVE) {
            float ox = Math.max(-mCrop.left, Math.min(b.width() - mCrop.right, dx));
            float oy = Math.max(-mCrop.top, Math.min(b.height() - mCrop.bottom, dy));
            mCrop.offset(ox, oy);
            return;
        }
        if ((mDragMode & LEFT) != 0) mCrop.left = Math.max(0, Math.min(mCrop.right - minW, mCrop.left + dx));
        if ((mDragMode & RIGHT) != 0) mCrop.right = Math.min(b.width(), Math.max(mCrop.left + minW, mCrop.right + dx));
        if ((mDragMode & TOP) != 0) mCrop.top = Math.max(0, Math.min(mCrop.bottom - minH, mCrop.top + dy));
        if ((mDragMode & BOTTOM) != 0) mCrop.bottom = Math.min(b.height(), Math.max(mCrop.top + minH, mCrop.bottom + dy));
    }
}
