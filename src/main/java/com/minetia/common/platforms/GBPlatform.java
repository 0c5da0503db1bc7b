/*
 * Abstract base for a social or account login platform, keeping its settings (app key, secret,
 * redirect, server and sync URLs, timeouts, language) and the current user. User fields and the
 * login token are persisted through PreferencesWrapper under keys prefixed with the concrete
 * subclass's simple name, so each subclass keeps its own stored values. getUserInfo loads from
 * preferences only while no user is held, save writes the held user back, and logout overwrites
 * both the user and the token. Subclasses implement login, registration and friend or follow
 * requests and report results through GBUserActionHandler, usually via the listenOn helpers that
 * skip a null handler. A context must be set before any token or user access, because each of
 * those calls context.getApplicationContext().
 */
package com.minetia.common.platforms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.minetia.common.platforms.utils.PreferencesWrapper;
import com.minetia.core.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 平台基类
 */
public abstract class GBPlatform {
	/**
	 * Static, so every instance of every subclass shares this one worker thread, and tasks
	 * submitted to it run one at a time in submission order.
	 */
	protected static final Executor workExecutor = Executors
			.newSingleThreadExecutor();

	/**
	 * Not final, so any subclass can reassign this value for all platforms at once.
	 */
	protected static String USER_HAVE_NO_AVATER_URL = "USER_HAVE_NO_AVATER_URL";

	protected Context context;
	private Activity activity;
	private String strRedirectURL;
	private int nRequestTime;
	/**
	 * Starts at 30 from the constructor. setRequestTimeout only accepts positive values, while
	 * setnRequestTimeOut stores anything.
	 */
	private int nRequestTimeOut;
	private GBUserInfo userInfo;
	private String strServerURL;

	// 服务器同步Friend List的URL
	private String strSyncURL;
	private String strAppKey;
	private String strAppSecret;
	private String appId;
	/**
	 * False by default; only the two accessors below touch it.
	 */
	private boolean saveAccessToken;

	/**
	 * These follow lists start as null, unlike arrFriendList, until a subclass sets them.
	 */
	private List<GBUserInfo> arrFollowsList;
	private List<GBUserInfo> arrFollowedList;

	/**
	 * Created empty in the constructor. setFriendList may replace it with any list, including
	 * null, after which addFriendList throws a NullPointerException.
	 */
	protected List<GBUserInfo> arrFriendList;
	private String strLanguageType;

	/**
	 * The int values are what gets persisted for the user's platform type, and GetObject maps a
	 * stored int back to a constant.
	 */
	public enum PLATFORM_TYPE {
		EN_UNKNOW_PLATFORM(0), EN_MEMEBERSHIP_PLATFORM(1), EN_FACEBOOK_PLATFORM(
				2),
		EN_LINKIN_PLATFORM(4), EN_INSTAGRAM_PLATFORM(8), EN_TWITTER_PLATFORM(
				16),
		EN_GOOGLEPLUS_PLATFORM(64), EN_SINAEB_PLATFORM(128), EN_WECHAT_PLATFORM(
				256), EN_BEANGO_PLATFORM(300);

		int nValues;

		private PLATFORM_TYPE(int x) {
			nValues = x;
		}

		public int GetValues() {
			return nValues;
		}

		public boolean Compare(int x) {
			return nValues == x;
		}

		/**
		 * Linear scan for an exact match: GetObject(16) returns EN_TWITTER_PLATFORM, while
		 * GetObject(3), or any int not listed, returns EN_UNKNOW_PLATFORM.
		 */
		public static PLATFORM_TYPE GetObject(int nvalue) {
			PLATFORM_TYPE[] arr = values();
			for (int i = 0; i < arr.length; i++) {
				if (arr[i].Compare(nvalue))
					return arr[i];
			}
			return EN_UNKNOW_PLATFORM;
		}

	}

	/**
	 * Only five types get a name; GOOGLEPLUS, SINAEB, WECHAT, BEANGO and UNKNOW all fall to
	 * "unKnow". A null from getPlatformType would make the switch throw a NullPointerException.
	 */
	public String getPlatfromTypeStr() {
		PLATFORM_TYPE type = getPlatformType();
		String types;
		switch (type) {
		case EN_MEMEBERSHIP_PLATFORM:
			types = "membership";
			break;
		case EN_FACEBOOK_PLATFORM:
			types = "facebook";
			break;
		case EN_INSTAGRAM_PLATFORM:
			types = "instagram";
			break;
		case EN_TWITTER_PLATFORM:
			types = "twitter";
			break;
		case EN_LINKIN_PLATFORM:
			types = "linkin";
			break;
		default:
			types = "unKnow";
		}
		return types;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 保存用户数据
	 */
	private void saveUserInfoImp(GBUserInfo userInfo) {
		logs("Local Save UserInfo:" + this.userInfo);
		PreferencesWrapper preferencesWrapper = PreferencesWrapper
				.getInstanse(context.getApplicationContext());
		preferencesWrapper.setPreferenceStringValue(getUserIdKey(),
				userInfo.getUserId());
		preferencesWrapper.setPreferenceStringValue(getThirdPartIdKey(),
				userInfo.getThirdPartId());
		preferencesWrapper.setPreferenceStringValue(getUserNameKey(),
				userInfo.getUserName());
		preferencesWrapper.setPreferenceStringValue(getNickNameKey(),
				userInfo.getNickName());
		preferencesWrapper.setPreferenceStringValue(getFullNameKey(),
				userInfo.getStrFullName());
		preferencesWrapper.setPreferenceStringValue(getAvatarURLKey(),
				userInfo.getAvatarURL());
		preferencesWrapper.setPreferenceStringValue(getEmailKey(),
				userInfo.getEmail());
		preferencesWrapper.setPreferenceStringValue(getMobileKey(),
				userInfo.getMobile());
		preferencesWrapper.setPreferenceStringValue(getWebSiteKey(),
				userInfo.getWebsite());
		preferencesWrapper
				.setPreferenceStringValue(getBioKey(), userInfo.getBio());
		preferencesWrapper.setPreferenceStringValue(getSexKey(),
				userInfo.getGender());
		preferencesWrapper.setPreferenceIntValue(getPlatformTypeKey(),
				userInfo.getEnPlatFormType().GetValues());
	}

	/**
	 * Saves the held field, so calling save while userInfo is still null ends in a
	 * NullPointerException inside saveUserInfoImp.
	 */
	private void saveUserInfo() {
		saveUserInfoImp(userInfo);
	}

	/**
	 * Fills the existing userInfo in place, or a new one if there is none. The full name saved by
	 * saveUserInfoImp is read back here as well.
	 */
	private void readUserInfoImp() {
		PreferencesWrapper preferencesWrapper = PreferencesWrapper
				.getInstanse(context.getApplicationContext());
		if (userInfo == null)
			userInfo = new GBUserInfo();

		userInfo.setUserId(preferencesWrapper
				.getPreferenceStringValue(getUserIdKey()));

		userInfo.setThirdPartId(preferencesWrapper
				.getPreferenceStringValue(getThirdPartIdKey()));

		userInfo.setUserName(preferencesWrapper
				.getPreferenceStringValue(getUserNameKey()));

		userInfo.setNickName(preferencesWrapper
				.getPreferenceStringValue(getNickNameKey()));

		userInfo.setStrFullName(preferencesWrapper
				.getPreferenceStringValue(getFullNameKey()));

		userInfo.setAvatarURL(preferencesWrapper
				.getPreferenceStringValue(getAvatarURLKey()));
		userInfo.setEmail(preferencesWrapper
				.getPreferenceStringValue(getEmailKey()));

		userInfo.setMobile(preferencesWrapper
				.getPreferenceStringValue(getMobileKey()));

		userInfo.setWebsite(preferencesWrapper
				.getPreferenceStringValue(getWebSiteKey()));

		userInfo.setBio(preferencesWrapper.getPreferenceStringValue(getBioKey()));

		userInfo.setGender(preferencesWrapper
				.getPreferenceStringValue(getSexKey()));

		userInfo.setEnPlatFormType(PLATFORM_TYPE.GetObject(preferencesWrapper
				.getPreferenceIntValue(getPlatformTypeKey())));
		logs("本地读取用户数据一次:" + userInfo);
		// Here the argument is the same object as this.userInfo, so the unknown-type fallback in
		// setUserInfo copies the type onto itself and a stored unknown type stays unknown.
		setUserInfo(userInfo);
	}

	private void readUserInfo() {
		readUserInfoImp();
	}

	// http to https
	public static String changeHttp(String url) {
		String httpUrl = "";
		if (!url.startsWith("https")) {
			if (url.startsWith("http")) {
				httpUrl = "https" + url.substring(4);
			}
		} else {
			httpUrl = url;
		}

		return httpUrl;
	}

	/**
	 * 外部调用接口，保存用户数据
	 */
	public void save() {
		saveUserInfo();
	}

	/**
	 * 外部调用接口，读取用户数据
	 */
	protected void read() {
		readUserInfo();
	}

	/**
	 * Only sets defaults and the context. No stored data is read until getUserInfo or getToken
	 * runs, so context may be supplied later through setContext.
	 */
	public GBPlatform(Context context) {
		this.setnRequestTimeOut(30);
		this.setnRequestTime(2);
		strLanguageType = "en_US";
		arrFriendList = new ArrayList<GBUserInfo>();

		this.context = context;
	}

	/**
	 * 设置语言类型
	 */
	public void setLanguageType(String strLanguageType) {
		this.strLanguageType = strLanguageType;
	}

	/**
	 * 获取语言类型
	 */
	public String getLanguageType() {
		return strLanguageType;
	}

	/**
	 * 获取当前服务器地址
	 */
	public String getServerURL() {
		return strServerURL;
	}

	/**
	 * 设置当前服务器地址
	 */
	public void setServerURL(String strServerURL) {
		this.strServerURL = strServerURL;
	}

	public String getStrSyncURL() {
		return strSyncURL;
	}

	public void setStrSyncURL(String strSyncURL) {
		this.strSyncURL = strSyncURL;
	}

	/**
	 * 获取当前用户的token
	 */
	public String getToken() {
		PreferencesWrapper preferencesWrapper = PreferencesWrapper
				.getInstanse(context.getApplicationContext());
		logs("Preference获取一次Token"
				+ preferencesWrapper.getPreferenceStringValue(getTokenKey(), "")
				+ "\nTokenKey:" + getTokenKey());
		return preferencesWrapper.getPreferenceStringValue(getTokenKey());
	}

	/**
	 * 设置token
	 */
	public void setToken(String token) {
		logs("Preference设置Token:" + token);
		PreferencesWrapper preferencesWrapper = PreferencesWrapper
				.getInstanse(context.getApplicationContext());
		preferencesWrapper.setPreferenceStringValue(getTokenKey(), token);
	}

	/**
	 * 获取当前用户的类型
	 */
	public abstract PLATFORM_TYPE getPlatformType();

	/**
	 * 获取用户的头像URL
	 */
	public String getUserAvatarUrl() {
		return null;
	}

	public abstract void login(GBUserActionHandler handler);

	/**
	 * 登出
	 */
	public void logout(GBUserActionHandler handler) {

		// Assigned directly rather than through setUserInfo, so the old platform type is not
		// carried over. The blank user's values then overwrite every stored profile key.
		userInfo = new GBUserInfo();// clear

		saveUserInfoImp(userInfo);

		setToken(null);

		if (handler != null) {
			// Called synchronously on the caller's thread, and always with null.
			handler.onSuccess(null);
		}
	};

	/**
	 * 是否登录
	 */
	public boolean isHaveLogin() {
		// Depends only on the stored token: null or "" means logged out, whatever userInfo holds.
		return !TextUtils.isEmpty(getToken());
	};

	/**
	 * 获取第三方用户ID
	 */
	public abstract String getThirtyId(GBUserActionHandler handler);

	/**
	 * 注册
	 */
	public abstract void regist(GBUserActionHandler handler);

	/**
	 * 通过第三方id获取朋友头像
	 */
	public abstract String getFriendAvaterUrlByThirdId(String thirtId);

	/**
	 * 获取好友列表
	 */
	public List<GBUserInfo> getFriendList() {
		// Returns the live list, so a caller's changes alter the platform's own friend list.
		return arrFriendList;
	};

	// 设置平台相关的信息
	public boolean setPlatformInfor(String strAppKey, String strAppSecret,
			String strRedirectURL) {
		// Values are stored without any check, and the method returns true in every case.
		this.setStrAppKey(strAppKey);
		this.setStrAppSecret(strAppSecret);
		this.setStrRedirectURL(strRedirectURL);
		return true;
	};

	public abstract boolean sendEmailToFriends(ArrayList<String> addrs,
			String title, String body, GBUserActionHandler handler);

	/**
	 * Outcome callbacks shared by login, logout and the list requests; the cancel callback is
	 * spelled onCannel.
	 */
	public interface GBUserActionHandler {
		public void onSuccess(Object obj);

		public void onError(String messag);

		public void onCannel();

		public void onTimeout();
	}

	/**
	 * 设置链接超时时间
	 */
	public boolean setRequestTimeout(int timeOut) {
		// Zero or negative is rejected and the old value kept: setRequestTimeout(0) returns false
		// and the timeout stays 30.
		if (timeOut <= 0)
			return false;
		this.setnRequestTimeOut(timeOut);
		return true;
	}

	/**
	 * 是否登陆
	 */
	public abstract void IsLogin(GBUserActionHandler handler);

	/**
	 * 请求粉丝列表
	 */
	public abstract void requestFollowsList(GBUserActionHandler handler);

	/**
	 * 获取粉丝列表
	 */
	public abstract List<GBUserInfo> getFollowsList();

	/**
	 * 请求followed列表
	 */
	public abstract void requestFollowedList(GBUserActionHandler handler);

	/**
	 * 获取followed列表
	 */
	public abstract List<GBUserInfo> getFollowedList();

	/**
	 * 请求朋友列表
	 */
	public abstract void requestFriendList(GBUserActionHandler handler);

	/**
	 * 获取之前保存的userinfo
	 * 
	 * @return
	 */
	public GBUserInfo getUserInfo() {
		logs("获取一次用户:" + userInfo);
		// Loads from preferences only while no user is held. After logout userInfo is a blank
		// object, so it is not re-read.
		if (this.userInfo == null) {
			read();
		}
		return this.userInfo;
	}

	/**
	 * 设置好友列表
	 * 
	 * @param frindList
	 */
	protected void setFriendList(List<GBUserInfo> frindList) {
		this.arrFriendList = frindList;
	}

	/**
	 * 添加到好友列表
	 * 
	 * @param frindList
	 */
	protected void addFriendList(List<GBUserInfo> frindList) {
		// Appends without removing duplicates, and a null argument makes addAll throw.
		this.arrFriendList.addAll(frindList);
		logs("AddFriendList,Now the friendlist is:" + arrFriendList);
	}

	/**
	 * 设置UserInfo
	 * 
	 * @param userInfo
	 */
	public void setUserInfo(GBUserInfo userInfo) {
		// 平台类型未知时沿用当前的平台类型
		if (this.userInfo != null && userInfo != null
				&& userInfo.getEnPlatFormType() == PLATFORM_TYPE.EN_UNKNOW_PLATFORM) {
			userInfo.setEnPlatFormType(this.userInfo.getEnPlatFormType());
		}

		// Passing null clears the held user, so the next getUserInfo reloads it from preferences.
		this.userInfo = userInfo;
	}

	public String getTokenKey() {
		// For a subclass named SamplePlatform this gives "SamplePlatform_token", and every
		// instance of that subclass shares it. An anonymous subclass has an empty simple name, so
		// its key is just "_token".
		String key = getClass().getSimpleName() + "_token";

		return key;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * This key and the ones below follow the same simple-name prefix pattern, so renaming a
	 * subclass makes its previously stored values unreachable.
	 */
	protected String getMobileKey() {
		String key = getClass().getSimpleName() + "_mobile";

		return key;
	}

	protected String getEmailKey() {
		String key = getClass().getSimpleName() + "_email";

		return key;
	}

	protected String getNickNameKey() {
		String key = getClass().getSimpleName() + "_nick_name";

		return key;
	}

	protected String getFullNameKey() {
		String key = getClass().getSimpleName() + "_full_name";

		return key;
	}

	protected String getUserIdKey() {
		String key = getClass().getSimpleName() + "_user_id";

		return key;
	}

	protected String getThirdPartIdKey() {
		String key = getClass().getSimpleName() + "_third_part_id";

		return key;
	}

	protected String getUserNameKey() {
		String key = getClass().getSimpleName() + "_username";

		return key;
	}

	protected String getAvatarURLKey() {
		String key = getClass().getSimpleName() + "_AvatarURL";

		return key;
	}

	protected String getWebSiteKey() {
		String key = getClass().getSimpleName() + "_WebsiteKey";

		return key;
	}

	protected String getBioKey() {
		String key = getClass().getSimpleName() + "_BioKey";

		return key;
	}

	protected String getSexKey() {
		String key = getClass().getSimpleName() + "_SexKey";

		return key;
	}

	protected String getPlatformTypeKey() {
		String key = getClass().getSimpleName() + "_PlatformKey";

		return key;
	}

	public String getStrAppKey() {
		return strAppKey;
	}

	public void setStrAppKey(String strAppKey) {
		this.strAppKey = strAppKey;
	}

	public String getStrAppSecret() {
		return strAppSecret;
	}

	public void setStrAppSecret(String strAppSecret) {
		this.strAppSecret = strAppSecret;
	}

	public int getnRequestTimeOut() {
		return nRequestTimeOut;
	}

	public void setnRequestTimeOut(int nRequestTimeOut) {
		this.nRequestTimeOut = nRequestTimeOut;
	}

	public int getnRequestTime() {
		return nRequestTime;
	}

	public void setnRequestTime(int nRequestTime) {
		this.nRequestTime = nRequestTime;
	}

	public String getStrRedirectURL() {
		return strRedirectURL;
	}

	public void setStrRedirectURL(String strRedirectURL) {
		this.strRedirectURL = strRedirectURL;
	}

	/**
	 * 获取followed列表
	 * 
	 * @return followed列表
	 */
	protected List<GBUserInfo> getArrFollowedList() {
		return arrFollowedList;
	}

	/**
	 * 设置followed列表
	 * 
	 * @param arrFollowedList
	 *            followed列表
	 */
	protected void setArrFollowedList(List<GBUserInfo> arrFollowedList) {
		this.arrFollowedList = arrFollowedList;
	}

	/**
	 * 获取follows列表
	 * 
	 * @return follows列表
	 */
	protected List<GBUserInfo> getArrFollowsList() {
		return arrFollowsList;
	}

	/**
	 * 设置follows列表
	 * 
	 * @param arrFollowsList
	 *            follows列表
	 */
	protected void setArrFollowsList(List<GBUserInfo> arrFollowsList) {
		this.arrFollowsList = arrFollowsList;
	}

	/**
	 * 授权是否保存获取的accesstoken
	 */
	public boolean isSaveAccessToken() {
		return saveAccessToken;
	}

	/**
	 * 设置是否保存获取授权的accesstoken
	 */
	public void setSaveAccessToken(boolean saveAccessToken) {
		this.saveAccessToken = saveAccessToken;
	}

	/**
	 * 该平台是否显示分享对话框
	 */
	public boolean isCanShowShareDialog() {
		return false;
	}

	public void postVideoWithDialog(Uri uri, GBUserActionHandler handler) {
	}

	public void postPhotoWithDialog(Bitmap bitmap, String caption,
			GBUserActionHandler handler) {
	}

	public void postPhoto(Bitmap bitmap, String caption,
			GBUserActionHandler handler) {
	}

	public void postVideo(Uri uri, GBUserActionHandler handler) {
	}

	public boolean postPhoto(android.net.Uri photoUri,
			android.net.Uri thumbnailUrl, String description, String caption) {
		return true;
	}

	/**
	 * 获取accesstoken
	 */
	public abstract String getAccessToken();

	/**
	 * 该activity请调onActivitResult函数
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public abstract void onActivityResult(int requestCode, int resultCode,
			Intent data);

	/**
	 * 根据class name获取当前类
	 * 
	 * @param className
	 * @return 当前类GBPlatform,NULL:没有找到这个类
	 */
	public static Class getGBPlatformClass(String className) {
		// Returns null when the class cannot be found, after printing the stack trace. It does not
		// check that the class extends GBPlatform.
		Class tempClass = null;
		try {
			tempClass = Class.forName(className);
		} catch (ClassNotFoundException CNFex) {
			CNFex.printStackTrace();
		}
		return tempClass;
	}

	/**
	 * Created lazily by the first isNetworkAvailable call and then shared by all instances.
	 */
	private static HttpUtil httpUtil;

	protected boolean isNetworkAvailable() {
		if (httpUtil == null) {
			httpUtil = new HttpUtil();
		}
		// Only a result code of 0 counts as reachable; any other code makes the method return
		// false. Subclasses can override networkCheckURL to probe another host.
		int result = httpUtil.httpGet(networkCheckURL(), 5, null);
		return result == 0;
	}

	protected String networkCheckURL() {
		return "www.google.com";
	}

	/**
	 * Empty in the base class, so log output appears only where a subclass overrides it.
	 */
	protected void logs(String logInfo) {
	}

	/**
	 * Despite the names, these helpers call the handler directly on whatever thread invokes them
	 * and do nothing when the handler is null.
	 */
	public void listenOnSuccessMainThread(GBUserActionHandler handler,
			Object obj) {
		if (handler != null) {
			handler.onSuccess(obj);
		}
	}

	public void listenOnTimeOutMainThread(GBUserActionHandler handler) {
		if (handler != null) {
			handler.onTimeout();
		}
	}

	public void listenOnErrorMainThread(GBUserActionHandler handler,
			String messag) {
		if (handler != null) {
			handler.onError(messag);
		}
	}

	public void listenOnCancelMainThread(GBUserActionHandler handler) {
		if (handler != null) {
			handler.onCannel();
		}
	}
}
