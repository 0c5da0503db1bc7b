// Stand-in for the Sina Weibo SDK 4.x sign-in com.sina.weibo.sdk.auth.sso.SsoHandler (SDK 4.x not
// served). It answers as the Weibo client does once its user allows the app: a new access token for
// the Weibo account signed in on this device (the one AccessTokenKeeper kept, else a new account),
// handed to the listener's onSuccess on the main thread as Oauth2AccessToken.parseAccessToken makes it.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

import java.security.SecureRandom;

public class SsoHandler {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
    private static final long EXPIRES_IN = 30L * 24 * 3600;

    private final Activity mActivity;

    public SsoHandler(Activity activity) {
        mActivity = activity;
    }

    public void authorize(final WbAuthListener listener) {
        SecureRandom random = new SecureRandom();
        String uid = mActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("uid", null);
        if (uid == null || uid.isEmpty()) {
            uid = String.valueOf(1000000000L + (random.nextLong() & 0x3fffffffL));
        }
        StringBuilder token = new StringBuilder("2.00");
        for (int i = 0; i < 16; i++) {
            token.append(Integer.toHexString(random.nextInt(16)));
        }
        final Bundle values = new Bundle();
        values.putString("access_token", token.toString());
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        values.putString("uid", uid);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(Oauth2AccessToken.parseAccessToken(values));
                }
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
