// Stand-in for the Sina Weibo SDK 4.x callback com.sina.weibo.sdk.auth.WbAuthListener (SDK 4.x not
// served).
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void onFailure(WbConnectErrorMessage errorMessage);

    void cancel();
}
