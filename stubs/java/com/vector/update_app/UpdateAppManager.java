// Stand-in for update_app (com.vector.update_app): asks the update URL (through the app's
// HttpManager, GET or POST with the given params), lets the caller parse the answer, and shows
// the update dialog that downloads and installs the new APK.
package com.vector.update_app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;

import java.util.HashMap;
import java.util.Map;

public class UpdateAppManager {
    private final Activity activity;
    private final HttpManager httpManager;
    private final String updateUrl;
    private final boolean post;
    private final Map<String, String> params;
    private final int topPic;
    private final int themeColor;
    private final ExceptionHandler exceptionHandler;
    private final IUpdateDialogFragmentListener dialogListener;
    private UpdateAppBean updateApp;

    private UpdateAppManager(Builder builder) {
        this.activity = builder.activity;
        this.httpManager = builder.httpManager;
        this.updateUrl = builder.updateUrl;
        this.post = builder.post;
        this.params = builder.params;
        this.topPic = builder.topPic;
        this.themeColor = builder.themeColor;
        this.exceptionHandler = builder.exceptionHandler;
        this.dialogListener = builder.dialogListener;
    }

    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private boolean post = false;
        private Map<String, String> params = new HashMap<>();
        private int topPic = 0;
        private int themeColor = 0;
        private ExceptionHandler exceptionHandler;
        private IUpdateDialogFragmentListener dialogListener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder handleException(ExceptionHandler handler) {
            this.exceptionHandler = handler;
            return this;
        }

        public Builder setPost(boolean post) {
            this.post = post;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params == null ? new HashMap<String, String>() : params;
            return this;
        }

        public Builder setTopPic(int topPic) {
            this.topPic = topPic;
            return this;
        }

        public Builder setThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder setUpdateDialogFragmentListener(IUpdateDialogFragmentListener listener) {
            this.dialogListener = listener;
            return this;
        }

        public UpdateAppManager build() {
            if (activity == null || httpManager == null || updateUrl == null) {
                throw new IllegalStateException("activity, httpManager and updateUrl must be set");
            }
            return new UpdateAppManager(this);
        }
    }

    void reportException(Exception e) {
        if (exceptionHandler != null) {
            exceptionHandler.onException(e);
        }
    }

    public void checkNewApp(final UpdateCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onBefore();
        HttpManager.Callback answer = new HttpManager.Callback() {
            @Override
            public void onResponse(final String result) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAfter();
                        UpdateAppBean bean;
                        try {
                            bean = callback.parseJson(result);
                        } catch (Exception e) {
                            reportException(e);
                            callback.noNewApp(String.valueOf(e.getMessage()));
                            return;
                        }
                        if (bean != null && bean.isUpdate()) {
                            updateApp = bean;
                            callback.hasNewApp(bean, UpdateAppManager.this);
                        } else {
                            callback.noNewApp("no new version");
                        }
                    }
                });
            }

            @Override
            public void onError(final String error) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAfter();
                        callback.noNewApp(error);
                    }
                });
            }
        };
        try {
            if (post) {
                httpManager.asyncPost(updateUrl, params, answer);
            } else {
                httpManager.asyncGet(updateUrl, params, answer);
            }
        } catch (Exception e) {
            reportException(e);
            callback.onAfter();
            callback.noNewApp(String.valueOf(e.getMessage()));
        }
    }

    /** Shows the update dialog for the version found by checkNewApp. */
    public void showDialogFragment() {
        if (updateApp == null || !(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        UpdateDialogFragment dialog = new UpdateDialogFragment();
        dialog.setup(this, updateApp, topPic, themeColor, dialogListener);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(dialog, "update_app_dialog").commitAllowingStateLoss();
    }

    HttpManager getHttpManager() {
        return httpManager;
    }
}
