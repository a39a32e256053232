/*
 * Wraps native OpenCV image routines for Android bitmaps. Each Bitmap filter converts the input to
 * a Mat and passes the native addresses of source and destination Mats to a JNI function that
 * fills the destination. The result is then copied into a new ARGB_8888 bitmap. init() has to run
 * before any native call so the libraries behind nSauvola and nDithering are loaded. The file-path
 * entry points return a status code.
 */
package extern;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class XBitmapUtil {

    /**
     * Loads the OpenCV Java bindings and the xBitmap library; the native methods below cannot be
     * resolved until this has run.
     */
    public static void init() {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("xBitmap");
    }

    public static Bitmap sauvola(Bitmap src) {
        Mat srcMat = new Mat();
        Mat dstMat = new Mat();
        Utils.bitmapToMat(src, srcMat);
        nSauvola(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr());
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dstMat, bitmap);
        // Recycles the input every time, so callers must not use src afterwards; the two-argument
        // overload can keep it.
        src.recycle();
        return bitmap;
    }

    public static Bitmap sauvola(Bitmap src, boolean recycle) {
        Mat srcMat = new Mat();
        Mat dstMat = new Mat();
        Utils.bitmapToMat(src, srcMat);
        nSauvola(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr());
        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dstMat, bitmap);
        if (recycle) {
            src.recycle();
        }
        return bitmap;
    }

    public static Bitmap dithering(Bitmap src, int thresh) {
        Mat srcMat = new Mat();
        Mat dstMat = new Mat();
        Utils.bitmapToMat(src, srcMat);
        nDithering(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), thresh);
        // Unlike sauvola, sizes the output from dstMat, so the dimensions the native routine
        // produces decide the bitmap size.
        Bitmap bitmap = Bitmap.createBitmap(dstMat.cols(), dstMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dstMat, bitmap);
        src.recycle();
        return bitmap;
    }

    public static int dithering(String filePath, DitheringCallback callback) {
        int width = 0;
        int height = 0;

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fileInputStream == null) {
            // An unopenable file yields 0; reaching the end yields 1.
            return 0;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the header fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(fileInputStream, null, options);

        width = options.outWidth;
        height = options.outHeight;




        return 1;
    }

    public static int img2Nv(String filePath, NvCallback callback) {

        return 1;
    }


    public interface DitheringCallback {
        void onPartComplete(Bitmap bitmap, int index);
    }

    public interface NvCallback {
        void onPartComplete(byte[] bytes, int id);
    }

    private class HanlderThread extends Thread {

        @Override
        public void run() {
            super.run();
        }
    }

    private class HandlerThread extends Thread {

        @Override
        public void run() {
            super.run();
        }
    }

    public static Thread mThreadReader;
    public static Thread mThreadHandler;

    /**
     * The native side reads from and writes into the Mats at these addresses, so both Mats must
     * stay alive until the call returns.
     */
    private native static void nSauvola(long matAddrSrc, long matAddrDst);

    private native static void nDithering(long matAddrSrc, long matAddrDst, int thresh);
}
