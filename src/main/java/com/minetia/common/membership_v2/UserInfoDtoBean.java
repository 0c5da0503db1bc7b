/*
 * Plain data holder for one membership user's account and profile fields, including login
 * credentials, the current token and a list of AuthUserDtoBean entries. Every setter except
 * setIsNeedAddFirds returns the same instance, so calls can be chained. For example, new
 * UserInfoDtoBean().setUserId(7).setNick("a") yields one object with both fields set. No method
 * checks or converts its input, and no field is filled until its setter runs.
 */
package com.minetia.common.membership_v2;

import java.util.ArrayList;

public class UserInfoDtoBean {
	/**
	 * Fields have package access, so other classes in com.minetia.common.membership_v2 can read
	 * and write them directly, without going through the accessors.
	 */
	int userId;			
	String userName;			//用户名
	String email;				//email
	String mobile;	            //手机号
	String nick;            //用户昵称
	String regApp;	            //首次注册应用
	String registDate;			//注册时间
	/**
	 * Kept as one unparsed string, so a caller gets back exactly the text that was set, brackets
	 * included.
	 */
	String apps;				//授权应用清单:例[101,102]
	String token;               //当前token
	String password;            //登入密码
	String showName;
	
	int isFirstLogin;			//是否是第一次登入

	String language;			//语言
	String avatar;				//用户头像
	/**
	 * Null until setAuthUsers is called; the getter hands back this same list object, so changes a
	 * caller makes to it show up in this bean.
	 */
	ArrayList<AuthUserDtoBean> authUsers;		//授权用户信息
	/**
	 * Like isFirstLogin and isNeedAddFirds, this int flag reads 0 until a setter runs.
	 */
	int hasPW;
	/**
	 * Held separately from the string registDate; nothing in this class keeps the two in step.
	 */
	long registerTime;
	String website;
	String bio;
	String gender;
	String frontCover; //头像墙
	
	int isNeedAddFirds;
	
	public UserInfoDtoBean setHasPW(int hasPW) {
		this.hasPW = hasPW;
		return this;
	}
	public int getHasPW() {
		return hasPW;
	}
	
	public int getUserId() {
		return userId;
	}
	public UserInfoDtoBean setUserId(int userId) {
		this.userId = userId;
		return this;
	}
	public String getUserName() {
		return userName;
	}
	public UserInfoDtoBean setUserName(String userName) {
		this.userName = userName;
		return this;
	}
	public String getEmail() {
		return email;
	}
	public UserInfoDtoBean setEmail(String email) {
		this.email = email;
		return this;
	}
	public String getMobile() {
		return mobile;
	}
	public UserInfoDtoBean setMobile(String mobile) {
		this.mobile = mobile;
		return this;
	}
	public String getNick() {
		return nick;
	}
	public UserInfoDtoBean setNick(String nick) {
		this.nick = nick;
		return this;
	}
	public String getAvatar() {
		return avatar;
	}
	public UserInfoDtoBean setAvatar(String avatar) {
		this.avatar = avatar;
		return this;
	}

	/**
	 * The accessor pair is spelled with a lowercase c while the field is frontCover, so anything
	 * deriving property names from accessors sees "frontcover".
	 */
	public String getFrontcover() {
		return frontCover;
	}
	public UserInfoDtoBean setFrontcover(String frontCover) {
		this.frontCover = frontCover;
		return this;
	}
	public ArrayList<AuthUserDtoBean> getAuthUsers() {
		return authUsers;
	}
	public UserInfoDtoBean setAuthUsers(ArrayList<AuthUserDtoBean> authUsers) {
		this.authUsers = authUsers;
		return this;
	}
	public String getRegApp() {
		return regApp;
	}
	public String getRegistDate() {
		return registDate;
	}
	public String getApps() {
		return apps;
	}
	public String getToken() {
		return token;
	}
	public String getPassword() {
		return password;
	}
	public String getShowName() {
		return showName;
	}
	public int getIsFirstLogin() {
		return isFirstLogin;
	}
	public String getLanguage() {
		return language;
	}
	public long getRegisterTime() {
		return registerTime;
	}
	public UserInfoDtoBean setRegisterTime(long registerTime) {
		this.registerTime = registerTime;
		return this;
	}
	public String getWebsite() {
		return website;
	}
	public UserInfoDtoBean setWebsite(String website) {
		this.website = website;
		return this;
	}
	public String getBio() {
		return bio;
	}
	public UserInfoDtoBean setBio(String bio) {
		this.bio = bio;
		return this;
	}
	public String getGender() {
		return gender;
	}
	public UserInfoDtoBean setGender(String gender) {
		this.gender = gender;
		return this;
	}
	public UserInfoDtoBean setRegApp(String regApp) {
		this.regApp = regApp;
		return this;
	}
	public UserInfoDtoBean setRegistDate(String registDate) {
		this.registDate = registDate;
		return this;
	}
	public UserInfoDtoBean setApps(String apps) {
		this.apps = apps;
		return this;
	}
	public UserInfoDtoBean setToken(String token) {
		this.token = token;
		return this;
	}
	public UserInfoDtoBean setPassword(String password) {
		this.password = password;
		return this;
	}
	public UserInfoDtoBean setShowName(String showName) {
		this.showName = showName;
		return this;
	}
	public UserInfoDtoBean setIsFirstLogin(int isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
		return this;
	}
	public UserInfoDtoBean setLanguage(String language) {
		this.language = language;
		return this;
	}
	public int getIsNeedAddFirds() {
		return isNeedAddFirds;
	}
	/**
	 * Returns void, unlike the other setters, so it can only end a chain of setter calls.
	 */
	public void setIsNeedAddFirds(int isNeedAddFirds) {
		this.isNeedAddFirds = isNeedAddFirds;
	}
	
	/**
	 * Prints userId through authUsers plus hasPW, with nulls shown as "null" and authUsers through
	 * the list's own toString. registerTime, website, bio, gender, frontCover and isNeedAddFirds
	 * are left out.
	 */
	@Override
	public String toString() {
		return "UserInfoDtoBean [userId=" + userId + ", userName=" + userName
				+ ", email=" + email + ", mobile=" + mobile + ", nick=" + nick
				+ ", regApp=" + regApp + ", registDate=" + registDate
				+ ", apps=" + apps + ", token=" + token + ", password="
				+ password + ", showName=" + showName + ", isFirstLogin="
				+ isFirstLogin + ", language=" + language + ", avatar="
				+ avatar + ", authUsers=" + authUsers + ", hasPw=" + hasPW
				+ "]";
	}
	
	
}
