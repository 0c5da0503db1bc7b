/*
 * Common view of a response: success check, error code and message, and a settable error code.
 */
package com.minetia.core.http;

public interface IResponseBean {

    boolean isSuccess();

    String getErrorCode();

    String getErrorMessage();

    void setErrorCode(String errorCode);
}
