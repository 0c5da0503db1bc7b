// Stand-in for the Sina Weibo SDK 4.x sign-in com.sina.weibo.sdk.auth.sso.SsoHandler (SDK 4.x not
// served). Weibo sign-in cannot be reached here and no Weibo app is installed, so authorize ends
// the way the SDK does then: the listener's onFailure, on the main thread. No token is made.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
    public SsoHandler(Activity activity) {
    }

    public void authorize(final WbAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(new WbConnectErrorMessage("Weibo client is not installed and the authorization service cannot be reached", "not_installed"));
                }
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
