/*
 * Read-only pair of a user name and an integer status.
 */
package com.minetia.commom.membership;

public class Social {
	private String userName;
	private int status;

	public String getUserName() {
		return userName;
	}

	public int getStatus() {
		return status;
	}
}
