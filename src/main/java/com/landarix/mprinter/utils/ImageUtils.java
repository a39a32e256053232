/*
 * Static helpers that read, decode, resize, rotate and save Android bitmaps. Dimensions are read
 * through bounds-only decodes, and EXIF orientation through ExifInterface. The decode path reads
 * the bounds first, swaps the requested size when EXIF says the image lies sideways, then picks a
 * sample size, decodes and finally rotates upright. Several transforms recycle their input bitmap
 * whenever they return a new one, so callers must keep only the returned bitmap. The save methods
 * write into a directory under a timestamp name or to an exact path, and return the path, or null
 * on failure.
 */
package com.landarix.mprinter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

	/**
	 * 获取图片最短边的值
	 * 
	 * @param imageFilePath
	 * @return
	 */
	public static int getMiniSize(String imageFilePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is parsed, so outWidth and outHeight are filled without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, options);
		if (options.outHeight < options.outWidth) {
			return options.outHeight;
		} else if (options.outHeight > options.outWidth) {
			return options.outWidth;
		} else {
			// A square image lands here, and either side is the answer.
			return options.outHeight;
		}
	}

	/**
	 * 图片是否是正方形
	 * 
	 * @param imageFilePath
	 * @return
	 */
	public static boolean isSquare(String imageFilePath) {
		boolean isSquare = false;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFilePath, options);
		if (options.outHeight == options.outWidth) {
			isSquare = true;
		} else {
			isSquare = false;
		}
		return isSquare;
	}

	/**
	 * With isDir true, filePath names a folder and the file is named by the time to the second, so
	 * two saves there within one second share a name. Otherwise filePath is the full file path and
	 * its parent folder is created if needed.
	 */
	public static String saveToJPEGFile(String filePath, boolean isDir,
			Bitmap bitmap) {
		try {
			File myCaptureFile = null;
			if (isDir) {
				File saveDir = new File(filePath);
				if (!saveDir.exists()) {
					FileUtils.mkdir(saveDir);
				}
				Date dt = new Date();
				SimpleDateFormat objSDF = new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.getDefault());
				String dtStr = objSDF.format(dt) + ".jpg";
				myCaptureFile = new File(saveDir, dtStr);
			} else {
				myCaptureFile = new File(filePath);
				if (!myCaptureFile.getParentFile().exists()) {
					FileUtils.mkdir(myCaptureFile.getParentFile());
				}
			}

			FileOutputStream bos = new FileOutputStream(myCaptureFile);

			Bitmap tmpBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			// JPEG has no alpha channel, so a mutable copy is painted white and the original is
			// drawn over it; transparent pixels come out white instead of black.
			Canvas canvas = new Canvas(tmpBitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
			tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			closeStream(bos);
			return myCaptureFile.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same path rules as saveToJPEGFile, but the bitmap is written unchanged because PNG keeps
	 * alpha.
	 */
	public static String saveToPngFile(String filePath, boolean isDir,
			Bitmap bitmap) {

		try {
			File myCaptureFile = null;
			if (isDir) {
				File saveDir = new File(filePath);
				Date dt = new Date();
				SimpleDateFormat objSDF = new SimpleDateFormat(
						"yyyyMMddHHmmss", Locale.getDefault());
				String dtStr = objSDF.format(dt) + ".png";
				if (!saveDir.exists()) {
					FileUtils.mkdir(saveDir);
				}
				myCaptureFile = new File(saveDir, dtStr);
			} else {
				myCaptureFile = new File(filePath);
				if (!myCaptureFile.getParentFile().exists()) {
					FileUtils.mkdir(myCaptureFile.getParentFile());
				}
			}

			FileOutputStream bos = new FileOutputStream(myCaptureFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			closeStream(bos);

			return myCaptureFile.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 保持orientation
	public static Bitmap decodeBitmapWithOrientation(String path, int reqWidth,
			int reqHeight) {
		return decodeBitmapWithSize(path, reqWidth, reqHeight, false);
	}
	
	public static Bitmap decodeBitmapWithOrientationMax(String path, int reqWidth,
															   int reqHeight) {
		return decodeBitmapWithSize(path, reqWidth, reqHeight, true);
	}

	private static Bitmap decodeBitmapWithSize(String path, int reqWidth, int reqHeight, boolean isMax) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inInputShareable = true;
		options.inPurgeable = true;
		BitmapFactory.decodeFile(path, options);
		// EXIF orientation of 90 or 270 means the stored pixels are sideways, so the requested box
		// is swapped to match the stored width and height before the ratio is taken.
		int degrees = getImageDegrees(path);
		if (degrees == 90 || degrees == 270) {
			int temp = reqWidth;
			reqWidth = reqHeight;
			reqHeight = temp;
		}
		// isMax takes the smaller ratio, so the decode stays at least the requested size on both
		// sides. The other branch takes the larger ratio so the decode fits inside the box. For a
		// 4000x3000 image and a 1000x1000 request, the ratios are 4.0 and 3.0, giving 3 for max
		// and 4 for fit. The cast truncates, and BitmapFactory treats values below 1 as 1.
		if (isMax) {
			options.inSampleSize = (int) Math.min(options.outWidth / (float) reqWidth,
					options.outHeight / (float) reqHeight);
			
		} else {
			options.inSampleSize = (int) Math.max(options.outWidth / (float) reqWidth,
					options.outHeight / (float) reqHeight);
		}
		options.inJustDecodeBounds = false;
		return imageWithFixedRotation(BitmapFactory.decodeFile(path, options),
				degrees);
	}



	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270. Mirrored orientations, a missing tag and
	 * any read failure all give 0.
	 */
	public static int getImageDegrees(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Returns null for a null or recycled image, and returns the input itself for 0 degrees. When
	 * the rotated copy is a new bitmap, the input is recycled.
	 */
	public static Bitmap imageWithFixedRotation(Bitmap image, int degree) {
		if (image == null || image.isRecycled()) {
			return null;
		}
		if (degree == 0) {
			return image;
		}
		Matrix m = new Matrix();
		m.postRotate(degree);
		Bitmap newImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
				image.getHeight(), m, true);
		if (newImage != image) {
			image.recycle();
		}
		return newImage;
	}

	public static Bitmap getResizedBitmap(Context context, Uri uri, int max_pix_res_x, int max_pix_res_y) {
		InputStream i = null;
		try {
			BitmapFactory.Options bounds_bmo = new BitmapFactory.Options();
			bounds_bmo.inJustDecodeBounds = true;
			// A stream is consumed by the bounds-only decode, so it is closed and the Uri is
			// opened again for the real decode. The finally block closes the second stream.
			i = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(i, null, bounds_bmo);
			// Uses the larger ratio so the result fits within max_pix_res_x by max_pix_res_y, as
			// in the fit branch of decodeBitmapWithSize.
			bounds_bmo.inSampleSize = (int) Math.max(bounds_bmo.outWidth / (float) max_pix_res_x,
					bounds_bmo.outHeight / (float) max_pix_res_y);
			bounds_bmo.inJustDecodeBounds = false;
			closeStream(i);
			i = context.getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(i, null, bounds_bmo);

			return bmp;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			closeStream(i);
		}

		return null;
	}

	/**
	 * @param bitmap
	 * @param bitmapWidth
	 * @param bitmapHeight
	 * @return Bitmap
	 * @Description: 使位图填充至指定的宽度与高度
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int bitmapWidth,
			int bitmapHeight) {
		if (bitmap != null) {
			int with = bitmap.getWidth();
			int height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			// X and Y are scaled on their own, so the aspect ratio is not kept: 200x100 to 100x100
			// scales by 0.5 and 1.0.
			matrix.postScale((float) bitmapWidth / with,
					(float) bitmapHeight / height);
			return Bitmap.createBitmap(bitmap, 0, 0, with, height, matrix, true);
		} else {
			return null;
		}
	}

	/**
	 * The name uses epoch seconds, so calls within the same second return the same path.
	 */
	public static String getJPGSFileName() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ "mprinter" + File.separator + "image_"
				+ System.currentTimeMillis() / 1000 + ".jpg";
	}

	public static String getFileName() {
		return "image_" + System.currentTimeMillis() / 1000 + ".jpg";
	}

	public static String getJPGSDir() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ "mprinter";
	}

	public static String getPngFileName() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ "mprinter" + File.separator + "image_"
				+ System.currentTimeMillis() / 1000 + ".png";
	}

	public static Bitmap loadBitmapFormPath(String filePath) {
		Bitmap thumbBitmap = BitmapFactory.decodeFile(filePath);
		if(thumbBitmap != null) {
			// The copy gives a mutable ARGB_8888 bitmap that callers can draw on.
			return thumbBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		return null;
	}

	public static Bitmap scaleBitmap(Bitmap bmap, float scale) {
		if (null == bmap) {
			return null;
		}
		int bmpWidth = bmap.getWidth();
		int bmpHeight = bmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(scale, scale);
		// With filtering off, scaling uses nearest-neighbour sampling. A scale of 0.5 turns
		// 800x600 into 400x300. The input is recycled unless createBitmap handed it back
		// unchanged.
		Bitmap bitmap = Bitmap.createBitmap(bmap, 0, 0, bmpWidth, bmpHeight,
				matrix, false);
		if (bitmap.equals(bmap)) {
			return bitmap;
		} else {
			bmap.recycle();
			return bitmap;
		}
	}

	/**
	 * Same mapping as getImageDegrees, but only IOException is caught here.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap resizedBitmap = null;
		try {
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		if (null == resizedBitmap) {
			resizedBitmap = bitmap;
		}
		if (bitmap != resizedBitmap) {
			bitmap.recycle();
		}
		return resizedBitmap;
	}

	/**
	 * Ignores null and swallows close errors, so it can run in finally blocks and after a stream
	 * is already closed.
	 */
	public static void closeStream(Closeable os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}

	public static Bitmap getBitmapFromByte(byte[] temp, int previewwidth,
			int previewheight) {
		// The bytes are read as NV21, the usual camera preview layout, so temp must hold
		// previewwidth*previewheight*3/2 bytes. The frame goes through a full-quality JPEG so that
		// BitmapFactory can decode it.
		YuvImage image = new YuvImage(temp, ImageFormat.NV21,
				previewwidth, previewheight, null);
		ByteArrayOutputStream stream = new ByteArrayOutputStream(
				temp.length);
		if (!image.compressToJpeg(new Rect(0, 0, previewwidth,
				previewheight), 100, stream)) {
			return null;
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(stream.toByteArray(),
				0, stream.size());
		return bmp;
	}
}
