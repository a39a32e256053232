// Stand-in for update_app (com.vector.update_app): the update dialog: top picture, title, size,
// change log and an "Update" button in the theme colour; the button downloads the APK through the
// HttpManager with a progress bar, then opens the installer. A forced update has no close button.
// Its view is built in code.
package com.vector.update_app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vector.update_app.listener.IUpdateDialogFragmentListener;
import com.vector.update_app.utils.AppUpdateUtils;

import java.io.File;

public class UpdateDialogFragment extends DialogFragment {
    private UpdateAppManager manager;
    private UpdateAppBean bean;
    private int topPic;
    private int themeColor;
    private IUpdateDialogFragmentListener listener;
    private Button updateButton;
    private ProgressBar progressBar;
    private final Handler main = new Handler(Looper.getMainLooper());

    void setup(UpdateAppManager manager, UpdateAppBean bean, int topPic, int themeColor,
               IUpdateDialogFragmentListener listener) {
        this.manager = manager;
        this.bean = bean;
        this.topPic = topPic;
        this.themeColor = themeColor;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The library's dialog reads its bean from the fragment arguments, so it survives
        // recreation. This stub keeps the bean only in fields set by setup, so a recreated dialog
        // has none and closes at once.
        if (bean == null) {
            // Recreated without its data (the process was restarted): nothing to show.
            dismissAllowingStateLoss();
            return;
        }
        setCancelable(!bean.isConstraint());
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        float dp = context.getResources().getDisplayMetrics().density;
        int color = themeColor != 0 ? themeColor : Color.parseColor("#E94339");
        int pad = (int) (16 * dp);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        if (bean == null) {
            return column;
        }

        if (topPic != 0) {
            ImageView top = new ImageView(context);
            top.setImageResource(topPic);
            top.setAdjustViewBounds(true);
            top.setScaleType(ImageView.ScaleType.FIT_XY);
            column.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadii(new float[]{0, 0, 0, 0, 8 * dp, 8 * dp, 8 * dp, 8 * dp});
        body.setBackground(bg);

        TextView title = new TextView(context);
        title.setText(bean.getUpdateDefDialogTitle() != null ? bean.getUpdateDefDialogTitle()
                : "New version " + (bean.getNewVersion() == null ? "" : bean.getNewVersion()));
        title.setTextColor(Color.BLACK);
        title.setTextSize(17);
        body.addView(title);

        if (bean.getTargetSize() != null) {
            TextView size = new TextView(context);
            size.setText(bean.getTargetSize());
            size.setTextColor(Color.DKGRAY);
            size.setPadding(0, (int) (8 * dp), 0, 0);
            body.addView(size);
        }

        ScrollView logScroll = new ScrollView(context);
        TextView log = new TextView(context);
        log.setText(bean.getUpdateLog());
        log.setTextColor(Color.DKGRAY);
        log.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
        logScroll.addView(log);
        body.addView(logScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (120 * dp)));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        body.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        updateButton = new Button(context);
        updateButton.setText("Update");
        updateButton.setTextColor(Color.WHITE);
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setColor(color);
        buttonBg.setCornerRadius(4 * dp);
        updateButton.setBackground(buttonBg);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        body.addView(updateButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * dp)));
        column.addView(body);

        if (!bean.isConstraint()) {
            TextView close = new TextView(context);
            close.setText("\u00D7");
            close.setTextSize(28);
            close.setTextColor(Color.WHITE);
            close.setGravity(Gravity.CENTER);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUpdateNotifyDialogCancel(bean);
                    }
                    dismissAllowingStateLoss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (44 * dp), (int) (44 * dp));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            column.addView(close, lp);
        }
        return column;
    }

    private void download() {
        final Context context = getContext();
        if (context == null || bean.getApkFileUrl() == null || bean.getApkFileUrl().isEmpty()) {
            return;
        }
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        String url = bean.getApkFileUrl();
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.isEmpty()) {
            name = "update.apk";
        }
        updateButton.setEnabled(false);
        final Context appContext = context.getApplicationContext();
        // The library downloads through its DownloadService, which shows a notification. This stub
        // downloads straight through the HttpManager and shows progress only in the dialog's own
        // bar.
        manager.getHttpManager().download(url, new File(dir, "update").getAbsolutePath(), name, new HttpManager.FileCallback() {
            @Override
            public void onBefore() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                    }
                });
            }

            @Override
            public void onProgress(final float progress, long total) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(Math.round(progress * 100));
                    }
                });
            }

            @Override
            public void onResponse(final File file) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(100);
                        try {
                            AppUpdateUtils.installApp(appContext, file);
                        } catch (Exception e) {
                            manager.reportException(e);
                        }
                        if (!bean.isConstraint()) {
                            dismissAllowingStateLoss();
                        } else {
                            updateButton.setEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onError(final String error) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        updateButton.setEnabled(true);
                        manager.reportException(new Exception(error));
                    }
                });
            }
        });
    }
}
