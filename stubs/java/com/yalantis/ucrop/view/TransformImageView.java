// Stand-in for uCrop (com.yalantis.ucrop): an ImageView that loads a bitmap from a uri (off the
// main thread, sampled down to at most 4096 px and turned upright by its EXIF orientation) and
// shows it through a matrix that can be scaled, moved and rotated.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;

public class TransformImageView extends ImageView {
    public interface TransformImageListener {
        void onLoadComplete();

        void onLoadFailure(Exception e);

        void onRotate(float currentAngle);

        void onScale(float currentScale);
    }

    private static final int MAX_BITMAP_SIDE = 4096;
    protected final Matrix mCurrentImageMatrix = new Matrix();
    protected TransformImageListener mTransformImageListener;
    protected boolean mBitmapDecoded = false;
    protected boolean mBitmapLaidOut = false;
    private Bitmap mBitmap;
    private Uri mImageInputUri, mImageOutputUri;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public TransformImageView(Context context) {
        this(context, null);
    }

    public TransformImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransformImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTransformImageListener(TransformImageListener listener) {
        mTransformImageListener = listener;
    }

    public Uri getImageInputUri() {
        return mImageInputUri;
    }

    public Uri getImageOutputUri() {
        return mImageOutputUri;
    }

    public Bitmap getViewBitmap() {
        return mBitmap;
    }

    /** Loads the image at {@code imageUri}; the crop will be written to {@code outputUri}. */
    public void setImageUri(final Uri imageUri, Uri outputUri) throws Exception {
        if (imageUri == null) throw new NullPointerException("Input uri is null");
        mImageInputUri = imageUri;
        mImageOutputUri = outputUri;
        final Context context = getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = decode(context, imageUri);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mBitmapDecoded = true;
                            mBitmapLaidOut = false;
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (final Exception e) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mTransformImageListener != null) mTransformImageListener.onLoadFailure(e);
                        }
                    });
                }
            }
        }, "ucrop-decode").start();
    }

    private static Bitmap decode(Context context, Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IllegalArgumentException("Cannot read " + uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException("Not an image: " + uri);
        // The limit here is a fixed 4096 px on the longer side, reached by doubling the sample
        // size. For example, 10000 px takes sample 4, giving 2500 px. uCrop's own loader derives
        // its limit from the screen size and the canvas's largest bitmap.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_BITMAP_SIDE) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        } finally {
            if (in != null) in.close();
        }
        if (bitmap == null) throw new IllegalArgumentException("Bitmap could not be decoded from " + uri);
        int degrees = 0;
        // This stub reads the EXIF orientation only for file uris whose file exists, and applies
        // only the 90, 180 and 270 degree turns. uCrop's own loader reads the header from the
        // input stream for any uri and also applies the mirrored orientations.
        if ("file".equals(uri.getScheme()) && uri.getPath() != null && new File(uri.getPath()).exists()) {
            try {
                int o = new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (Exception ignored) {
            }
        }
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (turned != bitmap) bitmap.recycle();
            bitmap = turned;
        }
        return bitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        super.setImageBitmap(bm);
        mCurrentImageMatrix.reset();
        setImageMatrix(mCurrentImageMatrix);
        mBitmapLaidOut = false;
        if (getWidth() > 0 && getHeight() > 0 && bm != null) {
            mBitmapLaidOut = true;
            onImageLaidOut();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if ((changed || !mBitmapLaidOut) && mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            mBitmapLaidOut = true;
            onImageLaidOut();
        }
    }

    /** The bitmap and the view size are both known: place the image. */
    protected void onImageLaidOut() {
        if (mBitmap == null) return;
        float s = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        mCurrentImageMatrix.reset();
        mCurrentImageMatrix.postScale(s, s);
        mCurrentImageMatrix.postTranslate((getWidth() - mBitmap.getWidth() * s) / 2f, (getHeight() - mBitmap.getHeight() * s) / 2f);
        setImageMatrix(mCurrentImageMatrix);
        if (mTransformImageListener != null) mTransformImageListener.onLoadComplete();
    }

    /** Current magnification of the bitmap on screen. */
    public float getCurrentScale() {
        float[] v = new float[9];
        mCurrentImageMatrix.getValues(v);
        return (float) Math.sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X] + v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y]);
    }

    /** Current rotation in degrees (-180..180). */
    public float getCurrentAngle() {
        float[] v = new float[9];
        mCurrentImageMatrix.getValues(v);
        return (float) -(Math.atan2(v[Matrix.MSKEW_X], v[Matrix.MSCALE_X]) * (180 / Math.PI));
    }

    /** The bitmap's bounds as currently shown (axis-aligned box), in view coordinates. */
    public RectF getCurrentImageRect() {
        RectF r = new RectF(0, 0, mBitmap != null ? mBitmap.getWidth() : 0, mBitmap != null ? mBitmap.getHeight() : 0);
        mCurrentImageMatrix.mapRect(r);
        return r;
    }

    public void postTranslate(float deltaX, float deltaY) {
        if (deltaX == 0 && deltaY == 0) return;
        mCurrentImageMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(mCurrentImageMatrix);
    }

    public void postScale(float deltaScale, float px, float py) {
        if (deltaScale == 0) return;
        mCurrentImageMatrix.postScale(deltaScale, deltaScale, px, py);
        setImageMatrix(mCurrentImageMatrix);
        if (mTransformImageListener != null) mTransformImageListener.onScale(getCurrentScale());
    }

    public void postRotate(float deltaAngle, float px, float py) {
        if (deltaAngle == 0) return;
        mCurrentImageMatrix.postRotate(deltaAngle, px, py);
        setImageMatrix(mCurrentImageMatrix);
        if (mTransformImageListener != null) mTransformImageListener.onRotate(getCurrentAngle());
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        mCurrentImageMatrix.set(matrix);
        invalidate();
    }
}
