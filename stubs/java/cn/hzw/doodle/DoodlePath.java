// Stand-in for Doodle (cn.hzw.doodle): a stroke on the doodle, in bitmap coordinates: a free-hand
// path or, for the other shapes, the figure spanned by its start and end points. An ERASER stroke
// paints the doodle's original bitmap back.
package cn.hzw.doodle;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodleItemListener;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleShape;

public class DoodlePath implements IDoodleItem {
    private final IDoodlePen mPen;
    private final IDoodleShape mShape;
    private final IDoodleColor mColor;
    private final float mSize;
    private final Path mPath = new Path();
    private final Bitmap mOriginal;
    private float mSx, mSy, mEx, mEy;
    private float mLastX, mLastY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<IDoodleItemListener> mListeners = new ArrayList<>();

    /** {@code original} is the bitmap an ERASER stroke paints back (may be null for other pens). */
    public DoodlePath(IDoodlePen pen, IDoodleShape shape, IDoodleColor color, float size, Bitmap original, float x, float y) {
        mPen = pen;
        mShape = shape;
        mColor = color != null ? color.copy() : new DoodleColor(0xFFFF0000);
        mSize = size;
        mOriginal = original;
        mSx = mEx = mLastX = x;
        mSy = mEy = mLastY = y;
        mPath.moveTo(x, y);
        // a tap alone leaves a dot
        mPath.lineTo(x + 0.1f, y + 0.1f);
    }

    /** Extends the stroke to (x, y). */
    public void updateTo(float x, float y) {
        mEx = x;
        mEy = y;
        if (mShape == DoodleShape.HAND_WRITE || mShape == null) {
            mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
            mLastX = x;
            mLastY = y;
        }
        for (IDoodleItemListener l : new ArrayList<>(mListeners)) l.onPropertyChanged(IDoodleItemListener.PROPERTY_LOCATION);
    }

    @Override
    public IDoodlePen getPen() {
        return mPen;
    }

    @Override
    public IDoodleShape getShape() {
        return mShape;
    }

    @Override
    public IDoodleColor getColor() {
        return mColor;
    }

    @Override
    public float getSize() {
        return mSize;
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setStrokeWidth(mSize);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        boolean fill = mShape == DoodleShape.FILL_RECT || mShape == DoodleShape.FILL_CIRCLE;
        mPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        if (mPen == DoodlePen.ERASER && mOriginal != null && !mOriginal.isRecycled()) {
            mPaint.setShader(new BitmapShader(mOriginal, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            mPaint.setColor(0xFF000000);
        } else {
            // Every pen but ERASER, MOSAIC included, paints here in the stroke's plain colour,
            // whereas in Doodle a MOSAIC stroke shows a pixelated copy of the picture.
            mColor.config(this, mPaint);
        }
        if (mShape == null || mShape == DoodleShape.HAND_WRITE) {
            canvas.drawPath(mPath, mPaint);
        } else if (mShape == DoodleShape.LINE) {
            canvas.drawLine(mSx, mSy, mEx, mEy, mPaint);
        } else if (mShape == DoodleShape.ARROW) {
            canvas.drawLine(mSx, mSy, mEx, mEy, mPaint);
            double angle = Math.atan2(mEy - mSy, mEx - mSx);
            float len = mSize * 4;
            for (double a : new double[]{angle + Math.PI * 5 / 6, angle - Math.PI * 5 / 6}) {
                canvas.drawLine(mEx, mEy, mEx + (float) (len * Math.cos(a)), mEy + (float) (len * Math.sin(a)), mPaint);
            }
        } else if (mShape == DoodleShape.HOLLOW_RECT || mShape == DoodleShape.FILL_RECT) {
            canvas.drawRect(Math.min(mSx, mEx), Math.min(mSy, mEy), Math.max(mSx, mEx), Math.max(mSy, mEy), mPaint);
        } else {
            RectF r = new RectF(Math.min(mSx, mEx), Math.min(mSy, mEy), Math.max(mSx, mEx), Math.max(mSy, mEy));
            canvas.drawOval(r, mPaint);
        }
        mPaint.setShader(null);
    }

    @Override
    public void addItemListener(IDoodleItemListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    @Override
    public void removeItemListener(IDoodleItemListener listener) {
        mListeners.remove(listener);
    }
}
