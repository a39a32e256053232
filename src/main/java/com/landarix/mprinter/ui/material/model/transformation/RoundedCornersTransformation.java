/*
 * Draws the source bitmap through a clamped shader into a pooled bitmap of the same size, as a
 * rounded rectangle inset by margin; for TOP the lower corners are then filled back in. equals,
 * hashCode and updateDiskCacheKey all depend on radius, margin and cornerType, which Glide uses to
 * tell cached results apart.
 */
package com.landarix.mprinter.ui.material.model.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds the corners of a bitmap by {@code radius} px, inset by
 * {@code margin} px; {@link CornerType} picks which corners are rounded.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

    /**
     * Fixed identity fed into hashCode and the disk cache key.
     */
    private static final String ID = "com.landarix.mprinter.ui.material.model.transformation.RoundedCornersTransformation";

    public enum CornerType {
        /** All four corners. */
        ALL,
        /** The two top corners; the bottom stays square. */
        TOP
    }

    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    public RoundedCornersTransformation(int radius, int margin, CornerType cornerType) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Sized like the source, not outWidth by outHeight. Pixels outside the shape stay
        // unpainted and, with alpha on, show as transparent.
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // margin is taken off every side: a 100 x 80 bitmap with margin 4 is drawn from (4, 4) to
        // (96, 76).
        float right = width - margin;
        float bottom = height - margin;
        canvas.drawRoundRect(new RectF(margin, margin, right, bottom), radius, radius, paint);
        // For example, bottom 100 with radius 12 fills y 88 to 100 as square corners; a radius
        // larger than the shape is clamped so the fill starts at margin.
        if (cornerType == CornerType.TOP) {
            // Square off the bottom corners again.
            canvas.drawRect(new RectF(margin, Math.max(margin, bottom - radius), right, bottom), paint);
        }
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedCornersTransformation)) return false;
        RoundedCornersTransformation other = (RoundedCornersTransformation) o;
        return other.radius == radius && other.margin == margin && other.cornerType == cornerType;
    }

    @Override
    public int hashCode() {
        // Equal transformations give equal sums, which matches equals.
        return ID.hashCode() + radius * 1000 + margin * 100 + cornerType.ordinal() * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius + margin + cornerType).getBytes(Charset.forName("UTF-8")));
    }
}
