// Stand-in for Luban (top.zibin.luban): image compression to files. Each source image larger than
// the ignore size is decoded with a power-of-two sample size (long side kept near 1280 px), turned
// upright by its EXIF orientation and written as JPEG into the target directory; smaller files are
// returned as they are.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Luban {
    private static final String DEFAULT_DISK_CACHE_DIR = "luban_disk_cache";

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();
        private String targetDir;
        private int ignoreSizeKb = 100;
        private OnRenameListener renameListener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(String path) {
            paths.add(path);
            return this;
        }

        public Builder load(File file) {
            paths.add(file.getAbsolutePath());
            return this;
        }

        public Builder load(List<String> list) {
            paths.addAll(list);
            return this;
        }

        /** Files no larger than this many kilobytes are not compressed. */
        public Builder ignoreBy(int sizeKb) {
            this.ignoreSizeKb = sizeKb;
            return this;
        }

        public Builder setTargetDir(String dir) {
            this.targetDir = dir;
            return this;
        }

        public Builder setRenameListener(OnRenameListener listener) {
            this.renameListener = listener;
            return this;
        }

        /** Compresses every loaded path on the calling thread, in order. */
        public List<File> get() throws IOException {
            List<File> out = new ArrayList<>();
            for (String path : paths) {
                out.add(compress(path));
            }
            return out;
        }

        private File outputDir() {
            File dir;
            if (!TextUtils.isEmpty(targetDir)) {
                dir = new File(targetDir);
            } else {
                File base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
                dir = new File(base, DEFAULT_DISK_CACHE_DIR);
            }
            if (!dir.exists()) dir.mkdirs();
            return dir;
        }

        private File compress(String path) throws IOException {
            File src = new File(path);
            if (src.length() <= ignoreSizeKb * 1024L) return src;

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            int w = bounds.outWidth, h = bounds.outHeight;
            if (w <= 0 || h <= 0) return src; // not an image we can read: hand back the original

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(w, h);
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            if (bitmap == null) return src;
            // This stub reads the EXIF rotation for any file, and a read failure gives 0. Luban
            // applies the rotation only to JPEG sources.
            int degree = readDegree(path);
            if (degree != 0) {
                Matrix m = new Matrix();
                m.postRotate(degree);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (rotated != bitmap) bitmap.recycle();
                bitmap = rotated;
            }

            String name;
            if (renameListener != null) {
                name = renameListener.rename(path);
            } else {
                name = System.currentTimeMillis() + (int) (Math.random() * 1000) + ".jpg";
            }
            File out = new File(outputDir(), name);
            FileOutputStream fos = new FileOutputStream(out);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.flush();
            } finally {
                fos.close();
                bitmap.recycle();
            }
            return out;
        }

        /** Power-of-two sample size that keeps the long side of the decoded image near 1280 px. */
        private static int sampleSize(int w, int h) {
            // This stub only halves while the long side stays at or above 1280 px, so 4000×3000
            // gives 2, since 4000/4 = 1000 falls below 1280. Luban itself works the sample size
            // out from the short-to-long side ratio and fixed long-side bands, and the result need
            // not be a power of two.
            int longSide = Math.max(w, h);
            int sample = 1;
            while (longSide / (sample * 2) >= 1280) {
                sample *= 2;
            }
            return sample;
        }

        private static int readDegree(String path) {
            try {
                ExifInterface exif = new ExifInterface(path);
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
