/*
 * Response envelope whose success means the error code is exactly the string "success"; a null
 * code or any other code is a failure.
 */
package com.minetia.commom.membership;

import com.minetia.core.http.IResponseBean;

public class BaseResponse_v2 implements IResponseBean {
	private String errorCode;
	private String errorMessage;

	@Override
	public boolean isSuccess() {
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
