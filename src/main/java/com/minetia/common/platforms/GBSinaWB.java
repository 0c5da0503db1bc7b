/*
 * Signs a user in through the Weibo SDK's SSO flow and turns the returned token into a GBUserInfo.
 * login starts authorization with a SelfWbAuthListener that wraps the caller's handler, and the
 * host activity must pass its results to onActivityResult so the SDK can finish the flow. On a
 * valid token the token is stored, a background thread fetches the user's profile over HTTP and
 * maps it into GBUserInfo, and the result is saved through the base class and reported to the
 * handler.
 */
package com.minetia.common.platforms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.minetia.core.http.HttpUtil;
import com.google.gson.Gson;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class GBSinaWB extends GBPlatform {
	private SsoHandler mSsoHandler;
	
	private SinaUserInfo mSinaUserInfo;
	
	public GBSinaWB(Context context) {
		super(context);
		// The context is cast to Activity, so building this with any other kind of Context throws
		// ClassCastException.
		mSsoHandler = new SsoHandler((Activity) context);
	}
	
	@Override
	public PLATFORM_TYPE getPlatformType() {
		return PLATFORM_TYPE.EN_SINAEB_PLATFORM;
	}

	@Override
	public void regist(GBUserActionHandler handler) {

	}

	@Override
	public void login(GBUserActionHandler handler) {
		// Nothing reaches the handler here; the result arrives later in SelfWbAuthListener, once
		// onActivityResult passes the SDK's activity result back.
		mSsoHandler.authorize(new SelfWbAuthListener(handler));
	}

	@Override
	public void IsLogin(GBUserActionHandler handler) {

	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mSsoHandler != null){
			// Hands the activity result to the SDK, which then calls onSuccess, onFailure or
			// cancel on the listener given to authorize.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public String getAccessToken() {
		return getToken();
	}

	@Override
	public String getThirtyId(GBUserActionHandler handler) {
		return null;
	}

	@Override
	public List<GBUserInfo> getFollowedList() {
		return null;
	}

	@Override
	public List<GBUserInfo> getFollowsList() {
		return null;
	}

	@Override
	public void requestFriendList(GBUserActionHandler handler) {

	}

	@Override
	public String getFriendAvaterUrlByThirdId(String id) {
		return null;
	}

	@Override
	public void requestFollowedList(GBUserActionHandler handler) {

	}

	@Override
	public void requestFollowsList(GBUserActionHandler handler) {

	}

	@Override
	public boolean sendEmailToFriends(ArrayList<String> friendList,
			String subject, String content, GBUserActionHandler handler) {
		return false;
	}
	
	/**
	 * Adapts the SDK's auth callbacks to a GBUserActionHandler; a null handler is allowed, because
	 * every callback checks it before use.
	 */
	private class SelfWbAuthListener implements WbAuthListener{
		private GBUserActionHandler mListener;
		public SelfWbAuthListener(GBUserActionHandler listener){
			mListener = listener;
		}
		@Override
		public void onSuccess(final Oauth2AccessToken token) {
			// An invalid session skips the profile request and reports "Authorization failed!"
			// instead.
			if (token.isSessionValid()) {
				//保存用户授权信息
				setToken(token.getToken());
        	    // The token is kept in two places: in the base class, where getAccessToken reads
        	    // it, and in the SDK's AccessTokenKeeper.
        	    AccessTokenKeeper.writeAccessToken(context, token);
        	    // The profile request is blocking HTTP, so it runs on a new thread, and every
        	    // handler callback in it is invoked on that thread, not the UI thread.
        	    new Thread(new Runnable() {
					public void run() {
						String userInfoUrl = "https://api.weibo.com/2/users/show.json?access_token="
	        	                   + token.getToken() + "&uid=" + token.getUid();
						//请求获取 微博用户相关信息
	           		 HttpUtil httpUtil = new HttpUtil();
	           		 // A return of 0 counts as success; any other value goes to the error branch.
	           		 if(httpUtil.httpGet(userInfoUrl, 10, null) == 0){
	           			// With no listener, the profile is neither parsed nor saved, even though
	           			// the request succeeded.
	           			if(mListener != null){
		           			 Gson gson = new Gson();
		           			 mSinaUserInfo =  gson.fromJson(httpUtil.getResponseStr(), SinaUserInfo.class); 
		           			 
		           			 GBUserInfo newInfo = new GBUserInfo();
		           			 newInfo.setUserName(mSinaUserInfo.getName());
		           			 newInfo.setUserId(String.valueOf(mSinaUserInfo.getId()));
		           			 newInfo.setAvatarURL(mSinaUserInfo.getAvatar_large());
		           			 newInfo.setEnPlatFormType(GBPlatform.PLATFORM_TYPE.EN_SINAEB_PLATFORM);
		           			 // Only "m" and "f" are mapped; any other or empty value leaves gender
		           			 // null.
		           			 if (!TextUtils.isEmpty(mSinaUserInfo.getGender())) {
		           				if (mSinaUserInfo.getGender().equals("m")) {
		           					newInfo.setGender("male");
		           				} else if (mSinaUserInfo.getGender().equals("f")) {
		           					newInfo.setGender("female");
		           				}
		           			}
		           			// The profile is set before save() and before onSuccess, so both
		           			// already see the new user info.
		           			setUserInfo(newInfo);
		           			 
		           			//保存用户授权信息
				        	save();
		           			 
			           		mListener.onSuccess(newInfo);
	           			}
	           		 }
	           		 else{
	           			// HttpUtil records the failure's exception; a TimeoutException becomes
	           			// onTimeout, and any other failure becomes a generic connection error.
	           			if(httpUtil.getE() instanceof TimeoutException){
	           				if(mListener != null){
	           					mListener.onTimeout();
	           				}
	           			}
	           			else{
	           				if(mListener != null){
	           					mListener.onError("Cannot connect server!");
	           				}
	           			}
	           		 }
				  }
        	    	}).start();
			} else {
				if(mListener != null){
					mListener.onError("Authorization failed!");
				}
			}
		}
		@Override
		public void onFailure(WbConnectErrorMessage arg0) {
			if(mListener != null){
				mListener.onError("Authorization failed!");
			}
		}
		@Override
		public void cancel() {
			if(mListener != null){
				mListener.onCannel();
			}
		}	
	}
}
