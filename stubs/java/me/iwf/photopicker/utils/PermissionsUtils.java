// Stand-in for PhotoPicker (me.iwf.photopicker): runtime-permission checks for a fragment. Each
// check returns true when the permission is held; otherwise it asks for it (the answer comes to
// the fragment's onRequestPermissionsResult under the request code below) and returns false.
package me.iwf.photopicker.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionsUtils {
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_EXTERNAL_READ = 2;
    public static final int REQUEST_EXTERNAL_WRITE = 3;

    private static final String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};
    private static final String[] PERMISSIONS_EXTERNAL_READ = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] PERMISSIONS_EXTERNAL_WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private PermissionsUtils() {
    }

    private static boolean check(Fragment fragment, String[] permissions, int requestCode) {
        if (fragment.getContext() == null) return false;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getContext(), p) != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    private static boolean check(Activity activity, String[] permissions, int requestCode) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static boolean checkCameraPermission(Fragment fragment) {
        return check(fragment, PERMISSIONS_CAMERA, REQUEST_CAMERA);
    }

    public static boolean checkCameraPermission(Activity activity) {
        return check(activity, PERMISSIONS_CAMERA, REQUEST_CAMERA);
    }

    public static boolean checkReadStoragePermission(Fragment fragment) {
        return check(fragment, PERMISSIONS_EXTERNAL_READ, REQUEST_EXTERNAL_READ);
    }

    public static boolean checkReadStoragePermission(Activity activity) {
        return check(activity, PERMISSIONS_EXTERNAL_READ, REQUEST_EXTERNAL_READ);
    }

    public static boolean checkWriteStoragePermission(Fragment fragment) {
        return check(fragment, PERMISSIONS_EXTERNAL_WRITE, REQUEST_EXTERNAL_WRITE);
    }

    public static boolean checkWriteStoragePermission(Activity activity) {
        return check(activity, PERMISSIONS_EXTERNAL_WRITE, REQUEST_EXTERNAL_WRITE);
    }
}
