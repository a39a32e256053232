// Stand-in for the QQ SDK (com.tencent.connect): plain stand-in for the QQ profile request. It
// reports an error, unless a test has put a profile (JSONObject) in userInfoResult, which is
// delivered (as a copy) for a signed-in token.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    /** Test hook: the profile getUserInfo returns; null means QQ cannot be reached. */
    public static volatile JSONObject userInfoResult = null;

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject profile = userInfoResult;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile == null || token == null || token.getAccessToken() == null) {
                    listener.onError(new UiError(-1, "QQ is not available", null));
                    return;
                }
                try {
                    listener.onComplete(new JSONObject(profile.toString()));
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
    }
}
