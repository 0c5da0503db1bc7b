/*
 * Adapts the Facebook Android SDK to the GBPlatform interface. It logs users in and builds a
 * GBUserInfo from their Graph profile, lists friends, schools, jobs and profile photos, and posts
 * photos, videos and links. login, postPhoto and postVideo first check the network, and these
 * methods and the dialog variants then check the SDK's current AccessToken: a missing or expired
 * one triggers logout(null), and if the stored token from getAccessToken is then absent the action
 * runs login and repeats itself from its success handler. Login, publish-permission and
 * ShareDialog results all arrive through one lazily created CallbackManager, which receives them
 * only when the host forwards onActivityResult here. The activity field, set by the Activity
 * constructor or setActivity, anchors the login UI and every ShareDialog.
 */
package com.minetia.common.platforms;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.minetia.core.http.HttpListener;
import com.minetia.core.http.HttpRequest;
import com.minetia.core.http.RequestBean;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GBFaceBook 三方媒体
 */

public class GBFacebook extends GBPlatform {

    /**
     * Address returned by networkCheckURL, which the base class uses as the target of its network
     * check.
     */
    private final String CHECK_URL_FACEBOOK = "https://www.facebook.com/";
    /**
     * The only permission hasPublishPermission looks for. It is also the one requested through
     * logInWithPublishPermissions before a direct photo or video post.
     */
    private static final String PERMISSION = "publish_actions";

    private enum PendingAction {
        NONE, POST_PHOTO, POST_STATUS_UPDATE
    }

    private static final String TAG = "GBFacebook";
    /**
     * Constant switch for logs(). While it is true, every message goes to Log.v, including the
     * package name and key hash that the constructors log.
     */
    private static final boolean debug = true;
    private static final String MIGRATION_PARAM = "migration_overrides";
    private static final String MIGRATION_VALUE = "{october_2012:true}";


    private PendingAction pendingAction = PendingAction.NONE;
    private boolean canPresentShareDialog; // 分享链接
    private boolean canPresentShareDialogWithPhotos; // 只能分享图片
    /**
     * Created lazily by getCallbackManager and shared by the login callback, the
     * publish-permission callbacks and both ShareDialog branches, so a single onActivityResult
     * forward serves all of them.
     */
    private CallbackManager callbackManager;
    /**
     * Used by the login and dialog UI. Only the Activity constructor and setActivity assign it, so
     * after the Context constructor it stays null until setActivity is called.
     */
    private Activity activity;

    /**
     * Logs the package's key hash, initialises the SDK, caches whether ShareDialog can show link
     * and photo content, and loads saved state through read(). The base constructor runs first, so
     * context is already usable in the log line.
     */
    public GBFacebook(Activity activity) {
        super(activity);
        logs("本应用包名:" + context.getPackageName() + "\nKey hash:" + hashKey(context, context.getPackageName()));
        this.activity = activity;
        FacebookSdk.sdkInitialize(activity);
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);
        read();
        // When the SDK already holds a token, the refresh is queued on the main looper rather than
        // run inline, so it always starts on the main thread, even if this object is built on
        // another thread.
        if (AccessToken.getCurrentAccessToken() != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AccessToken.refreshCurrentAccessTokenAsync();
                }
            });

    }

    /**
     * Same setup as the Activity constructor, but activity is left null. Call setActivity before
     * login or any dialog share, because both pass that field to the SDK.
     */
    public GBFacebook(Context context) {
        super(context);
        logs("本应用包名:" + context.getPackageName() + "\nKey hash:" + hashKey(context, context.getPackageName()));
        FacebookSdk.sdkInitialize(context);
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);
        read();
        if (AccessToken.getCurrentAccessToken() != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AccessToken.refreshCurrentAccessTokenAsync();
                }
            });


    }

    @Override
    public PLATFORM_TYPE getPlatformType() {
        return PLATFORM_TYPE.EN_FACEBOOK_PLATFORM;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void save() {
        super.save();
    }

    @Override
    protected void read() {
        super.read();
    }

    /**
     * 生成facebook需要的hash key；
     */
    public static String hashKey(Context context, String appName) {
        // Produces the key hash Facebook expects: SHA-1 of the first signing certificate of the
        // named package, Base64 encoded with the DEFAULT flag, which ends the text with a newline.
        // A failure does not throw. A missing package or digest is returned as the exception's
        // text instead, and in this class the result is only logged.
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(appName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                // "SHA" is the standard JCA algorithm name for SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
            // A package with no signatures yields an empty string.
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            return e.toString();
        } catch (NoSuchAlgorithmException e) {
            return e.toString();
        }
    }


    @Override
    public void logout(GBUserActionHandler handler) {
        logs("Facebook登出操作");
        // Clears the SDK session first, so the token check below reads the SDK state after logOut
        // and the log shows whether the token was actually dropped. The base class logout then
        // runs with the given handler, which is null on the token-expiry paths.
        LoginManager.getInstance().logOut();
        FacebookSdk.clearLoggingBehaviors();
        if (AccessToken.getCurrentAccessToken() == null) {
            logs("Facebook登出成功");
        } else
            logs("Facebook登出失败");

        super.logout(handler);
    }

    @Override
    public void regist(GBUserActionHandler handler) {
        // There is no separate sign-up flow. regist runs the normal login with the same handler.
        login(handler);
    }

    /**
     * Creates the CallbackManager on first use and keeps it. Callbacks registered by earlier flows
     * and onActivityResult therefore share one instance.
     */
    private CallbackManager getCallbackManager() {
        if (callbackManager == null)
            callbackManager = CallbackManager.Factory.create();
        return callbackManager;
    }

    @Override
    public void login(final GBUserActionHandler listener) {

        // Without a network the handler gets a timeout, not an error, and no SDK call is made.
        if (!isNetworkAvailable()) {
            listenOnTimeOutMainThread(listener);
            return;
        }

        // A missing or expired SDK token clears the local session through logout(null) before the
        // new login. A valid token is left as it is. In both cases the login below still starts.
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            logs("登陆检测AccessToken,已过期,消除数据");
            logout(null);
        } else
            logs("登陆检测AccessToken,有效");

        //登陆回调
        this.callbackManager = getCallbackManager();
        // The callback is registered on the shared CallbackManager. The SDK delivers the outcome
        // of logInWithReadPermissions later, when onActivityResult is forwarded into that manager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                //提交人员读取信息
                AccessToken accessToken = loginResult.getAccessToken();
                // The raw token is stored before the profile request. It stays set even if that
                // request fails, and it is already in place when the listener hears of success, so
                // a caller that retries sees a non-null getAccessToken.
                setToken(accessToken.getToken());
                {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        logs("登录成功,服务器传回数据: " +
                                "\nAppID:" + accessToken.getApplicationId() +
                                "\n权限" + accessToken.getPermissions());
                    }
                }
                // Second step of login is a Graph /me request with the fields listed below.
                // Success reaches the listener only from this completion, so the caller learns of
                // the login after the profile has arrived.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        logs("\n登陆 接受到Json信息:" + object);
                        // A null object means the Graph call produced no data. The listener gets
                        // an error with an empty message, while the token stored above stays set.
                        if (object != null) {
                            //初始化用户
                            GBUserInfo userInfo = new GBUserInfo();
                            // optString turns a field missing from the response into an empty
                            // string, so these setters never receive null.
                            userInfo.setUserId(object.optString("id"));
                            userInfo.setUserName(object.optString("name"));
                            userInfo.setFirstName(object.optString("first_name"));
                            userInfo.setEmail(object.optString("email"));
                            String gender = object.optString("gender");
                            // Only the exact values male and female are copied. Any other value,
                            // or an empty one, leaves the user's gender unset.
                            if (!TextUtils.isEmpty(gender)) {
                                if (gender.equals("male"))
                                    userInfo.setGender("male");
                                else if (gender.equals("female"))
                                    userInfo.setGender("female");
                            }
                            userInfo.setBirthday(object.optString("birthday"));
                            //教育背景
                            userInfo.setEducation(getEducation(object.optJSONArray("education")));
                            //工作
                            userInfo.setWork(getWork(object.optJSONArray("work")));
                            userInfo.setAvatarURL(String.format(PROFILEPIC_URL_FORMAT, userInfo.getUserId()) + "?width=" + PORTAIT_WIDTH + "&height=" + PORTAIT_HEIGHT);
                            userInfo.setEnPlatFormType(PLATFORM_TYPE.EN_FACEBOOK_PLATFORM);
                            // The user is set and saved before the listener hears of success, so a
                            // handler can read getUserInfo straight away.
                            setUserInfo(userInfo);
                            save();
                            listenOnSuccessMainThread(listener, userInfo);
                        } else
                            listenOnErrorMainThread(listener, "");
                    }
                });
                Bundle parameters = new Bundle();
                // The Graph API returns only the fields named here. The education and work arrays
                // feed getEducation and getWork above.
                parameters.putString("fields", "id,name,link,email,first_name,gender,education,work,birthday");
                request.setParameters(parameters);
                request.executeAsync();


            }

            @Override
            public void onError(FacebookException error) {
                // The SDK error is passed on as its toString text.
                listenOnErrorMainThread(listener, error.toString());
                logs("登陆请求错误:" + error);
            }

            @Override
            public void onCancel() {
                listenOnCancelMainThread(listener);
                logs("登陆请求取消");
            }
        });

        // Starts the SDK login UI from the stored activity with read permissions only. The post
        // methods ask for publishing rights separately when hasPublishPermission is false.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(
                "public_profile", "user_friends", "email", "user_photos", "user_education_history", "user_work_history", "user_birthday"));
    }


    //获取教育经历列表
    public void getAllEdutions(final GBUserActionHandler listener) {
        // Without a current SDK token nothing is requested and the listener is never called.
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (object == null) {
                        listenOnErrorMainThread(listener, "");
                        return;
                    }
                    // An entry without "school" is skipped.
                    JSONArray jsonArray = object.optJSONArray("education");
                    ArrayList<String> educations = new ArrayList<>();
                    // Collects school names in response order. getString throws when a school
                    // object has no name, which ends the loop, and only the names collected up to
                    // that point are reported.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        try {
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                if (jsonArray.getJSONObject(i).optJSONObject("school") != null)
                                    educations.add(jsonArray.getJSONObject(i).getJSONObject("school").getString("name"));
                            }
                        } catch (Exception e) {

                        }
                    }
                    // Success is reported even with an empty list, for example when the response
                    // has no education array.
                    listenOnSuccessMainThread(listener, educations);
                }
            });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "education");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }


    //获取在职公司列表
    public ArrayList<String> getAllWorks(final GBUserActionHandler listener) {
        // The job names reach the listener asynchronously. The method itself returns null in every
        // case, and without an SDK token it does nothing at all.
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (object == null) {
                        listenOnErrorMainThread(listener, "");
                        return;
                    }
                    JSONArray jsonArray = object.optJSONArray("work");
                    ArrayList<String> works = new ArrayList<>();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        try {
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                // getJSONObject throws when an entry has no position. Because the
                                // try wraps the whole loop, the scan ends at that entry and keeps
                                // the names found before it. Positions with an empty name are
                                // skipped.
                                if (jsonArray.getJSONObject(i).getJSONObject("position") != null) {
                                    String workName = jsonArray.getJSONObject(i).getJSONObject("position").optString("name");
                                    if (!TextUtils.isEmpty(workName))
                                        works.add(workName);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                    listenOnSuccessMainThread(listener, works);
                }
            });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "work");
            request.setParameters(parameters);
            request.executeAsync();
        }
        return null;
    }

    //最高教育背景到最低教育背景排列
    private String getEducation(JSONArray jsonArray) {
        // Returns one school, ranked by type: the first named Graduate School, else the first
        // College, else the first High School, else an empty string. Example: entries [High School
        // A, College B] give B, although A comes first.
        if (jsonArray != null && jsonArray.length() > 0) {
            try {
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    // Types are compared exactly, so an entry whose type is anything other than
                    // these three strings is never chosen.
                    if (jsonArray.getJSONObject(i).optString("type").equals("Graduate School") && jsonArray.getJSONObject(i).optJSONObject("school") != null) {
                        String school = jsonArray.getJSONObject(i).getJSONObject("school").optString("name");
                        if (!TextUtils.isEmpty(school))
                            return school;
                    }
                }
                for (int i = 0; i < size; i++) {
                    if (jsonArray.getJSONObject(i).optString("type").equals("College") && jsonArray.getJSONObject(i).optJSONObject("school") != null) {
                        String school = jsonArray.getJSONObject(i).getJSONObject("school").optString("name");
                        if (!TextUtils.isEmpty(school))
                            return school;
                    }
                }
                for (int i = 0; i < size; i++) {
                    if (jsonArray.getJSONObject(i).optString("type").equals("High School") && jsonArray.getJSONObject(i).optJSONObject("school") != null) {
                        String school = jsonArray.getJSONObject(i).getJSONObject("school").optString("name");
                        if (!TextUtils.isEmpty(school))
                            return school;
                    }
                }
            } catch (Exception e) {

            }
        }
        // Also reached when the array is null or empty, or when any lookup above throws.
        return "";
    }

    /**
     * Returns the first non-empty position name. The try sits inside the loop, so an entry without
     * a position is skipped and the scan goes on to the next one.
     */
    private String getWork(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                try {
                    if (jsonArray.getJSONObject(i).getJSONObject("position") != null) {
                        String workName = jsonArray.getJSONObject(i).getJSONObject("position").optString("name");
                        if (!TextUtils.isEmpty(workName))
                            return workName;
                    }
                } catch (Exception e) {

                }
            }
        }
        return "";
    }


    /**
     * Two-step lookup. It lists the user's albums with id and name, finds the first album named
     * exactly Profile Pictures, and hands its id to the overload below, which reports the photo
     * URLs. If no such album exists, the response has no data array, or the request returns no
     * JSON, the listener is never called.
     */
    public void getProfilePictures(final GBUserActionHandler listener) {
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(), "me/albums", new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            try {
                                JSONObject jsonObject = response.getJSONObject();
                                if (jsonObject != null) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    if (jsonArray != null)
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);
                                            if (!TextUtils.isEmpty(object.optString("name")) && object.optString("name").equals("Profile Pictures")) {
                                                String id = object.optString("id");
                                                if (!TextUtils.isEmpty(id))
                                                    getProfilePictures(listener, id);
                                                // Stops at the first matching album, whether or not
                                                // it had an id.
                                                break;
                                            }
                                        }
                                }
                            } catch (Exception e) {
                            }

                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * Fetches the album's photos with id and source fields and passes the non-empty source URLs to
     * listener.onSuccess directly. Unlike the other lookups, it reports nothing when the list ends
     * up empty or an exception is thrown.
     */
    public void getProfilePictures(final GBUserActionHandler listener, String albumId) {
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(), albumId + "/photos", new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            try {
                                // getJSONObject is null when the request returned no JSON. The
                                // list then stays empty and no callback follows.
                                JSONObject jsonObject = response.getJSONObject();
                                ArrayList<String> photoesUrl = new ArrayList<>();
                                if (jsonObject != null) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    if (jsonArray != null)
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String url = jsonArray.getJSONObject(i).optString("source");
                                            if (!TextUtils.isEmpty(url))
                                                photoesUrl.add(url);
                                        }
                                }
                                if (!photoesUrl.isEmpty())
                                    listener.onSuccess(photoesUrl);
                            } catch (Exception e) {
                            }

                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,source");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }


    @Override
    public void requestFriendList(GBUserActionHandler listener) {
        requestFriendListImp(listener);
    }

    /**
     * Passes an empty list to addFriendList first. It then asks the Graph API over plain HTTP for
     * one page of friends: at most 25 from offset 0, with id, name and picture (%2C is an encoded
     * comma). Without an SDK token no request is made and the listener is not called.
     */
    public void requestFriendListImp(GBUserActionHandler listener) {
        List<GBUserInfo> friendInfo = new ArrayList<>();
        addFriendList(friendInfo);
        if (AccessToken.getCurrentAccessToken() != null) {
            // The token travels in the query string. It comes from the SDK's current token, not
            // from the stored one that getAccessToken returns.
            String url = "https://graph.facebook.com/me/friends?fields=id%2Cname%2Cpicture&limit=25&offset=0&access_token=" + AccessToken.getCurrentAccessToken().getToken();
            requestFriendListByOpenAPI(listener, url);
        }
    }

    /**
     * Sends the /me/photos request through requestFriendListByOpenAPI. The response is therefore
     * parsed as a FacebookFriendListBean, and each data entry's id and name become a GBUserInfo.
     */
    public void requestMyPhotos(GBUserActionHandler listener) {
        if (AccessToken.getCurrentAccessToken() != null) {
            String url = "https://graph.facebook.com/me/photos?access_token=" + AccessToken.getCurrentAccessToken().getToken();
            requestFriendListByOpenAPI(listener, url);
        }
    }

    //直接使用SDK请求好友列表
    public void requestFriendListBySDK(final GBUserActionHandler listener) {
        // Runs the SDK's my-friends request but does not read its array or response. Once the
        // request completes, the listener receives onSuccess(null).
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(
                            JSONArray jsonArray,
                            GraphResponse response) {
                        listener.onSuccess(null);
                    }
                });
        request.executeAsync();

    }

    /**
     * Issues a GET for the given URL with the same request setup as requestFriendListByOpenAPI.
     * Only failures reach the listener: errors, exceptions and connect errors give onError with an
     * empty message, a timeout gives onTimeout, and success calls nothing.
     */
    public void requestPhotosOpenAPI(final GBUserActionHandler listener, String url) {
        RequestBean requestBean = new RequestBean(url, null, 2, 30, FacebookFriendListBean.class, RequestBean.HttpMethod.GET);

        HttpRequest.httpRequest(requestBean, new HttpListener<FacebookFriendListBean>() {
            @Override
            public void onSuccess(RequestBean requestBean, FacebookFriendListBean result) {

            }

            @Override
            public void onError(RequestBean requestBean, FacebookFriendListBean error) {
                listener.onError("");
            }

            @Override
            public void onException(RequestBean requestBean, Exception ex) {
                listener.onError("");
            }

            @Override
            public void onTimeOut(RequestBean requestBean, Exception ex) {
                listener.onTimeout();
            }

            @Override
            public void onConnectError(RequestBean requestBean, int httpCode) {
                listener.onError("");
            }

            @Override
            public void onDoBeforeRequest(RequestBean requestBean) {

            }

        });
    }

    //OpenAPI的好友列表使用demo
    public void requestFriendListByOpenAPI(final GBUserActionHandler listener, String url) {
        // Requests the URL with the project's HttpRequest client and maps the parsed
        // FacebookFriendListBean into GBUserInfo objects for the listener.
        RequestBean requestBean = new RequestBean(url, null, 2, 30, FacebookFriendListBean.class, RequestBean.HttpMethod.GET);

        HttpRequest.httpRequest(requestBean, new HttpListener<FacebookFriendListBean>() {
            @Override
            public void onSuccess(RequestBean requestBean, FacebookFriendListBean result) {

                List<GBUserInfo> listIso = new ArrayList<GBUserInfo>();
                // Each entry's id fills both userId and thirdPartId, and its name fills both
                // userName and nickName. An empty or missing data list logs getFriendList() and
                // reports onSuccess(null) instead of an empty list.
                if (result.data != null && result.data.size() > 0) {

                    for (int i = 0; i < result.data.size(); i++) {
                        FacebookFriendBean bean = result.data.get(i);
                        GBUserInfo user = new GBUserInfo();
                        user.setUserId(bean.id);
                        user.setUserName(bean.name);
                        user.setThirdPartId(bean.id);
                        user.setNickName(bean.name);
                        user.setEnPlatFormType(PLATFORM_TYPE.EN_FACEBOOK_PLATFORM);
                        listIso.add(user);
                    }
                    listener.onSuccess(listIso);

                } else {
                    logs("请求朋友列表成功,信息:" + getFriendList());
                    listener.onSuccess(null);
                }

            }

            @Override
            public void onError(RequestBean requestBean, FacebookFriendListBean error) {
                // Every failure kind except a timeout becomes onError with an empty message. The
                // HTTP code and exception are not passed on.
                listener.onError("");
            }

            @Override
            public void onException(RequestBean requestBean, Exception ex) {
                listener.onError("");
            }

            @Override
            public void onTimeOut(RequestBean requestBean, Exception ex) {
                listener.onTimeout();
            }

            @Override
            public void onConnectError(RequestBean requestBean, int httpCode) {
                listener.onError("");
            }

            @Override
            public void onDoBeforeRequest(RequestBean requestBean) {

            }

        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logs("onActivityResult" + resultCode);
        // The host must forward its onActivityResult here. In this class it is the only route by
        // which login, publish-permission and ShareDialog results reach their registered
        // callbacks.
        getCallbackManager().onActivityResult(requestCode, resultCode, data);

    }

    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // True only when an SDK token exists and its granted permissions include publish_actions.
        return accessToken != null && accessToken.getPermissions().contains(PERMISSION);
    }


    @Override
    public boolean isCanShowShareDialog() {
        // Asks the SDK on every call whether the photo ShareDialog can show, instead of reading
        // the value cached by the constructors.
        return ShareDialog.canShow(SharePhotoContent.class);

    }

    @Override
    public void postPhoto(final Bitmap image, final String content, final GBUserActionHandler handler) {

        // No network: report a timeout and stop before any SDK work.
        if (!isNetworkAvailable()) {
            listenOnTimeOutMainThread(handler);
            return;
        }
        // This check uses the SDK's token, while the next one uses the stored token from
        // getAccessToken. An expired SDK token runs logout(null) first, and the stored-token check
        // then decides whether a login is needed.
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            logs("登陆检测AccessToken,已过期,消除数据");
            logout(null);
        } else
            logs("登陆检测AccessToken,有效");

        if (getAccessToken() == null) {
            logs("登陆检测AccessToken,无效,转去登陆");
            // Logs in, then repeats the whole postPhoto from the success callback. login stores
            // the new token before reporting success, so the second pass gets past this check.
            login(new GBUserActionHandler() {
                @Override
                public void onSuccess(Object object) {
                    postPhoto(image, content, handler);
                }

                @Override
                public void onError(String error) {
                    logs("分享登陆失败" + error);
                    listenOnErrorMainThread(handler, error);
                }

                @Override
                public void onTimeout() {
                    listenOnTimeOutMainThread(handler);
                }

                @Override
                public void onCannel() {
                    listenOnCancelMainThread(handler);
                }
            });
            return;
        }

        //检测是否有分享权限
        if (!hasPublishPermission()) {
            // Asks for publish_actions and, once it is granted, posts directly through ShareApi
            // without a dialog. The callback is registered right after the request starts, and the
            // result only arrives later through onActivityResult.
            LoginManager.getInstance().logInWithPublishPermissions(this.activity, Arrays.asList(PERMISSION));

            LoginManager.getInstance().registerCallback(getCallbackManager(), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    logs("loginAction success" + loginResult.getAccessToken().toString());
                    shareApiToShare(image, content, handler, false);
                }

                @Override
                public void onCancel() {
                    logs("loginAction onCannel");
                    listenOnCancelMainThread(handler);
                }

                @Override
                public void onError(FacebookException e) {
                    logout(null);
                    logs("loginAction onErrormessage:" + e.getMessage() + "LocalizedMsg:" + e.getLocalizedMessage());
                    listenOnErrorMainThread(handler, e.getMessage() + "\t" + e.getLocalizedMessage());
                }
            });
        } else {
            logs("分享检测权限,包含分享,不申请权限");
            // Publish permission is already held. The content still goes out through the
            // ShareDialog, because true selects the dialog branch.
            shareApiToShare(image, content, handler, true);
        }

    }

    @Override
    public void postPhotoWithDialog(final Bitmap image, final String content, final GBUserActionHandler handler) {
        // Same token handling as postPhoto, but without the network check or a publish-permission
        // request. The user confirms the post in the ShareDialog.
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            logs("登陆检测AccessToken,已过期,消除数据");
            logout(null);
        } else
            logs("登陆检测AccessToken,有效");
        if (getAccessToken() == null) {
            login(new GBUserActionHandler() {
                @Override
                public void onSuccess(Object object) {
                    postPhotoWithDialog(image, content, handler);
                }

                @Override
                public void onError(String error) {
                    logs(error);
                    // Here the handler is called directly rather than through the listenOn
                    // helpers, and it may be null.
                    if (handler != null)
                        handler.onError(error);
                }

                @Override
                public void onTimeout() {
                    if (handler != null)
                        handler.onTimeout();
                }

                @Override
                public void onCannel() {
                    if (handler != null)
                        handler.onCannel();
                }
            });
            return;
        }

        shareApiToShare(image, content, handler, true);
    }


    /**
     * Mirrors postPhoto for a video Uri: network check, token check with login and retry, then
     * either a publish-permission request leading to a direct ShareApi post, or the dialog when
     * the permission is already held.
     */
    @Override
    public void postVideo(final Uri uri, final GBUserActionHandler handler) {
        if (!isNetworkAvailable()) {
            listenOnTimeOutMainThread(handler);
            return;
        }
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            logs("登陆检测AccessToken,已过期,消除数据");
            logout(null);
        } else
            logs("登陆检测AccessToken,有效");

        if (getAccessToken() == null) {
            login(new GBUserActionHandler() {
                @Override
                public void onSuccess(Object object) {
                    postVideo(uri, handler);
                }

                @Override
                public void onError(String error) {
                    logs(error);
                    listenOnErrorMainThread(handler, error);
                }

                @Override
                public void onTimeout() {
                    listenOnTimeOutMainThread(handler);
                }

                @Override
                public void onCannel() {
                    listenOnCancelMainThread(handler);
                }
            });

            return;
        }

        //检测是否有分享权限
        if (!hasPublishPermission()) {
            LoginManager.getInstance().logInWithPublishPermissions(this.activity, Arrays.asList(PERMISSION));

            LoginManager.getInstance().registerCallback(getCallbackManager(), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    logs(loginResult.getAccessToken().toString());
                    shareApiToShare(uri, handler, false);
                }

                @Override
                public void onCancel() {
                    logs("loginAction onCannel");
                    listenOnCancelMainThread(handler);
                }

                @Override
                public void onError(FacebookException e) {
                    logout(null);
                    logs("loginAction onErrormessage:" + e.getMessage() + "LocalizedMsg:" + e.getLocalizedMessage());
                    listenOnErrorMainThread(handler, e.getMessage() + "\t" + e.getLocalizedMessage());
                }
            });
        } else {
            shareApiToShare(uri, handler, true);
        }

    }

    @Override
    public void postVideoWithDialog(final Uri uri, final GBUserActionHandler handler) {
        // Token handling as in postPhotoWithDialog, then always the dialog branch of the video
        // share, with no network check.
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            logs("登陆检测AccessToken,已过期,消除数据");
            logout(null);
        } else
            logs("登陆检测AccessToken,有效");
        if (getAccessToken() == null) {
            login(new GBUserActionHandler() {
                @Override
                public void onSuccess(Object object) {
                    postVideoWithDialog(uri, handler);
                }

                @Override
                public void onError(String error) {
                    logs(error);
                    if (handler != null)
                        handler.onError(error);
                }

                @Override
                public void onTimeout() {
                    if (handler != null)
                        handler.onTimeout();
                }

                @Override
                public void onCannel() {
                    if (handler != null)
                        handler.onCannel();
                }
            });
            return;
        }

        shareApiToShare(uri, handler, true);
    }

    // false: 直接通过ShareApi分享; true: 弹出分享对话框
    private void shareApiToShare(Bitmap image, String content, final GBUserActionHandler handler, boolean istantDoIt) {
        // Wraps the bitmap, with content as its caption, into single-photo content that both
        // branches use.
        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setBitmap(image)
                .setCaption(content)
                .build();
        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto)
                .build();

        if (!istantDoIt) {
            // Direct post through ShareApi. Success passes null to the handler, and the post id is
            // only logged.
            ShareApi.share(sharePhotoContent, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    logs("share success" + result.getPostId());
                    if (handler != null)
                        handler.onSuccess(null);
                }

                @Override
                public void onCancel() {
                    logs("share onCancel");
                    listenOnCancelMainThread(handler);
                }

                @Override
                public void onError(FacebookException e) {
                    logs(e.getMessage() + e.getLocalizedMessage());
                    if (handler != null)
                        handler.onError(e.getMessage() + "\t" + e.getLocalizedMessage());
                }
            });
        } else {
            // The dialog is built on the stored activity, and its callback is registered on the
            // shared CallbackManager before show(), so the user's choice reaches it through
            // onActivityResult.
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(getCallbackManager(), new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    if (handler != null)
                        handler.onSuccess(null);
                }

                @Override
                public void onCancel() {
                    if (handler != null)
                        handler.onCannel();
                }

                @Override
                public void onError(FacebookException error) {
                    if (handler != null)
                        handler.onError(error.getMessage() + "\t" + error.getLocalizedMessage());
                }
            });
            shareDialog.show(sharePhotoContent);
        }
    }

    private void shareApiToShare(Uri uri, final GBUserActionHandler handler, boolean istantDoIt) {
        // setLocalUrl treats the Uri as a video on the device, not as a web link.
        ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(uri)
                .build();
        ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                .setVideo(shareVideo)
                .build();
        if (!istantDoIt) {
            ShareApi.share(shareVideoContent, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    logs("share success" + result.getPostId());
                    if (handler != null)
                        handler.onSuccess(null);
                }

                @Override
                public void onCancel() {
                    logs("share onCancel");
                    // Unlike the photo version, a cancel here calls handler.onCannel directly.
                    if (handler != null)
                        handler.onCannel();
                }

                @Override
                public void onError(FacebookException e) {
                    logs(e.getMessage() + e.getLocalizedMessage());
                    if (handler != null)
                        handler.onError(e.getMessage() + "\t" + e.getLocalizedMessage());
                }
            });
        } else {
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(getCallbackManager(), new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    if (handler != null)
                        handler.onSuccess(null);
                }

                @Override
                public void onCancel() {
                    if (handler != null)
                        handler.onCannel();
                }

                @Override
                public void onError(FacebookException error) {
                    if (handler != null)
                        handler.onError(error.getMessage() + "\t" + error.getLocalizedMessage());

                }
            });
            shareDialog.show(shareVideoContent);
        }
    }

    @Override
    public boolean postPhoto(final Uri imgUri, final Uri contentUri, final String contentStr, final String contentTitle) {
        // Link share. The content is built and the dialog shown on the main looper, so callers may
        // use any thread. The method returns true at once, before the dialog appears, and the
        // user's choice is never reported.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setImageUrl(imgUri)
                        .setContentUrl(contentUri)
                        .setContentTitle(contentTitle)
                        .setContentDescription(contentStr)
                        .build();
                ShareDialog.show(activity, content);
            }
        });
        return true;
    }

    /**
     * Same link share, shown from an android.app.Fragment instead of the stored activity. This
     * variant sets no content title.
     */
    public boolean postPhoto(final Uri imgUri, final Uri contentUri, final String contentStr, final String contentTitle, final Fragment fragment) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setImageUrl(imgUri)
                        .setContentUrl(contentUri)
                        .setContentDescription(contentStr)
                        .build();
                ShareDialog.show(fragment, content);
            }
        });
        return true;
    }


    @Override
    public String getAccessToken() {
        // Returns the token kept by the base class and set in login. It can differ from the SDK's
        // current AccessToken checked elsewhere.
        return getToken();
    }

    @Override
    public boolean isNetworkAvailable() {
        // Wraps the base check with a log line. login, postPhoto and postVideo call it before any
        // SDK work.
        boolean result = super.isNetworkAvailable();
        logs("检测网络是否可用:" + result);
        return result;
    }

    @Override
    protected void logs(String message) {
        if (debug)
            Log.v(TAG, message);
    }

    @Override
    protected String networkCheckURL() {
        return CHECK_URL_FACEBOOK;
    }


    /**
     * Profile picture endpoint where %s takes the user id. The 300 by 300 size is appended as a
     * query string by login and getUserAvatarUrl.
     */
    private static final String PROFILEPIC_URL_FORMAT = "https://graph.facebook.com/%s/picture";
    private static final int PORTAIT_WIDTH = 300;
    private static final int PORTAIT_HEIGHT = 300;
    private static final String WIDTH_PARAM = "width";
    private static final String HEIGHT_PARAM = "height";


    //获取用户资料缩略图
    @Override
    public String getUserAvatarUrl() {
        // Requires user info already set, for example by login. A null getUserInfo() throws a
        // NullPointerException here.
        return String.format(PROFILEPIC_URL_FORMAT, getUserInfo().getUserId()) + "?" + WIDTH_PARAM + "=" + PORTAIT_WIDTH + "&" + HEIGHT_PARAM + "=" + PORTAIT_HEIGHT;
    }


    /**
     * These overrides carry no Facebook behaviour. The two list requests and IsLogin do nothing
     * and never call their handler, sendEmailToFriends returns false, and the remaining getters
     * return null.
     */
    @Override
    public void requestFollowedList(GBUserActionHandler handler) {
    }

    @Override
    public void requestFollowsList(GBUserActionHandler handler) {
    }

    @Override
    public boolean sendEmailToFriends(ArrayList<String> tos, String subject, String text, GBUserActionHandler listener) {
        return false;
    }

    @Override
    public void IsLogin(GBUserActionHandler listener) {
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
    public String getFriendAvaterUrlByThirdId(String uid) {
        return null;
    }

    @Override
    public String getThirtyId(GBUserActionHandler listener) {
        return null;
    }
}
