/*
 * Request executor contract: check whether a request can be handled, run it, and stop it.
 */
package com.minetia.core.http;

public interface IHttpClient {

    <T> void execute(RequestBean request, IHttpClientListener<T> listener);

    boolean isAvaliable(RequestBean request);

    boolean stop(RequestBean request);
}
