/*
 * User profile with openid, nickname, an integer sex code and an avatar URL; only the avatar URL
 * can be changed after filling.
 */
package com.minetia.common.platforms;

public class WeChatUserInfo {
	private String openid;
	private String nickname;
	private int sex;
	private String headimgurl;

	public String getOpenid() {
		return openid;
	}

	public String getNickname() {
		return nickname;
	}

	public int getSex() {
		return sex;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}
}
