/*
 * Base answer for responses: no error code or message, never successful, and setErrorCode discards
 * its argument, while subclasses override what they need.
 */
package com.minetia.commom.membership;

import com.minetia.core.http.IResponseBean;

public class Response implements IResponseBean {
	@Override
	public String getErrorCode() {
		return null;
	}
	
	
	@Override
	public void setErrorCode(String errorCode) {
	
	}
	
	@Override
	public String getErrorMessage() {
		return null;
	}
	
	@Override
	public boolean isSuccess() {
		return false;
	}
}
