// Stand-in for PhotoPicker (me.iwf.photopicker): a fragment showing the device's photos (from the
// MediaStore; where it lists none, from the Pictures and DCIM folders) newest first in a grid, with
// an optional camera tile that takes a new photo (saved under Pictures/<dirName>) and selects it.
// The choice is read from getPhotoGridAdapter().getSelectedPhotoPaths().
package me.iwf.photopicker.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.iwf.photopicker.adapter.PhotoGridAdapter;
import me.iwf.photopicker.entity.PhotoDirectory;
import me.iwf.photopicker.utils.ImageCaptureManager;

public class PhotoPickerFragment extends Fragment {
    private static final String EXTRA_CAMERA = "camera";
    private static final String EXTRA_GIF = "gif";
    private static final String EXTRA_PREVIEW_ENABLED = "PREVIEW_ENABLED";
    private static final String EXTRA_COLUMN = "column";
    private static final String EXTRA_COUNT = "count";
    private static final String EXTRA_ORIGIN = "origin";
    private static final String EXTRA_DIR = "dir";
    public static final int REQUEST_TAKE_PHOTO = 1;

    private PhotoGridAdapter photoGridAdapter;
    private ImageCaptureManager captureManager;
    private final List<PhotoDirectory> directories = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static PhotoPickerFragment newInstance(boolean showCamera, boolean showGif, boolean previewEnable,
                                                  int column, int maxCount, ArrayList<String> originalPhotos) {
        return newInstance(showCamera, showGif, previewEnable, column, maxCount, originalPhotos, null);
    }

    /** {@code dirName}: sub-folder of Pictures where photos taken from the camera tile go. */
    public static PhotoPickerFragment newInstance(boolean showCamera, boolean showGif, boolean previewEnable,
                                                  int column, int maxCount, ArrayList<String> originalPhotos,
                                                  String dirName) {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_CAMERA, showCamera);
        args.putBoolean(EXTRA_GIF, showGif);
        args.putBoolean(EXTRA_PREVIEW_ENABLED, previewEnable);
        args.putInt(EXTRA_COLUMN, column);
        args.putInt(EXTRA_COUNT, maxCount);
        args.putStringArrayList(EXTRA_ORIGIN, originalPhotos);
        args.putString(EXTRA_DIR, dirName);
        PhotoPickerFragment fragment = new PhotoPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The preview flag stored in the arguments is never read here, so no preview opens;
        // PhotoPicker's fragment shows the tapped photo full-screen when it is true.
        photoGridAdapter = new PhotoGridAdapter(args.getBoolean(EXTRA_CAMERA, true), args.getInt(EXTRA_COUNT, 9),
                args.getInt(EXTRA_COLUMN, 3), args.getStringArrayList(EXTRA_ORIGIN));
        captureManager = new ImageCaptureManager(getActivity(), args.getString(EXTRA_DIR));
        captureManager.onRestoreInstanceState(savedInstanceState);
        photoGridAdapter.setOnCameraClickListener(new PhotoGridAdapter.OnCameraClickListener() {
            @Override
            public void onCameraClick() {
                openCamera();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Only a bare grid of the all-photos folder is built, whereas PhotoPicker's fragment also
        // offers a folder list that switches the grid to one folder.
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), Math.max(1, args.getInt(EXTRA_COLUMN, 3))));
        recyclerView.setAdapter(photoGridAdapter);
        loadPhotos(inflater.getContext().getApplicationContext(), args.getBoolean(EXTRA_GIF, false));
        return recyclerView;
    }

    public PhotoGridAdapter getPhotoGridAdapter() {
        return photoGridAdapter;
    }

    /** The folders found, the first being "all photos". */
    public List<PhotoDirectory> getDirectories() {
        return directories;
    }

    private void openCamera() {
        try {
            Intent intent = captureManager.dispatchTakePictureIntent();
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Log.e("PhotoPickerFragment", "No Activity Found to handle Intent", e);
        } catch (Exception e) {
            Log.e("PhotoPickerFragment", "Camera not started", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            String path = captureManager.getCurrentPhotoPath();
            if (path != null && new File(path).exists()) {
                captureManager.galleryAddPic();
                photoGridAdapter.addTakenPhoto(path);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        captureManager.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    private void loadPhotos(final Context context, final boolean showGif) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PhotoDirectory> found = scan(context, showGif);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        directories.clear();
                        directories.addAll(found);
                        if (!found.isEmpty()) photoGridAdapter.setPhotos(found.get(0).getPhotos());
                    }
                });
            }
        }, "photo-picker-scan").start();
    }

    private static boolean isImage(String name, boolean gif) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp") || (gif && n.endsWith(".gif"));
    }

    /** Photos grouped by folder, each newest first; index 0 holds every photo. */
    static List<PhotoDirectory> scan(Context context, boolean showGif) {
        List<String[]> rows = new ArrayList<>(); // path, bucket id, bucket name, date
        Cursor c = null;
        try {
            String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=?" + (showGif ? " or " + MediaStore.Images.Media.MIME_TYPE + "=?" : "");
            String[] args = showGif ? new String[]{"image/jpeg", "image/png", "image/jpg", "image/gif"}
                    : new String[]{"image/jpeg", "image/png", "image/jpg"};
            c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED},
                    selection, args, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path == null || !new File(path).exists()) continue;
                // Dates are kept in milliseconds, converted from the seconds of DATE_ADDED, so
                // they match File.lastModified in the fallback; PhotoPicker's loader stores
                // DATE_ADDED as read.
                rows.add(new String[]{path, c.getString(1), c.getString(2), String.valueOf(c.getLong(3) * 1000L)});
            }
        } catch (Exception e) {
            Log.w("PhotoPickerFragment", "MediaStore not readable: " + e);
        } finally {
            if (c != null) c.close();
        }
        // When the MediaStore yields no rows, this walks Pictures, DCIM and the app's own Pictures
        // folder up to four levels deep, while PhotoPicker reads the MediaStore only.
        if (rows.isEmpty()) {
            List<File> roots = new ArrayList<>();
            roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
            File own = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (own != null) roots.add(own);
            List<File> files = new ArrayList<>();
            for (File root : roots) collect(root, files, showGif, 0);
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File f : files) {
                File parent = f.getParentFile();
                rows.add(new String[]{f.getAbsolutePath(), parent != null ? parent.getAbsolutePath() : "",
                        parent != null ? parent.getName() : "", String.valueOf(f.lastModified())});
            }
        }
        PhotoDirectory all = new PhotoDirectory();
        all.setId("ALL");
        all.setName("All photos");
        Map<String, PhotoDirectory> byBucket = new LinkedHashMap<>();
        int id = 0;
        for (String[] row : rows) {
            PhotoDirectory dir = byBucket.get(row[1]);
            if (dir == null) {
                dir = new PhotoDirectory();
                dir.setId(row[1]);
                dir.setName(row[2]);
                dir.setDateAdded(Long.parseLong(row[3]));
                byBucket.put(row[1], dir);
            }
            // Photo ids are a running index over the rows, newest first, rather than the
            // MediaStore _ID that PhotoPicker's loader reads.
            dir.addPhoto(id, row[0]);
            all.addPhoto(id, row[0]);
            id++;
        }
        List<PhotoDirectory> result = new ArrayList<>();
        result.add(all);
        result.addAll(byBucket.values());
        return result;
    }

    private static void collect(File dir, List<File> out, boolean gif, int depth) {
        if (dir == null || depth > 4) return;
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, out, gif, depth + 1);
            else if (isImage(f.getName(), gif) && f.length() > 0 && !out.contains(f)) out.add(f);
        }
    }
}
