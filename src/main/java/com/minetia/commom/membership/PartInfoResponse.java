/*
 * Answers status from its own errorCode and errorMessage fields in place of Response's fixed
 * answers, counting as successful only when errorCode equals "success".
 */
package com.minetia.commom.membership;

public class PartInfoResponse extends Response {
	
	private String errorCode = null;
	private String errorMessage = null;
	
	@Override
	public boolean isSuccess() {
		// A missing code counts as failure instead of throwing.
		if(errorCode == null) return false;
		return errorCode.equals("success");
	}
	
	@Override
	public String getErrorCode() {
		if(errorCode == null) return null;
		return errorCode;
	}
	
	@Override
	public String getErrorMessage() {
		if(errorMessage == null) return null;
		return errorMessage;
	}
}
