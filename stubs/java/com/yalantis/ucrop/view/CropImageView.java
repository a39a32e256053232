// Stand-in for uCrop (com.yalantis.ucrop): a TransformImageView with a crop rectangle: the image
// is kept covering the rectangle (setImageToWrapCropBounds scales it up and moves it as little as
// needed, at any rotation) and cropAndSaveImage writes the rectangle's part of the image, at the
// image's resolution and with the current rotation, to the output uri.
package com.yalantis.ucrop.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.callback.CropBoundsChangeListener;

import java.io.OutputStream;

public class CropImageView extends TransformImageView {
    public static final float SOURCE_IMAGE_ASPECT_RATIO = 0f;
    /**
     * The library's multiplier also defaults to 10 but can be changed with setMaxScaleMultiplier.
     * Here it is fixed.
     */
    private static final float MAX_SCALE_MULTIPLIER = 10f;

    protected final RectF mCropRect = new RectF();
    private float mTargetAspectRatio = SOURCE_IMAGE_ASPECT_RATIO;
    private CropBoundsChangeListener mCropBoundsChangeListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ValueAnimator mWrapAnimator;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCropBoundsChangeListener(CropBoundsChangeListener listener) {
        mCropBoundsChangeListener = listener;
    }

    /** Width / height of the crop; SOURCE_IMAGE_ASPECT_RATIO (0) takes the image's. */
    public void setTargetAspectRatio(float ratio) {
        // Unlike the library, which stores the image's own ratio once an image is loaded, the stub
        // stores 0 as given. So getTargetAspectRatio keeps returning SOURCE_IMAGE_ASPECT_RATIO,
        // and only the listener hears the resolved ratio.
        mTargetAspectRatio = ratio;
        if (getViewBitmap() != null && ratio == SOURCE_IMAGE_ASPECT_RATIO) {
            ratio = (float) getViewBitmap().getWidth() / getViewBitmap().getHeight();
        }
        if (mCropBoundsChangeListener != null && ratio > 0) mCropBoundsChangeListener.onCropAspectRatioChanged(ratio);
    }

    public float getTargetAspectRatio() {
        return mTargetAspectRatio;
    }

    /** The crop rectangle in view coordinates; the image is fitted to it when it is first set. */
    public void setCropRect(RectF cropRect) {
        boolean first = mCropRect.isEmpty();
        // The library's setCropRect also sets the target aspect ratio to the rectangle's width /
        // height and always wraps the image. Here the ratio is left as it was, and the first
        // rectangle fits the image instead.
        mCropRect.set(cropRect);
        if (first) fitImageToCrop(); else setImageToWrapCropBounds();
    }

    public RectF getCropRect() {
        return new RectF(mCropRect);
    }

    @Override
    protected void onImageLaidOut() {
        super.onImageLaidOut();
        if (getViewBitmap() == null) return;
        setTargetAspectRatio(mTargetAspectRatio);
        // The library's onImageLaidOut builds the largest rectangle of the target ratio centred in
        // the view and reports the ratio itself. Here the rectangle is the whole view when there
        // is no listener; otherwise the code waits for setCropRect.
        if (mCropBoundsChangeListener == null) {
            // stand-alone: crop the whole view area
            setCropRect(new RectF(0, 0, getWidth(), getHeight()));
        } else if (!mCropRect.isEmpty()) {
            fitImageToCrop();
        }
    }

    /** Scales the unrotated image to just cover the crop rectangle, centred on it. */
    private void fitImageToCrop() {
        Bitmap b = getViewBitmap();
        if (b == null || mCropRect.isEmpty()) return;
        float s = Math.max(mCropRect.width() / b.getWidth(), mCropRect.height() / b.getHeight());
        Matrix m = new Matrix();
        m.postScale(s, s);
        m.postTranslate(mCropRect.centerX() - b.getWidth() * s / 2f, mCropRect.centerY() - b.getHeight() * s / 2f);
        setImageMatrix(m);
        if (mTransformImageListener != null) mTransformImageListener.onScale(getCurrentScale());
    }

    /** Smallest scale at which the image (at its current angle) can cover the crop rectangle. */
    public float getMinScale() {
        Bitmap b = getViewBitmap();
        if (b == null || mCropRect.isEmpty()) return 0.01f;
        float[] box = cropInImage();
        return Math.max(1e-4f, Math.max(box[2] / b.getWidth(), box[3] / b.getHeight()) * getCurrentScale());
    }

    public float getMaxScale() {
        return getMinScale() * MAX_SCALE_MULTIPLIER;
    }

    /** The crop rectangle's corners in image coordinates: {minX, minY, width, height} of their bounding box. */
    private float[] cropInImage() {
        return cropInImage(mCurrentImageMatrix);
    }

    private float[] cropInImage(Matrix imageMatrix) {
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        float[] pts = {mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.top,
                mCropRect.right, mCropRect.bottom, mCropRect.left, mCropRect.bottom};
        inverse.mapPoints(pts);
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            minX = Math.min(minX, pts[i]);
            maxX = Math.max(maxX, pts[i]);
            minY = Math.min(minY, pts[i + 1]);
            maxY = Math.max(maxY, pts[i + 1]);
        }
        return new float[]{minX, minY, maxX - minX, maxY - minY};
    }

    /** Scales up and moves the image so that it covers the crop rectangle again. */
    public void setImageToWrapCropBounds() {
        setImageToWrapCropBounds(true);
    }

    public void setImageToWrapCropBounds(boolean animate) {
        cancelAllAnimations();
        Bitmap b = getViewBitmap();
        if (b == null || mCropRect.isEmpty()) return;
        final Matrix start = new Matrix(mCurrentImageMatrix);
        float[] box = cropInImage(start);
        final float need = Math.max(1f, Math.max(box[2] / b.getWidth(), box[3] / b.getHeight()));
        final float cx = mCropRect.centerX(), cy = mCropRect.centerY();
        Matrix scaled = new Matrix(start);
        scaled.postScale(need, need, cx, cy);
        box = cropInImage(scaled);
        float dx = 0, dy = 0;
        if (box[0] < 0) dx = box[0];
        else if (box[0] + box[2] > b.getWidth()) dx = box[0] + box[2] - b.getWidth();
        if (box[1] < 0) dy = box[1];
        else if (box[1] + box[3] > b.getHeight()) dy = box[1] + box[3] - b.getHeight();
        // moving the crop box by (dx, dy) inside the image = moving the image by -(dx, dy) on screen
        final float[] v = {dx, dy};
        scaled.mapVectors(v);
        if (need == 1f && v[0] == 0 && v[1] == 0) return;
        if (!animate) {
            applyWrap(start, need, cx, cy, v, 1f);
            return;
        }
        mWrapAnimator = ValueAnimator.ofFloat(0f, 1f);
        // The library animates this wrap over 500 ms by default. Here it is a fixed 200 ms.
        mWrapAnimator.setDuration(200);
        mWrapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyWrap(start, need, cx, cy, v, (Float) animation.getAnimatedValue());
            }
        });
        mWrapAnimator.start();
    }

    private void applyWrap(Matrix start, float need, float cx, float cy, float[] move, float fraction) {
        Matrix m = new Matrix(start);
        float s = 1f + (need - 1f) * fraction;
        m.postScale(s, s, cx, cy);
        m.postTranslate(-move[0] * fraction, -move[1] * fraction);
        setImageMatrix(m);
        if (need != 1f && mTransformImageListener != null) mTransformImageListener.onScale(getCurrentScale());
    }

    /** Stops a running wrap animation where it is. */
    public void cancelAllAnimations() {
        if (mWrapAnimator != null) {
            mWrapAnimator.cancel();
            mWrapAnimator = null;
        }
    }

    public void postRotate(float deltaAngle) {
        postRotate(deltaAngle, mCropRect.isEmpty() ? getWidth() / 2f : mCropRect.centerX(),
                mCropRect.isEmpty() ? getHeight() / 2f : mCropRect.centerY());
    }

    public void zoomInImage(float scale, float centerX, float centerY) {
        if (scale <= getMaxScale()) postScale(scale / getCurrentScale(), centerX, centerY);
    }

    public void zoomOutImage(float scale, float centerX, float centerY) {
        if (scale >= getMinScale()) postScale(scale / getCurrentScale(), centerX, centerY);
    }

    /** Crops (off the main thread) and writes to the output uri; the callback runs on the main thread. */
    public void cropAndSaveImage(final Bitmap.CompressFormat compressFormat, final int compressQuality,
                                 final BitmapCropCallback cropCallback) {
        // The library's crop re-reads the input file and crops it at full size. This stub draws
        // from the bitmap the view holds, so the output has that bitmap's resolution.
        final Bitmap source = getViewBitmap();
        final Uri output = getImageOutputUri();
        if (source == null || mCropRect.isEmpty() || output == null) {
            final Exception e = new IllegalStateException(source == null ? "No image loaded" : output == null ? "No output uri" : "No crop rectangle");
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cropCallback != null) cropCallback.onCropFailure(e);
                }
            });
            return;
        }
        setImageToWrapCropBounds(false);
        final Matrix matrix = new Matrix(mCurrentImageMatrix);
        final RectF crop = new RectF(mCropRect);
        final float scale = getCurrentScale();
        final float[] box = cropInImage();
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int w = Math.max(1, Math.round(crop.width() / scale));
                    final int h = Math.max(1, Math.round(crop.height() / scale));
                    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(out);
                    if (compressFormat == Bitmap.CompressFormat.JPEG) canvas.drawColor(0xFFFFFFFF);
                    Matrix m = new Matrix(matrix);
                    m.postTranslate(-crop.left, -crop.top);
                    m.postScale(1f / scale, 1f / scale);
                    canvas.drawBitmap(source, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                    OutputStream os = context.getContentResolver().openOutputStream(output);
                    if (os == null) throw new IllegalStateException("Cannot write " + output);
                    try {
                        out.compress(compressFormat, compressQuality, os);
                    } finally {
                        os.close();
                        out.recycle();
                    }
                    final int offsetX = Math.round(Math.max(0, box[0]));
                    final int offsetY = Math.round(Math.max(0, box[1]));
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cropCallback != null) cropCallback.onBitmapCropped(output, offsetX, offsetY, w, h);
                        }
                    });
                } catch (final Exception e) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cropCallback != null) cropCallback.onCropFailure(e);
                        }
                    });
                }
            }
        }, "ucrop-crop").start();
    }
}
