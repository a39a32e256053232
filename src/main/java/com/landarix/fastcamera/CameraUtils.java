/*
 * Keeps one android.hardware.Camera in a static field shared by all callers. openCamera opens it
 * on first use and returns that same object afterwards. getCamera reads the field without opening
 * anything, and releaseCamera stops the camera and clears the field, so the next openCamera opens
 * it again.
 */
package com.landarix.fastcamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Holds the one android.hardware.Camera the app opens at a time: the scan preview
 * (CameraPreview, CameraView) opens it here, and CameraFragment reads it back through getCamera to
 * take a preview frame.
 */
public final class CameraUtils {

    private static Camera sCamera;

    private CameraUtils() {
    }

    /**
     * True when the device declares a camera, or the camera service reports at least one.
     */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || Camera.getNumberOfCameras() > 0;
    }

    /**
     * Opens the back camera, or returns the one already open.
     */
    public static Camera openCamera() {
        if (sCamera == null) {
            try {
                // Camera.open throws a RuntimeException when the camera is missing or held
                // elsewhere; the field then stays null and the caller gets null.
                sCamera = Camera.open();
            } catch (RuntimeException e) {
                sCamera = null;
            }
        }
        return sCamera;
    }

    /**
     * The camera currently open, or null.
     */
    public static Camera getCamera() {
        return sCamera;
    }

    public static void releaseCamera() {
        if (sCamera != null) {
            sCamera.setPreviewCallback(null);
            sCamera.stopPreview();
            sCamera.release();
            sCamera = null;
        }
    }
}
