/*
 * Membership client that signs users in, registers them, checks names and emails, issues tokens,
 * resets passwords and links third-party accounts against a member service. Each request method
 * builds a JSON body from the arguments and the stored user info and app id, and posts it to
 * getServerURL() plus a fixed path. The one exception to that URL is getServerUserInfoServer,
 * which takes its URL from the caller; combineUserwithEmail and sendWelcomeEmail use
 * getStrSyncURL() instead. It then maps each HttpListener outcome onto a GBUserActionHandler call.
 * Sign-in style successes parse the response's errorMessage text into a bean and turn it into a
 * GBUserInfo through a getUserInfo overload, which also sets the token. The result is then stored
 * with setUserInfo and persisted with save(). Owned-resource, purchase and consumption calls are
 * handed to one static GBBilling object, whose URL comes from setServerUrl_v2 and whose owned list
 * logout clears.
 */
package com.minetia.common.platforms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.minetia.commom.membership.LoginOwedInfoSuccessBean;
import com.minetia.commom.membership.PartInfoResponse;
import com.minetia.commom.membership.PurchaseVerifyBean;
import com.minetia.commom.membership.RegisterResponseInfo;
import com.minetia.commom.membership.ServiceResponse;
import com.minetia.commom.membership.SignInSucessBean;
import com.minetia.commom.membership.Social;
import com.minetia.commom.membership.ThirtySocial;
import com.minetia.common.billingServer.GBBilling;
import com.minetia.common.billingServer.GBVirtualResourceBean;
import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.core.http.HttpListener;
import com.minetia.core.http.HttpRequest;
import com.minetia.core.http.RequestBean;
import com.minetia.core.util.DeviceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GBMemberShip extends  GBPlatform {
	
	/**
	 * Static, so every instance shares it, yet each constructor replaces it; the billing object in
	 * use is whichever one the most recently built instance created.
	 */
	private static GBBilling billingServer=null;
	
	// 登录url；
	String loginUrl = "/member/client/authen";
	
	// 注册url；
	String registerUrl = "/member/client/registration";
	
	// 邮箱是否存在
	String isEmailExistUrl = "/member/client/isEmailExist2";
	
	// 验证用户名是否存在；
	String isUserNameExistUrl = "/member/client/isNameExistBatch2";
	
	// 更新pushtoken
	String updateDeviceTokenUrl = "/member/server/setDeviesByUser";
	
	// 通过用户名密码获取token；
	String getTokenByPasswordUrl = "/member/client/authenForTempToken";
	
	// 通过长token获取短token；
	String getTokenByLongTokenUrl = "/member/client/transformToTempToken";
	
	// 批量验证是否存在；
	String isPartIdExistBatch = "/member/client/isPartIdExistBatch";
	
	// 重置密码；
	String findPwdUrl = "/member/client/findPwd";
	
	// 第三方用户登录
	String partyAuth = "/member/client/partyAuth";
	
	//激活
	String activation = "/member/client/activation";
	
    // 将第三方信息与email进行绑定
    String partyInfo = "/tasklabels/ws/rest/user/partyInfo.json";
    
    //发送欢迎信
    String sendWelcomeEmail = "/tasklabels/ws/rest/user/sendWelcomeEmail.json";
	
	// 第三方用户关联账号；
	String partyRelation = "/member/client/partyRelation";
	
	// 发送激活码
	String sendActiveCode = "/member/client/sendActiveCode";
	
	// 验证用户名或手机或邮箱
	String checkExist = "/member/client/checkExist";
	
	// 根据token获取用户信息
	String getInfoByTokenUrl = "/member/client/getInfoByToken";
	
	/**
	 * Holds the URL last given to setServerUrl_v2; it stays empty until that method runs.
	 */
	String serverUrl_v2 = "";
	
	/**
	 * Kept for the device id lookup in updateDeviceToken and handed on to activitionPartyUser from
	 * relationParty.
	 */
	Context context;
	
	public GBMemberShip(Context context){
		
		super(context);
		
		Log.v("GBMemberShip", "GBMemberShip()");
		
		this.context = context;
		
		// A fresh billing object with no server URL yet; setServerUrl_v2 supplies one later.
		billingServer=new GBBilling(null);
	}
	
	boolean flagError = true;
	
	/**
	 * Stores the URL and passes the same value to the shared billing object. All billing methods
	 * of this class delegate to that object.
	 */
	public void setServerUrl_v2(String serverUrl){
		
		this.serverUrl_v2 = serverUrl;
		
		billingServer.setBillingServerURL(serverUrl);
	}
	
	@Override
	public void save(){
		super.save();
	}
	
	@Override
	public void read(){
		super.read();
	}
	
	@Override
	public PLATFORM_TYPE getPlatformType() {
		
		return PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM;
	}
	
	/**
	 * The cached owned-product list is set to null before the base logout runs. This stops a later
	 * getOwnedProductInfoList from handing back the previous user's list from the shared billing
	 * object.
	 */
	@Override
	public void logout(GBUserActionHandler listener){

		billingServer.setOwnedProductInfoList(null);
		
		super.logout(listener);
	}
	
	protected boolean checkResponse(String response){
		
		// The null test comes first so that equals and length never run on null. A response that
		// is empty, or equal to the generic failure code the listeners below report, also counts
		// as bad.
		if(response==null || response.equals("GB2411055") || response.length()==0)
			return false;
		else 
			return true;
	}
		
	/**
	 * Nests the token and flag under a "status" key, e.g.
	 * {"status":{"membershipToken":"t","updateUser":1}}. The caller supplies the full URL, so no
	 * changeHttp step applies here. On success the response body is ignored and onSuccess gets
	 * null.
	 */
	public void getServerUserInfoServer(String url, String membershipToken, int updateUser, final GBUserActionHandler listener){
		
		// 递交参数；
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("membershipToken", membershipToken);
		jsonObject.addProperty("updateUser", updateUser);
		
		JsonObject jsonObjectStatus = new JsonObject();
		
		jsonObjectStatus.add("status", jsonObject);
		
		// Like every request in this class, a timeout maps to onTimeout, and exceptions and
		// connection errors map to one generic code. A server-side error passes on the response's
		// own error code. onDoBeforeRequest does nothing.
		HttpRequest.httpRequest(new RequestBean(url, jsonObjectStatus.toString(),this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onSuccess(null);
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
			
				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				// bean is the parsed ServiceResponse, so the caller receives the server's code
				// rather than the generic one.
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/**
	 * inputType tells the server how to read inputValue; the code forwards both values unchanged.
	 * The listener gets null on success, so the caller learns only whether the request succeeded
	 * or failed.
	 */
	public void checkExist(boolean ischange, int inputType, String inputValue, final GBUserActionHandler listener) {
		String url = getServerURL() + checkExist;
		// With ischange set, the URL goes through the inherited changeHttp before use; every
		// method here that offers the flag does the same.
		if (ischange){
			url = changeHttp(url.toString());
		}
		
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("appCode", getAppId());
		jsonObject.addProperty("inputType", inputType);
		jsonObject.addProperty("inputValue", inputValue);
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(),this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onSuccess(null);
				
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				arg1.printStackTrace();
				
				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/**
	 * Fixes the input type at 1, so the stored user name is sent as the login value.
	 */
	public void loginByUserName(boolean ischange, boolean activitionUser, final GBUserActionHandler listener){
		
		// 1: 按用户名登录
		loginByType(1, ischange, activitionUser, listener);
	}
	
	/**
	 * Reads the credentials from the user info already stored on this platform, so setUserInfo
	 * must have set a user name and password before this call.
	 */
	public void loginByType(int inputType, boolean ischange, boolean activitionUser, final GBUserActionHandler listener){
		
		String url = getServerURL() + loginUrl;
		if(ischange){
			url = changeHttp(url.toString());
		}
		Log.e("URL", url);
		//组织参数；
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("appId", getAppId());
		jsonObject.addProperty("userName", getUserInfo().getUserName());
		jsonObject.addProperty("password", getUserInfo().getPassword());
		jsonObject.addProperty("inputType", inputType);
		// The boolean becomes an integer, e.g. true sends "autoAddApp":1 and false sends 0.
		jsonObject.addProperty("autoAddApp", (activitionUser? 1:0));
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString() ,this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
				
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				Gson gson = new Gson();
				SignInSucessBean singinBean = null;
				try{				
					// The server puts the sign-in payload, as JSON text, in the errorMessage
					// field. A parse exception is caught and leaves singinBean null.
					singinBean = gson.fromJson(bean.getErrorMessage(),
							SignInSucessBean.class);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				// An unreadable payload reports the generic error and returns before the stored
				// user or token are touched.
				if(singinBean==null){
					if(listener!=null)
						listener.onError("GB2411055");
					return;
				}
				// getUserInfo(bean) also calls setToken, so token and user are both set before
				// save() persists them; only then is onSuccess called with null.
				setUserInfo(GBMemberShip.this.getUserInfo(singinBean));
				save();
				if(listener!=null)
					listener.onSuccess(null);
				
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
			
				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
			
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/** 根据token获取用户信息***/
	public void getUserInfoByToken(boolean ischange, final GBUserActionHandler listener){
		
		// Unlike the other requests, the body is the raw stored token string, not a JSON object.
		String url = getServerURL() + getInfoByTokenUrl;
		if(ischange){
			url = changeHttp(url.toString());
		}
		Log.e("URL", url);
		HttpRequest.httpRequest(new RequestBean(url, getToken(), this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {
			
			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
				
			}
			
			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				Gson gson = new Gson();
				SignInSucessBean singinBean = null;
				try{				
					singinBean = gson.fromJson(bean.getErrorMessage(),
							SignInSucessBean.class);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				if(singinBean==null){
					if(listener!=null)
						listener.onError("GB2411055");
					return;
				}
				// Puts the current token back into the parsed bean. getUserInfo(bean) calls
				// setToken(bean.getToken()), so without this the stored token would be replaced by
				// whatever token the response carries, even a null one.
				singinBean.setToken(getToken());
				setUserInfo(GBMemberShip.this.getUserInfo(singinBean));
				save();
				if(listener!=null)
					listener.onSuccess(null);
				
			}
			
			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
			
			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}
			
			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}
			
			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/**
	 * Copies the sign-in fields into a new GBUserInfo tagged as the membership platform. It also
	 * calls setToken as a side effect, but it does not store the user; callers do that through
	 * setUserInfo.
	 */
	public GBUserInfo getUserInfo(SignInSucessBean bean){
		
		GBUserInfo userinfo = new GBUserInfo();
		
		userinfo.setUserName(bean.getUserName());
		// String concatenation turns the id into text, e.g. 42 becomes "42".
		userinfo.setUserId(""+bean.getUserId());
		userinfo.setNickName(bean.getNick());
		userinfo.setPassword(bean.getPassword());
		userinfo.setEmail(bean.getEmail());
		
		this.setToken(bean.getToken());
		
		userinfo.setEnUserType(PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM);
		
		return userinfo;
	}
	
	/**
	 * Same conversion as the sign-in overload, fed from a registration response; it also replaces
	 * the stored token.
	 */
	public GBUserInfo getUserInfo(RegisterResponseInfo info){
		
		GBUserInfo userinfo = new GBUserInfo();
		
		userinfo.setUserName(info.getUserName());
		
		userinfo.setUserId(""+info.getUserId());
		userinfo.setNickName(info.getNick());
		userinfo.setPassword(info.getPassword());
		userinfo.setEmail(info.getEmail());
		
		this.setToken(info.getToken());
		
		userinfo.setEnUserType(PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM);
		
		return userinfo;
	}
	
	/**
	 * Reads everything from the nested userInfoDto, which must be non-null or this throws. It sets
	 * the token from that nested object too.
	 */
	public GBUserInfo getUserInfo(LoginOwedInfoSuccessBean bean){
		
		GBUserInfo userinfo = new GBUserInfo();
		
		userinfo.setUserName(bean.userInfoDto.getUserName());
		
		userinfo.setUserId("" + bean.userInfoDto.getUserId());
		userinfo.setNickName(bean.userInfoDto.getNick());
		userinfo.setPassword(bean.userInfoDto.getPassword());
		userinfo.setEmail(bean.userInfoDto.getEmail());
		
		this.setToken(bean.userInfoDto.getToken());
		
		userinfo.setEnUserType(PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM);
		
		return userinfo;
	}
	
	/**
	 * Sends the stored user name, password, email and nickname, plus the language type, as a new
	 * account. sendType and userType are passed through unchanged; the no-argument regist uses 1
	 * and 2.
	 */
	public void regist(boolean ischange, final int sendType, final int userType, final GBUserActionHandler listener){
		
		String url = getServerURL() + registerUrl;
		
		if(ischange)
			url = changeHttp(url.toString());
		
		Log.e("URL", url);
		
		//组织参数；
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("appCode", getAppId());
		
		jsonObject.addProperty("loginName", getUserInfo().getUserName());
		
		jsonObject.addProperty("loginPwd", getUserInfo().getPassword());
		
		jsonObject.addProperty("email", getUserInfo().getEmail());
		
		jsonObject.addProperty("language", getLanguageType());
		
		jsonObject.addProperty("nickName", getUserInfo().getNickName());
		
		// The mobile number is added only when present, so a null mobile leaves the key out of the
		// body entirely.
		if(getUserInfo().getMobile()!=null){
			jsonObject.addProperty("mobile", getUserInfo().getMobile());
		}
		jsonObject.addProperty("sendType", sendType);
		jsonObject.addProperty("userType", userType);
		
		// Every registration from this method asks the server to activate the account straight
		// away.
		jsonObject.addProperty("autoActive", 1);
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(),this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
			
				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				Gson gson = new Gson();
				
				// Parsing, token setting and save share one try block. Any failure, including a
				// null parse result, sends the generic error and returns before onSuccess.
				try{
					
					RegisterResponseInfo respinseInfo = gson.fromJson(bean.getErrorMessage(), RegisterResponseInfo.class);
					
					setToken(respinseInfo.getToken());
					
					setUserInfo(getUserInfo(respinseInfo));
					
					save();
					
				}catch(Exception e){
					if(listener!=null)
						listener.onError("GB2411055");
					
					e.printStackTrace();
					return;
				}	
				if(listener!=null)
					listener.onSuccess(null);
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				arg1.printStackTrace();
				
				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	public void isEmailExist(String email, boolean ischange, final GBUserActionHandler listener) {

		// The listener learns only success or failure; onSuccess is passed null.
		String url = getServerURL() + isEmailExistUrl;
		
		if (ischange) {
			
			url = changeHttp(url);
		}
		
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("appId", getAppId());
		
		jsonObject.addProperty("email", email);
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(),
				this.getnRequestTime(), this.getnRequestTimeOut(),
				ServiceResponse.class, RequestBean.HttpMethod.POST),
				new HttpListener<ServiceResponse>() {

					@Override
					public void onTimeOut(RequestBean arg0, Exception arg1) {

						if (listener != null)
							listener.onTimeout();
					}

					@Override
					public void onSuccess(RequestBean arg0,
							ServiceResponse bean) {

						if (listener != null)
							listener.onSuccess(null);
					}

					@Override
					public void onException(RequestBean arg0, Exception arg1) {

						if (listener != null)
							listener.onError("GB2411055");
					}

					@Override
					public void onError(RequestBean arg0, ServiceResponse bean) {

						if (listener != null)
							listener.onError(bean.getErrorCode());
					}

					@Override
					public void onDoBeforeRequest(RequestBean arg0) {

					}

					@Override
					public void onConnectError(RequestBean requestBean,
							int errorCode) {

						if (listener != null)
							listener.onError("GB2411055");
					}
				});
	}
	
	// 验证多个用户名是否存在
	public void isNameExistBatch(String[] names,int inputType,boolean flag, final GBUserActionHandler listener) {
		
		// Both batch name checks and isUserNameExist post to the same path, with different bodies.
		String url = getServerURL() + isUserNameExistUrl;
		
		if (flag) {
			
			url = changeHttp(url);
		}
		
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("appCode", getAppId());
		
		// Builds one entry per name, each carrying the same inputType.
		jsonObject.add("users", getUserNameInfo(names,inputType));
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(),
				this.getnRequestTime(), this.getnRequestTimeOut(),
				ServiceResponse.class, RequestBean.HttpMethod.POST),
				new HttpListener<ServiceResponse>() {

					@Override
					public void onTimeOut(RequestBean arg0, Exception arg1) {

						if (listener != null)
							listener.onTimeout();
					}

					@Override
					public void onSuccess(RequestBean arg0, ServiceResponse bean) {

						Gson gson = new Gson();
						ArrayList<String> users = new ArrayList<String>();
						ArrayList<Social> socials = new ArrayList<Social>();
						
						// Parses the errorMessage text as a list of Social entries and keeps the
						// names whose status is 2. For example, entries a with status 2 and b with
						// status 1 yield the list ["a"] for onSuccess.
						socials = gson.fromJson(bean.getErrorMessage(),new TypeToken<ArrayList<Social>>() {}.getType());
						
						for(Social s : socials){
							
							if(s.getStatus() == 2){
								
								users.add(s.getUserName());
							}
						}
						// 返回状态为2的用户名
						if (listener != null)
							listener.onSuccess(users);
					}

					@Override
					public void onException(RequestBean arg0, Exception arg1) {

						if (listener != null)
							listener.onError("GB2411055");
					}

					@Override
					public void onError(RequestBean arg0, ServiceResponse bean) {

						if (listener != null)
							listener.onError(bean.getErrorCode());
					}

					@Override
					public void onDoBeforeRequest(RequestBean arg0) {

					}

					@Override
					public void onConnectError(RequestBean requestBean,
							int errorCode) {

						if (listener != null)
							listener.onError("GB2411055");
					}
				});
	}
	
	/**  组装用户名列表参数*/
	public JsonArray  getUserNameInfo(String[] names,int inputType){
		// Builds the "users" array in input order; an empty array gives [] and a null array throws
		// at names.length.
		StringBuffer buffer = new StringBuffer();
		JsonArray jsonArray  = new JsonArray();
		// For names {"a","b"} with inputType 1 the result is
		// [{"userName":"a","inputType":1},{"userName":"b","inputType":1}].
		for(int i=0; i<names.length; i++){
			String name = names[i];
			JsonObject jsonObject  = new JsonObject();
			jsonObject.addProperty("userName", name);
			jsonObject.addProperty("inputType", inputType);
			jsonArray.add(jsonObject);
		}
		String nameInfo = buffer.toString();
		if(nameInfo.endsWith(",")){
			nameInfo.substring(0, nameInfo.length()-1);
		}
		return jsonArray;
	}
	
	// 验证用户名是否存在
	public void isUserNameExist(String name, boolean flag, final GBUserActionHandler listener) {
		// Single-name form of the check: it sends "name" and "appId" rather than the "users" array
		// and "appCode" that isNameExistBatch sends.
		String url = getServerURL() + isUserNameExistUrl;
		if (flag) {
			url = changeHttp(url);
		}
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("name", name);
		jsonObject.addProperty("appId", getAppId());
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(), this.getnRequestTime(), this.getnRequestTimeOut(),
						ServiceResponse.class, RequestBean.HttpMethod.POST),
				new HttpListener<ServiceResponse>() {

					@Override
					public void onTimeOut(RequestBean arg0, Exception arg1) {

						if (listener != null)
							listener.onTimeout();
					}

					@Override
					public void onSuccess(RequestBean arg0, ServiceResponse bean) {

						if (listener != null)
							listener.onSuccess(null);
					}

					@Override
					public void onException(RequestBean arg0, Exception arg1) {

						if (listener != null)
							listener.onError("GB2411055");
					}

					@Override
					public void onError(RequestBean arg0, ServiceResponse bean) {

						if (listener != null)
							listener.onError(bean.getErrorCode());
					}

					@Override
					public void onDoBeforeRequest(RequestBean arg0) {

					}

					@Override
					public void onConnectError(RequestBean requestBean,
							int errorCode) {

						if (listener != null)
							listener.onError("GB2411055");
					}
				});
			
	}
	
	// 批量验证是否存在
	public void isPartIdExistBatch(final String[] names,int inputType, boolean flag, final GBUserActionHandler listener) {

		// Same request shape as isNameExistBatch (appCode plus the users array), sent to a
		// different path.
		String url = getServerURL() + isPartIdExistBatch;
		
		if (flag) {
			
			url = changeHttp(url);
		}
		
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("appCode", getAppId());
		
		jsonObject.add("users", getUserNameInfo(names,inputType));
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(),
				this.getnRequestTime(), this.getnRequestTimeOut(),
				ServiceResponse.class, RequestBean.HttpMethod.POST),
				new HttpListener<ServiceResponse>() {

					@Override
					public void onTimeOut(RequestBean arg0, Exception arg1) {

						if (listener != null)
							listener.onTimeout();
					}

					@Override
					public void onSuccess(RequestBean arg0,
							ServiceResponse bean) {
						
						ArrayList<ThirtySocial> thirtList = new ArrayList<ThirtySocial>();
						
						Gson gson = new Gson();
						
						// Keeps the whole ThirtySocial objects with status 2, not just their
						// names, and passes that list to onSuccess.
						ArrayList<ThirtySocial> thirtSocailsList = gson.fromJson(bean.getErrorMessage(),new TypeToken<ArrayList<ThirtySocial>>() {}.getType());
						
						for(ThirtySocial thirts :thirtSocailsList){
							
							if(thirts.getStatus() == 2){
								
								thirtList.add(thirts);
							}
						}
						
						if (listener != null)
							listener.onSuccess(thirtList);
					}

					@Override
					public void onException(RequestBean arg0, Exception arg1) {

						if (listener != null)
							listener.onError("GB2411055");
					}

					@Override
					public void onError(RequestBean arg0, ServiceResponse bean) {

						if (listener != null)
							listener.onError(bean.getErrorCode());
					}

					@Override
					public void onDoBeforeRequest(RequestBean arg0) {

					}

					@Override
					public void onConnectError(RequestBean requestBean,
							int errorCode) {

						if (listener != null)
							listener.onError("GB2411055");
					}
				});
	}
	
	public void updateDeviceToken(String pushToken,boolean ischange,final GBUserActionHandler listener){
		
		// Registers this device's push token for the stored user, sending the stored user name and
		// password along with it.
		String url = getServerURL() + updateDeviceTokenUrl;
		
		if(ischange)
			url = changeHttp(url);
		
		//组织参数；
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("username", getUserInfo().getUserName());
		// The device id comes from DeviceUtil using the context captured in the constructor.
		jsonObject.addProperty("devies", getGBDeviceId(context));
		jsonObject.addProperty("sysType", "android");
		jsonObject.addProperty("password", getUserInfo().getPassword());
		jsonObject.addProperty("appId", getAppId());
		// Input type 1 here, as in loginByUserName, so the username field is read as a user name.
		jsonObject.addProperty("inputType", 1);
		jsonObject.addProperty("pushToken", pushToken);
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(),this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onSuccess(null);
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
			
				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/**
	 * Thin wrapper kept public so other code can fetch the same device id this class sends.
	 */
	public String getGBDeviceId(Context context){
		
		String result = DeviceUtil.getDeviceId(context);
		
	    return result;
	}
	
	/** 根据用户名登录获取的短token**/
	public void getShortTokenByPassword(boolean ischange, final GBUserActionHandler listener){
		
		// Same credentials and input type as a user-name login, sent to the token endpoint
		// instead.
		String url = getServerURL() + getTokenByPasswordUrl;
		
		if(ischange)
			url = changeHttp(url);
		
		//组织参数；
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("appId", getAppId());
		jsonObject.addProperty("inputType", 1);
		
		jsonObject.addProperty("userName", getUserInfo().getUserName());
		jsonObject.addProperty("password", getUserInfo().getPassword());
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(), this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				// The errorMessage text is handed on unparsed as the short token.
				String result = bean.getErrorMessage();
				
				if(listener!=null)
					listener.onSuccess(result);
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
			
				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/** 获取Token**/
	public void getShortTokenByLongToken(String longToken,boolean ischange, final GBUserActionHandler listener){
		
		// The body carries only the long token; no app id or user data is sent.
		String url = getServerURL() + getTokenByLongTokenUrl;
		
		if(ischange)
			url = changeHttp(url);
		
		//组织参数；
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("token", longToken);

		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(), this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), 
		new HttpListener<ServiceResponse>() {
			
			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
			}
			
			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				// As with the password variant, the raw errorMessage text is the result.
				String result = bean.getErrorMessage();
				
				if(listener!=null)
					listener.onSuccess(result);
			}
			
			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
			
			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}
			
			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}
			
			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	public void findPassword(final String userName, final GBUserActionHandler listener){
		
		// There is no ischange option, so the URL never goes through changeHttp.
		String url = getServerURL() + findPwdUrl;
		
		int inputType = userName.contains("@") ? 2 : 1;
        
		//组织参数；
		JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("appCode", getAppId());
		jsonObject.addProperty("sendType", 1);
		jsonObject.addProperty("inputType", inputType);
		jsonObject.addProperty("inputValue", userName);
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(), this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			// Holds the errorMessage of a success; it is passed straight to onSuccess.
			String result = "";
			
			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {

				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				result = bean.getErrorMessage();
				
				if(listener!=null)
					listener.onSuccess(result);
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	public String getFindPwdParameters(String appCode, String userName, int inputType) {
		
		// Builds the same body as findPassword using org.json, for callers that send it
		// themselves.
		String postData = "";

		// Any exception while building leaves postData as the empty string it started with.
		try {
			JSONObject obj = new JSONObject();

			obj.put("appCode", appCode);
			obj.put("sendType", 1);
			obj.put("inputType", inputType);
			obj.put("inputValue", userName);

			postData = obj.toString();
		} catch (Exception e) {
			
		}

		return postData;
	}
	
	// 第三方登陆
	public void partyLogin(PLATFORM_TYPE parytType,String accesstoken,String secrect,int version,String appCode, final GBUserActionHandler listener){
		
		String url = getServerURL() + partyAuth;
		
		// Maps the platform to the member service's third-party type; the mapped value decides
		// which of the two body shapes is sent.
		GBMemberShip_V2.MemberShipThirdPartyType type = GBMemberShip_V2.MemberShipThirdPartyType.fromPlatfromType(parytType);
		
	    int partyType = type.GetValues();
	    //组织参数；
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("version", version);
		// Type 1 sends the access token as a plain string and uses the mapped value as partyType.
		// Every other type wraps token and secret in a nested object, and partyType comes from the
		// caller's platform value rather than the mapped one.
		if (partyType == 1) {
			
			jsonObject.addProperty("appId", appCode);
			jsonObject.addProperty("accessToken", accesstoken);
			jsonObject.addProperty("create", 2);
			jsonObject.addProperty("partyType", partyType);

		} else {
			JsonObject accontTokenObj = new JsonObject();
			jsonObject.addProperty("appId", appCode);
			accontTokenObj.addProperty("token", accesstoken);
			accontTokenObj.addProperty("tokenSecret", secrect);
			accontTokenObj.addProperty("type", 2);
			// The nested object is stored as a string, so it arrives escaped inside the outer
			// JSON, e.g. "accessToken":"{\"token\":\"x\",\"tokenSecret\":\"y\",\"type\":2}".
			jsonObject.addProperty("accessToken", accontTokenObj.toString());
			jsonObject.addProperty("create", 2);
			jsonObject.addProperty("partyType",
					parytType.GetValues());
		}
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(),this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				Gson gson = new Gson();
				// Unlike loginByType, the parse is not guarded; a malformed payload throws inside
				// this callback instead of reaching onError.
				SignInSucessBean signInSucessBean = gson.fromJson(bean.getErrorMessage(),
						SignInSucessBean.class);
				// getUserInfo already set the token, so the second setToken and save write the
				// same value again.
				setUserInfo(GBMemberShip.this.getUserInfo(signInSucessBean));
				save();
				String token = signInSucessBean.getToken();
				setToken(token);
				save();
				
				// This success passes the response's error code to onSuccess rather than null, so
				// callers can inspect it.
				if(listener!=null)
					listener.onSuccess(bean.getErrorCode());
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {

				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/**  账号合并**/
	public void relationParty(final String userName, final String email, String accesstoken, String secret,
			final PLATFORM_TYPE partyType, final String appCode,
			final GBUserActionHandler listener){
		
		// 随机生成6位数字密码
		SecureRandom random = new SecureRandom();
		
		// nextInt(900000) returns 0 to 899999, so adding 100000 gives a six-digit password from
		// 100000 to 999999.
		String password = String.valueOf(100000 + random.nextInt(900000));
		
        String url = getServerURL() + partyRelation;
		
		// Same mapping and branch as partyLogin; parytType is the mapped value, while partyType is
		// the caller's platform enum.
		GBMemberShip_V2.MemberShipThirdPartyType type = GBMemberShip_V2.MemberShipThirdPartyType.fromPlatfromType(partyType);
		
	    int parytType = type.GetValues();
	    
	    // 组织参数；
       	JsonObject jsonObject = new JsonObject();
        
		jsonObject.addProperty("appId", appCode);
		jsonObject.addProperty("username", userName);
		jsonObject.addProperty("password", password);
		jsonObject.addProperty("userType", 1);
		jsonObject.addProperty("sendType", 0);
		jsonObject.addProperty("language", "en_US");
		// Gson records a null String as JSON null. The caller's email is used only later, on the
		// activation path in onError.
		jsonObject.addProperty("email", (String)null);

		if (parytType == 1) {
			jsonObject.addProperty("partyType", parytType);
			jsonObject.addProperty("accessToken", accesstoken);
		} else {
			// As in partyLogin, non-type-1 platforms send the caller's platform value, not the
			// mapped value.
			jsonObject.addProperty("partyType", partyType.GetValues());

			JsonObject accontTokenObj = new JsonObject();
			accontTokenObj.addProperty("token", accesstoken);
			accontTokenObj.addProperty("tokenSecret", secret); 
			accontTokenObj.addProperty("type", 2);
			jsonObject.addProperty("accessToken", accontTokenObj.toString());
		}
		
		// Asks the server to link the third-party identity to the named account.
		jsonObject.addProperty("relation", 1);

		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(), this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				Gson gson = new Gson();
				
				// Same store-user, set-token, save sequence as partyLogin. Afterwards the listener
				// gets null.
				SignInSucessBean signinBean = gson.fromJson(bean.getErrorMessage(), SignInSucessBean.class);
				
				setUserInfo(GBMemberShip.this.getUserInfo(signinBean));
				
				save();
				
				String token = signinBean.getToken();
				
				setToken(token);
				
				save();
				
				if(listener!=null)
					listener.onSuccess(null);
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null){
					
					// Only this code is treated as a partial success. Its errorMessage still
					// carries a sign-in bean, so the user is stored and an activation request
					// follows. Any other code reaches the caller unchanged.
					if(bean.getErrorCode().equals("GB0103256")){
						
						Gson gson = new Gson();
						
						SignInSucessBean signinBean = gson.fromJson(bean.getErrorMessage(), SignInSucessBean.class);
						
						setUserInfo(GBMemberShip.this.getUserInfo(signinBean));
						
						save();
						
						// The token read from this bean is passed below as the activation code
						// argument; it is not stored with setToken here.
						String token = signinBean.getToken();
						
						save();
						
						// Forwards each of the four outcomes of the activation to the original
						// listener, each guarded by the null check.
						activitionPartyUser(context, signinBean, token, email, appCode, new GBUserActionHandler(){

							        @Override
									public void onTimeout() {
										
										if (listener != null) {
											
											listener.onTimeout();
										}
									}

									@Override
									public void onSuccess(Object obj) {
										
										if (listener != null) {
											
											listener.onSuccess(null);
										}
									}

									@Override
									public void onError(String error) {
										
										if (listener != null) {
											
											listener.onError(error);
										}
									}

									@Override
									public void onCannel() {
										
										if (listener != null) {
											
											listener.onCannel();
										}
									}
									
						});
						
					}else{
						
						listener.onError(bean.getErrorCode());
					}
				}
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/**账号合并激活**/
	public void activitionPartyUser(Context mContext,SignInSucessBean singbean,String code, final String email,final String appCode,
			final GBUserActionHandler listener){
		
		// The login name comes from the bean, not from the stored user info. The mContext argument
		// is not read by this method.
		String userName = singbean.getUserName();
		
		String url = getServerURL() + activation;
		
		System.out.println("activitionPartyUserURL======"+url);
		
     	JsonObject jsonObject = new JsonObject();
		
		jsonObject.addProperty("appCode", appCode);
		jsonObject.addProperty("loginName", userName);
		// The code argument is sent as the activation code; relationParty passes the sign-in token
		// here.
		jsonObject.addProperty("activateCode", code);
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(), this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				Gson gson = new Gson();
				
				// Stores the activated user and its token before the optional follow-up calls, so
				// those calls and later requests see the new token.
				SignInSucessBean signinBean = gson.fromJson(bean.getErrorMessage(), SignInSucessBean.class);
				
				String token = signinBean.getToken();
				
				setUserInfo(GBMemberShip.this.getUserInfo(signinBean));
				
				setToken(token);
				
				save();
				
				// With an email present, the email binding and the welcome mail start with null
				// listeners. Their results are never reported, and onSuccess below fires without
				// waiting for them.
				if (email != null) {
					
					combineUserwithEmail(token, email, null);
					
					sendWelcomeEmail(token, email, null);
				}
				
				if(listener!=null)
					listener.onSuccess(null);
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean requestBean, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/** 第三方账号绑定Email*/
	public void combineUserwithEmail(String membershipToken, String email, final GBUserActionHandler listener){
		
		// Posts to the sync server's path rather than the member service; the reply is read as
		// PartInfoResponse.
		String url = getStrSyncURL() + partyInfo;
		
		// 组织参数；
		JsonObject jsonObject = new JsonObject();

		jsonObject.addProperty("membershipToken", membershipToken);

		jsonObject.addProperty("email", email);
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(), this.getnRequestTime(), this.getnRequestTimeOut(), PartInfoResponse.class, RequestBean.HttpMethod.POST), new HttpListener<PartInfoResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null){
					
					listener.onTimeout();
				}
			}

			@Override
			public void onSuccess(RequestBean arg0, PartInfoResponse bean) {
				
				if(listener!=null){
					
					// The whole parsed response is handed to the caller, unlike the member-service
					// calls that pass null.
					listener.onSuccess(bean);
				}
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				if(listener!=null){
					
					listener.onError("GB2411055");
				}
			}

			@Override
			public void onError(RequestBean arg0, PartInfoResponse bean) {
				
				
				if(listener!=null){
					
					listener.onError(bean.getErrorCode());
				}
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean arg0, int arg1) {
				
				if(listener!=null){
					
					listener.onError("GB2411055");
				}
			}
		});
	}
	
	public void sendWelcomeEmail(String membershipToken, String receiver, final GBUserActionHandler listener){
		
		// Uses the same sync-server base and response type as combineUserwithEmail.
		String url = getStrSyncURL() + sendWelcomeEmail;
		
		System.out.println("sendWelcomeURL======="+url);
		
		// 组织参数；
		JsonObject jsonObject = new JsonObject();

		jsonObject.addProperty("membershipToken", membershipToken);

		jsonObject.addProperty("receiver", receiver);
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(), this.getnRequestTime(), this.getnRequestTimeOut(), PartInfoResponse.class, RequestBean.HttpMethod.POST), new HttpListener<PartInfoResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null){
					
					listener.onTimeout();
				}
			}

			@Override
			public void onSuccess(RequestBean arg0, PartInfoResponse bean) {
				
				if(listener!=null){
					
					listener.onSuccess(bean);
				}
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				if(listener!=null){
					
					listener.onError("GB2411055");
				}
			}

			@Override
			public void onError(RequestBean arg0, PartInfoResponse bean) {
				
				
				if(listener!=null){
					
					listener.onError(bean.getErrorCode());
				}
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean arg0, int arg1) {
				
				if(listener!=null){
					
					listener.onError("GB2411055");
				}
			}
		});
	}
	
	@Override
	public void regist(GBUserActionHandler listener){
		
		// Default registration: no URL change, send type 1, user type 2.
		regist(false, 1, 2, listener);
	}
	
	@Override
	public void login(GBUserActionHandler listener){
		
		// Default login: user-name input, no URL change, and autoAddApp sent as 0.
		loginByUserName(false, false, listener);
	}
	
	
	/**
	 * 获取验证码；
	 * @param appCode   应用ID；
	 * @param loginName  登录名；
	 * @param userType  用户类型；
	 * @param sendType 发送方式；
	 * @param listener 回调函数；
	 * 
	 */
	public void sendActiveCode(String appCode,String loginName, int userType, int sendType, final GBUserActionHandler listener){
		
		// Posts appCode, loginName and sendType; userType is not part of the body. Success carries
		// no data.
		String url = getServerURL() + sendActiveCode;
		
		// 组织参数；
		JsonObject jsonObject = new JsonObject();

		jsonObject.addProperty("appCode", appCode);

		jsonObject.addProperty("loginName", loginName);
		
		jsonObject.addProperty("sendType", sendType);
		
		HttpRequest.httpRequest(new RequestBean(url, jsonObject.toString(),this.getnRequestTime(), this.getnRequestTimeOut(), ServiceResponse.class, RequestBean.HttpMethod.POST), new HttpListener<ServiceResponse>() {

			@Override
			public void onTimeOut(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onTimeout();
			}

			@Override
			public void onSuccess(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onSuccess(null);
			}

			@Override
			public void onException(RequestBean arg0, Exception arg1) {
				
				if(listener!=null)
					listener.onError("GB2411055");
				
			}

			@Override
			public void onError(RequestBean arg0, ServiceResponse bean) {
				
				if(listener!=null)
					listener.onError(bean.getErrorCode());
				
			}

			@Override
			public void onDoBeforeRequest(RequestBean arg0) {
				
			}

			@Override
			public void onConnectError(RequestBean arg0, int errorCode) {
				
				if(listener!=null)
					listener.onError("GB2411055");
			}
		});
	}
	
	/*
	 * 非第三方账号登录，通过密码登录，获取ownedProductInfo；
	 * */
	public void ownedLoginByType(int userType, boolean autologin, boolean autoAddApp, final GBUserActionHandler listener){
		
		// Picks which stored field is the login value from userType: 2 means email, 3 means
		// mobile, and any other number means the user name. For example, userType 5 sends the user
		// name.
		String userInfo = null; 
		
		switch(userType){
		
		    case 2:        //邮箱
			   userInfo = getUserInfo().getEmail();
			   break;
			   
		    case 3:        //手机
			   userInfo = getUserInfo().getMobile();
			   break;
			   
		    default:                             //用户名
		       userInfo = getUserInfo().getUserName();
		}
		
		// The same userType is also converted to the member-service user-type object, and the
		// billing object receives this instance together with the stored password.
		billingServer.ownedLoginByType(GBMemberShip_V2.MemberShipUserType.GetObject(userType), userInfo, getUserInfo().getPassword(), 
				this, autologin, autoAddApp, listener);
	}
	
	/*
	 * 获取当前用户拥有的增值资源；
	 * */
	public void owned(boolean isForce, GBUserActionHandler listener){
		
		// Each billing wrapper below passes this instance to the shared GBBilling so it can read
		// the current user and token.
		billingServer.owned(isForce, this, listener);
	}
	
	/*
	 * 校验支付；
	 */
	public void verifyPurchase(PurchaseVerifyBean verifyBean, boolean isOwned, GBUserActionHandler listener){

		// isOwned is forwarded unchanged to the billing object.
		billingServer.verifyPurchase(verifyBean, isOwned, this, listener);
	}
	
	/*
	 * 增加增值资源；
	 */
	public void addResource(List<GBVirtualResourceBean> resourceList, boolean exchange, GBUserActionHandler listener){
		
		// Overload without item values; exchange is forwarded unchanged.
		billingServer.addResource(resourceList, exchange, this, listener);
	}
	
	/*
	 * 增加增值资源；
	 */
	public void addResource(List<GBVirtualResourceBean> resourceList, String vitemValues, boolean serverExchange, GBUserActionHandler listener){
		
		// Variant that also forwards vitemValues and the serverExchange flag.
		billingServer.addResource(resourceList,vitemValues,serverExchange, this, listener);
	}
	
	/*
	 * 兑换增值资源；
	 */
    public void exchangeResource(GBVirtualResourceBean fromResource, GBVirtualResourceBean toResource, boolean isDebug, GBUserActionHandler listener){
		
		// Moves value from one resource to another through the billing object; isDebug is
		// forwarded unchanged.
		billingServer.exchange(fromResource, toResource, isDebug, this, listener);
	}
    
    /*
	 * 消费增值资源；
	 */
    public void consumption(GBVirtualResourceBean fromProductInfo, boolean isDebug, GBPlatform GBPlatform, GBUserActionHandler listener){
		
		// The billing call receives this instance as the platform, not the GBPlatform argument.
		billingServer.consumption(fromProductInfo, isDebug, this,listener);
	}
    
    /*
     * 直接返回之前保存的增值资源；
     * */
    public ArrayList<LoginOwedInfoSuccessBean.ResourceBean> getOwnedProductInfoList(){
    	
    	// Returns whatever list the shared billing object holds; logout sets it to null.
    	return billingServer.getOwnedProductInfoList();
    }
	 
	/**
	 * The social and third-party hooks from here to the end do nothing for this platform. They
	 * return null or false and never call the listener they are given.
	 */
	@Override
	public void IsLogin(GBUserActionHandler listener) {
		
	}

	@Override
	public String getAccessToken() {
		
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
	public String getFriendAvaterUrlByThirdId(String id) {
		
		return null;
	}

	@Override
	public String getThirtyId(GBUserActionHandler listener) {
		
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	/**
	 * Not an override, but it behaves like the stubs around it and always reports false.
	 */
	public boolean postPhoto(Bitmap photo, String text) {
		
		return false;
	}

	@Override
	public void requestFollowedList(GBUserActionHandler listener) {
		
	}

	@Override
	public void requestFollowsList(GBUserActionHandler listener) {
		
	}

	@Override
	public void requestFriendList(GBUserActionHandler listener) {
		
	}

	@Override
	public boolean sendEmailToFriends(ArrayList<String> friendIds, String title,
			String content, GBUserActionHandler listener) {
		
		return false;
	}
}
