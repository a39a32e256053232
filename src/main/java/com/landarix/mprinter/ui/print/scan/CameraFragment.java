/*
 * Runs a camera screen that first makes sure storage and camera permissions are held, either right
 * away in onViewCreated or later in onRequestPermissionsResult, and only then calls init to wire
 * up the preview and buttons. Taking a photo grabs one preview frame, builds and saves a JPEG on a
 * worker thread, then opens ImageCropFragment with the saved path. The inner RotateSensor snaps
 * the device angle to 0, 90, 180 or 270, rotates the three buttons, and swaps the top layout and
 * bottom view depending on whether the angle is 0. Start and stop are forwarded to the preview,
 * and destroy releases the preview and disables the sensor.
 */
package com.landarix.mprinter.ui.print.scan;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.landarix.fastcamera.CameraPreview;
import com.landarix.fastcamera.CameraUtils;
import com.landarix.mprinter.R;
import com.landarix.mprinter.ui.BackAbleActivity;
import com.landarix.mprinter.utils.ImageUtils;
import com.landarix.mprinter.utils.PermissionsUtils;

import java.util.ArrayList;

public class CameraFragment extends Fragment{

    private CameraPreview mCameraPreview;
    private ImageView mIvCameraFlash;
    private ImageView mIvCameraTake;
    private ImageView mIvPhotoPicker;
    private View mTopLayout;
    private ImageView mTopView;
    private View mBottomView;

    /**
     * 传感器类
     */
    private CameraFragment.RotateSensor sensorUtil;
    /**
     * 旋转的视图
     */
    private ArrayList<View> rotateViews = new ArrayList<>();

    /**
     * Request code handed to PermissionsUtils when asking for the three permissions in
     * onViewCreated.
     */
    private final int PERMISSION_CODE_FIRST = 19;

    public CameraFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the check returns true, init runs at once; otherwise init waits for
        // onRequestPermissionsResult, which runs it only when no permission came back denied.
        if (PermissionsUtils.INSTANCE.checkPermissionFirst(getActivity(), PERMISSION_CODE_FIRST, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
            init();
        }
    }


    /**
     * initView must run before startAnim, because startAnim puts the button fields into
     * rotateViews and they stay null until initView assigns them.
     */
    private void init() {
        initView(getView());
        startAnim();
    }

    private void startAnim() {
        rotateViews.add(mIvCameraFlash);
        rotateViews.add(mIvCameraTake);
        rotateViews.add(mIvPhotoPicker);

        // The constructor enables the listener itself when the device can detect orientation, so
        // rotation callbacks begin here.
        sensorUtil = new CameraFragment.RotateSensor(getActivity(), rotateViews);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields stay null if init never ran, for example when permissions were denied and
        // the activity was finished.
        if (sensorUtil != null)
            sensorUtil.unregisterSensor();
        if (mCameraPreview != null)
            mCameraPreview.release();

    }

    private void initView(View view) {
        mCameraPreview = (CameraPreview) view.findViewById(R.id.camera_preview);
        mIvCameraFlash = (ImageView) view.findViewById(R.id.iv_camera_flash);
        mIvCameraTake = (ImageView) view.findViewById(R.id.iv_camera_take);
        mIvPhotoPicker = (ImageView) view.findViewById(R.id.iv_camera_picker);
        mTopView = (ImageView) view.findViewById(R.id.top_view);
        mTopLayout = view.findViewById(R.id.top_layout);
        mBottomView = view.findViewById(R.id.view_camera_text_bottom);
        // Starts in the upright layout, matching RotateSensor's initial curAngle of 0, which
        // checkBundray would otherwise never apply.
        mTopLayout.setVisibility(View.VISIBLE);
        mBottomView.setVisibility(View.GONE);

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(getContext()).load(R.drawable.camera_enable_1).apply(options).into(mTopView);

        //延迟500ms再显示相机预览
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed runnable can fire after the fragment is detached, when getActivity()
                // would return null, so the isAdded check guards the call.
                if (CameraFragment.this.isAdded()) {
                    CameraFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCameraPreview.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }, 500);

        mIvCameraTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops repeated taps from registering more one-shot
                // callbacks; onResume turns it back on when this screen returns.
                mIvCameraTake.setEnabled(false);
                takePhoto();
            }
        });

        mIvPhotoPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept disabled while the picker screen is open; onResume re-enables it on return.
                mIvPhotoPicker.setEnabled(false);
                startActivity(BackAbleActivity.Companion.newIntent(
                        ImagePickerFragment.class,
                        ImagePickerFragment.newBundle(
                                true,
                                false,
                                true,
                                3,
                                1,
                                null,
                                "mprinter"),
                        false
                ));
            }
        });

        //手电筒开关
        mIvCameraFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraPreview != null) {
                    try {
                        // switchFlashLight returns the new flash state, which picks the icon; a
                        // NullPointerException from it is reported with a toast instead of
                        // crashing.
                        boolean isOn = mCameraPreview.switchFlashLight();
                        mIvCameraFlash.setImageResource(isOn ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
                    } catch (NullPointerException e) {
                        ToastUtils.showShort(R.string.fail_camera_flash_off_or_on);
                    }
                }
            }
        });

        view.findViewById(R.id.iv_camera_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mCameraPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraPreview.focus();
            }
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true and is cleared by any denied entry, so even one refusal among the three
        // permissions finishes the activity. An empty result array leaves it true.
        boolean statusAllow = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // When the system will not show a rationale, as after the user chose not to be
                // asked again, the toast asks the user to grant the permissions by hand.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                    Toast.makeText(getContext(), "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
                }
                statusAllow = false;

            }
        }

        if (statusAllow) {
            Log.d("onRequestPermission", "onRequestPermissionsResult: " + "允许所有权限" );
            init();
        } else {
            Log.d("onRequestPermission", "onRequestPermissionsResult: " + "有权限不允许" );
            getActivity().finish();
        }
    }

    private void takePhoto() {
        // Ignores further focus taps on the preview while the frame is being captured.
        mCameraPreview.setEnabled(false);
        // The one-shot callback runs for the next preview frame only, so each tap yields a single
        // frame.
        CameraUtils.getCamera().setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] bytes, Camera camera) {
                // The preview size is read before stopping, and it is needed later to interpret
                // the raw frame bytes.
                final Camera.Size size = camera.getParameters().getPreviewSize();
                camera.stopPreview();

                // Decoding and writing the file happen off the UI thread; the result goes back
                // through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final int width = size.width;
                        final int height = size.height;


                        Bitmap bitmap = ImageUtils.getBitmapFromByte(bytes, width, height);
                        // A failed conversion closes the screen. The getActivity() null check
                        // covers a fragment that was detached while the thread ran.
                        if (bitmap == null) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                            return;
                        }
                        final String path = ImageUtils.getJPGSFileName();
                        // The bitmap is passed through ImageUtils.rotaingImageView with 90 before
                        // it is written to the path from getJPGSFileName.
                        ImageUtils.saveToJPEGFile(path, false, ImageUtils.rotaingImageView(90, bitmap));

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The crop screen receives only the file path, so the saved
                                    // JPEG is the one hand-off between the two screens.
                                    getActivity().startActivity(BackAbleActivity.Companion.newIntent(ImageCropFragment.class, ImageCropFragment.Companion.newBundle(path), false));
                                }
                            });

                        }

                    }
                }).start();

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Null checks are needed because onResume can run before init, while permissions are still
        // pending.
        if (mIvPhotoPicker != null) {
            mIvPhotoPicker.setEnabled(true);
        }
        if (mIvCameraTake != null) {
            mIvCameraTake.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mCameraPreview != null) {
            mCameraPreview.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCameraPreview != null) {
            mCameraPreview.onStop();
        }
    }


    /**
     * Listens to orientation events and keeps curAngle at one of four snapped angles, animating
     * rotateViews and switching the top and bottom overlays when that angle changes.
     */
    private class RotateSensor extends OrientationEventListener {
        /**
         * Starts at 0, the upright layout set up in initView.
         */
        protected int curAngle = 0;
        private ArrayList<View> views = new ArrayList<>();

        public RotateSensor(Context context, ArrayList<View> views) {
            super(context);
            this.views = views;
            //启动传感器,自动监听角度的变化
            if (canDetectOrientation()) {
                enable();
            } else {
                disable();
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // OrientationEventListener reports ORIENTATION_UNKNOWN, a negative value, when the
            // device lies flat, so those events are ignored.
            if (orientation < 0) return;
            // Reverses the direction of the sensor angle, so a reported 90 becomes 270 and 0
            // becomes 360, which the greater-than-350 test then treats as 0.
            orientation = 360 - orientation;
            // Readings between the bands, such as 45 or 130, match no branch and leave curAngle as
            // it is, so the layout does not flicker near the boundaries.
            if (orientation > 350 || orientation < 20) {
                checkBundray(0);
            } else {
                if (orientation > 70 && orientation < 110) {
                    checkBundray(90);
                } else if (orientation > 160 && orientation < 200) {
                    checkBundray(180);
                } else if (orientation > 250 && orientation < 290) {
                    checkBundray(270);
                }
            }
        }

        private void checkBundray(int tempAngle) {
            // Repeated events at the same snapped angle return here, so animations and the Glide
            // load run once per change.
            if (this.curAngle == tempAngle) return;
            // The animation starts before curAngle is updated, because valueRotateAnim uses
            // curAngle as the start angle; moving from 90 to 0 animates from 90 down to 0.
            valueRotateAnim(tempAngle);
            this.curAngle = tempAngle;
            if (tempAngle == 0) {
                mTopLayout.setVisibility(View.VISIBLE);
                mBottomView.setVisibility(View.GONE);

                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                // Reloads the top image whenever the screen returns to upright, in the same way as
                // initView.
                Glide.with(getContext()).load(R.drawable.camera_enable_1).apply(options).into(mTopView);


            } else {
                mTopLayout.setVisibility(View.GONE);
                mBottomView.setVisibility(View.VISIBLE);
            }

        }

        /**
         * 执行动画，将当前角度，调整至定点角度
         */
        private void valueRotateAnim(int toangle) {
            for (int i = 0; i < views.size(); i++) {
                startRotateAnim(views.get(i), 300, curAngle, toangle);
            }
        }

        /**
         * 销毁时一定要关闭掉传感器
         */
        public void unregisterSensor() {
            // Stops orientation callbacks; onDestroy calls this so the listener does not keep
            // touching views after the fragment is gone.
            disable();
        }

        /**
         * Animates the View "rotation" property, so the view first jumps to fromAngle and then
         * turns to toAngle over the duration.
         */
        public void startRotateAnim(View view, long duration, int fromAngle, float toAngle) {
            ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", fromAngle, toAngle);
            rotate.setDuration(duration);
            rotate.start();
        }
    }

}
