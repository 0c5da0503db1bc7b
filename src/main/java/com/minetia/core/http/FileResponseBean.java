/*
 * Response whose success is set explicitly by the caller instead of being derived from content; it
 * never carries an error message.
 */
package com.minetia.core.http;

public class FileResponseBean implements IResponseBean {

    private boolean success;
    private String errorCode;

    public FileResponseBean() {
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public boolean isSuccess() {
        // False until setSuccess(true) is called.
        return success;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
