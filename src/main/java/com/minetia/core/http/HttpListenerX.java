/*
 * Extends the request callbacks with one more success callback, onSuccessFromCache.
 */
package com.minetia.core.http;

public interface HttpListenerX<T extends IResponseBean> extends HttpListener<T> {

    void onSuccessFromCache(RequestBean request, T response);
}
