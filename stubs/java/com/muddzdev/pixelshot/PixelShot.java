// Stand-in for PixelShot (com.muddzdev.pixelshot, the fork the app uses): draws views (at their
// size, or at a given width and height) or takes bitmaps, turns them by a rotation, and saves each
// as a PNG in a folder; the listener gets the file paths on the main thread. Optionally the files
// are handed to the media scanner.
package com.muddzdev.pixelshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PixelShot {

    public interface PixelShotListener {
        void onPixelShotSuccess(String[] paths);

        void onPixelShotFailed();
    }

    private final Context context;
    private final List<View> views;
    private final List<Bitmap> bitmaps;
    private String path;
    private int width = 0;
    private int height = 0;
    private int rotate = 0;
    private boolean mediaScan = false;
    private PixelShotListener listener;

    private PixelShot(Context context, List<View> views, List<Bitmap> bitmaps) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.views = views;
        this.bitmaps = bitmaps;
    }

    public static PixelShot of(View view) {
        return new PixelShot(view.getContext(), Collections.singletonList(view), null);
    }

    public static PixelShot of(List<View> views) {
        if (views.isEmpty()) {
            throw new IllegalArgumentException("no views");
        }
        return new PixelShot(views.get(0).getContext(), new ArrayList<>(views), null);
    }

    public static PixelShot of(Context context, Bitmap bitmap) {
        return new PixelShot(context, null, Collections.singletonList(bitmap));
    }

    public static PixelShot of(Context context, List<Bitmap> bitmaps) {
        return new PixelShot(context, null, new ArrayList<>(bitmaps));
    }

    /** Folder the PNG files go to. */
    public PixelShot setPath(String path) {
        this.path = path;
        return this;
    }

    /** Width to draw a view at; 0 keeps the view's own width. */
    public PixelShot setWidth(int width) {
        this.width = width;
        return this;
    }

    /** Height to draw a view at (e.g. its whole content); 0 keeps the view's own height. */
    public PixelShot setHeight(int height) {
        this.height = height;
        return this;
    }

    /** Clockwise rotation in degrees applied to each image. */
    public PixelShot setRotate(int rotate) {
        this.rotate = rotate;
        return this;
    }

    public PixelShot setMediaScan(boolean mediaScan) {
        this.mediaScan = mediaScan;
        return this;
    }

    public PixelShot setResultListener(PixelShotListener listener) {
        this.listener = listener;
        return this;
    }

    /** Draws the views now (call on the main thread) and writes the files in the background. */
    public void save() {
        final Handler main = new Handler(Looper.getMainLooper());
        final List<Bitmap> images = new ArrayList<>();
        try {
            if (views != null) {
                for (View view : views) {
                    images.add(draw(view));
                }
            } else {
                images.addAll(bitmaps);
            }
        } catch (RuntimeException e) {
            fail(main);
            return;
        }
        final File dir = folder();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] paths = new String[images.size()];
                try {
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    long stamp = System.currentTimeMillis();
                    for (int i = 0; i < images.size(); i++) {
                        Bitmap image = rotated(images.get(i));
                        File file = new File(dir, "PixelShot_" + stamp + "_" + i + ".png");
                        OutputStream out = new FileOutputStream(file);
                        try {
                            if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                                throw new IOException("cannot encode " + file);
                            }
                        } finally {
                            out.close();
                        }
                        paths[i] = file.getAbsolutePath();
                    }
                } catch (IOException | RuntimeException e) {
                    fail(main);
                    return;
                }
                if (mediaScan) {
                    MediaScannerConnection.scanFile(context, paths, null, null);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPixelShotSuccess(paths);
                        }
                    }
                });
            }
        }, "PixelShot").start();
    }

    private void fail(Handler main) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPixelShotFailed();
                }
            }
        });
    }

    private File folder() {
        if (!TextUtils.isEmpty(path)) {
            return new File(path);
        }
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return pictures != null ? pictures : new File(context.getFilesDir(), "PixelShot");
    }

    /** The view drawn on white at the requested (or its own) size. */
    private Bitmap draw(View view) {
        int w = width > 0 ? width : view.getWidth();
        int h = height > 0 ? height : view.getHeight();
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("view has no size");
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    private Bitmap rotated(Bitmap bitmap) {
        if (rotate % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
