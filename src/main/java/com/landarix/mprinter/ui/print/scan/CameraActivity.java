/*
 * Camera screen that, once storage and camera permissions are granted, shows a live preview and
 * waits for the shutter. On the shutter it grabs one preview frame, decodes it to a bitmap,
 * rotates it 90 degrees and saves it as a JPEG on a background handler thread. It then opens the
 * crop screen with that file path and the PRINT_TYPE extra. An orientation listener snaps the
 * device tilt to 0, 90, 180 or 270 and rotates the flash, shutter and picker buttons to match; at
 * 0 the shutter and flash are disabled and the top hint layout is shown. Images chosen from the
 * gallery picker come back through onActivityResult and go to the same crop screen. The preview
 * starts in onResume and stops in onPause, and finish and onDestroy turn off the flash and quit
 * the background looper.
 */
package com.landarix.mprinter.ui.print.scan;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.landarix.fastcamera.CameraUtils;
import com.landarix.mprinter.R;
import com.landarix.mprinter.ui.BackAbleActivity;
import com.landarix.mprinter.ui.BaseActivity;
import com.landarix.mprinter.utils.ImageUtils;
import com.landarix.mprinter.utils.PermissionsUtils;
import com.landarix.mprinter.utils.ProgressUtils;
import com.landarix.mprinter.widget.camera.cameraview.CameraView;
import com.landarix.mprinter.widget.camera.cameraview.base.Size;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.Luban;

public class CameraActivity extends BaseActivity {
    /**
     * Request code for the gallery picker; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private final int REQUEST_SELECTED_IMAGE = 10;
    private static final int PERMISSION_CODE_FIRST = 19;
    private RotateSensor sensorUtil;
    /**
     * Counts onCameraOpened calls; onRestart restarts the preview itself only while exactly one
     * open has been seen.
     */
    private int isDoubleCameraStart;
    private ImageView mIvPhotoPicker;
    private RotateSensor rotateSensor;
    private CameraView mCameraView;
    private ImageView mIvCameraFlash, mTopView;
    private View mTopLayout, mBottomView;
    private Handler mBackgroundHandler;
    /**
     * Buttons the orientation listener rotates; startAnim fills it with the flash, shutter and
     * picker views.
     */
    private ArrayList<View> rotateViews = new ArrayList<>();
    private ImageView mIvCameraTake;
    private boolean isToast = true; //是否提示
    /**
     * Camera events; the picture callback receives the raw preview-frame bytes, which are
     * converted rather than written directly.
     */
    private CameraView.Callback mCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
            // Incremented on every open, so the value keeps growing across stop/start cycles and
            // the onRestart check matches only once.
            isDoubleCameraStart++;
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {

        }

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] data) {
            //拍照后关闭闪光灯
            if (mCameraView.getFlash() == 2) {
                // Flash mode 2 is switched back to mode 0 after a shot so the light does not stay
                // on while the frame is processed.
                closeFlashLight();
            }
            //转换数据为照片
            savePictureOneShotPreview(data, cameraView);
        }
    };

    /**
     * Without a type the PRINT_TYPE extra is absent, so getStringExtra yields null and null is
     * what gets forwarded to the crop screen.
     */
    public static void toCameraActivity(Activity context) {
        Intent intent = new Intent(context, CameraActivity.class);
        context.startActivity(intent);
    }

    public static void toCameraActivity(Activity context, String type) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("PRINT_TYPE", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs here only when checkPermissionFirst returns true; otherwise setup waits for
        // onRequestPermissionsResult, and until then every view field stays null.
        if (PermissionsUtils.INSTANCE.checkPermissionFirst(CameraActivity.this, PERMISSION_CODE_FIRST,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
            init();
        }
    }

    /**
     * initView must run before startAnim, because startAnim adds the view references it looks up
     * to the rotation list.
     */
    private void init() {
        setContentView(R.layout.activity_camera);
        initView();
        startAnim();
        sensorUtil = new RotateSensor(this, rotateViews);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the chosen image path, which goes straight to cropping together with
        // this screen's PRINT_TYPE.
        if (resultCode == RESULT_OK && requestCode == REQUEST_SELECTED_IMAGE) {
            //前往裁剪页面
            ImageCrop2Activity.Companion.gotoActivity(this, data.getStringExtra("SELECTED_IMAGE_PATH"), getIntent().getStringExtra("PRINT_TYPE"));
        }
    }

    /**
     * The listener enables itself in its constructor when orientation can be detected, so rotation
     * tracking starts as soon as this returns.
     */
    private void startAnim() {
        rotateViews.add(mIvCameraFlash);
        rotateViews.add(mIvCameraTake);
        rotateViews.add(mIvPhotoPicker);
        rotateSensor = new RotateSensor(this, rotateViews);
    }

    private void initView() {
        mIvCameraFlash = (ImageView) findViewById(R.id.iv_camera_flash);
        mIvCameraTake = (ImageView) findViewById(R.id.iv_camera_take);
        mIvPhotoPicker = (ImageView) findViewById(R.id.iv_camera_picker);
        mTopView = (ImageView) findViewById(R.id.top_view);
        mTopLayout = findViewById(R.id.top_layout);
        mBottomView = findViewById(R.id.view_camera_text_bottom);
        mCameraView = (CameraView) findViewById(R.id.camera);
        initData();
    }

    /**
     * The initial state mirrors the angle-0 branch of checkBundray: hint layout shown, bottom text
     * hidden, and the hint drawable loaded.
     */
    private void initData() {
        mTopLayout.setVisibility(View.VISIBLE);
        mBottomView.setVisibility(View.GONE);
        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(this)
                .load(R.drawable.camera_enable_1)
                .apply(requestOptions)
                .into(mTopView);

        // The preview is revealed after a 500 ms delay. The Handler is created on the main thread,
        // so the posted runnable already runs there.
        new Handler().postDelayed(() -> {
            runOnUiThread(() -> {
                    mCameraView.setVisibility(View.VISIBLE);
            });
        }, 500);

        if (mCameraView != null) {
            mCameraView.addCallback(mCallback);
        }

        initListener();

        // The flash and shutter start disabled because curAngle starts at 0 and checkBundray only
        // reacts when the angle changes. They stay disabled until the phone is turned to another
        // snapped angle.
        mIvCameraFlash.setEnabled(false);
        mIvCameraFlash.setAlpha(0.5f);

        mIvCameraTake.setEnabled(false);
        mIvCameraTake.setAlpha(0.5f);
    }

    private void initListener() {
        findViewById(R.id.iv_camera_close).setOnClickListener((v) -> finish());

        // Shutter flow: disable the button, show progress, request one preview frame, and log an
        // analytics event.
        mIvCameraTake.setOnClickListener((View v) -> {
            // Disabling blocks repeated taps. Failure paths in takePictureOneShotPreview re-enable
            // it, and so does onResume.
            mIvCameraTake.setEnabled(false);
            if (mCameraView != null) {
                ProgressUtils.INSTANCE.show(this);
                takePictureOneShotPreview();
                MobclickAgent.onEvent(getApplicationContext(), "ac_scanCamera_takePic");
            }
        });

        // The picker is disabled until onResume re-enables it after returning from the picker
        // screen. The flash is turned off before leaving.
        mIvPhotoPicker.setOnClickListener(v -> {
            mIvPhotoPicker.setEnabled(false);
            closeFlashLight();
            Bundle bundle = ImagePickerFragment.newBundle(true, false, true, 3, 1, null, "mprinter");
            startActivityForResult(BackAbleActivity.Companion.newIntent(ImagePickerFragment.class, bundle, false), REQUEST_SELECTED_IMAGE);
            MobclickAgent.onEvent(getApplicationContext(), "ac_scanCamera_picker");
        });

        mIvCameraFlash.setOnClickListener(v -> switchFlashLight());
    }

    /**
     * Overriding finish covers the close button and the error paths in the save code, so the flash
     * is switched off and the looper quit on all of them.
     */
    @Override
    public void finish() {
        closeFlashLight();
        clearHandler();
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview is restarted only if it is not already open; mCameraView is null until
        // permissions are granted and init has run.
        if (mCameraView != null && !mCameraView.isOpenCamera()) {
            mCameraView.start();
            mCameraView.setVisibility(View.VISIBLE);
        }

        if (mIvPhotoPicker != null) mIvPhotoPicker.setEnabled(true);
        // A non-null shutter means init ran, so rotateSensor is set. The shutter is usable when
        // tilted, or always when orientation cannot be detected.
        if (mIvCameraTake != null) mIvCameraTake.setEnabled(rotateSensor.curAngle != 0 || !rotateSensor.canDetectOrientation());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The 50 ms delay lets the activity settle before the camera is reopened on return.
        if (isDoubleCameraStart == 1) {
            new Handler().postDelayed(() -> mCameraView.start(), 50);
        }
    }

    @Override
    protected void onPause() {
        // The camera is stopped and hidden here, and onResume restarts it if it is not open.
        if (mCameraView != null) {
            mCameraView.stop();
            mCameraView.setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeFlashLight();
        clearHandler();
        if (rotateSensor != null) rotateSensor.unregisterSensor();
        if (sensorUtil != null) sensorUtil.unregisterSensor();
    }

    /**
     * Does nothing unless the camera is open. It toggles only between flash modes 2 and 0 and
     * keeps the icon in step; any other mode is left unchanged.
     */
    private void switchFlashLight() {
        if (mCameraView != null && mCameraView.isOpenCamera()) {
            try {
                // A NullPointerException from the camera view is turned into a toast instead of a
                // crash.
                if (mCameraView.getFlash() == 2) {
                    mCameraView.setFlash(0);
                    mIvCameraFlash.setImageResource(R.mipmap.camera_flash_off);
                } else if (mCameraView.getFlash() == 0) {
                    mCameraView.setFlash(2);
                    MobclickAgent.onEvent(getApplicationContext(), "ac_scanCamera_openFlash");
                    mIvCameraFlash.setImageResource(R.mipmap.camera_flash_on);
                }
            } catch (NullPointerException e) {
                ToastUtils.showShort(R.string.fail_camera_flash_off_or_on);
            }
        }
    }

    /**
     * Safe to call repeatedly: it acts only while the camera is open and just sets mode 0 and the
     * off icon.
     */
    private void closeFlashLight() {
        if (mCameraView != null && mCameraView.isOpenCamera()) {
            try {
                mCameraView.setFlash(0);
                mIvCameraFlash.setImageResource(R.mipmap.camera_flash_off);
            } catch (RuntimeException e) {
                ToastUtils.showShort(R.string.fail_camera_flash_off);
            }
        }
    }

    /**
     * Lazily creates one HandlerThread and reuses it. After clearHandler nulls the field, the next
     * call creates a fresh thread.
     */
    private Handler getBackgroundHandler() {
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    /**
     * 清理掉mBackgroundHandler
     */
    @SuppressLint("ObsoleteSdkInt")
    private void clearHandler() {
        if (mBackgroundHandler != null) {
            // On API 18 and later quitSafely lets messages that are already due finish, such as a
            // pending save. Older versions use quit, which drops pending work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBackgroundHandler.getLooper().quitSafely();
            } else {
                mBackgroundHandler.getLooper().quit();
            }
            mBackgroundHandler = null;
        }
    }

    private void takePhoto2() {
        mCameraView.setEnabled(false);
        if (CameraUtils.hasCamera(CameraActivity.this)) {
            if (!mCameraView.isOpenCamera()) {
                ToastUtils.showShort(R.string.check_camera);
                return;
            }
            mCameraView.takePicture();
        } else {
            ToastUtils.showShort(R.string.no_has_camera);
        }
    }

    /**
     * 拍照
     */
    private void takePictureOneShotPreview() {
        // Each failure path below dismisses the progress and re-enables the shutter, because no
        // picture callback will follow to do it.
        mCameraView.setEnabled(false);
        if (CameraUtils.hasCamera(CameraActivity.this)) {
            // A device can have a camera whose preview is not open yet, for example just after
            // resume; the user gets a hint instead of a capture.
            if (!mCameraView.isOpenCamera()) {
                ToastUtils.showShort(R.string.check_camera);
                ProgressUtils.INSTANCE.dismiss();
                mIvCameraTake.setEnabled(true);
                return;
            }
            mCameraView.takePictureOneShotPreview();
        } else {
            ToastUtils.showShort(R.string.no_has_camera);
            ProgressUtils.INSTANCE.dismiss();
            mIvCameraTake.setEnabled(true);
        }
    }

    /**
     * Save picture file, compress it and open the crop page
     *
     * @param jpegData data stream
     */
    private void savePicture(byte[] jpegData) {
        getBackgroundHandler().post(() -> {
            FileOutputStream os = null;
            try {
                String jpgsFileName = ImageUtils.getJPGSFileName();
                File file = new File(jpgsFileName);
                os = new FileOutputStream(file);
                os.write(jpegData);

                // 使用Luban压缩图片
                Flowable.just(jpgsFileName)
                        .observeOn(Schedulers.io())
                        .map(s -> {
                            File file1 = new File(s);
                            List<File> files = Luban.with(CameraActivity.this)
                                    .load(s)
                                    .ignoreBy(800)
                                    .get();
                            if (file1.exists()) {
                                file1.delete();
                            }
                            return files.get(0);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(file12 -> {
                            ProgressUtils.INSTANCE.dismiss();

                            if (mCameraView != null && mCameraView.isOpenCamera()) {
                                mCameraView.unload();
                            }
                            Bitmap bitmap = BitmapFactory.decodeFile(file12.getPath());
                            ImageUtils.saveToJPEGFile(jpgsFileName, false, bitmap);

                            ImageCrop2Activity.Companion.gotoActivity(CameraActivity.this, jpgsFileName, getIntent().getStringExtra("PRINT_TYPE"));
                        })
                        .subscribe();
            } catch (IOException e) {
                if (!CameraActivity.this.isFinishing())
                    CameraActivity.this.finish();
            } finally {
                if (null != os) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 预览帧转换为图片，旋转后保存并进入裁剪页面
     *
     * @param data 预览帧数据
     */
    public void savePictureOneShotPreview(byte[] data, CameraView cameraView) {
        // Runs off the main thread so decoding, rotating and writing the JPEG do not block the UI.
        // Only the final navigation hops back to the main thread.
        getBackgroundHandler().post(() -> {
            try {
                // The frame bytes carry no dimensions, so the current preview size is needed to
                // decode them.
                Size size = cameraView.getPreviewSize();
                Bitmap bitmap = ImageUtils.getBitmapFromByte(data, size.getWidth(), size.getHeight());
                // A frame that cannot be decoded ends the screen instead of opening the crop
                // screen with no file.
                if (bitmap == null) {
                    if (!CameraActivity.this.isFinishing())
                        CameraActivity.this.finish();
                    return;
                }
                String jpgsFileName = ImageUtils.getJPGSFileName();
                // The frame is rotated by 90 degrees before saving, and it is this rotated bitmap
                // that the crop screen receives.
                ImageUtils.saveToJPEGFile(jpgsFileName, false, ImageUtils.rotaingImageView(90, bitmap));
                if (!CameraActivity.this.isFinishing())
                    CameraActivity.this.runOnUiThread(() -> {
                        // Camera unload and navigation touch views, so they run on the UI thread,
                        // and only while the activity is not finishing.
                        if (mCameraView != null && mCameraView.isOpenCamera()) {
                            mCameraView.unload();
                        }
                        ProgressUtils.INSTANCE.dismiss();
                        ImageCrop2Activity.Companion.gotoActivity(CameraActivity.this, jpgsFileName, getIntent().getStringExtra("PRINT_TYPE"));

                    });
            } catch (RuntimeException e) {
                // Any runtime failure while decoding or saving closes the screen rather than
                // leaving the progress dialog showing.
                if (!CameraActivity.this.isFinishing())
                    CameraActivity.this.finish();
            }
        });
    }

    private void takePhoto() {}

    /**
     * 监听手机旋转
     */
    private class RotateSensor extends OrientationEventListener {
        /**
         * The last snapped angle (0, 90, 180 or 270). It is the start value of the next button
         * animation and decides whether the shutter is enabled.
         */
        protected int curAngle = 0;
        private ArrayList<View> views = new ArrayList<>();

        /**
         * The list is shared by reference, so the views added to it later by startAnim are the
         * ones that get rotated.
         */
        public RotateSensor(Context context, ArrayList<View> views) {
            super(context);
            this.views = views;
            if (canDetectOrientation()) {
                enable();
            } else {
                disable();
            }
        }

        @Override
        public void onOrientationChanged(int rotation) {
            // A negative value is reported when the phone lies flat and no tilt can be measured;
            // the current state is then kept.
            if (rotation < 0) {
                // 手机平放时，检测不到有效的角度
                return;
            }
            // 把手机方向转换为圆盘的方向值（实际数据为左边为：90，上边为：0，右边为：270，下边为：180）
            rotation = 360 - rotation;
            // The raw angle is inverted and mapped into bands. For example, raw 80 becomes 280,
            // which falls in 250–290 and snaps to 270, while raw 0 becomes 360 and snaps to 0.
            // Values between the bands, such as 30, are ignored, so the state does not flicker
            // near a boundary.
            if (rotation > 350 || rotation < 20) {
                checkBundray(0);
            } else if (rotation > 70 && rotation < 110) {
                checkBundray(90);
            } else if (rotation > 160 && rotation < 200) {
                checkBundray(180);
            } else if (rotation > 250 && rotation < 290) {
                checkBundray(270);
            }
        }

        private void checkBundray(int angle) {
            // The animation reads curAngle as its start value, so it must run before curAngle is
            // updated. Otherwise every button would animate from the new angle to itself.
            if (curAngle != angle) {
                // 旋转动画
                valueRotateAnim(angle);
                curAngle = angle;
                if (curAngle == 0) {
                    mTopLayout.setVisibility(View.VISIBLE);
                    mBottomView.setVisibility(View.GONE);

                    mIvCameraTake.setEnabled(false);
                    mIvCameraTake.setAlpha(0.5f);

                    mIvCameraFlash.setEnabled(false);
                    mIvCameraFlash.setAlpha(0.5f);
                    RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                    Glide.with(getApplicationContext())
                            .load(R.drawable.camera_enable_1)
                            .apply(requestOptions)
                            .into(mTopView);
                } else {
                    mTopLayout.setVisibility(View.GONE);
                    mBottomView.setVisibility(View.VISIBLE);

                    mIvCameraTake.setEnabled(true);
                    mIvCameraTake.setAlpha(1f);

                    mIvCameraFlash.setEnabled(true);
                    mIvCameraFlash.setAlpha(1f);
                }
            }
        }

        /**
         * All buttons turn together over 300 ms from the previous snapped angle to the new one.
         */
        private void valueRotateAnim(int angle) {
            for (int i = 0; i < views.size(); i++) {
                startRotateAnim(views.get(i), 300, curAngle, angle);
            }
        }

        /**
         * 注销旋转监听器
         */
        public void unregisterSensor() {
            disable();
        }

        /**
         * 旋转动画
         */
        public void startRotateAnim(View view, long duration, int angle, float toAngle) {
            // Animates the view's rotation property directly. Going from 0 to 270 therefore spins
            // three quarters clockwise rather than a quarter back.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", angle, toAngle);
            animator.setDuration(duration);
            animator.start();
        }
    }

    /**
     * Called with the result of the request made in onCreate. Setup proceeds only if every
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isAllGranted = true;
        // A denial the system will no longer prompt for (no rationale) shows a single toast
        // telling the user to enable permissions by hand. isToast limits it to one toast per
        // result.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    if (isToast) {
                        Toast.makeText(this, "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
                        isToast = false;
                    }
                }
            }
        }
        isToast = true;
        // With all permissions granted, init builds the views and the camera is started here,
        // because the onResume that already ran saw a null camera view. An empty permissions array
        // also lands here.
        if (isAllGranted) {
            Log.d("onRequestPermission", "onRequestPermissionsResult: 允许所有权限");
            init();
            if (mCameraView != null && !mCameraView.isOpenCamera()) {
                mCameraView.start();
            }
        } else {
            Log.d("onRequestPermission", "onRequestPermissionsResult: 有权限不允许");
            //权限被拒绝
            finish();
        }
    }
}
