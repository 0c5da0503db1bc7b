/*
 * Runs WeChat OAuth login in two steps. login sends an authorization request through the IWXAPI
 * given earlier to setAPI. getWeChatInfoByCode takes the authorization code that results and
 * exchanges it for tokens, using the app id and secret from the base class. It then fetches the
 * user's profile, maps it into GBUserInfo, saves it and reports to the handler. Both HTTP requests
 * block the calling thread.
 */
package com.minetia.common.platforms;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.minetia.core.http.HttpUtil;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class GBWeChat extends GBPlatform {
	/**
	 * Stays null until setAPI is called; login then only logs an error and returns, without
	 * calling the handler.
	 */
	private IWXAPI mApi;
	private WeChatUserInfo mWeChatUserInfo;
	private AccessTokenResponse mAccessTokenInfo;
	
	public GBWeChat(Context context) {
		super(context);
	}

	@Override
	public PLATFORM_TYPE getPlatformType() {
		return null;
	}

	@Override
	public void regist(GBUserActionHandler handler) {

	}

	@Override
	public void login(GBUserActionHandler handler) {
		 if (mApi == null) {
			 	Log.e("GBWeChat", "WeChat IWXAPI is null!!!");
		        return;
		    }
		 	SendAuth.Req req = new SendAuth.Req();
	        // This scope asks for the user's profile data, which getWeChatInfoByCode reads later.
	        req.scope = "snsapi_userinfo";
	        req.state = "wechat_sdk_demo_test";
	        mApi.sendReq(req);
	}

	@Override
	public void IsLogin(GBUserActionHandler handler) {

	}
	
	/**
	 * 调用 login 前先要 setAPI;
	 * @param api
	 */
	public void setAPI(IWXAPI api) {
		this.mApi = api;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Makes two blocking GETs on the caller's thread and returns true only when both succeed. The
	 * handler is called on this same thread; with a null handler the profile is parsed but not
	 * mapped or saved, yet true is still returned.
	 */
	public boolean getWeChatInfoByCode(String code, final GBUserActionHandler handler) {
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + getAppId() + "&secret=" 
				+ getStrAppSecret() + "&code=" + code 
				+ "&grant_type=authorization_code";
		 HttpUtil httpUtil = new HttpUtil();
		 
		 if(httpUtil.httpGet(url, 10, null) == 0){
			 Gson gson = new Gson();
			 mAccessTokenInfo =  gson.fromJson(httpUtil.getResponseStr(), AccessTokenResponse.class); 
			 // A response without an access token, such as an error body, counts as an
			 // authorization failure; the method returns false here and never reaches the timeout
			 // branch.
			 if (mAccessTokenInfo == null || TextUtils.isEmpty(mAccessTokenInfo.getAccess_token())) {
				 if (handler != null) {
					 handler.onError("Authorization failed!");
				 }
				 return false;
			 }
			 
			 //保存用户授权信息
	    	 setToken(mAccessTokenInfo.getRefresh_token());
			 //请求获取 微信用户相关信息
	    	 
			 String weixinUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=" + mAccessTokenInfo.getAccess_token() + "&openid=" 
						+ mAccessTokenInfo.getOpenid();

			 // If either request fails, control falls through to the shared error handling below.
			 if(httpUtil.httpGet(weixinUserInfo, 10, null) == 0){
				 mWeChatUserInfo =  gson.fromJson(httpUtil.getResponseStr(), WeChatUserInfo.class);
				 if (handler != null) {
					 GBUserInfo newInfo = new GBUserInfo();
					 newInfo.setUserName(mWeChatUserInfo.getNickname());
					 newInfo.setUserId(mWeChatUserInfo.getOpenid());
					 String avertUrl = mWeChatUserInfo.getHeadimgurl();
					 //change Wechat avatar url: replace the part after the last '/' with "0"
					 if (!TextUtils.isEmpty(avertUrl)) {
						// Walks back from the end to the last '/' and replaces what follows with
						// "0". For example, ".../abc/132" counts the 3 characters after the slash
						// and becomes ".../abc/0"; a URL that already ends in "0" is left as it
						// is.
						if (!avertUrl.endsWith("0")) {
							int rfindPosition =0;
							int len = avertUrl.length();
							for(int index = len-1; index>0;index -- ){
								if(avertUrl.charAt(index) == '/')
									break;
								rfindPosition += 1;
							}
							
							avertUrl = avertUrl.substring(0, len - rfindPosition) + "0";
							
							mWeChatUserInfo.setHeadimgurl(avertUrl);
						}
					}
					 newInfo.setAvatarURL(mWeChatUserInfo.getHeadimgurl());
					 // 1 maps to male and 2 to female; any other value leaves gender null.
					 if (mWeChatUserInfo.getSex() == 1) {
						 //boy;
						 newInfo.setGender("male");
					 } else if (mWeChatUserInfo.getSex() == 2) {
						 newInfo.setGender("female");
					 }
					 newInfo.setEnPlatFormType(PLATFORM_TYPE.EN_WECHAT_PLATFORM);
					 
					 setUserInfo(newInfo);
					 
					 //保存用户授权信息
			    	 save();
					 
					 handler.onSuccess(newInfo);
				 }
				 
				 return true;
			 }
		 }
		 
		 // The same HttpUtil serves both requests, so getE reflects whichever request failed.
		 if(httpUtil.getE() instanceof TimeoutException){
				if(handler != null){
					handler.onTimeout();
				}
			}
			else{
				if(handler != null){
					handler.onError("Cannot connect server!");
				}
			}
		 
		 return false;
	}
	
	@Override
	public String getAccessToken() {
		// Returns the refresh token stored by getWeChatInfoByCode.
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
}
