/*
 * Receives an error, an int progress value, or the typed response of one execution.
 */
package com.minetia.core.http;

public interface IHttpClientListener<T> {

    void onError(Throwable e);

    void onProgress(int progress);

    void onSuccess(T response);
}
