/*
 * Holds one user's profile for any login platform, as a serializable set of fields with getters
 * and setters. from(UserInfoDtoBean) builds it from a membership DTO and tags it with the
 * membership platform. to(Class) and from(bridge) copy a fixed set of fields into and out of any
 * class that implements GBUserinfoBridge, so other model types can convert without depending on
 * this class. A new instance starts with platform EN_UNKNOW_PLATFORM and user id "-1", and
 * toString masks the password and access token.
 */
package com.minetia.common.platforms;

import com.minetia.common.membership_v2.AuthUserDtoBean;
import com.minetia.common.membership_v2.UserInfoDtoBean;
import com.minetia.common.platforms.GBPlatform.PLATFORM_TYPE;

import java.io.Serializable;
import java.util.ArrayList;

public class GBUserInfo implements Serializable {
	private String strUserId;
	private String strThirdPartId;
	private String strUserName;
	private String strNickName;
	private String strFirstName;
	private String strPassword;
	private String strAvatarURL;
	private String frontCover;//背景图片
	private String strEmail;
	private String strMobile;
	private String strFullName;
	private String accessToken; //access token
	private String work;
	private String education;
	private String birthday;
	/**
	 * A list of avatar URLs kept apart from strAvatarURL; none of the from/to conversions copy it.
	 */
	private ArrayList<String> avaters;
	/**
	 * The one backing field for both getEnUserType and getEnPlatFormType.
	 */
	private PLATFORM_TYPE enPlatFormType;
	private boolean isUseOurAppFlag;
	/**
	 * A boolean password flag stored independently of the int hasPW; the bridge copies both, but
	 * from(UserInfoDtoBean) sets only hasPW.
	 */
	private boolean hasPwd;
	private String displayName;
	
    /**
     * An int flag copied from both the DTO and the bridge.
     */
    protected int isNeedAddFirds;
    private int hasPW;
    private ArrayList<AuthUserDtoBean> authUsers;
    
    public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Defaults to 0; the bridge conversions copy it, but from(UserInfoDtoBean) leaves it unset.
	 */
	private long registerTime;
	private String bio;
	private String gender;
	private String website;
	
	/**
	 * Copies the DTO's fields one by one and turns the numeric id into its decimal string, so id
	 * 42 becomes "42". registerTime, hasPwd, displayName, thirdPartId and accessToken keep their
	 * defaults, and a null bean throws NullPointerException.
	 */
	public static GBUserInfo from(UserInfoDtoBean bean) {
    	GBUserInfo info = new GBUserInfo();
		info.setUserId(Integer.toString(bean.getUserId()));
		info.setNickName(bean.getNick());
		info.setEmail(bean.getEmail());
		info.setMobile(bean.getMobile());
		info.setUserName(bean.getUserName());
		// setEnUserType writes the same field as setEnPlatFormType, so this tags the profile as a
		// membership user.
		info.setEnUserType(PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM);
		info.setWebsite(bean.getWebsite());
		info.setBio(bean.getBio());
		info.setGender(bean.getGender());
		info.setAvatarURL(bean.getAvatar());
		info.setAuthUsers(bean.getAuthUsers());
		info.setIsNeedAddFirds(bean.getIsNeedAddFirds());
		info.setHasPW(bean.getHasPW());
		info.setFrontCover(bean.getFrontcover());
		return info;
    }
    
    /**
     * The accessor pairs that to() and from(bridge) use; a new shared field needs a pair here plus
     * a line in both methods, or it is silently dropped.
     */
    public static interface GBUserinfoBridge {
    	public void gbSetUserID(String userId);
    	public String gbGetUserID();
    	
    	public void gbSetUserName(String userName);
    	public String gbGetUserName();
    	
    	public void gbSetNickName(String nickName);
    	public String gbGetNickName();
    	
    	public void gbSetAvatar(String avatarURL);
    	public String gbGetAvatar();
    	
    	public void gbSetAuthUsers(ArrayList<AuthUserDtoBean> authUsers);
    	public ArrayList<AuthUserDtoBean> gbGetAuthUsers();
    	
    	public void gbSetMobile(String mobile);
    	public String gbGetMobile();
    	
    	public void gbSetEmail(String email);
    	public String gbGetEmail();
    	
    	public void gbSetWebsite(String website);
    	public String gbGetWebsite();
    	
    	public void gbSetBio(String bio);
    	public String gbGetBio();
    	
    	public void gbSetGender(String gender);
    	public String gbGetGender();
    	
    	public void gbSetRegisterTime(long registerTime);
    	public long gbGetRegisterTime();
    	
    	public void gbSetCover(String cover);
    	public String gbGetCover();

    	public void gbSetIsNeedToAddFrds(int isNeedToAddFrds);
    	public int gbGetIsNeedToAddFrds();
    	
    	public void gbSetHasPW(int hasPW);
    	public int gbGetHasPW();
    	
    	public void gbSetHasPwd(boolean hasPwd);
    	public boolean gbGetHasPwd();
    }
 
    /**
     * Needs a class with an accessible no-arg constructor; if reflection fails with
     * InstantiationException or IllegalAccessException, the stack trace is printed and null is
     * returned instead of throwing.
     */
    public <T extends GBUserinfoBridge> T to(Class<T> clazz) {
    	T bridge = null;
    	try {
			bridge = clazz.newInstance();
			if (bridge != null) {
				bridge.gbSetUserID(getUserId());
				bridge.gbSetUserName(getUserName());
				bridge.gbSetNickName(getNickName());
				bridge.gbSetAvatar(getAvatarURL());
				bridge.gbSetCover(getFrontCover());
				bridge.gbSetEmail(getEmail());
				bridge.gbSetMobile(getMobile());
				bridge.gbSetRegisterTime(getRegisterTime());
				bridge.gbSetWebsite(getWebsite());
				bridge.gbSetBio(getBio());
				bridge.gbSetGender(getGender());
				// getAuthUsers replaces null with an empty list, so the bridge never receives null
				// here, and this object keeps the new list as a side effect.
				bridge.gbSetAuthUsers(getAuthUsers());
				bridge.gbSetIsNeedToAddFrds(getIsNeedAddFirds());
				bridge.gbSetHasPW(getHasPW());
				bridge.gbSetHasPwd(hasPwd());
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    	
    	return bridge;
    }
    
    /**
     * A null bridge yields a default instance. The platform type is not part of the bridge, so the
     * result always keeps EN_UNKNOW_PLATFORM.
     */
    public static <T extends GBUserinfoBridge> GBUserInfo from(T bridge) {
    	GBUserInfo info = new GBUserInfo();
    	if (bridge != null) {
			info.setUserId(bridge.gbGetUserID());
			info.setUserName(bridge.gbGetUserName());
			info.setNickName(bridge.gbGetNickName());
			info.setAvatarURL(bridge.gbGetAvatar());
			info.setFrontCover(bridge.gbGetCover());
			info.setEmail(bridge.gbGetEmail());
			info.setMobile(bridge.gbGetMobile());
			info.setRegisterTime(bridge.gbGetRegisterTime());
			info.setWebsite(bridge.gbGetWebsite());
			info.setBio(bridge.gbGetBio());
			info.setGender(bridge.gbGetGender());
			info.setAuthUsers(bridge.gbGetAuthUsers());
			info.setIsNeedAddFirds(bridge.gbGetIsNeedToAddFrds());
			info.setHasPW(bridge.gbGetHasPW());
			info.setHasPwd(bridge.gbGetHasPwd());
		}
    	
    	return info;
    }
    
	public GBUserInfo() {
		this.enPlatFormType = PLATFORM_TYPE.EN_UNKNOW_PLATFORM;
		// "-1" stands for "no id yet"; from(bridge) overwrites it with whatever the bridge
		// returns, including null.
		this.strUserId = "-1";
	}
	
	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public String getWork() {
		return work;
	}

	public void setWork(String work) {
		this.work = work;
	}
	
	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	
	public String getUserId() {
		return strUserId;
	}
	
	public void setUserId(String strUserId) {
		this.strUserId = strUserId;
	}	

	public String getThirdPartId() {
		return strThirdPartId;
	}

	public void setThirdPartId(String strThirdPartId) {
		this.strThirdPartId = strThirdPartId;
	}
	
	public String getUserName() {
		return strUserName;
	}

	public void setUserName(String strUserName) {
		this.strUserName = strUserName;
	}

	
	public String getNickName() {
		return strNickName;
	}

	public void setNickName(String strNickName) {
		this.strNickName = strNickName;
	}
	
	public String getPassword() {
		return strPassword;
	}

	public void setPassword(String strPassword) {
		this.strPassword = strPassword;
	}

	public String getAvatarURL() {
		return strAvatarURL;
	}

	public void setAvatarURL(String strAvatarURL) {
		this.strAvatarURL = strAvatarURL;
	}
	
	public String getFrontCover() {
		return frontCover;
	}

	public void setFrontCover(String frontCover) {
		this.frontCover = frontCover;
	}

	public String getFirstName() {
		return strFirstName;
	}

	public void setFirstName(String strFirstName) {
		this.strFirstName = strFirstName;
	}
	
	public String getEmail() {
		return strEmail;
	}

	public void setEmail(String strEmail) {
		this.strEmail = strEmail;
	}

	public String getMobile() {
		return strMobile;
	}

	public void setMobile(String strMobile) {
		this.strMobile = strMobile;
	}

	public ArrayList<String> getAvaters() {
		return avaters;
	}

	public void setAvaters(ArrayList<String> avaters) {
		this.avaters = avaters;
	}

	public PLATFORM_TYPE getEnUserType() {
		return enPlatFormType;
	}

	public void setEnUserType(PLATFORM_TYPE enUserType) {
		this.enPlatFormType = enUserType;
		// This writes the same field a second time, the one set on the line above.
		setEnPlatFormType(enUserType);
	}

	public boolean isUseOurAppFlag() {
		return isUseOurAppFlag;
	}

	public void setUseOurAppFlag(boolean isUseOurAppFlag) {
		this.isUseOurAppFlag = isUseOurAppFlag;
	}
	
	public void setHasPwd(boolean hasPwd){
		this.hasPwd = hasPwd;
	}
	public boolean hasPwd(){
		return this.hasPwd;
	}

	public long getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(long registerTime) {
		this.registerTime = registerTime;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public PLATFORM_TYPE getEnPlatFormType() {
		return enPlatFormType;
	}

	public void setEnPlatFormType(PLATFORM_TYPE enPlatFormType) {
		this.enPlatFormType = enPlatFormType;
	}
	
	public int getHasPW() {
		return this.hasPW;
	}
	
	public void  setHasPW(int hasPW) {
		this.hasPW = hasPW;
	}

	public ArrayList<AuthUserDtoBean> getAuthUsers() {
		// Lazily creates an empty list, so a caller that adds to the returned list changes this
		// object's state.
		this.authUsers = this.authUsers != null ? this.authUsers : new ArrayList<AuthUserDtoBean>();
		return this.authUsers;
	}
    
	public void setAuthUsers(ArrayList<AuthUserDtoBean> au) {
		this.authUsers = au;
	}

	@Override
	public String toString() {
		// The password and token print as "***" when set and "null" when not, but the email,
		// mobile and other fields print in full.
		return "GBUserInfo [strUserId=" + strUserId + ", strThirdPartId="
				+ strThirdPartId + ", strUserName=" + strUserName
				+ ", strNickName=" + strNickName + ", strPassword="
				+ (strPassword != null ? "***" : null) + ", strAvatarURL=" + strAvatarURL + ", strEmail="
				+ strEmail + ", strMobile=" + strMobile + ", displayName="
				+ displayName + ", strFullName=" + strFullName
				+ ", enPlatFormType=" + enPlatFormType + ", isUseOurAppFlag="
				+ isUseOurAppFlag + ", accessToken = " + (accessToken != null ? "***" : null) + "]";
	}

	public String getStrFullName() {
		return strFullName;
	}

	public void setStrFullName(String strFullName) {
		this.strFullName = strFullName;
	}

	public int getIsNeedAddFirds() {
		return isNeedAddFirds;
	}

	public void setIsNeedAddFirds(int isNeedAddFirds) {
		this.isNeedAddFirds = isNeedAddFirds;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

}
