/*
 * Draws the picture through two matrices: baseMatrix fits it into the padded view, and suppMatrix
 * holds the user's zoom and pan. Their product is set as the image matrix. Gestures change only
 * suppMatrix, through zoomBy or a translation, and every change ends in applyMatrix, which pushes
 * the picture back against the edges and installs the product. A new drawable drops the zoom,
 * while a new view size rebuilds baseMatrix and keeps it.
 */
package com.landarix.mprinter.widget.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its picture in the view and lets the user zoom it (pinch, double tap) and
 * pan it while zoomed.
 */
public class ImageViewTouch extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /** Fit-centre matrix of the picture; the user's zoom and pan are applied on top of it. */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Receives only uniform scales and translations, so its X scale is the zoom level.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Reused product of the two matrices, recomputed on every call to getDrawMatrix.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Reused by getBitmapRect, so a returned rect holds only until the next call.
     */
    private final RectF rect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans only when zoomed. applyMatrix then undoes any move that would open a gap at
                // an edge.
                if (getScale() > 1f) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles between the fitted size and 2x around the tapped point.
                if (getScale() > 1f) {
                    suppMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onTouchEvent consumes every touch, so click listeners are triggered from here.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The parent constructor can call this before the fields exist; onLayout sets the matrix later.
        if (suppMatrix == null) {
            return;
        }
        // A new picture starts unzoomed.
        suppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a change of size or position refits the picture, and the user's zoom is kept.
        if (changed) {
            updateBaseMatrix();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Every event goes to the scale detector. The gesture detector is skipped during a pinch
        // so the fingers' movement isn't also read as a pan.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Claims the whole gesture so the following move and up events keep arriving here.
        return true;
    }

    /** The user's zoom on top of the fit-centre size (1 = not zoomed). */
    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Whether the picture can still move by [direction] pixels horizontally (positive: towards its
     * left edge), i.e. whether a horizontal swipe belongs to the picture rather than to a pager.
     */
    public boolean canScroll(int direction) {
        RectF bounds = getBitmapRect();
        if (bounds == null) {
            return false;
        }
        if (direction > 0) {
            // Half a pixel of slack ignores float rounding: with the left edge at -0.3 the picture
            // counts as not scrollable.
            return bounds.left < 0f - 0.5f;
        }
        if (direction < 0) {
            return bounds.right > getWidth() + 0.5f;
        }
        return false;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Zoom stays between 1x and 4x. At 3x, a factor of 2 aims at 6x and is cut to 4x, so the
        // matrix is scaled by 4/3 around the focus.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        float f = target / scale;
        suppMatrix.postScale(f, f, focusX, focusY);
        applyMatrix();
    }

    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        // With no drawable, or a zero size on either side, baseMatrix stays identity.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, vw, vh);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the picture from leaving gaps at the edges it could cover, then shows it. */
    private void applyMatrix() {
        RectF bounds = getBitmapRect();
        if (bounds != null) {
            float dx = 0f;
            float dy = 0f;
            int vw = getWidth();
            int vh = getHeight();
            // On each axis, a picture no larger than the view is centred and a larger one is
            // shifted only to close a gap. In a view 1000 wide, a picture 800 wide at left 50
            // moves by 50, and one 2000 wide at left 100 moves by -100.
            if (bounds.width() <= vw) {
                dx = (vw - bounds.width()) / 2f - bounds.left;
            } else if (bounds.left > 0) {
                dx = -bounds.left;
            } else if (bounds.right < vw) {
                dx = vw - bounds.right;
            }
            if (bounds.height() <= vh) {
                dy = (vh - bounds.height()) / 2f - bounds.top;
            } else if (bounds.top > 0) {
                dy = -bounds.top;
            } else if (bounds.bottom < vh) {
                dy = vh - bounds.bottom;
            }
            // The correction goes into suppMatrix, so it carries into the next gesture.
            suppMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(getDrawMatrix());
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private RectF getBitmapRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }
}
