// Stand-in for the Sina Weibo SDK 4.x token com.sina.weibo.sdk.auth.Oauth2AccessToken (SDK 4.x not
// served). Only the members the app calls. The stand-in sign-in never issues a token.
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {
    private String token;
    private String uid;
    private long expiresTime;

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    long getExpiresTime() {
        return expiresTime;
    }
}
