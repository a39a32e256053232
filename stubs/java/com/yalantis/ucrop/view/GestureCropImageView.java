// Stand-in for uCrop (com.yalantis.ucrop): a CropImageView driven by gestures: one finger moves
// the image, a pinch zooms it (when scale is enabled), a two-finger twist turns it (when rotate is
// enabled), a double tap zooms in; when the fingers lift the image is fitted to cover the crop
// rectangle again.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class GestureCropImageView extends CropImageView {
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private boolean mIsScaleEnabled = true;
    private boolean mIsRotateEnabled = true;
    private float mMidX, mMidY;
    private float mLastAngle = Float.NaN;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mIsScaleEnabled) {
                    float factor = detector.getScaleFactor();
                    float next = getCurrentScale() * factor;
                    if (next > getMaxScale()) factor = getMaxScale() / getCurrentScale();
                    postScale(factor, mMidX, mMidY);
                }
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap doubles the scale, capped at the maximum, in this stub. uCrop's own
                // view instead multiplies the scale by one step of the range between minimum and
                // maximum scale (five steps by default) and animates the zoom.
                if (mIsScaleEnabled) zoomInImage(Math.min(getMaxScale(), getCurrentScale() * 2f), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                postTranslate(-distanceX, -distanceY);
                return true;
            }
        }, null, true);
    }

    public boolean isScaleEnabled() {
        return mIsScaleEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        mIsScaleEnabled = scaleEnabled;
    }

    public boolean isRotateEnabled() {
        return mIsRotateEnabled;
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        mIsRotateEnabled = rotateEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getViewBitmap() == null) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) cancelAllAnimations();
        if (event.getPointerCount() > 1) {
            mMidX = (event.getX(0) + event.getX(1)) / 2f;
            mMidY = (event.getY(0) + event.getY(1)) / 2f;
            if (mIsRotateEnabled) {
                float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
                if (!Float.isNaN(mLastAngle) && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float delta = angle - mLastAngle;
                    if (delta > 180) delta -= 360;
                    if (delta < -180) delta += 360;
                    postRotate(delta, mMidX, mMidY);
                }
                mLastAngle = angle;
            }
        } else {
            mLastAngle = Float.NaN;
        }
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mLastAngle = Float.NaN;
            setImageToWrapCropBounds();
        }
        return true;
    }
}
