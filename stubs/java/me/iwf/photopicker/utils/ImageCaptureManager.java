// Stand-in for PhotoPicker (me.iwf.photopicker): takes a photo with the camera app into a new
// JPEG file under Pictures/<dir> and remembers its path (kept across recreation through
// onSaveInstanceState / onRestoreInstanceState).
package me.iwf.photopicker.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageCaptureManager {
    private static final String CAPTURED_PHOTO_PATH_KEY = "mCurrentPhotoPath";
    private final Context mContext;
    private final String mDirName;
    private String mCurrentPhotoPath;

    public ImageCaptureManager(Context context) {
        this(context, null);
    }

    /** {@code dirName}: sub-folder of the public Pictures folder for the photos (null: Pictures itself). */
    public ImageCaptureManager(Context context, String dirName) {
        mContext = context;
        mDirName = dirName;
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (mDirName != null && !mDirName.isEmpty()) dir = new File(dir, mDirName);
        // A missing folder that cannot be made falls back to the app's own Pictures folder, where
        // PhotoPicker throws an IOException.
        if (!dir.exists() && !dir.mkdirs()) {
            File fallback = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (fallback == null) throw new IOException("No folder for photos: " + dir);
            dir = fallback;
            dir.mkdirs();
        }
        File image = new File(dir, "JPEG_" + timeStamp + ".jpg");
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /** An ACTION_IMAGE_CAPTURE intent that writes into a new file (getCurrentPhotoPath()). */
    public Intent dispatchTakePictureIntent() throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = createImageFile();
        Uri uri;
        // FileProvider is tried on every Android version, and the plain file uri is used only when
        // that throws; PhotoPicker uses FileProvider from Android 7.0 on and the file uri before
        // that.
        try {
            uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            // no FileProvider declared for "<package>.provider": hand over the plain file uri
            uri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }

    /** Tells the media scanner about the new photo, so galleries list it. */
    public void galleryAddPic() {
        if (mCurrentPhotoPath == null) return;
        File f = new File(mCurrentPhotoPath);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(f));
        mContext.sendBroadcast(mediaScanIntent);
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && mCurrentPhotoPath != null) {
            savedInstanceState.putString(CAPTURED_PHOTO_PATH_KEY, mCurrentPhotoPath);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CAPTURED_PHOTO_PATH_KEY)) {
            mCurrentPhotoPath = savedInstanceState.getString(CAPTURED_PHOTO_PATH_KEY);
        }
    }
}
