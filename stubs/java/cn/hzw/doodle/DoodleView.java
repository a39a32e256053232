// Stand-in for Doodle (cn.hzw.doodle): a drawing board over a bitmap. The bitmap is fitted into
// the view (turned by the doodle rotation) and can be zoomed and moved; strokes are kept as items
// in bitmap coordinates, with undo and clear. In edit mode touches draw with the current pen,
// shape, colour and size; otherwise one finger moves and two fingers zoom the board. Touches go
// through the default touch detector (DoodleTouchDetector with a DoodleOnTouchGestureListener).
// save() renders the bitmap with all strokes at the bitmap's resolution and hands it to
// IDoodleListener.onSaved; onReady comes once the view has its size.
package cn.hzw.doodle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleShape;
import cn.hzw.doodle.core.IDoodleTouchDetector;

@SuppressLint("ViewConstructor")
public class DoodleView extends View implements IDoodle {
    private Bitmap mBitmap;
    private final IDoodleListener mListener;
    private IDoodleTouchDetector mDefaultTouchDetector;
    private final List<IDoodleItem> mItems = new ArrayList<>();
    private IDoodlePen mPen = DoodlePen.BRUSH;
    private IDoodleShape mShape = DoodleShape.HAND_WRITE;
    private IDoodleColor mColor = new DoodleColor(Color.RED);
    private float mSize = -1;
    private float mZoomerScale = 0;
    private boolean mIsDrawableOutside = false;
    private float mMinScale = 0.25f, mMaxScale = 5f;
    private float mScale = 1f, mTransX = 0f, mTransY = 0f;
    private int mRotation = 0;
    private boolean mEditMode = false;
    private boolean mReady = false;
    private float mFitScale = 1f;
    private final Matrix mMatrix = new Matrix();
    private final Matrix mInverse = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** Finger position (view coordinates) while drawing, for the zoomer; null when not drawing. */
    private PointF mTouching;
    private final Paint mZoomerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DoodleView(Context context, Bitmap bitmap, IDoodleListener listener, IDoodleTouchDetector defaultDetector) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mBitmap = bitmap;
        mListener = listener;
        mDefaultTouchDetector = defaultDetector;
        mZoomerPaint.setStyle(Paint.Style.STROKE);
        mZoomerPaint.setColor(0xAA000000);
        mZoomerPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    // ---- board state ----

    public void setDefaultTouchDetector(IDoodleTouchDetector detector) {
        mDefaultTouchDetector = detector;
    }

    public IDoodleTouchDetector getDefaultTouchDetector() {
        return mDefaultTouchDetector;
    }

    /** true: touches draw; false: touches move and zoom the board. */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        invalidate();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /** Replaces the bitmap under the strokes (same coordinates; the strokes stay). */
    public void setDoodleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        boolean sizeChanged = mBitmap == null || mBitmap.getWidth() != bitmap.getWidth() || mBitmap.getHeight() != bitmap.getHeight();
        mBitmap = bitmap;
        if (sizeChanged) fit();
        invalidate();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public float getUnitSize() {
        return getResources().getDisplayMetrics().density / (mFitScale > 0 ? mFitScale : 1f);
    }

    @Override
    public float getSize() {
        return mSize > 0 ? mSize : 6 * getUnitSize();
    }

    @Override
    public void setSize(float paintSize) {
        mSize = paintSize;
        invalidate();
    }

    @Override
    public IDoodlePen getPen() {
        return mPen;
    }

    @Override
    public void setPen(IDoodlePen pen) {
        if (pen != null) mPen = pen;
    }

    @Override
    public IDoodleShape getShape() {
        return mShape;
    }

    @Override
    public void setShape(IDoodleShape shape) {
        if (shape != null) mShape = shape;
    }

    @Override
    public IDoodleColor getColor() {
        return mColor;
    }

    @Override
    public void setColor(IDoodleColor color) {
        if (color != null) mColor = color;
    }

    @Override
    public float getZoomerScale() {
        return mZoomerScale;
    }

    @Override
    public void setZoomerScale(float scale) {
        mZoomerScale = scale;
    }

    @Override
    public void setIsDrawableOutside(boolean isDrawableOutside) {
        mIsDrawableOutside = isDrawableOutside;
    }

    @Override
    public boolean isDrawableOutside() {
        return mIsDrawableOutside;
    }

    @Override
    public void setDoodleMinScale(float minScale) {
        mMinScale = minScale;
        setDoodleScale(mScale, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public float getDoodleMinScale() {
        return mMinScale;
    }

    @Override
    public void setDoodleMaxScale(float maxScale) {
        mMaxScale = maxScale;
        setDoodleScale(mScale, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public float getDoodleMaxScale() {
        return mMaxScale;
    }

    @Override
    public float getDoodleScale() {
        return mScale;
    }

    /** Zooms to {@code scale} (clamped to min..max) keeping the view point (pivotX, pivotY) still. */
    @Override
    public void setDoodleScale(float scale, float pivotX, float pivotY) {
        float s = Math.max(mMinScale, Math.min(mMaxScale, scale));
        if (s == mScale) return;
        PointF p = toBitmapPoint(pivotX, pivotY);
        mScale = s;
        updateMatrix();
        float[] after = new float[]{p.x, p.y};
        mMatrix.mapPoints(after);
        mTransX += pivotX - after[0];
        mTransY += pivotY - after[1];
        updateMatrix();
        invalidate();
    }

    @Override
    public void setDoodleTranslation(float transX, float transY) {
        mTransX = transX;
        mTransY = transY;
        updateMatrix();
        invalidate();
    }

    @Override
    public float getDoodleTranslationX() {
        return mTransX;
    }

    @Override
    public float getDoodleTranslationY() {
        return mTransY;
    }

    @Override
    public int getDoodleRotation() {
        return mRotation;
    }

    /** Turns the board to {@code degree} (clockwise) and fits it into the view again. */
    @Override
    public void setDoodleRotation(int degree) {
        mRotation = ((degree % 360) + 360) % 360;
        fit();
        invalidate();
    }

    @Override
    public List<IDoodleItem> getAllItem() {
        return Collections.unmodifiableList(new ArrayList<>(mItems));
    }

    @Override
    public void addItem(IDoodleItem item) {
        if (item != null && !mItems.contains(item)) mItems.add(item);
        invalidate();
    }

    @Override
    public void removeItem(IDoodleItem item) {
        mItems.remove(item);
        invalidate();
    }

    /** Removes the last stroke; false when there is none. */
    @Override
    public boolean undo() {
        if (mItems.isEmpty()) return false;
        // The stroke is dropped for good here, whereas the library's DoodleView keeps undone items
        // so that redo can restore them.
        mItems.remove(mItems.size() - 1);
        invalidate();
        return true;
    }

    /** Removes every stroke. */
    @Override
    public void clear() {
        mItems.clear();
        invalidate();
    }

    @Override
    public void refresh() {
        invalidate();
    }

    @Override
    public Bitmap getDoodleBitmap() {
        if (mBitmap == null) return null;
        int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
        boolean swap = mRotation == 90 || mRotation == 270;
        int w = swap ? bh : bw, h = swap ? bw : bh;
        if (mRotation % 90 != 0) {
            RectF r = new RectF(0, 0, bw, bh);
            Matrix m = new Matrix();
            m.setRotate(mRotation, bw / 2f, bh / 2f);
            m.mapRect(r);
            w = Math.round(r.width());
            h = Math.round(r.height());
        }
        Bitmap out = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.translate(w / 2f, h / 2f);
        canvas.rotate(mRotation);
        canvas.translate(-bw / 2f, -bh / 2f);
        canvas.clipRect(0, 0, bw, bh);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        for (IDoodleItem item : mItems) item.draw(canvas);
        return out;
    }

    /** Renders the doodle (see getDoodleBitmap) and hands it to the listener. */
    @Override
    public void save() {
        // Renders and calls onSaved at once on the calling thread, whereas the library's
        // DoodleView does the saving off the main thread and reports back on the main thread.
        final Bitmap result = getDoodleBitmap();
        if (mListener != null && result != null) {
            mListener.onSaved(this, result, new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }

    // ---- geometry ----

    /** View coordinates to bitmap coordinates. */
    public PointF toBitmapPoint(float x, float y) {
        float[] pts = new float[]{x, y};
        mInverse.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }

    /** Whether the bitmap point lies on the bitmap. */
    public boolean isInsideBitmap(float bx, float by) {
        return mBitmap != null && bx >= 0 && by >= 0 && bx <= mBitmap.getWidth() && by <= mBitmap.getHeight();
    }

    private void fit() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
        RectF r = new RectF(0, 0, bw, bh);
        Matrix m = new Matrix();
        m.setRotate(mRotation, bw / 2f, bh / 2f);
        m.mapRect(r);
        mFitScale = Math.min(getWidth() / r.width(), getHeight() / r.height());
        mScale = 1f;
        mTransX = 0f;
        mTransY = 0f;
        updateMatrix();
    }

    private void updateMatrix() {
        mMatrix.reset();
        if (mBitmap != null) {
            mMatrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
            mMatrix.postRotate(mRotation);
            mMatrix.postScale(mFitScale * mScale, mFitScale * mScale);
            mMatrix.postTranslate(getWidth() / 2f + mTransX, getHeight() / 2f + mTransY);
        }
        mMatrix.invert(mInverse);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
        if (!mReady && w > 0 && h > 0) {
            mReady = true;
            if (mListener != null) mListener.onReady(this);
        }
    }

    /** Marks where the finger is while drawing (view coordinates), for the zoomer; null to hide. */
    void setTouching(PointF p) {
        mTouching = p;
        invalidate();
    }

    Bitmap getOriginalBitmap() {
        return mBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled()) return;
        drawBoard(canvas);
        if (mTouching != null && mZoomerScale > 0 && mEditMode) {
            float radius = Math.min(getWidth(), getHeight()) / 6f;
            float cx = radius + 8, cy = radius + 8;
            if (mTouching.x < cx * 2 + radius && mTouching.y < cy * 2 + radius) cx = getWidth() - radius - 8;
            canvas.save();
            Path clip = new Path();
            clip.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawColor(Color.WHITE);
            canvas.translate(cx, cy);
            canvas.scale(mZoomerScale, mZoomerScale);
            canvas.translate(-mTouching.x, -mTouching.y);
            drawBoard(canvas);
            canvas.restore();
            canvas.drawCircle(cx, cy, radius, mZoomerPaint);
        }
    }

    private void drawBoard(Canvas canvas) {
        canvas.save();
        canvas.concat(mMatrix);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        if (!mIsDrawableOutside) canvas.clipRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        for (IDoodleItem item : mItems) item.draw(canvas);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDefaultTouchDetector != null) {
            return mDefaultTouchDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
