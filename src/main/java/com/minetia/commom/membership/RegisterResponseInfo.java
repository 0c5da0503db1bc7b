/*
 * Read-only registration result with user name, numeric id, nickname, password, email and token;
 * the class offers getters only.
 */
package com.minetia.commom.membership;

public class RegisterResponseInfo {
	private String userName;
	private long userId;
	private String nick;
	private String password;
	private String email;
	private String token;

	public String getUserName() {
		return userName;
	}

	public long getUserId() {
		return userId;
	}

	public String getNick() {
		return nick;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}

	public String getToken() {
		return token;
	}
}
