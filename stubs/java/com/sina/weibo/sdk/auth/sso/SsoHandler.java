// Stand-in for the Weibo SDK (com.sina.weibo.sdk.auth.sso): plain sign-in stand-in. There is no
// Weibo app here, so authorize reports a cancel, unless a test has put a token in authorizeResult,
// which is then delivered.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

public class SsoHandler {
    /** Test hook: the token the next sign-ins succeed with; null means the user cancels. */
    public static volatile Oauth2AccessToken authorizeResult = null;

    public SsoHandler(Activity activity) {
    }

    public void authorize(final WbAuthListener listener) {
        final Oauth2AccessToken token = authorizeResult;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token != null) {
                    listener.onSuccess(token);
                } else {
                    listener.cancel();
                }
            }
        });
    }

    /** Sign-in answers never come back through activity results here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
