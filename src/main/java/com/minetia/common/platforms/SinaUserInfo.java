/*
 * Read-only user profile with a numeric id, name, large avatar and gender text.
 */
package com.minetia.common.platforms;

public class SinaUserInfo {
	private long id;
	private String name;
	private String avatar_large;
	private String gender;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatar_large() {
		return avatar_large;
	}

	public String getGender() {
		return gender;
	}
}
