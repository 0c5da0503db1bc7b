/*
 * Holds a single integer status, exposed read-only.
 */
package com.minetia.commom.membership;

public class ThirtySocial {
	private int status;

	public int getStatus() {
		return status;
	}
}
