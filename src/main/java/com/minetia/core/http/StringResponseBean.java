/*
 * Response that wraps raw text; success only means that text has been set.
 */
package com.minetia.core.http;

public class StringResponseBean implements IResponseBean {

    private String responseData;
    private String errorCode;

    public StringResponseBean() {
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    @Override
    public boolean isSuccess() {
        // An empty string still counts as success; only null fails.
        return responseData != null;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        // No message is kept; only the code can be set.
        return null;
    }

    @Override
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
