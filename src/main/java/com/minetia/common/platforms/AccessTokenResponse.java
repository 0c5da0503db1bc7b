/*
 * Read-only holder of an access token, a refresh token and an openid.
 */
package com.minetia.common.platforms;

public class AccessTokenResponse {
	private String access_token;
	private String refresh_token;
	private String openid;

	public String getAccess_token() {
		return access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public String getOpenid() {
		return openid;
	}
}
