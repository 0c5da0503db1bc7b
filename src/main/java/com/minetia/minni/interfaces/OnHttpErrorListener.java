/*
 * Callbacks for HTTP failures: a server error code and message, or a connection exception.
 */
package com.minetia.minni.interfaces;

public interface OnHttpErrorListener {
    void onServerError(String code,String msg);
    void onConnectError(Throwable e);
}
