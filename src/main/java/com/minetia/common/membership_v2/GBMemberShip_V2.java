/*
 * Client for a membership web service that registers, logs in, updates and links user accounts. It
 * also manages push-notification devices, all on top of the GBPlatform base class. Callback-style
 * methods build a JSON body, optionally switch the URL to https and hand it to one of three
 * private senders. Each sender checks connectivity, sends through HttpRequest, converts the
 * response's data payload into a model class and reports through GBMemberShipV2Handler. The
 * account and profile callbacks, except confirmCredientialChanged, then copy the result into the
 * base class's token and user info and call save(). The "Ref" methods instead put their fields
 * into a HashMap and pass a Retrofit-built Observable to a caller's Subscriber, and only logoutRef
 * touches local state; the nested enums map each option to the integer code sent to the server.
 */
package com.minetia.common.membership_v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.minetia.common.platforms.GBPlatform;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.core.http.HttpListener;
import com.minetia.core.http.HttpRequest;
import com.minetia.core.http.RequestBean;
import com.minetia.core.http.RetrofitHttpMethods;
import com.minetia.core.util.ConnectedUtil;
import com.minetia.core.util.DeviceUtil;
import com.minetia.core.util.FileUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

public class GBMemberShip_V2<T> extends GBPlatform {
    static final String TAG = "GBMemberShip_V2";
    /**
     * Relative endpoint paths that the callback methods append to getServerURL() before optionally
     * forcing https. The Ref methods do not read these constants; they go through the
     * MemberShipHttpService interface instead.
     */
    static final String addPNDevicesUrl = "/ws/rest/memws/addPNDevices";
    static final String bindExistingAccountUrl = "/ws/rest/memws/bindExistingAccount";
    static final String bindNewAccountUrl = "/ws/rest/memws/bindNewAccount";
    static final String callAfterThridPartyLoginUrl = "/ws/rest/memws/callAfterThridPartyLogin";
    static final String confirmCredientialChangedUrl = "/ws/rest/memws/confirmCredientialChanged";
    static final String findPwdUrl = "/ws/rest/memws/forgetPassword";
    static final String getFriendsUrl = "/ws/rest/memws/getFriend";
    static final String getUserInfoByTokenUrl = "/ws/rest/memws/getUserInfo";
    static final String isNameExistBatchUrl = "/ws/rest/memws/isNameExistBatch";
    static final String isUserNameExistUrl = "/ws/rest/memws/isUserNameExist";
    static final String loginUrl = "/ws/rest/memws/login";
    static final String logoutUrl = "/ws/rest/memws/logout";
    static final String registerUrl = "/ws/rest/memws/signup";
    static final String removePNDevicesUrl = "/ws/rest/memws/removePNDevices";
    static final String resetPwdUrl = "/ws/rest/memws/resetPassword";
    static final String sendPNUrl = "/ws/rest/memws/sendPN";
    static final String setDeviesByToken = "/ws/rest/memws/setDeviesByToken";
    static final String thirdPartyChangePassWordUrl = "/ws/rest/memws/thirdPartyChangePassWord";
    static final String unbindAccountUrl = "/ws/rest/memws/unbindAccount";
    static final String updateCredientialUrl = "/ws/rest/memws/updateCrediential";
    static final String updateUserInfoByTokenUrl = "/ws/rest/memws/updateUserInfo";
    static final String updateUserInfoWithFilesUrl = "/ws/rest/memws/updateUserInfoWithFiles";

    /**
     * Context given to the constructor, used here only for getVerName when a Ref map needs
     * appVersion. Connectivity checks, bitmap caching and device ids use getContext() from the
     * base class instead.
     */
    Context context;

    /**
     * Written by configData after register, login, third-party login, bind and unbind succeed, and
     * reset to false by logout. The Ref variants never change it, so it describes only the last
     * callback-style account flow.
     */
    private boolean isFirstLogin = false;

    /**
     * Only meaningful after one of the configData-based success paths has run; before that, or
     * after logout, it reads false.
     */
    public boolean isFirstLogin() {
        return isFirstLogin;
    }

    public GBMemberShip_V2(Context contxt) {
        super(contxt);
        this.context = contxt;
        // read() runs in the constructor so that whatever the base class restores, such as the
        // token later read by getToken(), is in place before the first request body is built.
        read();
    }

    @Override
    public PLATFORM_TYPE getPlatformType() {
        return PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM;
    }

    @Override
    public void save() {
        super.save();
    }

    @Override
    public void read() {
        super.read();
    }

    @Override
    public void logout(GBUserActionHandler handler) {
        // The first-login flag is cleared before delegating, so it cannot carry over into the next
        // session. The network logout below calls this overload with a null handler to reset local
        // state.
        isFirstLogin = false;
        super.logout(handler);
    }

    public static String changeHttp(String url) {
        String shttps = "";
        if (!(url.startsWith("https"))) {
            if (url.startsWith("http")) {
                shttps = url.replace("http", "https");
            }
        } else {
            shttps = url;
        }
        return shttps;
    }


    private GBUserInfo toUserInfo(UserInfoDtoBean userInfoDtoBean) {
        return GBUserInfo.from(userInfoDtoBean);
    }

    /**
     * Shared by the login-style success paths. A null token in the reply leaves the current token
     * in place. The first-login flag is an int where 0 means false and any other value, e.g. 1 or
     * 2, means true.
     */
    private void configData(UserInfoDtoBean bean) {
        if (bean.getToken() != null) {
            setToken(bean.getToken());
        }
        isFirstLogin = bean.getIsFirstLogin() == 0 ? false : true;
    }

    /**
     * Central sender for single-object replies. It builds the request, checks connectivity, sends,
     * and converts the data payload of the GBResponseBean_V2 reply into an instance of dataList
     * before calling listener.onSuccess. Errors, timeouts and exceptions are mapped to error-code
     * strings for listener.onError.
     */
    private <T> void httpRequestBeanResponse(String sParams, final File fileAvatar, File fileCover, String url, final Class<T> dataList, final GBMemberShipV2Handler<T> listener) {
        RequestBean request = null;

        Log.v(TAG, "请求Url" + url);

        // Either file alone is enough to switch to a POST_FORM upload with parts named file1 and
        // file2. Both addUploadFile calls still run, so the absent one is passed as null. With no
        // files, the JSON string goes out as a plain POST.
        if (fileAvatar != null || fileCover != null) {
            request = new RequestBean(url, sParams, getnRequestTime(), getnRequestTimeOut(), GBResponseBean_V2.class, RequestBean.HttpMethod.POST_FORM);
            request.addUploadFile("file1", fileAvatar);
            request.addUploadFile("file2", fileCover);
        } else {
            request = new RequestBean(url, sParams, getnRequestTime(), getnRequestTimeOut(), GBResponseBean_V2.class, RequestBean.HttpMethod.POST);
        }

        // The connectivity check runs after the RequestBean exists but before anything is sent.
        // When offline, the listener gets "pub_err_nointernet" synchronously on the caller's
        // thread and no other callback follows.
        if (!ConnectedUtil.isConnected(getContext())) {
            listener.onError("pub_err_nointernet");
            return;
        }
        HttpRequest.httpRequest(request, new HttpListener<GBResponseBean_V2<T>>() {
            @Override
            public void onDoBeforeRequest(RequestBean requestBean) {

            }

            @Override
            public void onSuccess(RequestBean requestBean, GBResponseBean_V2<T> gbResponseBean) {
                if (listener != null) {
                    // The reply type is the raw GBResponseBean_V2 class, so data is not typed as
                    // T. Serializing it back to JSON with Gson and parsing that string with
                    // dataList produces the requested model, e.g. a UserInfoDtoBean for register
                    // and login. If data is null, toJson gives "null" and onSuccess receives null.
                    Gson gson = new Gson();
                    String data = gson.toJson(gbResponseBean.getData());
                    Log.v(TAG, "memberShip 请求成功 data数据JSON格式字符串为:" + data);

                    T t = gson.fromJson(data, dataList);
                    Log.v(TAG, "memberShip 请求成功 data数据接受模型:" + t);
                    listener.onSuccess(t);
                }
            }

            @Override
            public void onTimeOut(RequestBean requestBean, Exception e) {
                Log.v(TAG, "memberShip 请求超时");
                if (listener != null) {
                    listener.onError("GB2411059");
                    listener.onTimeout();
                }
            }

            @Override
            public void onError(RequestBean requestBean, GBResponseBean_V2<T> gbResponseBean) {
                Log.v(TAG, "memberShip 请求错误 " + "错误码:" + gbResponseBean.getErrorCode() + "错误信息:" + gbResponseBean.getErrorMessage());
                if (listener != null) {
                    listener.onError(gbResponseBean.getErrorCode());
                }
            }

            @Override
            public void onException(RequestBean requestBean, Exception e) {
                Log.v(TAG, "memberShip 请求异常");
                e.printStackTrace();
                if (listener != null) {
                    listener.onError("GB2411055");
                }
            }

            @Override
            public void onConnectError(RequestBean requestBean, int errorCode) {
                Log.v(TAG, "memberShip 请求异常");
                if (listener != null) {
                    listener.onError("GB2411055");
                }
            }
        });
    }

    /**
     * Bitmap counterpart of the sender. It builds a POST_FORM request every time and first writes
     * each bitmap to the cache directory as a JPEG at quality 100. The fixed names are
     * file1_Avatar_Menu and file2_Cover_Menu, and the files are uploaded as parts file1 and file2.
     */
    private <T> void httpRequestBeanResponseWithBitmap(String sParams, final Bitmap bitmapAvatar, Bitmap bitmapCover, String url, final Class<T> dataList, final GBMemberShipV2Handler<T> listener) {
        RequestBean request = null;

        Log.v(TAG, "请求Url" + url);

        request = new RequestBean(url, sParams, getnRequestTime(), getnRequestTimeOut(), GBResponseBean_V2.class, RequestBean.HttpMethod.POST_FORM);
        // The bitmaps are written to disk before the connectivity check, so an offline call still
        // does this file work before failing with "pub_err_nointernet".
        File avatarFile = FileUtil.saveBitmapToCacheDir(getContext(), bitmapAvatar, "file1_Avatar_Menu", Bitmap.CompressFormat.JPEG, 100);
        File  coverFile= FileUtil.saveBitmapToCacheDir(getContext(), bitmapCover, "file2_Cover_Menu", Bitmap.CompressFormat.JPEG, 100);
        request.addUploadFile("file1", avatarFile);
        request.addUploadFile("file2", coverFile);

        if (!ConnectedUtil.isConnected(getContext())) {
            listener.onError("pub_err_nointernet");
            return;
        }
        // From here on, the callbacks mirror the File sender: timeouts give GB2411059 and then
        // onTimeout, server errors pass their code, and exceptions and connect errors give
        // GB2411055.
        HttpRequest.httpRequest(request, new HttpListener<GBResponseBean_V2<T>>() {
            @Override
            public void onDoBeforeRequest(RequestBean requestBean) {

            }

            @Override
            public void onSuccess(RequestBean requestBean, GBResponseBean_V2<T> gbResponseBean) {
                if (listener != null) {
                    Gson gson = new Gson();
                    String data = gson.toJson(gbResponseBean.getData());
                    Log.v(TAG, "memberShip 请求成功 data数据JSON格式字符串为:" + data);

                    T t = gson.fromJson(data, dataList);
                    Log.v(TAG, "memberShip 请求成功 data数据接受模型:" + t);
                    listener.onSuccess(t);
                }
            }

            @Override
            public void onTimeOut(RequestBean requestBean, Exception e) {
                Log.v(TAG, "memberShip 请求超时");
                if (listener != null) {
                    listener.onError("GB2411059");
                    listener.onTimeout();
                }
            }

            @Override
            public void onError(RequestBean requestBean, GBResponseBean_V2<T> gbResponseBean) {
                Log.v(TAG, "memberShip 请求错误 " + "错误码:" + gbResponseBean.getErrorCode() + "错误信息:" + gbResponseBean.getErrorMessage());
                if (listener != null) {
                    listener.onError(gbResponseBean.getErrorCode());
                }
            }

            @Override
            public void onException(RequestBean requestBean, Exception e) {
                Log.v(TAG, "memberShip 请求异常");
                e.printStackTrace();
                if (listener != null) {
                    listener.onError("GB2411055");
                }
            }

            @Override
            public void onConnectError(RequestBean requestBean, int errorCode) {
                Log.v(TAG, "memberShip 请求异常");
                if (listener != null) {
                    listener.onError("GB2411055");
                }
            }
        });
    }

    /**
     * Overload for requests without uploads; passing null for both files selects the plain POST
     * branch of the main sender.
     */
    private <T> void httpRequestBeanResponse(String sParams, String url, final Class<T> dataList, final GBMemberShipV2Handler<T> listener) {
        httpRequestBeanResponse(sParams, null, null, url, dataList, listener);
    }

    //功能特殊 单独处理
    private <T> void httpRequestListResponse(String sParams, String url, final Class<T> dataList, final GBMemberShipV2Handler<ArrayList<T>> listener) {
        // Sender for replies whose data payload is a JSON array, where each element becomes a
        // dataList instance. In this class only isUserNameExist uses it, with String.class.
        Log.v(TAG, "请求Url" + url + "\n请求体为:" + sParams);

        RequestBean request = new RequestBean(url, sParams, getnRequestTime(), getnRequestTimeOut(), GBResponseBean_V2.class, RequestBean.HttpMethod.POST);
        // The offline case behaves as in the single-object sender: "pub_err_nointernet" is
        // reported at once and nothing is sent.
        if (!ConnectedUtil.isConnected(getContext())) {
            listener.onError("pub_err_nointernet");
            return;
        }
        HttpRequest.httpRequest(request, new HttpListener<GBResponseBean_V2<ArrayList<T>>>() {
            @Override
            public void onDoBeforeRequest(RequestBean requestBean) {

            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(RequestBean requestBean, GBResponseBean_V2<ArrayList<T>> gbResponseBean) {
                if (listener != null) {
                    Gson gson = new Gson();
                    String data = gson.toJson(gbResponseBean.getData());
                    Log.v(TAG, "memberShip 请求成功 data数据JSON格式字符串为:" + data);

                    JSONArray jsArr;
                    ArrayList<T> parseRet = new ArrayList<T>();
                    try {
                        // Parsing the re-serialized payload fails when data is not an array, e.g.
                        // a JSON object or "null". The JSONException is only printed, and
                        // onSuccess still runs with the list built so far, which may be empty.
                        jsArr = new JSONArray(data);
                        Log.v(TAG, "memberShip 请求成功 jsArr:" + jsArr.toString());

                        for (int i = 0; i < jsArr.length(); i++) {
                            // String elements are quoted again with JSONObject.quote because
                            // getString returns bare text, and quoting lets Gson read it as a JSON
                            // string literal even when it contains spaces or quotes. For example,
                            // element user01 becomes "\"user01\"" and parses back to user01, while
                            // objects and numbers are passed as their own JSON text.
                            T t = gson.fromJson(jsArr.get(i) instanceof String ? JSONObject.quote(jsArr.getString(i)) : jsArr.get(i).toString(), dataList);  //循环取出后逐个重新解析
                            Log.v(TAG, "memberShip 请求成功 data数据接受模型:" + t);

                            parseRet.add(t);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onSuccess(parseRet);
                }
            }

            @Override
            public void onTimeOut(RequestBean requestBean, Exception e) {
                // Timeout handling matches the other senders: the error code GB2411059 first, then
                // onTimeout.
                Log.v(TAG, "memberShip 请求超时");
                if (listener != null) {
                    listener.onError("GB2411059");
                    listener.onTimeout();
                }
            }

            @Override
            public void onError(RequestBean requestBean, GBResponseBean_V2<ArrayList<T>> gbResponseBean) {
                Log.v(TAG, "memberShip 请求错误 " + "错误码:" + gbResponseBean.getErrorCode() + "错误信息:" + gbResponseBean.getErrorMessage());
                if (listener != null) {
                    listener.onError(gbResponseBean.getErrorCode());
                }
            }

            @Override
            public void onException(RequestBean requestBean, Exception e) {
                Log.v(TAG, "memberShip 请求异常");
                e.printStackTrace();
                if (listener != null) {
                    listener.onError("GB2411055");
                }
            }

            @Override
            public void onConnectError(RequestBean requestBean, int errorCode) {
                Log.v(TAG, "memberShip 请求异常");
                if (listener != null) {
                    listener.onError("GB2411055");
                }
            }
        });
    }


    //查询用户名是否已经存在
    public void isUserNameExist(String userName, boolean bHttps, GBMemberShipV2Handler<ArrayList<String>> listener) {
        // Sends appId and name and expects a list of strings in the reply via
        // httpRequestListResponse. When the payload is not a JSON array, the listener receives an
        // empty list instead of an error.
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(isUserNameExistUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // putOpt drops appId if getAppId() returns null, and put with a null name removes that
            // key, so neither field is sent as JSON null.
            jsObj.putOpt("appId", getAppId())
                    .put("name", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestListResponse(sParams, requestUrl.toString(), String.class, listener);
    }

    //查询用户名是否已经存在 Ref 版本
    public void isUserNameExistRef(String userName, Subscriber subscriber) {
        // Ref methods share one pattern: the fields go into a HashMap together with language and
        // appVersion, and a MemberShipHttpService proxy from the shared Retrofit instance turns
        // the map into an Observable. toSubscribe then connects that Observable to the subscriber,
        // and nothing on this object changes when the result arrives.
        HashMap<String, Object> map = new HashMap<>();
        map.put("appId", getAppId());
        map.put("name", userName);
        map.put("language", getLanguageType());
        map.put("appVersion", GBMemberShip_V2.getVerName(context));


        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).isUserNameExist(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }

    //查询用户名是否已经存在 Batch Ref 版本
    public void isNameExistBatchRef(ArrayList<HashMap<String, Object>> users, Subscriber subscriber) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("appId", getAppId());
        // users is sent as given; only the outer map is built here, so the keys inside each user
        // map are whatever the caller supplied.
        map.put("users", users);
        map.put("language", getLanguageType());
        map.put("appVersion", GBMemberShip_V2.getVerName(context));


        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).isNameExistBatch(
                map);

        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }


    //直接注册
    public void register(String userName, String passwd, String email, MemberShipInfoSendType sendType, MemberShipUserType userType, String mobile, MemberShipActiveType activeFlag, String nickname, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Delegates with a null Location, which leaves longitude and latitude out of the body.
        register(userName, passwd, email, null, sendType, userType, mobile, activeFlag, nickname, bHttps, listener);
    }

    //直接注册
    public void register(String userName, String passwd, String email, Location location, MemberShipInfoSendType sendType, MemberShipUserType userType, String mobile, MemberShipActiveType activeFlag, String nickname, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(registerUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // putOpt skips null values, so a null email, mobile or nickname is omitted from the
            // JSON rather than sent as null. The enums are sent as their integer codes, e.g.
            // MemberShip_Send_Email as 1 and MemberShip_Active_Auto as 1.
            jsObj.putOpt("appId", getAppId())
                    .putOpt("loginName", userName)
                    .putOpt("loginPwd", passwd)
                    .putOpt("email", email)
                    .putOpt("language", getLanguageType())
                    .putOpt("sendType", sendType.GetValues())
                    .putOpt("userType", userType.GetValues())
                    .putOpt("mobile", mobile)
                    .putOpt("autoActive", activeFlag.GetValues())
                    .putOpt("nickName", nickname)
                    .putOpt("devies", devies())
                    .putOpt("sysType", sysType());

            // Coordinates are added only when a Location is supplied, as two separate double
            // fields.
            if (location != null) {
                jsObj.putOpt("longitude", location.getLongitude());
                jsObj.putOpt("latitude", location.getLatitude());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        // Wraps the caller's listener so that the UserInfoDtoBean becomes a GBUserInfo, and local
        // state is updated before the caller hears of success. Errors, timeouts and cancels are
        // forwarded unchanged.
        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {

                // configData runs before setUserInfo and save, so a non-null token from the signup
                // reply is already set when the state is saved, and isFirstLogin can be read
                // inside the caller's onSuccess.
                configData(userInfoDtoBean);
                GBUserInfo user = toUserInfo(userInfoDtoBean);
                user.setEnPlatFormType(PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM);
                setUserInfo(user);
                save();
                listener.onSuccess(user);
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    //代码登录
    public void login(MemberShipUserType userType, String userName, String passwd, MemberShipAccExistAddAppType autoAddAppType, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Delegates with a null Location, so no coordinates are sent.
        login(userType, userName, passwd, null, autoAddAppType, bHttps, listener);
    }

    //代码登录
    public void login(MemberShipUserType userType, String userName, String passwd, Location location, MemberShipAccExistAddAppType autoAddAppType, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(loginUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // inputType tells the server whether userName holds a user name (1), an e-mail address
            // (2) or a mobile number (3), following MemberShipUserType. autoAddApp is 1 or 2 from
            // MemberShipAccExistAddAppType.
            jsObj.putOpt("appId", getAppId())
                    .putOpt("inputType", userType.GetValues())
                    .putOpt("userName", userName)
                    .putOpt("password", passwd)
                    .putOpt("autoAddApp", autoAddAppType.GetValues())
                    .putOpt("devies", devies())
                    .putOpt("sysType", sysType());

            if (location != null) {
                jsObj.putOpt("longitude", location.getLongitude());
                jsObj.putOpt("latitude", location.getLatitude());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String sParams = jsObj.toString();


        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                // Same success sequence as register: token and first-login flag from configData,
                // then the membership platform tag, then setUserInfo and save before the caller's
                // onSuccess.
                configData(userInfoDtoBean);
                GBUserInfo user = toUserInfo(userInfoDtoBean);
                user.setEnPlatFormType(PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM);
                setUserInfo(user);
                save();
                listener.onSuccess(user);
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    //代码登录 Ref
    public void loginRef(MemberShipUserType userType, String userName, String passwd, MemberShipAccExistAddAppType autoAddAppType, Subscriber subscriber) {
        // Unlike login, an empty or null password is left out of the map entirely, and language is
        // included. The reply is not applied to the token or user info here, so the subscriber has
        // to do that itself.
        HashMap<String, Object> map = new HashMap<>();
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("appId", getAppId());
        map.put("inputType", userType.GetValues());
        map.put("userName", userName);
        if (!TextUtils.isEmpty(passwd))
            map.put("password", passwd);
        map.put("autoAddApp", autoAddAppType.GetValues());
        map.put("devies", devies());
        map.put("language", getLanguageType());
        map.put("sysType", sysType());

        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).login(
                map);

        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }

    public void logout(boolean bHttps, GBMemberShipV2Handler<Object> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(logoutUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // The token is read into the body here, before the local logout(null) below runs, so
            // the server still receives the session token even though local state is reset before
            // the request goes out.
            jsObj.putOpt("token", getToken())
                    .putOpt("devies", devies())
                    .putOpt("sysType", sysType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        // Local logout happens before sending and regardless of the request's outcome, so a
        // timeout or server error still leaves the app logged out locally with isFirstLogin false.
        logout(null);
        httpRequestBeanResponse(sParams, requestUrl.toString(), Object.class, new GBMemberShipV2Handler<Object>() {
            @Override
            public void onSuccess(Object o) {
                listener.onSuccess(o);
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void logoutRef(Subscriber subscriber) {
        // As in logout, the token is captured in the map first; here the local logout(null) runs
        // after the Observable has been handed to the subscriber.
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", getToken());
        map.put("devies", devies());
        map.put("sysType", sysType());
        map.put("language", getLanguageType());
        map.put("appVersion", GBMemberShip_V2.getVerName(context));

        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).logout(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);

        logout(null);
    }


    public void getUserInfoByToken(boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Sends only the token. On success the stored user info is replaced and saved, but the
        // token and first-login flag are left alone, and unlike login no platform type is set on
        // the user.
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(getUserInfoByTokenUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("token", getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                GBUserInfo user = toUserInfo(userInfoDtoBean);
                setUserInfo(user);
                save();
                listener.onSuccess(user);
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void getUserInfoByTokenRef(String serverKey, Subscriber subscriber) {
        // serverkey is included only when serverKey is non-empty.
        HashMap<String, Object> map = new HashMap<>();
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("token", getToken());
        if (!TextUtils.isEmpty(serverKey))
            map.put("serverkey", serverKey);
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("language", getLanguageType());

        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).getUserInfo(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }


    public void updateUserInfoByToken(boolean bHttps, String nickname, String webSite, String bio, String email, String mobile, String gender, GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(updateUserInfoByTokenUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();

        try {
            // The profile fields go through the chained UserInfoDtoBean setters and are serialized
            // by Gson, which by default omits null fields. Only non-null arguments therefore end
            // up inside userInfo; e.g. passing just a nickname sends a userInfo object holding
            // only the field set by setNick.
            String jsonStr = new Gson().toJson(new UserInfoDtoBean()
                    .setNick(nickname)
                    .setWebsite(webSite)
                    .setBio(bio)
                    .setEmail(email)
                    .setMobile(mobile)
                    .setGender(gender));


            jsObj.putOpt("token", getToken())
                    .putOpt("userInfo", new JSONObject(jsonStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                // toUserInfo is called once for the stored user and again for the value handed to
                // the caller. The server's reply replaces the whole stored user, not just the
                // edited fields.
                setUserInfo(toUserInfo(userInfoDtoBean));
                save();
                listener.onSuccess(toUserInfo(userInfoDtoBean));
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void updateUserInfoByTokenRef(HashMap<String, Object> userInfoMap, String[] filePaths, Subscriber subscriber) {

        // The token comes from getToken(), and userInfoMap is nested as given under the userInfo
        // key.
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", getToken());
        map.put("language", getLanguageType());
        map.put("userInfo", userInfoMap);
        map.put("appVersion", GBMemberShip_V2.getVerName(context));

        File f = null;
        RequestBody fileRequestBody = null;
        MultipartBody.Part partFile = null;
        boolean bmtd = true;
        ArrayList<MultipartBody.Part> parts = new ArrayList<>();
        // Each non-empty path at index i becomes a part named "file" + (i + 1), so positions are
        // kept; e.g. {null, "/tmp/c.jpg"} yields a single part named file2. Empty or null entries
        // are skipped, and bmtd stays true only when no part was added.
        if (filePaths != null) {
            for (int i = 0; i < filePaths.length; i++) {
                if (!TextUtils.isEmpty(filePaths[i])) {
                    int index = i + 1;
                    f = new File(filePaths[i]);
                    fileRequestBody = RequestBody.create(MediaType.parse("image"), f);
                    partFile = MultipartBody.Part.createFormData("file" + index, f.getName(), fileRequestBody);
                    parts.add(partFile);
                    bmtd = false;
                }
            }
        }

        // The whole map is serialized by Gson into one body. bmtd then selects the
        // updateUserInfoWithFiles overload that takes no part list or the one that does.
        RequestBody jsonBody = RequestBody.create(MediaType.parse("multipart/form-data; charset=utf-8"), new Gson().toJson(map));
        Observable observable = bmtd ? RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).updateUserInfoWithFiles(
                jsonBody) : RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).updateUserInfoWithFiles(
                jsonBody, parts);

        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }

    //更新userInfo,同时更新头像和封面 Bitmap Version
    public void updateUserInfoWithFiles(boolean bHttps, String nickname, String webSite, String bio, String email, String mobile, String gender, Bitmap bitmapAvatar, Bitmap bitmapCover, String avatar, String cover,
                                        GBMemberShipV2Handler<GBUserInfo> listener) {
        // Same body shape as updateUserInfoByToken, plus avatar and cover URL strings, sent to the
        // updateUserInfoWithFiles endpoint.
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(updateUserInfoWithFilesUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();

        // Each image and its URL string travel as a pair. A bitmap is kept only when avatar is
        // also non-null, and avatar is kept only when the bitmap survived. For example,
        // bitmapAvatar set with avatar null drops both, and avatar set with no bitmap drops
        // avatar; the cover follows the same rule.
        bitmapAvatar = bitmapAvatar != null && avatar != null ? bitmapAvatar : null;
        avatar = bitmapAvatar != null ? avatar : null;

        bitmapCover = bitmapCover != null && cover != null ? bitmapCover : null;
        cover = bitmapCover != null ? cover : null;

        try {
            // Because Gson omits nulls, a dropped avatar or cover does not appear in userInfo at
            // all.
            String jsonStr = new Gson().toJson(new UserInfoDtoBean()
                    .setNick(nickname)
                    .setWebsite(webSite)
                    .setBio(bio)
                    .setEmail(email)
                    .setMobile(mobile)
                    .setGender(gender)
                    .setAvatar(avatar)
                    .setFrontcover(cover));


            jsObj.putOpt("token", getToken())
                    .putOpt("userInfo", new JSONObject(jsonStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        // This goes through the Bitmap sender, so the request is a POST_FORM upload with parts
        // file1 and file2 even when both bitmaps were dropped.
        httpRequestBeanResponseWithBitmap(sParams, bitmapAvatar, bitmapCover, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                setUserInfo(toUserInfo(userInfoDtoBean));
                save();
                listener.onSuccess(toUserInfo(userInfoDtoBean));
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }


    //更新userInfo,同时更新头像和封面 File Version
    public void updateUserInfoWithFiles(boolean bHttps, String nickname, String webSite, String bio, String email, String mobile, String gender, File fileAvatar, File fileCover, String avatar, String cover,
                                        GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(updateUserInfoWithFilesUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();

        // Same pairing rule as the Bitmap version. Here, if both files end up null,
        // httpRequestBeanResponse falls back to a plain POST without parts.
        fileAvatar = fileAvatar != null && avatar != null ? fileAvatar : null;
        avatar = fileAvatar != null ? avatar : null;

        fileCover = fileCover != null && cover != null ? fileCover : null;
        cover = fileCover != null ? cover : null;

        try {
            String jsonStr = new Gson().toJson(new UserInfoDtoBean()
                    .setNick(nickname)
                    .setWebsite(webSite)
                    .setBio(bio)
                    .setEmail(email)
                    .setMobile(mobile)
                    .setGender(gender)
                    .setAvatar(avatar)
                    .setFrontcover(cover));


            jsObj.putOpt("token", getToken())
                    .putOpt("userInfo", new JSONObject(jsonStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        // On success the returned profile replaces the stored user info and is saved; the token
        // and first-login flag are untouched.
        httpRequestBeanResponse(sParams, fileAvatar, fileCover, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                setUserInfo(toUserInfo(userInfoDtoBean));
                save();
                listener.onSuccess(toUserInfo(userInfoDtoBean));
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void findPwd(MemberShipInfoSendType sendType, MemberShipUserType inputType, String inputValue, int isSend, boolean bHttps, GBMemberShipV2Handler<Object> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(findPwdUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // sendType and inputType go as their integer codes, and isSend is passed through as
            // the given int. The reply is handed to the listener as a plain Object, with no local
            // state change.
            jsObj.putOpt("appId", getAppId())
                    .putOpt("sendType", sendType.GetValues())
                    .putOpt("inputType", inputType.GetValues())
                    .putOpt("inputValue", inputValue)
                    .putOpt("isSend", isSend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), Object.class, listener);
    }

    public void resetPwd(String passwd, MemberShipInfoSendType sendType, String userName, MemberShipUserType userType, int isSend, boolean bHttps, GBMemberShipV2Handler<Object> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(resetPwdUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // This body uses the keys username and userType, where login uses userName and
            // inputType. The reply again reaches the caller unconverted and changes no local
            // state.
            jsObj.putOpt("appId", getAppId())
                    .putOpt("sendType", sendType.GetValues())
                    .putOpt("password", passwd)
                    .putOpt("username", userName)
                    .putOpt("userType", userType.GetValues())
                    .putOpt("isSend", isSend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), Object.class, listener);
    }


    public void addPNDevices(String pushToken, MemberShipPushServerType pushServerType, boolean bHttps, GBMemberShipV2Handler<Object> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(addPNDevicesUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // Registers the given push token for this device under the current session token;
            // pushServerType is sent as 1, 2 or 3 from MemberShipPushServerType.
            jsObj.putOpt("token", getToken())
                    .putOpt("appId", getAppId())
                    .putOpt("devies", devies())
                    .putOpt("pushToken", pushToken)
                    .putOpt("sysType", sysType())
                    .putOpt("pushServerType", pushServerType.GetValues());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), Object.class, listener);
    }


    public void addPNDevicesRef(String pushToken, String serverKey, MemberShipPushServerType pushServerType, Subscriber subscriber) {
        HashMap<String, Object> map = new HashMap<>();
        // serverkey is added only when non-empty; every other field is put even if null.
        if (!TextUtils.isEmpty(serverKey))
            map.put("serverkey", serverKey);
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("token", getToken());
        map.put("appId", getAppId());
        map.put("devies", devies());
        map.put("pushToken", pushToken);
        map.put("sysType", sysType());
        map.put("language", getLanguageType());
        map.put("pushServerType", pushServerType.GetValues());

        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).addPNDevices(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }

    public void removePNDevices(MemberShipPushServerType pushServerType, boolean bHttps, GBMemberShipV2Handler<Object> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(removePNDevicesUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // The device is identified by the session token, the device id and sysType; no push
            // token is sent for removal.
            jsObj.putOpt("token", getToken())
                    .putOpt("devies", devies())
                    .putOpt("sysType", sysType())
                    .putOpt("pushServerType", pushServerType.GetValues());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), Object.class, listener);
    }

    public void removePNDevicesRef(MemberShipPushServerType pushServerType, Subscriber subscriber) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", getToken());
        map.put("devies", devies());
        map.put("sysType", sysType());
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("pushServerType", pushServerType.GetValues());
        map.put("language", getLanguageType());

        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).removePNDevices(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }


    public void sendPN(List<String> usernames, String androidContent, String iosContent, MemberShipPushType pushType, boolean bHttps, GBMemberShipV2Handler<Object> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(sendPNUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("token", getToken());
            jsObj.putOpt("appId", getAppId());


            // usernames is copied element by element into a JSONArray, so an empty list sends [].
            // A null list throws NullPointerException, which the surrounding catch for
            // JSONException does not handle.
            JSONArray jsArr = new JSONArray();
            for (String username : usernames) {
                jsArr.put(username);
            }

            jsObj.putOpt("usernames", jsArr);
            jsObj.putOpt("androidContent", androidContent);
            jsObj.putOpt("iosContent", iosContent);
            // pushType selects the target: 0 for all, 1 for iOS and 2 for Android, following
            // MemberShipPushType.
            jsObj.putOpt("pushType", pushType.GetValues());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), Object.class, listener);
    }

    public void updateCrediential(MemberShipUserType inputType, String userName, String passWord, String newPassWord, String email, String mobile,
                                  int nIsSendActivate, int nIsEmailVerify, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(updateCredientialUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }


        JSONObject jsObj = new JSONObject();
        try {
            // The five identity fields are written only when non-null, and putOpt would drop nulls
            // anyway. isSend and isVerify are written every time as the given ints, and an empty
            // string is sent as "".
            jsObj.putOpt("appId", getAppId());
            jsObj.putOpt("inputType", inputType.GetValues());
            jsObj.putOpt("devies", devies()).
                    putOpt("sysType", sysType());
            if (userName != null)
                jsObj.putOpt("userName", userName);
            if (passWord != null)
                jsObj.putOpt("password", passWord);
            if (newPassWord != null)
                jsObj.putOpt("newPassword", newPassWord);
            if (email != null)
                jsObj.putOpt("email", email);
            if (mobile != null)
                jsObj.putOpt("mobile", mobile);
            jsObj.putOpt("isSend", nIsSendActivate);
            jsObj.putOpt("isVerify", nIsEmailVerify);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                // The returned token goes straight to setToken rather than through configData, so
                // isFirstLogin keeps its previous value. The refreshed user info is then saved
                // before the caller's onSuccess runs.
                setToken(userInfoDtoBean.getToken());
                GBUserInfo user = toUserInfo(userInfoDtoBean);
                setUserInfo(user);
                save();
                listener.onSuccess(user);
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void updateCredientialRef(String token, MemberShipUserType inputType, String userName, String passWord, String newPassWord, String email, String mobile, int nSend, int nVerify, Subscriber subscriber) {
        HashMap<String, Object> map = new HashMap<>();
        // The token is the token argument, not getToken(). TextUtils.isEmpty treats "" like null
        // here, so empty identity fields are left out, unlike updateCrediential, which sends them.
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("appId", getAppId());
        map.put("inputType", inputType.GetValues());
        map.put("devies", devies());
        map.put("sysType", sysType());
        map.put("language", getLanguageType());

        if (!TextUtils.isEmpty(token))
            map.put("token", token);
        if (!TextUtils.isEmpty(userName))
            map.put("userName", userName);
        if (!TextUtils.isEmpty(passWord))
            map.put("password", passWord);
        if (!TextUtils.isEmpty(newPassWord))
            map.put("newPassword", newPassWord);
        if (!TextUtils.isEmpty(email))
            map.put("email", email);
        if (!TextUtils.isEmpty(mobile))
            map.put("mobile", mobile);
        map.put("isSend", nSend);
        map.put("isVerify", nVerify);

        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).updateCrediential(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }

    public void confirmCredientialChanged(String account, String activateCode, String contactType, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(confirmCredientialChangedUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // account is sent under the userName key. On success the reply is only converted for
            // the caller; neither the token nor the stored user info changes.
            jsObj.putOpt("appId", getAppId())
                    .putOpt("userName", account)
                    .putOpt("activateCode", activateCode)
                    .putOpt("contactType", contactType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                listener.onSuccess(toUserInfo(userInfoDtoBean));
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void loginByThridParty(String accessToken, long expiration, MemberShipAccCreateType autoCreate, MemberShipActiveType userAutoActive, MemberShipThirdPartyType thirdPartyType, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Delegates with a null Location; the next overload then also passes null for the
        // third-party id and user name.
        loginByThridParty(accessToken, expiration, null, autoCreate, userAutoActive, thirdPartyType, bHttps, listener);
    }

    public void loginByThridParty(String accessToken, long expiration, Location location, MemberShipAccCreateType autoCreate, MemberShipActiveType userAutoActive, MemberShipThirdPartyType thirdPartyType, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Passes null for thirdPartyId and userName, which putOpt then leaves out of the body.
        loginByThridParty(accessToken, null, null, expiration, location, autoCreate, userAutoActive, thirdPartyType, bHttps, listener);
    }

    public void loginByThridParty(String accessToken, String thirdPartyId, String userName, long expiration, Location location, MemberShipAccCreateType autoCreate, MemberShipActiveType userAutoActive, MemberShipThirdPartyType thirdPartyType, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(callAfterThridPartyLoginUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // Any null value here, such as thirdPartyId, userName or a missing Location, is
            // omitted by putOpt. expiration is sent as the given long.
            jsObj.putOpt("appId", getAppId());
            jsObj.putOpt("accessToken", accessToken);
            jsObj.putOpt("partyUserId", thirdPartyId);
            jsObj.putOpt("partyUserName", userName);
            jsObj.putOpt("expiration", expiration);
            jsObj.putOpt("create", autoCreate.GetValues());
            jsObj.putOpt("activation", userAutoActive.GetValues());
            jsObj.putOpt("partyType", thirdPartyType.GetValues());
            jsObj.putOpt("devies", devies());
            jsObj.putOpt("sysType", sysType());

            if (location != null) {
                jsObj.putOpt("longitude", location.getLongitude());
                jsObj.putOpt("latitude", location.getLatitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                configData(userInfoDtoBean);
                GBUserInfo user = toUserInfo(userInfoDtoBean);
                // The user is tagged with the platform type that toPlatfromType picks for
                // thirdPartyType, instead of the membership platform used by login and register.
                user.setEnPlatFormType(MemberShipThirdPartyType.toPlatfromType(thirdPartyType));
                setUserInfo(user);
                save();
                listener.onSuccess(user);
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void loginByThridPartyRef(final String accessToken, final String thirdPartyId, final String userName, final long expiration, final MemberShipAccCreateType autoCreate, final MemberShipActiveType userAutoActive, final MemberShipThirdPartyType thirdPartyType, final Subscriber subscriber) {
        // Unlike the JSON version, a null thirdPartyId or userName is still put into the map, as a
        // null value, and language and appVersion are added.
        HashMap<String, Object> map = new HashMap<>();
        map.put("appId", getAppId());
        map.put("accessToken", accessToken);
        map.put("partyUserId", thirdPartyId);
        map.put("partyUserName", userName);
        map.put("expiration", expiration);
        map.put("create", autoCreate.GetValues());
        map.put("activation", userAutoActive.GetValues());
        map.put("partyType", thirdPartyType.GetValues());
        map.put("devies", devies());
        map.put("sysType", sysType());
        map.put("language", getLanguageType());
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).loginByThridParty(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }

    public void registerByThirdParty(String thirdPartyId, String userName, String passwd, MemberShipUserType inputType, MemberShipInfoSendType sendType, String nickName, String gender, String language, String email, String mobile, String accessToken, String birthday, String location, long expires, MemberShipThirdPartyType partyType, MemberShipRelationType autoMatch, boolean bHttps, final GBMemberShipV2Handler<GBUserInfo> listener) {
        // Delegates with a null Location object, so no coordinates are sent.
        registerByThirdParty(thirdPartyId, userName, passwd, inputType, sendType, nickName, gender, language, email, mobile, accessToken, birthday, location, expires, null, partyType, autoMatch, bHttps, listener);
    }

    public void registerByThirdPartyRef(String username, String password, MemberShipUserType inputType, MemberShipInfoSendType sendType, String nickName, String gender, String language, String email, String mobile, String accessToken, String thirdPartyId, String userName, String birthday, String location, String description, String website, ArrayList<Object> picture, String filePath, long expiration, MemberShipThirdPartyType partyType, MemberShipRelationType relation, Subscriber subscriber) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("appId", getAppId());
        map.put("username", username);
        // password, email and mobile are added only when non-empty, as are job and education
        // below, while picture needs only to be non-null. The remaining fields are put even when
        // null.
        if (!TextUtils.isEmpty(password))
            map.put("password", password);
        map.put("userType", inputType.GetValues());
        map.put("sendType", sendType.GetValues());
        map.put("language", language);
        if (!TextUtils.isEmpty(email))
            map.put("email", email);
        if (!TextUtils.isEmpty(mobile))
            map.put("mobile", mobile);
        map.put("accessToken", accessToken);
        map.put("partyUserId", thirdPartyId);
        map.put("partyUserName", userName);
        map.put("birthDate", birthday);
        map.put("gender", location);
        map.put("expiration", expiration);
        map.put("partyType", partyType.GetValues());
        map.put("relation", relation.GetValues());
        map.put("devies", devies());
        map.put("sysType", sysType());
        map.put("nickName", nickName);
        map.put("avatar", gender);
        if (!TextUtils.isEmpty(description))
            map.put("job", description);
        if (!TextUtils.isEmpty(website))
            map.put("education", website);
        if (picture != null)
            map.put("picture", picture);

        Observable observable = null;
        File f = null;

        // A non-empty filePath switches to the multipart endpoint. The file becomes part file1,
        // and the whole map is serialized by Gson into a companion body; otherwise the map goes to
        // registerByThirdParty as it is.
        if (!TextUtils.isEmpty(filePath)) {
            RequestBody fileRequestBody = null;
            MultipartBody.Part partFile = null;
            f = new File(filePath);
            fileRequestBody = RequestBody.create(MediaType.parse("image"), f);
            partFile = MultipartBody.Part.createFormData("file1", f.getName(), fileRequestBody);
            ArrayList<MultipartBody.Part> parts = new ArrayList<>();
            parts.add(partFile);

            RequestBody jsonBody = RequestBody.create(MediaType.parse("multipart/form-data; charset=utf-8"), new Gson().toJson(map));
            observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).registerByThirdPartyWithFile(
                    jsonBody, parts);
        } else {
            observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).registerByThirdParty(map);
        }

        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }


    public void registerRef(String username, String password, String email, MemberShipInfoSendType sendType, MemberShipUserType inputType, MemberShipActiveType autoActive, String mobile, String nickName, String gender, String description, ArrayList<Object> picture, String filePath, Subscriber subscriber) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("appId", getAppId());
        // loginName, loginPwd and email are added only when non-empty, while mobile, gender and
        // nickName are put even when null.
        if (!TextUtils.isEmpty(username))
            map.put("loginName", username);
        if (!TextUtils.isEmpty(password))
            map.put("loginPwd", password);
        if (!TextUtils.isEmpty(email))
            map.put("email", email);
        map.put("language", getLanguageType());
        map.put("sendType", sendType.GetValues());
        map.put("userType", inputType.GetValues());
        map.put("mobile", mobile);
        map.put("gender", gender);
        map.put("autoActive", autoActive.GetValues());
        map.put("nickName", nickName);
        map.put("birthDate", description);

        if (picture != null)
            map.put("picture", picture);
        map.put("devies", devies());
        map.put("sysType", sysType());


        Observable observable = null;
        File f = null;

        // Same file branch as registerByThirdPartyRef: with a path, the image becomes part file1
        // of signupWithFiles; without one, the map goes to signup.
        if (!TextUtils.isEmpty(filePath)) {
            RequestBody fileRequestBody = null;
            MultipartBody.Part partFile = null;
            f = new File(filePath);
            fileRequestBody = RequestBody.create(MediaType.parse("image"), f);
            partFile = MultipartBody.Part.createFormData("file1", f.getName(), fileRequestBody);
            ArrayList<MultipartBody.Part> parts = new ArrayList<>();
            parts.add(partFile);

            RequestBody jsonBody = RequestBody.create(MediaType.parse("multipart/form-data; charset=utf-8"), new Gson().toJson(map));
            observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).signupWithFiles(
                    jsonBody, parts);
        } else {
            observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).signup(map);
        }

        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }


    public void registerByThirdParty(String thirdPartyId, String userName, String passwd, MemberShipUserType inputType, MemberShipInfoSendType sendType, String nickName, String gender, String language, String email, String mobile, String accessToken, long expires, MemberShipThirdPartyType partyType, MemberShipRelationType autoMatch, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Delegates with null birthday, location string and Location, so those fields are omitted
        // from the body.
        registerByThirdParty(thirdPartyId, userName, passwd, inputType, sendType, nickName, gender, language, email, mobile, accessToken, null, null, expires, null, partyType, autoMatch, bHttps, listener);
    }

    public void registerByThirdParty(String thirdPartyId, String userName, String passwd, MemberShipUserType inputType, MemberShipInfoSendType sendType, String nickName, String gender, String language, String email, String mobile, String accessToken, String birthday, String location, long expires, Location locationObj, MemberShipThirdPartyType partyType, MemberShipRelationType autoMatch, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Passes null for thirdPartyUserId and thirdPartyUserName. Because putOpt ignores null,
        // the partyUserId written from thirdPartyId then survives the second write in the full
        // method.
        registerByThirdParty(thirdPartyId, userName, passwd, inputType, sendType, nickName, gender, language, email, mobile, accessToken, null, null, birthday, location, expires, locationObj, partyType, autoMatch, bHttps, listener);
    }

    public void registerByThirdParty(String thirdPartyId, String userName, String passwd, MemberShipUserType inputType, MemberShipInfoSendType sendType, String nickName, String gender, String language, String email, String mobile, String accessToken, String thirdPartyUserId, String thirdPartyUserName, String birthday, String location, long expires, Location locationObj, MemberShipThirdPartyType partyType, MemberShipRelationType autoMatch, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Posts to bindNewAccount, which creates an account and links it to the third-party
        // identity in one request.
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(bindNewAccountUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("appId", getAppId());
            jsObj.putOpt("partyUserId", thirdPartyId);  //thirdPartyId 名称冲突
            jsObj.putOpt("username", userName);
            jsObj.putOpt("password", passwd);
            jsObj.putOpt("userType", inputType.GetValues());
            jsObj.putOpt("sendType", sendType.GetValues());
            jsObj.putOpt("language", language);
            jsObj.putOpt("email", email);
            jsObj.putOpt("mobile", mobile);
            jsObj.putOpt("accessToken", accessToken);
            // This is a second write to partyUserId. A non-null thirdPartyUserId replaces the
            // value taken from thirdPartyId and a null one leaves it, so thirdPartyId "A" with
            // thirdPartyUserId "B" sends "B".
            jsObj.putOpt("partyUserId", thirdPartyUserId); //thirdPartyUserId
            jsObj.putOpt("partyUserName", thirdPartyUserName);
            jsObj.putOpt("expiration", expires);
            jsObj.putOpt("partyType", partyType.GetValues());
            jsObj.putOpt("relation", autoMatch.GetValues());
            jsObj.putOpt("devies", devies());
            jsObj.putOpt("sysType", sysType());
            jsObj.putOpt("nickName", nickName);
            jsObj.putOpt("avatar", gender); //name 名称冲突

            jsObj.putOpt("birthDate", birthday);
            jsObj.putOpt("gender", location); //location 名称冲突

            if (locationObj != null) {
                jsObj.putOpt("longitude", locationObj.getLongitude());
                jsObj.putOpt("latitude", locationObj.getLatitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                // Success follows loginByThridParty: configData, then the platform type from
                // partyType, then setUserInfo and save before the caller's onSuccess.
                configData(userInfoDtoBean);
                GBUserInfo user = toUserInfo(userInfoDtoBean);
                user.setEnPlatFormType(MemberShipThirdPartyType.toPlatfromType(partyType));
                setUserInfo(user);
                save();
                listener.onSuccess(user);
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void bindByThirdParty(String accessToken, long expires, MemberShipThirdPartyType partyType, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Delegates with null third-party id and name, which putOpt leaves out of the body.
        bindByThirdParty(accessToken, null, null, expires, partyType, bHttps, listener);
    }

    public void bindByThirdParty(String accessToken, String thirdPartyUserId, String thirdPartyUserName, long expires, MemberShipThirdPartyType partyType, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(bindExistingAccountUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // Links a third-party identity to the account of the current session, so a token from
            // an earlier login is expected. Null third-party fields are omitted.
            jsObj.putOpt("token", getToken());
            jsObj.putOpt("accessToken", accessToken);
            jsObj.putOpt("partyUserId", thirdPartyUserId);
            jsObj.putOpt("partyUserName", thirdPartyUserName);
            jsObj.putOpt("expiration", expires);
            jsObj.putOpt("partyType", partyType.GetValues());
            jsObj.putOpt("devies", devies());
            jsObj.putOpt("sysType", sysType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                // configData updates the token and first-login flag from the reply, but the user
                // keeps whatever platform type toUserInfo gave it.
                configData(userInfoDtoBean);
                GBUserInfo user = toUserInfo(userInfoDtoBean);
                setUserInfo(user);
                save();
                listener.onSuccess(toUserInfo(userInfoDtoBean));
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void unbindByThirdParty(MemberShipThirdPartyType partyType, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(unbindAccountUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // Sends only the session token and the party code to unlink that third-party identity.
            jsObj.putOpt("token", getToken());
            jsObj.putOpt("partyType", partyType.GetValues());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                // Same state update as bindByThirdParty: token and first-login flag via
                // configData, then the refreshed user is stored and saved.
                configData(userInfoDtoBean);
                GBUserInfo user = toUserInfo(userInfoDtoBean);
                setUserInfo(user);
                save();
                listener.onSuccess(toUserInfo(userInfoDtoBean));
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void bindByThirdPartyRef(String accessToken, String thirdPartyUserId, String thirdPartyUserName, long expires, MemberShipThirdPartyType partyType, Subscriber subscriber) {
        HashMap<String, Object> map = new HashMap<>();
        // Ref form of bindByThirdParty; it uses getToken() for the session and leaves the reply
        // entirely to the subscriber.
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("token", getToken());
        map.put("accessToken", accessToken);
        map.put("partyUserId", thirdPartyUserId);
        map.put("partyUserName", thirdPartyUserName);
        map.put("expiration", expires);
        map.put("partyType", partyType.GetValues());
        map.put("devies", devies());
        map.put("sysType", sysType());
        map.put("language", getLanguageType());

        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).bindThirdParty(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }

    public void unbindByThirdPartyRef(MemberShipThirdPartyType partyType, Subscriber subscriber) {
        HashMap<String, Object> map = new HashMap<>();
        // Ref form of unbindByThirdParty; it sends the session token and party code, plus language
        // and appVersion.
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("token", getToken());
        map.put("partyType", partyType.GetValues());
        map.put("language", getLanguageType());

        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).unbindAccount(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }

    public void thirdPartyChangePassWordRef(String accessToken, String thirdPartyUserId, String thirdPartyUserName, MemberShipThirdPartyType partyType, String passWord, Subscriber subscriber) {
        HashMap<String, Object> map = new HashMap<>();
        // No session token is sent; the account is identified by the third-party access token and
        // ids together with appId.
        map.put("appVersion", GBMemberShip_V2.getVerName(context));
        map.put("password", passWord);
        map.put("appId", getAppId());
        map.put("devies", devies());
        map.put("sysType", sysType());
        map.put("accessToken", accessToken);
        map.put("partyUserId", thirdPartyUserId);
        map.put("partyUserName", thirdPartyUserName);
        map.put("partyType", partyType.GetValues());
        map.put("language", getLanguageType());

        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(MemberShipHttpService.class).thirdPartyChangePassWord(
                map);
        RetrofitHttpMethods.getInstance().toSubscribe(observable, subscriber);
    }


    public void thirdPartyChangePassWord(String accessToken, MemberShipThirdPartyType partyType, String passWord, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        // Delegates with null third-party id and name, so only the access token identifies the
        // third-party user.
        thirdPartyChangePassWord(accessToken, null, null, partyType, passWord, bHttps, listener);
    }

    public void thirdPartyChangePassWord(String accessToken, String thirdPartyUserId, String thirdPartyUserName, MemberShipThirdPartyType partyType, String passWord, boolean bHttps, GBMemberShipV2Handler<GBUserInfo> listener) {
        StringBuilder requestUrl = new StringBuilder(getServerURL());
        requestUrl.append(thirdPartyChangePassWordUrl);
        if (bHttps) {
            requestUrl = new StringBuilder(changeHttp(requestUrl.toString()));
        }

        JSONObject jsObj = new JSONObject();
        try {
            // The body carries no session token, so the server identifies the account from the
            // third-party fields. Any null among them is omitted by putOpt.
            jsObj.putOpt("appId", getAppId());
            jsObj.putOpt("accessToken", accessToken);
            jsObj.putOpt("partyType", partyType.GetValues());
            jsObj.putOpt("partyUserId", thirdPartyUserId);
            jsObj.putOpt("partyUserName", thirdPartyUserName);
            jsObj.putOpt("devies", devies());
            jsObj.putOpt("sysType", sysType());
            jsObj.putOpt("password", passWord);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sParams = jsObj.toString();

        httpRequestBeanResponse(sParams, requestUrl.toString(), UserInfoDtoBean.class, new GBMemberShipV2Handler<UserInfoDtoBean>() {
            @Override
            public void onSuccess(UserInfoDtoBean userInfoDtoBean) {
                // As in updateCrediential, the returned token goes straight to setToken and
                // isFirstLogin is left unchanged.
                setToken(userInfoDtoBean.getToken());
                GBUserInfo user = toUserInfo(userInfoDtoBean);
                setUserInfo(user);
                save();
                listener.onSuccess(toUserInfo(userInfoDtoBean));
            }

            @Override
            public void onError(String errorCode) {
                listener.onError(errorCode);
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }


    public String getGBDeviceId(Context context) {
        // Uses the context argument rather than the stored one; device() and devies() below use
        // getContext().
        return DeviceUtil.getDeviceId(context);
    }

    /**
     * Callback contract for the non-Ref methods. In the senders shown, onCancel is never
     * triggered; it is only forwarded by the wrapping handlers.
     */
    public interface GBMemberShipV2Handler<T> {
        public abstract void onSuccess(T params);

        public abstract void onError(String errorCode);

        public abstract void onTimeout();

        public abstract void onCancel();
    }


    public String device() {
        // The device id that every request puts under the "devies" key, obtained through devies().
        return DeviceUtil.getDeviceId(getContext());
    }

    public String devies() {
        return device();
    }

    /**
     * Each option enum stores the integer code the server expects. GetValues returns that code,
     * Compare tests a raw code, and GetObject searches values() in declaration order. An unknown
     * code falls back to a per-enum default; here any code other than 1 or 2, e.g. 0, yields
     * MemberShip_AccCreate_NotAutoCreate.
     */
    public enum MemberShipAccCreateType {
        MemberShip_AccCreate_AutoCreate(1),    //第三方登录时如果需要，自动创建玩吧新账号
        MemberShip_AccCreate_NotAutoCreate(2);  //第三方登录时不自动创建


        int nValues;

        MemberShipAccCreateType(int nValue) {
            this.nValues = nValue;
        }

        //值
        public int GetValues() {
            return nValues;
        }

        public boolean Compare(int val) {
            return this.nValues == val;
        }

        public static MemberShipAccCreateType GetObject(int val) {
            for (MemberShipAccCreateType e : values()) {
                if (e.Compare(val))
                    return e;
            }
            return MemberShip_AccCreate_NotAutoCreate;
        }
    }


    public enum MemberShipActiveType {
        MemberShip_Active_Auto(1),    //自动激活
        MemberShip_Active_Normal(2);  //非自动激活


        int nValues;

        MemberShipActiveType(int nValue) {
            this.nValues = nValue;
        }

        //值
        public int GetValues() {
            return nValues;
        }

        public boolean Compare(int val) {
            return this.nValues == val;
        }

        public static MemberShipActiveType GetObject(int val) {
            for (MemberShipActiveType e : values()) {
                if (e.Compare(val))
                    return e;
            }
            // Unknown codes default to automatic activation, e.g. GetObject(3) returns
            // MemberShip_Active_Auto.
            return MemberShip_Active_Auto;
        }
    }

    public enum MemberShipUserType {
        MemberShip_UserType_UserName(1),    //用户名
        MemberShip_UserType_Email(2),       //邮箱
        MemberShip_UserType_Mobile(3);      //手机号


        int nValues;

        MemberShipUserType(int nValue) {
            this.nValues = nValue;
        }

        //值
        public int GetValues() {
            return nValues;
        }

        public boolean Compare(int val) {
            return this.nValues == val;
        }

        public static MemberShipUserType GetObject(int val) {
            for (MemberShipUserType e : values()) {
                if (e.Compare(val))
                    return e;
            }
            // Codes outside 1 to 3 fall back to the user-name type, e.g. GetObject(0) returns
            // MemberShip_UserType_UserName.
            return MemberShip_UserType_UserName;
        }
    }


    public enum MemberShipInfoSendType {
        MemberShip_Send_None(0),    //不发送
        MemberShip_Send_Email(1),       //向邮箱发送页面
        MemberShip_Send_Mobile(2);      //向手机发送消息


        int nValues;

        MemberShipInfoSendType(int nValue) {
            this.nValues = nValue;
        }

        //值
        public int GetValues() {
            return nValues;
        }

        public boolean Compare(int val) {
            return this.nValues == val;
        }

        public static MemberShipInfoSendType GetObject(int val) {
            for (MemberShipInfoSendType e : values()) {
                if (e.Compare(val))
                    return e;
            }
            // The fallback is the e-mail type rather than the none type with code 0, so
            // GetObject(-1) returns MemberShip_Send_Email while GetObject(0) returns
            // MemberShip_Send_None.
            return MemberShip_Send_Email;
        }
    }

    public enum MemberShipPushServerType {
        MemberShip_PushServerType_Official(1),
        MemberShip_PushType_Baidu(2),
        MemberShip_PushType_JPUSH(3);


        int nValues;

        MemberShipPushServerType(int nValue) {
            this.nValues = nValue;
        }

        //值
        public int GetValues() {
            return nValues;
        }

        public boolean Compare(int val) {
            return this.nValues == val;
        }

        public static MemberShipPushServerType GetObject(int val) {
            for (MemberShipPushServerType e : values()) {
                if (e.Compare(val))
                    return e;
            }
            // Codes outside 1 to 3 fall back to MemberShip_PushServerType_Official, whose code is
            // 1.
            return MemberShip_PushServerType_Official;
        }
    }


    public enum MemberShipPushType {
        MemberShip_PushType_All(0),
        MemberShip_PushType_iOS(1),
        MemberShip_PushType_Android(2);


        int nValues;

        MemberShipPushType(int nValue) {
            this.nValues = nValue;
        }

        //值
        public int GetValues() {
            return nValues;
        }

        public boolean Compare(int val) {
            return this.nValues == val;
        }

        public static MemberShipPushType GetObject(int val) {
            for (MemberShipPushType e : values()) {
                if (e.Compare(val))
                    return e;
            }
            // Codes outside 0 to 2 fall back to MemberShip_PushType_All, so an unknown value
            // targets every platform.
            return MemberShip_PushType_All;
        }
    }


    public String sysType() {
        // Fixed platform marker sent as sysType in every body or map that carries device
        // information.
        return "android";
    }

    @Override
    public String getAccessToken() {
        // Exposes the membership session token through the GBPlatform access-token accessor, so it
        // returns the same value as getToken().
        return getToken();
    }

    @Override
    public boolean sendEmailToFriends(ArrayList<String> receivers, String subject, String targetURL, GBUserActionHandler handler) {
        return false;
    }

    public boolean postPhoto(Bitmap bitmap, String desc) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    // "1.2.3" -> 10203: segments joined with a '0' separator
    public static int getVerName(Context context) {
        // Builds an int from versionName by keeping the first segment and prefixing each later
        // segment with a single 0; e.g. "2.10" gives 2010 and "1.2.0" gives 10200. A missing or
        // non-numeric versionName such as "1.2-beta", or a result above Integer.MAX_VALUE, makes
        // the lookup or parseInt throw, and the fixed fallback 10201 is returned.
        int versionCode = 0;
        try {
            String appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String[] arrVers = appVer.split("\\.");
            appVer = "";
            appVer = appVer + arrVers[0];
            for (int i = 1; i < arrVers.length; i++)
                appVer = appVer + "0" + arrVers[i];
            versionCode = Integer.parseInt(appVer);
        } catch (Exception e) {
            e.printStackTrace();
            return 10201;
        }
        return versionCode;
    }

    public enum MemberShipRelationType {
        /**
         * Codes 1 to 3 sent as relation in third-party registration; GetObject falls back to the
         * constant with code 1.
         */
        MemberShip_RelationType_NoExistToCrtAcc_ExistNotToMatch(1),
        MemberShip_RelationType_NoExistNotToCrtAcc_ExistToMatch(2),
        MemberShip_RelationType_NoExistToCrtAcc_ExistToMatch(3);


        int nValues;

        MemberShipRelationType(int nValue) {
            this.nValues = nValue;
        }

        //值
        public int GetValues() {
            return nValues;
        }

        public boolean Compare(int val) {
            return this.nValues == val;
        }

        public static MemberShipRelationType GetObject(int val) {
            for (MemberShipRelationType e : values()) {
                if (e.Compare(val))
                    return e;
            }
            return MemberShip_RelationType_NoExistToCrtAcc_ExistNotToMatch;
        }
    }

    //    如果有玩吧账号则使用的应用类型：１：自动添加当前应用；２：不自动添加当前应用
    public enum MemberShipAccExistAddAppType {

        MemberShip_AccAddExistApp_AutoAdd(1),
        MemberShip_AccAddExistApp_NotAutoAdd(2);

        int nValues;

        MemberShipAccExistAddAppType(int nValue) {
            this.nValues = nValue;
        }

        //值
        public int GetValues() {
            return nValues;
        }

        public boolean Compare(int val) {
            return this.nValues == val;
        }

        /**
         * Codes other than 1 and 2 fall back to MemberShip_AccAddExistApp_AutoAdd, whose code is
         * 1.
         */
        public static MemberShipAccExistAddAppType GetObject(int val) {
            for (MemberShipAccExistAddAppType e : values()) {
                if (e.Compare(val))
                    return e;
            }
            return MemberShip_AccAddExistApp_AutoAdd;
        }
    }

    public enum MemberShipThirdPartyType {
        /**
         * The codes are not contiguous: 4, 5, 10 and 11 have no constant, and GetObject turns any
         * of them into the constant with code 1 rather than MemberShip_ThirdParty_UnKown.
         */
        MemberShip_ThirdParty_Facebook(1),
        MemberShip_ThirdParty_Twitter(2),
        MemberShip_ThirdParty_SinaWB(3),
        MemberShip_ThirdParty_instagram(6),
        MemberShip_ThirdParty_WeChat(7),
        MemberShip_ThirdParty_GooglePlus(9),
        MemberShip_ThirdParty_BeanGo(8),
        MemberShip_ThirdParty_UnKown(12);

        int nValues;

        MemberShipThirdPartyType(int nValue) {
            this.nValues = nValue;
        }

        //值
        public int GetValues() {
            return nValues;
        }

        public boolean Compare(int val) {
            return this.nValues == val;
        }

        public static MemberShipThirdPartyType GetObject(int val) {
            for (MemberShipThirdPartyType e : values()) {
                if (e.Compare(val))
                    return e;
            }
            return MemberShip_ThirdParty_Facebook;
        }

        /**
         * Maps a party type to the platform tag set on the user after third-party login or
         * registration; MemberShip_ThirdParty_UnKown reaches the default and yields
         * EN_UNKNOW_PLATFORM.
         */
        public static PLATFORM_TYPE toPlatfromType(MemberShipThirdPartyType memberShipType) {
            switch (memberShipType) {

                case MemberShip_ThirdParty_BeanGo: {
                    return PLATFORM_TYPE.EN_BEANGO_PLATFORM;
                }
                case MemberShip_ThirdParty_Facebook: {
                    return PLATFORM_TYPE.EN_FACEBOOK_PLATFORM;
                }
                case MemberShip_ThirdParty_instagram: {
                    return PLATFORM_TYPE.EN_INSTAGRAM_PLATFORM;
                }

                case MemberShip_ThirdParty_GooglePlus: {
                    return PLATFORM_TYPE.EN_GOOGLEPLUS_PLATFORM;
                }
                case MemberShip_ThirdParty_WeChat: {
                    return PLATFORM_TYPE.EN_WECHAT_PLATFORM;
                }
                case MemberShip_ThirdParty_Twitter: {
                    return PLATFORM_TYPE.EN_INSTAGRAM_PLATFORM;
                }
                case MemberShip_ThirdParty_SinaWB: {
                    return PLATFORM_TYPE.EN_SINAEB_PLATFORM;
                }
                default: {
                    return PLATFORM_TYPE.EN_UNKNOW_PLATFORM;
                }
            }
        }

        /**
         * Reverse lookup from a platform tag. Any tag without a case here, including
         * EN_MEMEBERSHIP_PLATFORM, yields MemberShip_ThirdParty_UnKown.
         */
        public static MemberShipThirdPartyType fromPlatfromType(PLATFORM_TYPE platformType) {
            switch (platformType) {

                case EN_BEANGO_PLATFORM: {
                    return MemberShip_ThirdParty_BeanGo;
                }
                case EN_FACEBOOK_PLATFORM: {
                    return MemberShip_ThirdParty_Facebook;
                }
                case EN_INSTAGRAM_PLATFORM: {
                    return MemberShip_ThirdParty_instagram;
                }

                case EN_GOOGLEPLUS_PLATFORM: {
                    return MemberShip_ThirdParty_GooglePlus;
                }
                case EN_WECHAT_PLATFORM: {
                    return MemberShip_ThirdParty_WeChat;
                }
                case EN_TWITTER_PLATFORM: {
                    return MemberShip_ThirdParty_Twitter;
                }
                case EN_SINAEB_PLATFORM: {
                    return MemberShip_ThirdParty_SinaWB;
                }
                default: {
                    return MemberShip_ThirdParty_UnKown;
                }
            }
        }
    }


    @Override
    public void regist(GBUserActionHandler handler) {

    }

    @Override
    public void login(GBUserActionHandler handler) {

    }

    @Override
    public void IsLogin(GBUserActionHandler handler) {

    }

    @Override
    public String getThirtyId(GBUserActionHandler handler) {
        return null;
    }

    @Override
    public void requestFollowsList(GBUserActionHandler handler) {

    }

    @Override
    public List<GBUserInfo> getFollowsList() {
        return null;
    }

    @Override
    public void requestFollowedList(GBUserActionHandler handler) {

    }

    @Override
    public List<GBUserInfo> getFollowedList() {
        return null;
    }

    @Override
    public void requestFriendList(GBUserActionHandler handler) {

    }

    @Override
    public String getFriendAvaterUrlByThirdId(String thirdId) {
        return null;
    }
}
