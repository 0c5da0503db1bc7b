/*
 * Generic server response envelope: an integer success flag, where 1 means success, plus error
 * code, message, typed data and a server timestamp.
 */
package com.minetia.core.http;

import com.google.gson.Gson;

public class BasicResponse<T> implements IResponseBean {

    public static final int SUCCESS = 1;

    private int success;
    private String errorCode;
    private String errorMessage;
    private T data;
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public T getData() {
        return data;
    }

    @Override
    public boolean isSuccess() {
        // Any value other than 1 counts as failure, including the default 0.
        return success == SUCCESS;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Serializes the whole object, data included, to JSON with a new Gson instance on each
        // call.
        return new Gson().toJson(this);
    }
}
