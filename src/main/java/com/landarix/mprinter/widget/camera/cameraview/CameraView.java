/*
 * Shows the camera preview in a SurfaceView child and passes camera events to every registered
 * Callback, in the order they were added. start opens the camera through CameraUtils, turns the
 * preview 90 degrees, applies the flash and starts the preview. The surface may be created before
 * or after that, so whichever of start and surfaceCreated comes second attaches the preview
 * display. stop and unload release the camera and clear mCamera, and every other call checks that
 * field before using the camera. The flash mode lives in mFlash and is applied on each start and
 * each setFlash.
 */
package com.landarix.mprinter.widget.camera.cameraview;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.landarix.fastcamera.CameraUtils;
import com.landarix.mprinter.widget.camera.cameraview.base.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Back-camera preview over android.hardware.Camera. start and stop follow the host's resume and
 * pause; a picture comes back through Callback.onPictureTaken, either as JPEG (takePicture) or as
 * one NV21 preview frame of getPreviewSize (takePictureOneShotPreview).
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback {

    /** Flash off. */
    public static final int FLASH_OFF = 0;
    /** Flash fires with the picture. */
    public static final int FLASH_ON = 1;
    /** Flash stays lit. */
    public static final int FLASH_TORCH = 2;

    private static final String TAG = "CameraView";

    /**
     * Receives the camera's events.
     */
    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final List<Callback> mCallbacks = new ArrayList<>();
    private final SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * True between surfaceCreated and surfaceDestroyed; start attaches the display only while it
     * is true.
     */
    private boolean mSurfaceReady;
    private int mFlash = FLASH_OFF;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSurfaceView.getHolder().addCallback(this);
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    /**
     * Opens the camera and starts the preview.
     */
    public void start() {
        // A second start while the camera is open does nothing, so the camera is not opened twice
        // and onCameraOpened is not repeated.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = CameraUtils.openCamera();
        } catch (RuntimeException e) {
            Log.w(TAG, "open camera failed", e);
            mCamera = null;
        }
        // A failed or empty open leaves the view closed with no callback; isOpenCamera stays
        // false.
        if (mCamera == null) {
            return;
        }
        mCamera.setDisplayOrientation(90);
        applyFlash();
        // Without a surface, the preview starts with no display; surfaceCreated attaches it later
        // and starts the preview again.
        if (mSurfaceReady) {
            setDisplay(mSurfaceView.getHolder());
        }
        mCamera.startPreview();
        for (Callback callback : mCallbacks) {
            callback.onCameraOpened(this);
        }
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stop() {
        if (mCamera == null) {
            return;
        }
        // mCamera is cleared so isOpenCamera turns false and a later start can open the camera
        // again.
        CameraUtils.releaseCamera();
        mCamera = null;
        for (Callback callback : mCallbacks) {
            callback.onCameraClosed(this);
        }
    }

    /**
     * Lets the camera go once a picture has been taken, so the next screen does not keep it busy.
     */
    public void unload() {
        stop();
    }

    public boolean isOpenCamera() {
        return mCamera != null;
    }

    public int getFlash() {
        return mFlash;
    }

    public void setFlash(int flash) {
        // Stored even while the camera is closed; start applies it when the camera opens.
        mFlash = flash;
        applyFlash();
    }

    /**
     * Takes a full picture; the JPEG bytes go to onPictureTaken.
     */
    public void takePicture() {
        if (mCamera == null) {
            return;
        }
        // Only the JPEG callback is given, so data holds the compressed picture.
        mCamera.takePicture(null, null, (data, camera) -> {
            for (Callback callback : mCallbacks) {
                callback.onPictureTaken(CameraView.this, data);
            }
        });
    }

    /**
     * Hands the next preview frame (NV21, getPreviewSize) to onPictureTaken.
     */
    public void takePictureOneShotPreview() {
        if (mCamera == null) {
            return;
        }
        // Each call arms a single frame; later frames are not delivered.
        mCamera.setOneShotPreviewCallback((data, camera) -> {
            for (Callback callback : mCallbacks) {
                callback.onPictureTaken(CameraView.this, data);
            }
        });
    }

    public Size getPreviewSize() {
        // Reads the open camera's parameters, so this call is valid only after start has opened
        // the camera.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        return new Size(size.width, size.height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            setDisplay(holder);
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera stays open until stop.
        mSurfaceReady = false;
    }

    private void setDisplay(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.w(TAG, "setPreviewDisplay failed", e);
        }
    }

    private void applyFlash() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        String mode;
        // Any value other than FLASH_TORCH or FLASH_ON selects flash off.
        if (mFlash == FLASH_TORCH) {
            mode = Camera.Parameters.FLASH_MODE_TORCH;
        } else if (mFlash == FLASH_ON) {
            mode = Camera.Parameters.FLASH_MODE_ON;
        } else {
            mode = Camera.Parameters.FLASH_MODE_OFF;
        }
        parameters.setFlashMode(mode);
        mCamera.setParameters(parameters);
    }
}
