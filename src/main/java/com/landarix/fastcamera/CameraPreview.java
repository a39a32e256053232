/*
 * Ties the camera to the host's lifecycle and the preview to the surface's. onStart opens the
 * camera through CameraUtils, and the preview display is attached there if the surface already
 * exists, or later in surfaceCreated. mSurfaceReady records which of the two came first. Every
 * method other than onStart reaches the camera through CameraUtils.getCamera.
 */
package com.landarix.fastcamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Live preview of the back camera on a SurfaceView. The host calls onStart and onStop with its own
 * lifecycle; the open camera is shared through CameraUtils so a frame can be taken from it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";
    private boolean mSurfaceReady;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Opens the camera and starts the preview.
     */
    public void onStart() {
        Camera camera = CameraUtils.openCamera();
        if (camera == null) {
            return;
        }
        // The fixed 90-degree turn is applied whatever the current screen rotation.
        camera.setDisplayOrientation(90);
        // Without a surface yet, surfaceCreated attaches the display and starts the preview again
        // once it arrives.
        if (mSurfaceReady) {
            setDisplay(camera, getHolder());
        }
        camera.startPreview();
    }

    /**
     * Stops the preview and releases the camera for other apps.
     */
    public void onStop() {
        CameraUtils.releaseCamera();
    }

    public void release() {
        // Removing the callback stops later surface events from restarting a preview after
        // release.
        getHolder().removeCallback(this);
        CameraUtils.releaseCamera();
    }

    /**
     * Turns the torch on when it is off and off when it is on.
     *
     * @return true when the torch is now on
     */
    public boolean switchFlashLight() {
        Camera camera = CameraUtils.getCamera();
        Camera.Parameters parameters = camera.getParameters();
        // Any mode other than torch, including null, counts as off, so the first call turns the
        // torch on.
        boolean turnOn = !Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
        parameters.setFlashMode(turnOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return turnOn;
    }

    /**
     * Focuses once on the centre of the preview.
     */
    public void focus() {
        Camera camera = CameraUtils.getCamera();
        if (camera != null) {
            try {
                // The null callback means the focus result is ignored; a failure to start focusing
                // is logged, not thrown.
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                Log.w(TAG, "autoFocus failed", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before attaching, so an onStart after this point attaches the display
        // itself.
        mSurfaceReady = true;
        Camera camera = CameraUtils.getCamera();
        if (camera != null) {
            setDisplay(camera, holder);
            camera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes here; the camera is freed by onStop or release.
        mSurfaceReady = false;
    }

    private void setDisplay(Camera camera, SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.w(TAG, "setPreviewDisplay failed", e);
        }
    }
}
