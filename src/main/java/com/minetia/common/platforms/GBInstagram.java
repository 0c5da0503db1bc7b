/*
 * Signs a user in to Instagram through its OAuth page in a WebView, then fetches the user's
 * profile and both sides of the follow graph, and hands media to the installed Instagram app for
 * sharing. login either reuses a saved token and user, or loads the authorization URL. When the
 * WebView reaches the redirect URL, the code is cut from it, exchanged for a token on a worker
 * thread, and the result is posted as a Message to a main-looper Handler. That Handler closes the
 * loading and login dialogs and calls the caller's GBUserActionHandler. The webView, loginDialog,
 * progressDialog, loadingUrl and isError fields are shared state between the WebView callbacks and
 * the dialog helpers.
 */
package com.minetia.common.platforms;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minetia.common.platforms.connected.GBHttpConnection;
import com.minetia.core.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GBInstagram extends  GBPlatform {
    /**
     * Default scopes requested at authorization; getCodeUrl joins them with '+', and setAuthScope
     * replaces the array, where null or empty drops the scope parameter entirely.
     */
    private String[] authScope = new String[]{
            INSTAGRAM_SCOPE_BASIC,INSTAGRAM_SCOPE_FOLLOWERLIST};
    /**
     * 权限
     */
    public static final String INSTAGRAM_SCOPE_BASIC = "basic";
    public static final String INSTAGRAM_SCOPE_RELATIONSHIPS = "relationships";
    public static final String INSTAGRAM_SCOPE_FOLLOWERLIST = "follower_list";

    private static final String INSTAGRAM_AUTH_URL = "https://api.instagram.com/oauth/authorize/";
    private static final String INSTAGRAM_TOKEN_URL = "https://api.instagram.com/oauth/access_token";
    private static final String INSTAGRAM_API_URL = "https://api.instagram.com/v1";
    /**
     * Compared with equals against every URL the WebView is about to load, so only this exact
     * string, parameters in this order, is treated as the user refusing access.
     */
    private static final String INSTAGRAM_DENIED_URL ="http://instagram_oauth/success?error=access_denied&error_reason=user_denied&error_description=The+user+denied+your+request";

    private static final String TAG = "GBInstagram";
    /**
     * Values of Message.what sent from worker threads to the Handler built by uiThreadHandler,
     * which picks the callback from them.
     */
    private static final int TIMEOUT = 1;// 请求超时
    private static final int ERROR_TOKEN = 2;// 请求token错误
    private static final int SUCCESS = 3;// 请求成功
    private static final int ERROR_USERINFO = 4;// 获取用户信息错误
    private static final int ERROR_FRIEND = 5;// 获取好友信息错误
    private static final boolean debug = true;

    /**
     * The WebView and the dialog that hosts it are created lazily and cleared together by
     * dismissLoginDialog, so a fresh pair is built for the next login.
     */
    private WebView webView;
    private Dialog loginDialog;
    /**
     * URL of the page now loading and whether it failed; onPageFinished uses both to decide
     * whether the login dialog may be shown.
     */
    private String loadingUrl = null;
    private boolean isError = false;

    /**
     * Bound to the main looper so dialog and WebView creation in login run on the UI thread
     * whichever thread login is called from.
     */
    private Handler uiHandler = null;

    private ProgressDialog progressDialog;

    public void setAuthScope(String[] scope) {
        this.authScope = scope;
    }

    /**
     * With app key K, redirect R and the default scopes this yields INSTAGRAM_AUTH_URL +
     * "?client_id=K&redirect_uri=R&response_type=code&display=touch&scope=basic+follower_list";
     * the '+' goes only between entries, never before the first.
     */
    private String getCodeUrl() {
        String url = INSTAGRAM_AUTH_URL + "?client_id=" + getStrAppKey() + "&redirect_uri="
                + getStrRedirectURL() + "&response_type=code&display=touch";

        String scope = "";
        if (authScope != null && authScope.length != 0) {
            scope += "&scope=";
            for (int i = 0; i < authScope.length; i++) {
                if (i != 0) {
                    scope += "+";
                }
                scope += authScope[i];
            }
        }
        url += scope;
        logs("getCodeUrl:" + url);
        return url;
    }


    private String getUserInfoUrl(String token) {

        // Requires getUserInfo() to return the stored user, since its id, not the token, selects
        // the user in the path.
        String url =INSTAGRAM_API_URL+"/users/"+getUserInfo().getUserId() + "/?access_token=" + token;
        logs("getUserInfoUrl:" + url);
        return url;
    }

    private String getFollowedByUrl(String token) {
        String url = INSTAGRAM_API_URL+"/users/"+getUserInfo().getUserId() + "/followed-by?access_token=" + token;
        return url;
    }

    private String getFollowsUrl(String token) {
        String url = INSTAGRAM_API_URL+"/users/"+getUserInfo().getUserId() + "/follows?access_token=" + token;
        return url;
    }
    /**
     * The code argument is not placed in the URL; requestToken sends it in the POST body instead.
     */
    private String getTokenUrl(String strCode){
        String url = INSTAGRAM_TOKEN_URL;
        return url;

    }

    public GBInstagram(Context context) {
        super(context);
        // read() runs only after saving is switched on; login later checks getToken() and
        // getUserInfo() for values that were stored earlier.
        uiHandler = new Handler(Looper.getMainLooper());
        setSaveAccessToken(true);
        read();
    }



    @Override
    public String getFriendAvaterUrlByThirdId(String thirdId) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void IsLogin(final GBUserActionHandler handler) {

    }

    @Override
    public PLATFORM_TYPE getPlatformType() {
        return PLATFORM_TYPE.EN_INSTAGRAM_PLATFORM;
    }
    /**
     * Runs synchronously on the calling thread and collects the standard_resolution URL of each
     * media item, then follows pagination.next_url through getNextUrlPhotos, so every page is
     * gathered and count only sets the page size of the first request. Any exception is printed
     * and the URLs gathered so far are returned.
     */
    public ArrayList<String> getSharePhotosByAccessToken(String token, int count) {

        ArrayList<String> arr = new ArrayList<>();
        try {
            URL url = new URL("https://api.instagram.com/v1/users/self/media/recent?access_token="+token+"&count="+count);
            URLConnection urlConnection = url.openConnection();
            InputStream in = urlConnection.getInputStream();
            BufferedReader in2 = new BufferedReader(new InputStreamReader(in));
            String line;
            // Each line is parsed as a whole JSON object, so the response body is expected to
            // arrive on a single line.
            while ((line = in2.readLine()) != null) {
                JSONObject data = new JSONObject(line);
                JSONArray object=data.getJSONArray("data");
                int length=object.length();
                for(int i=0;i<length;i++){
                    JSONObject data2=(JSONObject)object.get(i);
                    JSONObject image=data2.getJSONObject("images");
                    JSONObject url2=image.getJSONObject("standard_resolution");
                  String url3 = url2.getString("url");
                    arr.add(url3);

                }


                // getJSONObject throws when pagination is absent, which lands in the catch below
                // and returns the URLs collected so far.
                JSONObject page=data.getJSONObject("pagination");
                if(page!=null){

                    String postUrl=page.optString("next_url");
                    if(!TextUtils.isEmpty(postUrl))
                    {
                     getNextUrlPhotos(postUrl,arr,count);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }
    /**
     * Appends into the caller's list and recurses once per further page, so call depth grows with
     * the page count; an exception on a page stops the recursion but keeps every URL added before
     * it.
     */
    public void getNextUrlPhotos(String postUrl,ArrayList<String> arr,int count) {

        try {
            URL url = new URL(postUrl);
            URLConnection urlConnection = url.openConnection();
            InputStream in = urlConnection.getInputStream();
            BufferedReader in2 = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = in2.readLine()) != null) {
                JSONObject data = new JSONObject(line);
                JSONArray object=data.getJSONArray("data");
                int length=object.length();
                for(int i=0;i<length;i++){
                    JSONObject data2=(JSONObject)object.get(i);
                    JSONObject image=data2.getJSONObject("images");
                    JSONObject url2=image.getJSONObject("standard_resolution");
                    String url3 = url2.getString("url");
                    arr.add(url3);

                }

                JSONObject page=data.getJSONObject("pagination");
                String postUrl2=page.optString("next_url");
                if(!TextUtils.isEmpty(postUrl2))
                {
                    getNextUrlPhotos(postUrl2,arr,count);
                }



            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
  public void regist(GBUserActionHandler handler) {
    }

    @Override
    public void logout(GBUserActionHandler handler) {
        // Success is judged only by getAccessToken() being null after the base logout; the outcome
        // is logged and not reported here.
        logs("Instagram登出操作");
        super.logout(handler);
        if (getAccessToken() == null) {
            logs("Instagram登出成功");
        } else {
            logs("Instagram登出失败");
        }

    }

    @Override
    public void login(final GBUserActionHandler handler) {
        try {
            // Shown first on both paths; it is closed later by the SUCCESS or TIMEOUT message, or
            // by the wrapper handler's error branches.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showLoadingDialog();
                }
            });
            String localToken = getToken();
            // The cached path needs saving enabled, a non-empty token and stored user info;
            // missing any one of them falls back to the WebView login.
            if (isSaveAccessToken() && !TextUtils.isEmpty(localToken) && getUserInfo()!=null) {
                Handler mHandler = uiThreadHandler(handler);
                // The cached user goes through the same main-thread Handler as a fresh login, so
                // callers always receive onSuccess on the UI thread.
                Message msg = mHandler.obtainMessage(SUCCESS);
                msg.obj = getUserInfo();

                mHandler.sendMessage(msg);
                logs("Local token is present");
                // requestFriendList starts its own thread and is given a null handler, so its
                // SUCCESS only closes dialogs and ERROR_FRIEND is only logged.
                new Thread() {
                    public void run() {
                        requestFriendList(null);
                    }

                }.start();
            } else {
                logs("Local token is empty,need to get");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Wraps the caller's handler: onSuccess needs no dismiss calls because the
                        // SUCCESS branch of uiThreadHandler already closed both dialogs before
                        // calling it, while the failure branches close them here.
                        loginFromWebView(new GBUserActionHandler() {
                            @Override
                            public void onSuccess(Object userInfo) {
                                handler.onSuccess(userInfo);
                                requestFriendList(null);
                            }

                            @Override
                            public void onError(String message) {
                                dismissLoadingDialog();
                                dismissLoginDialog();
                                handler.onError(message);
                            }

                            @Override
                            public void onTimeout() {
                                dismissLoadingDialog();
                                dismissLoginDialog();
                                handler.onTimeout();
                            }

                            @Override
                            public void onCannel() {
                                dismissLoadingDialog();
                                dismissLoginDialog();
                                handler.onCannel();
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            logs("Exception :" + e);
            e.printStackTrace();
            // Any exception while starting login is reported to the caller as a timeout.
            handler.onTimeout();
        }
    }


    /**
     * A new Handler per request, tied to the main looper, so handleMessage runs on the UI thread
     * even though the messages are sent from worker threads and can touch dialogs and callbacks.
     */
    private Handler uiThreadHandler(final GBUserActionHandler handler) {
        return new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TIMEOUT:
                        // 超时
                        dismissLoadingDialog();
                        dismissLoginDialog();
                        if (handler != null)
                            handler.onTimeout();
                        break;
                    case ERROR_TOKEN:
                        logs("TOKEN Request Error");
                        // Token and user-info failures drop the stored token and reopen the
                        // authorization page with the same handler instead of calling onError.
                        setToken(null);
                        loginFromWebView(handler);
                        break;
                    case ERROR_USERINFO:
                        logs("USERINFO Request Error");
                        setToken(null);
                        loginFromWebView(handler);
                        break;
                    // Friend-list failures are only logged; the handler is never notified of them.
                    case ERROR_FRIEND:
                        logs("FRIEND Request Error");

                        break;
                    case SUCCESS:
                        logs("SUCCESS");
                        dismissLoadingDialog();
                        dismissLoginDialog();
                        if (handler != null)
                            handler.onSuccess(msg.obj);
                        break;
                }
            }
        };
    }



    /**
     * An existing WebView is reused only while saving is enabled; a reused one keeps the client,
     * and so the handler, captured when it was first built.
     */
    private void loginFromWebView(final GBUserActionHandler handler) {
        if (webView == null || !isSaveAccessToken()) {

            webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    logs("Changing url:" + url);
                    // Returning true stops the WebView from loading the denial page; the login
                    // wrapper's onCannel then closes the loading dialog.
                    if (url.equals(INSTAGRAM_DENIED_URL)) {
                        dismissLoginDialog();
                        handler.onCannel();
                        return true;
                    }
                    logs("getStrRedirectURL() : " + getStrRedirectURL());
                    if (url.startsWith(getStrRedirectURL())) {
                        // The code is the text between the first and second '='; for example
                        // "R?code=abc123" splits into ["R?code", "abc123"], giving "abc123", while
                        // "R?code=abc&x=1" would give "abc&x".
                        String[] args = url.split("=");
                        // Dismissing here also clears webView, so the later onPageFinished check
                        // skips reopening the dialog for this flow.
                        dismissLoginDialog();
                        String code = args[1];
                        logs("Get the Code:" + code);
                        requestToken(code,handler);
                        return true;
                    }
                    // Any other URL, such as the login form's own pages, loads normally inside the
                    // WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onPageStarted(WebView webView, String url,
                                          Bitmap favicon) {
                    logs("onPageStarted loadingUrl:" + url);
                    // isError resets only when a different URL starts, so a restart of the same
                    // URL keeps an earlier failure flag.
                    if (!url.equals(loadingUrl)) {
                        loadingUrl = url;
                        isError = false;
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    // Only a failure of the URL currently tracked counts; any such error code is
                    // reported to the caller as a timeout and closes both dialogs.
                    if (failingUrl.equals(loadingUrl)) {
                        isError = true;
                        handler.onTimeout();
                        dismissLoadingDialog();
                        dismissLoginDialog();
                    }
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onPageFinished(WebView webView, String url) {
                    logs("onPageFinished loadingUrl:" + url);
                    // The dialog appears only for the tracked page that loaded without error, is
                    // not the redirect target, and while the WebView still exists. The loading
                    // dialog is closed and tracking cleared after every finished page.
                    if (url.equals(loadingUrl) && !isError
                            && !url.startsWith(getStrRedirectURL()) && GBInstagram.this.webView != null) {
                        if (loginDialog == null || !loginDialog.isShowing())
                            showLoginDialog(handler);
                    }
                    dismissLoadingDialog();
                    loadingUrl = null;
                }
            });
        }
        webView.loadUrl(getCodeUrl());
    }

    private void showLoginDialog(final GBUserActionHandler handler) {
        // Casts the context to Activity, so login needs an Activity context; rect.top is the top
        // of the visible frame, used to keep the dialog below it.
        Rect rect = new Rect();
        ((Activity) getContext()).getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(rect);
        // Built only once per WebView; with heightPixels 1920 and rect.top 72 the dialog and its
        // WebView get a height of 1848.
        if (loginDialog == null) {
            loginDialog = new Dialog(getContext());
            Window window = loginDialog.getWindow();
            // Window features must be requested before content is set, so this precedes
            // setContentView below.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = getContext().getResources().getDisplayMetrics().widthPixels;
            params.height = getContext().getResources().getDisplayMetrics().heightPixels
                    - rect.top;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    params.width, params.height);
            loginDialog.setContentView(webView, layoutParams);
        }
        // Set on every call so a cancel by the user reaches the handler of the latest call.
        loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.onCannel();

            }

        });
        loginDialog.show();
    }

    /**
     * Does nothing when no dialog exists, so a WebView that was created but never shown stays for
     * reuse.
     */
    private void dismissLoginDialog() {
        if (loginDialog != null) {
            loginDialog.dismiss();
            webView = null;
            loginDialog = null;
        }
    }

    /**
     * Closes only the most recent ProgressDialog, because showLoadingDialog replaces the reference
     * each time it runs.
     */
    private void dismissLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    @Override
    public boolean sendEmailToFriends(ArrayList<String> emailList, String
            subject, String content, GBUserActionHandler handler){
        return false;
    }
    @Override
    protected void logs(String info) {
        Log.v(TAG, info);
    }

    /**
     * Exchanges the authorization code for a token on a worker thread by POSTing a form body with
     * the app key, secret, grant type, redirect and code, passing 10 as the connection's time
     * limit argument.
     */
    private void requestToken(final String code, final GBUserActionHandler handler) {

        final Handler mHandler = uiThreadHandler(handler);
        new Thread() {
            public void run() {
                String requestTokenUrl = getTokenUrl(code);
                GBHttpConnection connection = new GBHttpConnection(requestTokenUrl);

                String requestString = "client_id=" + getStrAppKey() + "&client_secret=" + getStrAppSecret() + "&grant_type=authorization_code"
                        + "&redirect_uri=" + getStrRedirectURL() + "&code=" + code;
                // Only the client id and redirect are logged; the secret and the code are kept out
                // of the log.
                logs("token 请求体: client_id=" + getStrAppKey() + "&redirect_uri=" + getStrRedirectURL());

                if (connection.post(null, requestString, 10)) {
                    logs("token 接收成功");
                    try {
                        JSONObject jsonObject = new JSONObject(connection.getHttpResponse());
                        getTokenFromJson(mHandler, jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // A TimeoutException maps to TIMEOUT; any other failure maps to ERROR_TOKEN,
                    // which clears the token and restarts the WebView login.
                    if (connection.getE() instanceof TimeoutException) {
                        Message msg = mHandler.obtainMessage(TIMEOUT);
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = mHandler.obtainMessage(ERROR_TOKEN);
                        msg.obj = connection.getE().getMessage();
                        mHandler.sendMessage(msg);
                    }

                }
            }
        }.start();
    }

    /**
     * GETs the profile of the stored user id with the stored token, parses it through
     * getUserInfoFromJson, and reports TIMEOUT or ERROR_USERINFO on failure, the latter restarting
     * login.
     */
    public void requestUserInfo(final String token,
                                final GBUserActionHandler handler) {
        final Handler mHandler = uiThreadHandler(handler);
        new Thread() {
            public void run() {
                String localToken = getToken();
                GBHttpConnection gbHttpConnection = new GBHttpConnection(getUserInfoUrl(localToken));

                if (gbHttpConnection.get("application/json", 10)) {
                    try {
                        JSONObject jsonObject = new JSONObject(gbHttpConnection.getHttpResponse());
                        getUserInfoFromJson(jsonObject, mHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    if (gbHttpConnection.getE() instanceof TimeoutException) {
                        Message msg = mHandler.obtainMessage(TIMEOUT);
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = mHandler.obtainMessage(ERROR_USERINFO);
                        msg.obj = gbHttpConnection.getE().getMessage();
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * Fetches followers and then followed accounts on one worker thread, adding both into the base
     * friend list. SUCCESS is sent with a null obj only after both succeed, and a failed first
     * request skips the second one.
     */
    @Override
    public void requestFriendList(GBUserActionHandler handler) {
        final Handler mHandler = uiThreadHandler(handler);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                logs("requestFriendList");
                String token = getToken();
                JSONObject jsonObject = requestFollowedByListByToken(token);
                if (jsonObject == null) {
                    Message msg = mHandler.obtainMessage(ERROR_FRIEND);
                    mHandler.sendMessage(msg);

                } else {
                    ArrayList<GBUserInfo> frientList = getFriendListFromJson(jsonObject);
                    addFriendList(frientList);
                    //get Follows
                    jsonObject = requestFollowsListByToken(token);
                    if (jsonObject == null) {
                        Message msg = mHandler.obtainMessage(ERROR_FRIEND);
                        mHandler.sendMessage(msg);
                    } else {
                        frientList = getFriendListFromJson(jsonObject);
                        addFriendList(frientList);
                        Message msg = mHandler.obtainMessage(SUCCESS);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
        thread.start();
    }
    /*
     *Follows
     */
    private JSONObject requestFollowsListByToken(String token) {
        // Blocking GET called only from the worker threads in this class; returns null when the
        // request fails or the body is not a JSON object.
        GBHttpConnection connection = new GBHttpConnection(
                getFollowsUrl(token));
        if (connection.get("application/json", 10)) {

            try {
                JSONObject jsonObject = new JSONObject(connection.getHttpResponse());
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private JSONObject requestFollowedByListByToken(String token) {
        // Same contract as requestFollowsListByToken, but for the accounts that follow the user.
        GBHttpConnection connection = new GBHttpConnection(
                getFollowedByUrl(token));
        if (connection.get("application/json", 10)) {

            try {
                JSONObject jsonObject = new JSONObject(connection.getHttpResponse());
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Expects a user object next to access_token. Token and user are persisted only when saving is
     * enabled, but the UserInfo carrying the token is sent as SUCCESS either way.
     */
    private void getTokenFromJson(Handler handler, JSONObject jsonObject) {

        if (jsonObject.has("access_token")) {
            String access_token = jsonObject.optString("access_token", null);
            JSONObject userObj = jsonObject.optJSONObject("user");
            GBUserInfo userInfo = new GBUserInfo();
            userInfo.setUserId(userObj.optString("id", ""));
            userInfo.setAvatarURL(userObj.optString("profile_picture", ""));
            userInfo.setUserName(userObj.optString("username", ""));
            userInfo.setStrFullName(userObj.optString("full_name", ""));
            userInfo.setEnPlatFormType(PLATFORM_TYPE.EN_INSTAGRAM_PLATFORM);
            userInfo.setAccessToken(access_token);
            if (isSaveAccessToken()) {
                setToken(access_token);
                setUserInfo(userInfo);
                save();
            }
            Message msg = handler.obtainMessage(SUCCESS);
            msg.obj = userInfo;
            handler.sendMessage(msg);
        } else {
            // A reply without access_token is treated as a used or expired code, and ERROR_TOKEN
            // sends the user back to the authorization page.
            Message msg = handler.obtainMessage(ERROR_TOKEN);
            msg.obj = "code has expired";
            handler.sendMessage(msg);
        }

    }

    /**
     * Unlike getTokenFromJson, this always saves, whatever isSaveAccessToken returns, and sets
     * neither the platform type nor the access token on the new user.
     */
    private void getUserInfoFromJson(JSONObject jsonObject, Handler handler) {
        GBUserInfo userInfo = new GBUserInfo();
        JSONObject userObj = jsonObject.optJSONObject("data");

        userInfo.setUserId(userObj.optString("id", ""));
        userInfo.setStrFullName(userObj.optString("full_name", ""));
        userInfo.setAvatarURL(userObj.optString("profile_picture", ""));
        userInfo.setUserName(userObj.optString("username", ""));
        setUserInfo(userInfo);
        save();
        Message msg = handler.obtainMessage(SUCCESS);
        msg.obj = userInfo;
        handler.sendMessage(msg);
    }

    /**
     * Expects a data array; each entry becomes a GBUserInfo with id, username, full name and
     * picture, with "" for any field that is absent.
     */
    private ArrayList<GBUserInfo> getFriendListFromJson(JSONObject jsonObject) {
        ArrayList<GBUserInfo> frientList = new ArrayList<GBUserInfo>();

        JSONArray array = jsonObject.optJSONArray("data");
        for (int n = 0; n < array.length(); n++) {
            GBUserInfo friend = new GBUserInfo();

            JSONObject fObj = array.optJSONObject(n);
            friend.setUserId(fObj.optString("id", ""));
            friend.setUserName(fObj.optString("username", ""));
            friend.setStrFullName(fObj.optString("full_name", ""));
            friend.setAvatarURL(fObj.optString("profile_picture", ""));
            frientList.add(friend);
        }
        return frientList;
    }

    private void showLoadingDialog() {

        // Cancelable by back press, but cancelling it is not reported to any handler.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(true);
        progressDialog.show();
    }


    /**
     * Replaces the follows list through setArrFollowsList, whereas requestFriendList adds to the
     * combined list.
     */
    @Override
    public void requestFollowsList(GBUserActionHandler handler) {
        final Handler mHandler = uiThreadHandler(handler);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //get Follows
                JSONObject jsonObject = requestFollowsListByToken(getToken());
                if (jsonObject == null) {
                    Message msg = mHandler.obtainMessage(ERROR_FRIEND);
                    mHandler.sendMessage(msg);
                } else {
                    ArrayList<GBUserInfo> frientList = getFriendListFromJson(jsonObject);
                    setArrFollowsList(frientList);
                    Message msg = mHandler.obtainMessage(SUCCESS);
                    mHandler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    /**
     * Replaces the followers list through setArrFollowedList, following the same success and error
     * messages as requestFollowsList.
     */
    @Override
    public void requestFollowedList(GBUserActionHandler handler) {
        final Handler mHandler = uiThreadHandler(handler);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject jsonObject = requestFollowedByListByToken(getToken());
                if (jsonObject == null) {
                    Message msg = mHandler.obtainMessage(ERROR_FRIEND);
                    mHandler.sendMessage(msg);

                } else {
                    ArrayList<GBUserInfo> frientList = getFriendListFromJson(jsonObject);
                    setArrFollowedList(frientList);
                    Message msg = mHandler.obtainMessage(SUCCESS);
                    mHandler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    /**
     * Followers first, then followed accounts; an account in both lists appears twice in the
     * result.
     */
    @Override
    public List<GBUserInfo> getFriendList() {
        List<GBUserInfo> lsUserInfo = new ArrayList<>();
        lsUserInfo.addAll(getArrFollowedList());
        lsUserInfo.addAll(getArrFollowsList());
        return lsUserInfo;
    }
    @Override
    public List<GBUserInfo> getFollowsList(){

      return getArrFollowsList();
    }

    @Override
    public List<GBUserInfo> getFollowedList(){

        return getArrFollowedList();
    }

    @Override
    public String getAccessToken() {
        return getToken();
    }

    /**
     * post image
     *
     * @param bmp
     */
    public boolean postPhoto(Bitmap bmp, String cmtStr) {
        // Saves the bitmap as a PNG in the cache directory and sends it to the Instagram app only.
        // When the app is missing it opens the store page instead and returns false.
        if (isInstagramInstalled(context)) {
            File file = FileUtil.saveBitmapToCacheDir(context, bmp, "insShare", Bitmap.CompressFormat.PNG,0);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N, file URIs cannot be shared, so a FileProvider content URI is
                // used; its authority, package name plus ".provider", must match a provider
                // declared in the manifest.
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider", file);

            }else {
                uri = Uri.fromFile(file);
                // setFlags replaces all flags, so each branch carries exactly one: read permission
                // on N and above, a new task below it.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setPackage("com.instagram.android");
            context.startActivity(share);
            return true;
        } else {
            try {
                // If no app can open market links, the exception is swallowed and nothing is
                // shown.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
            } catch (ActivityNotFoundException e) {
                // no app available to open the store page
            }
            return false;
        }

    }

    /**
     * post video
     *
     * @param videoFile
     * @param cmtStr
     */
    public void postVideo(File videoFile, String cmtStr) {
        // Same intent flow as postPhoto for a file the caller already has, with no result
        // returned. From Android N the file must lie under a path the provider exposes, or
        // getUriForFile throws.
        if (isInstagramInstalled(context)) {

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("video/*");
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", videoFile);
            }else{
                uri = Uri.fromFile(videoFile);
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            share.putExtra(Intent.EXTRA_STREAM,uri);
            share.setPackage("com.instagram.android");
            context.startActivity(share);

        } else {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
            } catch (ActivityNotFoundException e) {
                // no app available to open the store page
            }
        }
    }
    /**
     * 检查是否安装Instagram
     */
    private boolean isInstagramInstalled(Context context) {
        boolean installed = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which is
            // the only way this returns false.
            context.getPackageManager().getApplicationInfo("com.instagram.android", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;

    }
    @Override
    public String getUserAvatarUrl() {
        // Requires stored user info; getUserInfo() must not be null here.
        GBUserInfo mInfo = getUserInfo();
        return mInfo.getAvatarURL();
    }
    public String getDENIEDURL(){

        // Lets other code recognise the exact denial URL that shouldOverrideUrlLoading matches.
        return INSTAGRAM_DENIED_URL;
    }

    @Override
    public String getThirtyId(GBUserActionHandler handler) {
        return null;
    }
}
