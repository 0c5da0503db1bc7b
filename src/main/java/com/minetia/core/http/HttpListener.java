/*
 * Callbacks for each stage of a request: before sending, success, error response, timeout, other
 * exception, and connection error with an int code.
 */
package com.minetia.core.http;

public interface HttpListener<T extends IResponseBean> {

    void onDoBeforeRequest(RequestBean request);

    void onSuccess(RequestBean request, T response);

    void onError(RequestBean request, T response);

    void onTimeOut(RequestBean request, Exception e);

    void onException(RequestBean request, Exception e);

    void onConnectError(RequestBean request, int code);
}
