/*
 * Runs the LinkedIn OAuth 2 authorization-code sign-in and then fetches the user's profile,
 * connections, avatars and mailbox messages as XML. login first tries any stored token by fetching
 * the profile. If there is no usable token, it loads the authorization page into a WebView and
 * shows it in a full-width dialog. The WebView catches the redirect to callbackUrl, trades the
 * code for a token on a worker thread, stores it, and saves the first parsed person as the user
 * info. Worker threads report back through Handlers using the TIMEOUT, ERROR and SUCCESS codes;
 * those Handlers dismiss the shared progress dialog and call the GBUserActionHandler. The WebView,
 * login dialog and progress dialog are built once and reused, while webListener is swapped on
 * every web login.
 */
package com.minetia.common.platforms;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minetia.common.platforms.connected.GBHttpConnection;
import com.minetia.common.platforms.utils.PreferencesWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GBLinkedIn extends GBPlatform {

	/**
	 * Message codes that worker threads post to the Handlers made by buildHandler and
	 * buildTokenHandler.
	 */
	private static final int TIMEOUT = 0x01;
	private static final int ERROR = 0x02;
	private static final int SUCCESS = 0x03;

	/**
	 * One progress dialog shared by every request. It is created lazily in showProDialog and
	 * dismissed by the Handlers and by the WebView error and finish callbacks.
	 */
	private ProgressDialog dialog;
	private Dialog loginDialog;

	/**
	 * shouldOverrideUrlLoading matches this with equals. A denial redirect whose parameters differ
	 * falls through to the callbackUrl prefix branch instead, where its error parameter leads to
	 * onError rather than onCannel.
	 */
	private String cannelLoadUrl = "http://linkedin_oauth/success?error=access_denied&error_description=the+user+denied+your+request&state=minetia";
	private String callbackUrl = "http://linkedin_oauth/success";// 需要在网站上指定的用于接收授权码的页面。
	private String state = "minetia";// 应用程序用于维护请求与回调之间状态的令牌。此参数应设置为一个字符串，用于确保请求与答复相匹配。
	/**
	 * Main-frame URL that is loading now. onReceivedError and onPageFinished act only when their
	 * URL matches it, so failures in subresources do not end the login.
	 */
	private String loadingUrl = null;
	private WebView webView;
	/**
	 * The WebViewClient is created once and reads this field, so each newWebView call must set it
	 * to route callbacks to the newest caller.
	 */
	private GBUserActionHandler webListener;
	/**
	 * Set when the current page failed, so that onPageFinished does not show the login dialog over
	 * an error.
	 */
	private boolean isError = false;

	public GBLinkedIn(Context context) {
		super(context);
	}

	@Override
	public void save() {

	}

	@Override
	protected void read() {

	}

	@Override
	public String getTokenKey() {
		// Uses the runtime class name, so for this class the key is "GBLinkedIn_token" and each
		// subclass gets its own key.
		return this.getClass().getSimpleName() + "_token";
	}

	/**
	 * Only redirect_uri is URL-encoded; state and client_id are appended raw. getTokenUrl must
	 * send the same redirect_uri, and both methods read it from callbackUrl.
	 */
	private String getCodeUrl() {
		String codeUrl = "https://www.linkedin.com/uas/oauth2/authorization?response_type=code";
		codeUrl = codeUrl + "&state=" + state + "&client_id=" + getStrAppKey()
				+ "&redirect_uri=";
		codeUrl += URLEncoder.encode(callbackUrl);
		Log.v(getClass().getSimpleName(), "login url:" + codeUrl);
		return codeUrl;
	}

	/**
	 * Also rebuilds the denial URL so cancel detection follows the new callback. Both fields are
	 * read on each WebView navigation, so this takes effect for any redirect that happens later.
	 */
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
		cannelLoadUrl = callbackUrl
				+ "?error=access_denied&error_description=the+user+denied+your+request&state=minetia";
	}

	/**
	 * The code arrives already URL-encoded from shouldOverrideUrlLoading and is inserted as is.
	 */
	private String getTokenUrl(String code) {
		String tokenUrl = "https://www.linkedin.com/uas/oauth2/accessToken?grant_type=authorization_code";
		tokenUrl = tokenUrl + "&code=" + code + "&client_id=" + getStrAppKey()
				+ "&client_secret=" + getStrAppSecret() + "&redirect_uri=";
		tokenUrl += URLEncoder.encode(callbackUrl);
		Log.v(getClass().getSimpleName(), "token url:" + tokenUrl);
		return tokenUrl;
	}

	@Override
	public PLATFORM_TYPE getPlatformType() {
		return PLATFORM_TYPE.EN_LINKIN_PLATFORM;
	}

	@Override
	public void regist(final GBUserActionHandler listener) {
		// Registration takes exactly the same path as login.
		login(listener);
	}

	@Override
	public void login(final GBUserActionHandler listener) {
		// Shown before either branch runs; it is dismissed later by a Handler or by a WebView
		// callback.
		showProDialog();
		try {
			final String token = getToken();
			// With no stored token the web login runs. The wrapping listener then fetches the
			// friend list, so the caller's onSuccess fires only after that fetch completes.
			if (TextUtils.isEmpty(token)) {
				startLogin(new GBUserActionHandler() {
					@Override
					public void onTimeout() {
						listener.onTimeout();
					}

					@Override
					public void onSuccess(final Object result) {
						final String token = getToken();
						getFriendListByToken(token, listener);
					}

					@Override
					public void onCannel() {
						listener.onCannel();

					}

					@Override
					public void onError(String error) {
						listener.onError(error);
					}
				});
			} else {
				// The Handler is built on the calling thread, before the worker starts, so its
				// messages are delivered back to that thread's looper.
				final Handler handler = buildTokenHandler(listener);
				new Thread() {

					@Override
					public void run() {
						// Checks the stored token by requesting the profile. If the token is
						// rejected, the Handler gets ERROR, which clears the token and starts the
						// web login.
						getUserInfoByToken(token, handler);
					}

				}.start();
			}
		} catch (Exception e) {
			// Any exception thrown while starting the login is reported to the caller as a
			// timeout.
			e.printStackTrace();
			listener.onTimeout();
		}
	}

	/**
	 * Unlike buildHandler, ERROR here never reaches the listener. The token is dropped and the web
	 * login restarts with the same listener, and the progress dialog stays up until the page
	 * finishes or fails.
	 */
	private Handler buildTokenHandler(final GBUserActionHandler listener) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIMEOUT:
					if (dialog != null) {
						dialog.dismiss();
					}
					listener.onTimeout();
					break;
				case ERROR:
					setToken(null);
					startLogin(listener);
					break;
				case SUCCESS:
					if (dialog != null) {
						dialog.dismiss();
					}
					listener.onSuccess(null);
					break;
				}
			}
		};
	}

	private void startLogin(final GBUserActionHandler listener) {
		newWebView(listener);
	}

	/**
	 * The WebView and its client are set up only on the first call. Later calls only swap the
	 * listener and reload the authorization URL.
	 */
	private void newWebView(final GBUserActionHandler listener) {
		webListener = listener;
		if (webView == null) {
			webView = new WebView(getContext());
			WebSettings webSetting = webView.getSettings();
			webSetting.setSupportZoom(false);
			webSetting.setBuiltInZoomControls(false);
			webSetting.setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.v(GBLinkedIn.this.getClass().getSimpleName(), "should loading url:" + url);
					Log.v("AAAAA", "shouldOverrideUrlLoading cannelLoadUrl : "+cannelLoadUrl);
					Log.v("AAAAA", "shouldOverrideUrlLoading callbackUrl : "+callbackUrl);
					// Returning true stops the WebView from loading the callback host itself. The
					// dialog is closed and the caller gets onCannel.
					if (url.equals(cannelLoadUrl)) {
						if (loginDialog != null) {
							loginDialog.dismiss();
						}
						webListener.onCannel();
						return true;
					} else if (url.startsWith(callbackUrl)) {
						// Any other redirect to the callback is parsed for its error and code
						// query parameters.
						Uri uri = Uri.parse(url);
						String error = uri.getQueryParameter("error");
						String subUrl = uri.getQueryParameter("code");
						if (loginDialog != null) {
							loginDialog.dismiss();
						}
						// An error parameter or a missing code ends the login with onError. The
						// error text may be null when only the code is missing.
						if (error != null || subUrl == null) {
							webListener.onError(error);
							return true;
						}
						// The code is encoded before it goes into the token URL. From here the
						// worker-thread exchange reports through buildHandler.
						getTokenAndUserInfo(URLEncoder.encode(subUrl), webListener);
						return true;
					}
					return super.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					Log.v("AAAAA", "onPageStarted url : "+url);
					Log.v("AAAAA", "onPageStarted loadingUrl : "+loadingUrl);
					// A new URL resets the error flag. A repeated start for the same URL keeps any
					// error already recorded.
					if (!url.equals(loadingUrl)) {
						// 开始加载新的URL
						loadingUrl = url;
						isError = false;
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Log.v("AAAAA", "onReceivedError failingUrl : "+failingUrl);
					Log.v("AAAAA", "onReceivedError loadingUrl : "+loadingUrl);
					if (failingUrl.equals(loadingUrl)) {
						isError = true;
						// -2 matches WebViewClient.ERROR_HOST_LOOKUP, which is reported as a
						// timeout; every other code goes to onError with its description.
						if (errorCode == -2) {
							webListener.onTimeout();
						} else {
							webListener.onError(description);
						}
						if (dialog != null) {
							dialog.dismiss();
						}
						if (loginDialog != null) {
							loginDialog.dismiss();
						}
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Log.v("AAAAA", "onPageFinished url : "+url);
					Log.v("AAAAA", "onPageFinished loadingUrl : "+loadingUrl);
					// The login dialog is shown only when the tracked page finishes without error.
					// loadingUrl is then cleared, so a later finish without a new start cannot
					// show it again.
					if (url.equals(loadingUrl) && isError == false) {
						// 网页加载完成
						if (dialog != null) {
							dialog.dismiss();
						}
						showWebView();
					}
					loadingUrl = null;
				}
			});
		}
		webView.loadUrl(getCodeUrl());
	}

	private void showWebView() {
        // The visible frame's top edge is the space taken by the status bar, and it is subtracted
        // from the dialog height below. The cast means getContext() must be an Activity.
        Rect frame = new Rect();
        ((Activity) getContext()).getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
		// The dialog is built once with the shared WebView as its content; later calls only show
		// it again.
		if (loginDialog == null) {
			loginDialog = new Dialog(getContext());
			Window window = loginDialog.getWindow();
			// requestFeature must run before setContentView, which is called further down.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.width = getContext().getResources().getDisplayMetrics().widthPixels;
			params.height = getContext().getResources().getDisplayMetrics().heightPixels - frame.top;
			window.setAttributes(params);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			ViewGroup.LayoutParams webParams = new ViewGroup.LayoutParams(
					params.width, params.height);
			loginDialog.setContentView(webView, webParams);
		}
		loginDialog.show();
	}

	/**
	 * Runs the code-to-token exchange and then the profile fetch on a worker thread. The result
	 * returns through one buildHandler message.
	 */
	private void getTokenAndUserInfo(final String code,
			final GBUserActionHandler listener) {
		Log.v(getClass().getSimpleName(), "code:" + code);
		showProDialog();
		final Handler handler = buildHandler(listener);
		new Thread() {
			@Override
			public void run() {
				getTokenByHttp(handler, code);
			}
		}.start();
	}

	private void getTokenByHttp(final Handler handler, String code) {
		String url = getTokenUrl(code);
		GBHttpConnection http = new GBHttpConnection(url);
		// The token request is a POST with no body. A TimeoutException becomes TIMEOUT, and any
		// other failure becomes ERROR carrying the exception message when one exists.
		if (http.post("application/json", null, 10)) {
			String tokenJson = http.getHttpResponse();
			Log.v(getClass().getSimpleName(), "token json:" + tokenJson);
			getUserInfoByHttp(handler, tokenJson);
		} else if (http.getE() instanceof TimeoutException) {
			handler.sendMessage(handler.obtainMessage(TIMEOUT));
		} else {
			Message msg = handler.obtainMessage(ERROR);
			if(http.getE()!=null){
				msg.obj = http.getE().getMessage();
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * The token is stored before the profile is fetched, so it persists even if that fetch fails.
	 * A reply without access_token gives the error "code has expired", and malformed JSON gives
	 * the parser's message.
	 */
	private void getUserInfoByHttp(final Handler handler, String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("access_token")) {
				String token = json.getString("access_token");
				setToken(token);
				getUserInfoByToken(token, handler);
			} else {
				Message msg = handler.obtainMessage(ERROR);
				msg.obj = "code has expired";
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage(ERROR);
			msg.obj = e.getMessage();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Shared by the stored-token check, the code exchange and the friend-list fallback. It posts
	 * exactly one message to the given Handler.
	 */
	private void getUserInfoByToken(final String token, final Handler handler) {
		GBHttpConnection http = new GBHttpConnection(getUserInfoUrl(token));
		if (http.get("text/xml", 10)) {
			String userInfoXml = http.getHttpResponse();
			Log.v(getClass().getSimpleName(), "userInfo xml:" + userInfoXml);
			saveUserInfoByXml(userInfoXml, handler);
		} else if (http.getE() instanceof TimeoutException) {
			handler.sendMessage(handler.obtainMessage(TIMEOUT));
		} else {
			// This ERROR carries no text, so buildHandler passes null to onError.
			handler.sendMessage(handler.obtainMessage(ERROR));
		}
	}

	/**
	 * Returns the text of the first message element, or an empty string if the document has none
	 * or fails to parse.
	 */
	private String getErrorMsg(String xml) {
		String msg = "";
		InputStream is = null;
		if (xml != null && !xml.trim().equals("")) {
			is = new ByteArrayInputStream(xml.getBytes());
		}
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(is, "utf-8");
			int eventType = xmlParser.getEventType();// 触发第一个事件
			while (true) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("message".equals(xmlParser.getName())) {
						msg = xmlParser.nextText();
						return msg;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.END_DOCUMENT:
					return msg;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return msg;
	}

	/**
	 * Builds one GBUserInfo per person element, starting each with the placeholder avatar.
	 * first-name sets the name and last-name appends after a space, so "Ann" and "Lee" give "Ann
	 * Lee". On a parse error it returns whatever list was built so far.
	 */
	private List<GBUserInfo> getUserInfoByXml(String xml) {
		List<GBUserInfo> friendList = null;
		GBUserInfo userInfo = null;
		InputStream is = null;
		if (xml != null && !xml.trim().equals("")) {
			try {
				is = new ByteArrayInputStream(xml.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(is, "utf-8");
			int eventType = xmlParser.getEventType();// 触发第一个事件
			while (true) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at START_DOCUMENT, so a well-formed reply with no person
					// elements yields an empty list rather than null.
					friendList = new ArrayList<GBUserInfo>();
					break;
				case XmlPullParser.START_TAG:
					if ("person".equals(xmlParser.getName())) {
						userInfo = new GBUserInfo();
						//显示默认头像
						userInfo.setAvatarURL(USER_HAVE_NO_AVATER_URL);
					} else if ("id".equals(xmlParser.getName())) {
						userInfo.setThirdPartId(xmlParser.nextText());
					} else if ("first-name".equals(xmlParser.getName())) {
						userInfo.setUserName(xmlParser.nextText());
					} else if ("last-name".equals(xmlParser.getName())) {
						String name = userInfo.getUserName()+" ";
						userInfo.setUserName(name + xmlParser.nextText());
					} else if ("email".equals(xmlParser.getName())) {
						userInfo.setEmail(xmlParser.nextText());
					} else if ("picture-url".equals(xmlParser.getName())) {
						userInfo.setAvatarURL(xmlParser.nextText());
						// Caches every parsed picture URL by id, so avatars of friends are cached
						// as well as the user's.
						saveUserAvatar(userInfo);
					}
					break;
				case XmlPullParser.END_TAG:
					if ("person".equals(xmlParser.getName())) {
						// A person is added only when its end tag is read.
						friendList.add(userInfo);
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					return friendList;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return friendList;
	}

	private void saveUserInfoByXml(final String xml, final Handler handler) {
		// Any reply containing an error element is turned into ERROR with the parsed message text.
		// Otherwise SUCCESS is sent even when no person was parsed.
		if(xml.contains("<error>")){
			Message msg = handler.obtainMessage(ERROR);
			msg.obj = getErrorMsg(xml);
			handler.sendMessage(msg);
		}else{
			List<GBUserInfo> list = getUserInfoByXml(xml);
			if (list != null && list.size() > 0) {
				// 保存用户信息
				GBUserInfo info = list.get(0);
				setUserInfo(info);
				save();
			}
			handler.sendMessage(handler.obtainMessage(SUCCESS));
		}
	}

	private void getFriendsByXml(final String xml, final Handler handler) {
		Log.v(getClass().getSimpleName(), "xml:" + xml);
		// The friend list is replaced only when at least one person was parsed; otherwise the
		// previous list stays.
		if(xml.contains("<error>")){
			Message msg = handler.obtainMessage(ERROR);
			msg.obj = getErrorMsg(xml);
			handler.sendMessage(msg);
		}else{
			List<GBUserInfo> list = getUserInfoByXml(xml);
			if (list != null && list.size() > 0) {
				setFriendList(list);
			}
			handler.sendMessage(handler.obtainMessage(SUCCESS));
		}
	}

	/**
	 * Every message dismisses the progress dialog first. ERROR's obj is cast to String and may be
	 * null.
	 */
	private Handler buildHandler(final GBUserActionHandler listener) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (dialog != null) {
					dialog.dismiss();
				}
				switch (msg.what) {
				case TIMEOUT:
					listener.onTimeout();
					break;
				case SUCCESS:
					listener.onSuccess(null);
					break;
				case ERROR:
					String errorInfo = (String)msg.obj;
					listener.onError(errorInfo);
					break;
				}
			}
		};
	}

	private void showProDialog() {
		if (dialog == null) {
			dialog = new ProgressDialog(getContext());
			// Not cancelable, so the user cannot dismiss it while a request is running.
			dialog.setCancelable(false);
		}
		dialog.show();
	}
	
    /**
     * The field selector asks only for the fields the XML parser reads, which leaves email unset
     * on the parsed users.
     */
    protected String getUserInfoUrl(String token) {
        String userInfoUrl = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,picture-url)?oauth2_access_token="
        	+ token;
        return userInfoUrl;
    }

	protected String getFriendUrl(String token) {
		String temp = "https://api.linkedin.com/v1/people/~/connections:(id,first-name,last-name,picture-url)?oauth2_access_token="
				+ token;
		Log.v(getClass().getSimpleName(), "getFriendUrl:" + temp);
		return temp;
	}

	protected String sendEmailUrl(String token) {
		String temp = "https://api.linkedin.com/v1/people/~/mailbox?oauth2_access_token="
				+ token;
		Log.v(getClass().getSimpleName(), "sendEmailUrl:" + temp);
		return temp;
	}

	@Override
	public void IsLogin(GBUserActionHandler listener) {

	}

	@Override
    public String getFriendAvaterUrlByThirdId(String thirdId){
		if(thirdId!=null){
			String url = PreferencesWrapper.getInstanse(context.getApplicationContext())
			.getPreferenceStringValue(thirdId, null);
			return (url==null||url.equalsIgnoreCase(USER_HAVE_NO_AVATER_URL))?null:url;
		}
        return null;
    }
	
	private void saveUserAvatar(GBUserInfo info){
		String thirdId = info.getThirdPartId();
		String url = info.getAvatarURL();
		// The avatar is stored only when both the id and the URL are non-null, with the id as the
		// preference key.
		if(thirdId!=null&&url!=null){
			PreferencesWrapper.getInstanse(context.getApplicationContext())
			.setPreferenceStringValue(info.getThirdPartId(),info.getAvatarURL());
		}
	}
	
    /**
     * Runs the request on the calling thread and returns the placeholder unless a person is parsed
     * from the reply. The handler may be null.
     */
    public String getFriendAvaterUrl(String friendId, final GBUserActionHandler handler) {
		String avater = USER_HAVE_NO_AVATER_URL;
		String url = "https://api.linkedin.com/v1/people/id="
				+ friendId + ":(picture-url)?oauth2_access_token="
				+ getToken();
		GBHttpConnection http = new GBHttpConnection(url);
		if(http.get("text/xml", 10)){
			String xml = http.getHttpResponse();
			if(xml.contains("<error>")){
				if(handler!=null)
					handler.onError("request failed");
			}else{
				List<GBUserInfo> list = getUserInfoByXml(xml);
				if (list != null && list.size() > 0) {
					GBUserInfo userInfo = list.get(0);
					avater = userInfo.getAvatarURL();
				}
				if(handler!=null){
					handler.onSuccess(null);
				}
			}
		}else if(http.getE() instanceof TimeoutException){
			if(handler!=null)
				handler.onTimeout();
		}else{
			if(handler!=null)
				handler.onError("request failed");
		}
		return avater;
	}

    /**
     * Runs on the calling thread. recipients must be non-empty, because the first element is read
     * up front, and handler must be non-null. Each recipient id becomes a person path in the
     * mailbox XML.
     */
    public boolean sendEmailToFriend(ArrayList<String> recipients,
			String title, String body, final GBUserActionHandler handler) {
		boolean flag = false;
		String temp = recipients.get(0);
		Log.e("friend id", "" + temp);
		StringBuffer re = new StringBuffer();
		re.append("<mailbox-item>");
		re.append("<recipients>");
		for (String recipient : recipients) {
			re.append("<recipient>");
			re.append("<person path=\"/people/" + xmlText(recipient) + "\" />");// 用UserInfo的ID
			re.append("</recipient>");
		}
		re.append("</recipients>");
		re.append("<subject>" + xmlText(title) + "</subject>");
		re.append("<body>" + xmlText(body) + "</body>");
		re.append("</mailbox-item>");
		String url = sendEmailUrl(getToken());
		GBHttpConnection http = new GBHttpConnection(url);
		String data = re.toString();
		Log.e("sendEmailToFriend", "data:" + data);
		if (http.post("text/xml", data, 10)) {
			flag = true;
			handler.onSuccess(null);
		} else {
			handler.onError("send eamil failed");
		}
		return flag;
	}

	/**
	 * String.valueOf turns null into the text "null", and htmlEncode escapes markup characters, so
	 * "A&B" becomes "A&amp;B".
	 */
	private static String xmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	@Override
	public void requestFriendList(final GBUserActionHandler listener) {
		// With no token the web login runs first and the friend fetch follows; with a token the
		// fetch starts at once. No progress dialog is shown on this path.
		final String token = getToken();
		if (TextUtils.isEmpty(token)) {
			startLogin(new GBUserActionHandler() {
				@Override
				public void onTimeout() {
					listener.onTimeout();
				}

				@Override
				public void onSuccess(final Object result) {
					final String token = getToken();
					getFriendListByToken(token, listener);
				}

				@Override
				public void onCannel() {
					listener.onCannel();

				}

				@Override
				public void onError(String error) {
					listener.onError(error);
				}
			});
		} else {
			getFriendListByToken(token, listener);
		}
	}

	private void getFriendListByToken(final String token, final GBUserActionHandler listener){
		final Handler handler = buildHandler(listener);
		new Thread() {
			@Override
			public void run() {
				GBHttpConnection http = new GBHttpConnection(getFriendUrl(token));
				if (http.get("text/xml", 10)) {
					String userInfoXml = http.getHttpResponse();
					Log.v(GBLinkedIn.this.getClass().getSimpleName(), "friendList xml:" + userInfoXml);
					getFriendsByXml(userInfoXml, handler);
				} else if (http.getE() instanceof TimeoutException) {
					Message msg = handler.obtainMessage(TIMEOUT);
					handler.sendMessage(msg);
				} else {
					// A failure other than a timeout falls back to fetching the profile with the
					// same Handler. If that succeeds, the caller gets onSuccess without a friend
					// list.
					getUserInfoByToken(token, handler);
				}
			}
		}.start();
	}

	@Override
    public String getAccessToken(){
		return null;
		
	}

	@Override
    public List<GBUserInfo> getFollowedList() {
		return null;
	}

	@Override
    public void requestFollowedList(GBUserActionHandler handler) {
		
	}

	@Override
    public List<GBUserInfo> getFollowsList() {
		return null;
	}

	@Override
    public void requestFollowsList(GBUserActionHandler handler) {
		
	}

	@Override
    public boolean sendEmailToFriends(ArrayList<String> recipients,
			String title, String body, final GBUserActionHandler handler) {
		// The plural form sends one message to all recipients through sendEmailToFriend.
		return sendEmailToFriend(recipients, title, body, handler);
	}

	public boolean postPhoto(Bitmap bitmap, final String text){
		return false;
	}

	@Override
    public String getThirtyId(final GBUserActionHandler handler) {
		return null;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
