/*
 * Read-only pair of a return code and its return value.
 */
package com.minetia.commom.membership;

public class ServiceResponseContent {
	private String retCode;
	private String retValue;

	public String getRetCode() {
		return retCode;
	}

	public String getRetValue() {
		return retValue;
	}
}
