/*
 * Thin wrappers that start Glide loads into an ImageView, each building a RequestOptions with a
 * placeholder and a crop or transformation and passing it to Glide.with(context).
 */
package com.landarix.mprinter.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.landarix.mprinter.R;
import com.landarix.mprinter.ui.material.model.transformation.RoundedCornersTransformation;

public class GlideUtils {

    /**
     * RequestOptions changes itself and returns itself, so the ignored return values are harmless,
     * which is why the CheckResult lint is suppressed. centerCrop comes after fitCenter and
     * replaces its transformation, and asBitmap decodes the result as a still bitmap.
     */
    @SuppressLint("CheckResult")
    public static void load(Context context, String url, ImageView imageView){
        RequestOptions options =new RequestOptions();
        options.placeholder(R.mipmap.ic_default);
        options.fitCenter();
        options.centerCrop();

        Glide.with(context).asBitmap().load(url).apply(options).into(imageView);
    }

    @SuppressLint("CheckResult")
    public static void load(Context context, String url, ImageView imageView, int placeholder){
        // A placeholder of -1 means a plain load with no placeholder or transformation at all.
        if (placeholder == -1) {
            Glide.with(context).load(url).into(imageView);
            return;
        }

        RequestOptions options =new RequestOptions();
        // The image is center-cropped first, then RoundedCornersTransformation is applied with
        // CornerType.TOP.
        options.placeholder(placeholder)
                .transform(
                        new CenterCrop(),
                        new RoundedCornersTransformation(15, 0, RoundedCornersTransformation.CornerType.TOP));
        Glide.with(context).load(url).apply(options).into(imageView);
    }

    @SuppressLint("CheckResult")
    public static void load(Context context, String url, ImageView imageView, int placeholder, Transformation transformation){
        if (placeholder == -1) {
            Glide.with(context).load(url).into(imageView);
            return;
        }

        RequestOptions options = new RequestOptions();
        // The caller's transformation runs after CenterCrop, on the already-cropped bitmap.
        options.placeholder(placeholder).transform(new CenterCrop(), transformation);
        Glide.with(context).asBitmap().load(url).apply(options).into(imageView);
    }
    @SuppressLint("CheckResult")
    public static void loadRound(Context context, String url, ImageView imageView){
        RequestOptions options =new RequestOptions();
        // circleCrop follows centerCrop, so the square crop is then cut to a circle.
        options.placeholder(R.mipmap.ic_circle_default).centerCrop().circleCrop();
        Glide.with(context).load(url).apply(options).into(imageView);
    }

}
