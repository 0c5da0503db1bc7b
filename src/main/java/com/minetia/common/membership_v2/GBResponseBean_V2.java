/*
 * Generic response envelope carrying a typed data payload alongside an error code and message.
 * Success means the error code equals the string "success".
 */
package com.minetia.common.membership_v2;

import com.minetia.core.http.IResponseBean;

public class GBResponseBean_V2<T> implements IResponseBean {
    private String errorCode;
    private String errorMessage;
    private T data;

    public T getData() {
        return data;
    }

    @Override
    public boolean isSuccess() {
        // Calling equals on the constant means a null code gives false instead of throwing.
        return "success".equals(errorCode);
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
