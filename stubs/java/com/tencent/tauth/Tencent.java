// Stand-in for the QQ SDK (com.tencent.tauth): plain sign-in stand-in. There is no QQ app here, so
// login reports a cancel to the listener, unless a test has put the QQ answer in loginResult
// (a JSONObject with openid, access_token, expires_in, expires_time), which is then delivered.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

public class Tencent {
    /** Test hook: the answer the next logins complete with; null means the user cancels. */
    public static volatile JSONObject loginResult = null;

    private static Tencent instance;

    private final QQToken qqToken;

    private Tencent(String appId) {
        this.qqToken = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null || !appId.equals(instance.qqToken.getAppId())) {
            instance = new Tencent(appId);
        }
        return instance;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject result = loginResult;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    listener.onComplete(result);
                } else {
                    listener.onCancel();
                }
            }
        });
        return 0;
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    /** Login answers never come back through activity results here. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // Always false without calling the listener, unlike the QQ SDK, where the app passes its
        // activity result here and the SDK hands the login answer to the listener and returns
        // true.
        return false;
    }
}
