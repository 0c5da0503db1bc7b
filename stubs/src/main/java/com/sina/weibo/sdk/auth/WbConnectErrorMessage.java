// Stand-in for the Sina Weibo SDK 4.x class com.sina.weibo.sdk.auth.WbConnectErrorMessage (SDK 4.x
// not served): the error an authorization ends with.
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
    private String errorMessage;
    private String errorCode;

    public WbConnectErrorMessage(String errorMessage, String errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
