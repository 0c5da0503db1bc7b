/*
 * Shared base for the app's screens, covering window and keyboard control, a reusable loading
 * dialog, runtime permissions, navigation, error display, purchases, in-app push banners, gift
 * sending, photo capture and phone login. gotoPager starts Activity classes directly and hosts
 * BaseFragment classes inside one of three container activities, chosen by the fragment's declared
 * phone position. Network failures pass through onConnectError/onServerError into errorCodeDo,
 * which shows a localized dialog or a short banner. Purchase dialogs hand payment to an IOperator
 * that getOperator builds by reflection; onCreate stores it in mOperator and onDestroy releases
 * it. A static list tracks live instances so logout and login can finish the other screens.
 */
package com.minetia.minni.activity;

import acplibrary.ACProgressBaseDialog;
import acplibrary.ACProgressFlower;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.common.platforms.GBPlatform;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.core.activity.BaseMinetiaActivity;
import com.minetia.core.http.HttpUtil;
import com.minetia.core.util.BaseUtils;
import com.minetia.core.util.BitmapUtil;
import com.minetia.core.util.Country;
import com.minetia.core.util.LanguagePreferences;
import com.minetia.core.util.NetUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.BuyGoodsBean;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.beans.GiftDefine;
import com.minetia.minni.beans.Picture;
import com.minetia.minni.beans.PuchaseInfoBean;
import com.minetia.minni.beans.PushMessageBean;
import com.minetia.minni.beans.UrlConfigBean;
import com.minetia.minni.chat.Interface.IChat;
import com.minetia.minni.chat.Interface.IChatListener;
import com.minetia.minni.chat.bean.IMsg;
import com.minetia.minni.chat.bean.TextMessage;
import com.minetia.minni.chat.manager.CRabbitMQChat;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.BaseFragment;
import com.minetia.minni.fragment.CameraFragment;
import com.minetia.minni.fragment.ChatFragment;
import com.minetia.minni.fragment.ChatListFragment;
import com.minetia.minni.fragment.PhotoPreviewFragment;
import com.minetia.minni.fragment.SearchMatchingFragment;
import com.minetia.minni.fragment.SinupFragment;
import com.minetia.minni.fragment.UserProfileFragment;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.OkHttpClientManager;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.IDataChangeListener;
import com.minetia.minni.interfaces.IOnBuySuccessListener;
import com.minetia.minni.interfaces.IOperator;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.service.UpgradeAppService;
import com.minetia.minni.utils.BadgeUtil;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.MyDialogFragment;
import com.minetia.minni.widget.PagerDotView;
import com.minetia.minni.widget.wenchao.cardstack.CardStack;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.weibo.sdk.utils.MD5;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

/**
 * Abstract so concrete screens supply layouts and splash/upgrade hooks. It also acts as its own
 * OnHttpErrorListener, which is why many ProgressSubscriber calls pass `this` twice.
 */
public abstract class BaseActivity extends BaseMinetiaActivity implements OnHttpErrorListener {
    
    /**
     * Cached two-letter country code filled lazily by getCountryCode. Because the field is
     * protected, a subclass that sets a non-empty value makes getCountryCode return that value
     * without querying the SIM or locale.
     */
    protected String mCountryCode;

	/**
	 * Records the last state applied by setScreenFull so repeated calls with the same value skip
	 * the window attribute write. It starts false, so the first setScreenFull(false) does nothing
	 * even if the window was made full screen elsewhere.
	 */
	private boolean mIsFullScreen;
	/**
	 * Sets or clears FLAG_FULLSCREEN by reading the window attributes, changing the bit and
	 * writing them back. A call that matches the cached state returns early.
	 */
	public void setScreenFull(boolean isFull){
		if (mIsFullScreen == isFull){
			return;
		}

		if (isFull) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// OR-ing in the bit keeps every other window flag that is already set.
			attrs.flags |=    WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			mIsFullScreen = true;
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// AND with the complement clears only the fullscreen bit and leaves the rest
			// untouched.
			attrs.flags &=  ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);

			// Leaving full screen also drops FLAG_LAYOUT_NO_LIMITS, which the enable branch never
			// sets, so any no-limits layout applied elsewhere is undone here too.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            mIsFullScreen = false;
        }
	}

	/**
	 * Cached input method service, fetched on first use by getInputMethodManager and reused for
	 * the activity's lifetime.
	 */
	private InputMethodManager mInputMethodManager;
	public InputMethodManager getInputMethodManager(){
		if (mInputMethodManager == null){
			mInputMethodManager = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
		}
		return mInputMethodManager;
	}

	/**
	 * hideSoftInputFromWindow needs the focused view's window token. With no focused view there is
	 * nothing to hide, so the call is skipped. HIDE_NOT_ALWAYS leaves the keyboard up if it was
	 * forced open.
	 */
	public void hideKeyBoard(){
		if (this.getCurrentFocus() != null) {
			getInputMethodManager().hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Returns true as soon as one of the current user's third-party bindings maps to the Facebook
	 * party type. It returns false for a null or empty binding list. The current user is read
	 * without a null check, so a logged-in user is a precondition.
	 */
	public boolean isBindFb(){
		BasicUser p = DataManager.getInstance().getBasicCurUser();
		ArrayList<BasicUser.AuthUser> authUsers = p.getAuthUsers();
		if (authUsers == null || authUsers.isEmpty()){
			return false;
		}

		for (BasicUser.AuthUser user : authUsers) {
			// GetObject converts the stored integer party type into the enum so it can be compared
			// by identity with the Facebook constant.
			GBMemberShip_V2.MemberShipThirdPartyType t = GBMemberShip_V2.MemberShipThirdPartyType.GetObject(user.getPartyType());
			if (t == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook){
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs only for Facebook-bound users. For each stored Facebook-sourced picture with an http(s)
	 * URL, it looks for a locally cached copy and starts an async download when the copy is
	 * missing. Downloads that come back 4xx may start a full profile-picture refresh through
	 * getFacebookProfilePictures.
	 */
	public void getPictureIsExprie(){
		if (!isBindFb()){
			return;
		}

		MemberShipManager.getInstance().getFacebook(this);
		// Resets the guard so this pass can start one new refresh. getFacebookProfilePictures
		// returns immediately while the flag is true.
		mIsInUpdateFbPicture = false;

		ArrayList<Picture> pictures = DataManager.getInstance().getBasicCurUser().getPicture();
		if (pictures == null){
			return;
		}

		for (Picture p : pictures) {
			// Downloads finish on other threads, so this break takes effect only if a download
			// callback has already begun a refresh while this loop is still running. From then on
			// no more downloads are started.
			if (mIsInUpdateFbPicture){
				break;
			}

			// A picture counts as a Facebook picture when its source equals this enum value.
			// Pictures from other sources, and empty or null entries, are skipped.
			int sourceType = GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook.GetValues();
			if (p == null || TextUtils.isEmpty(p.getImage()) || p.getSource() != sourceType) {
				continue;
			}

			// Local paths and other non-URL values are skipped. The check also accepts https,
			// since "https" starts with "http".
			if (!p.getImage().startsWith("http")){
				continue;
			}

			// The cache file name is the MD5 hex digest of the URL, so the same URL always maps to
			// the same file. A URL that was already downloaded is not fetched again.
			File saveFile = new File(Utils.getSaveFilePath(BaseApplication.getAppContext(), MD5.hexdigest(p.getImage())));
			if (!saveFile.exists()){
				downloadFbPhoto(p.getImage(), saveFile);
			}
		}
	}

	/**
	 * Guard that limits each getPictureIsExprie pass to one refresh. The synchronized
	 * getFacebookProfilePictures sets it, and the next getPictureIsExprie call clears it. No
	 * callback resets it.
	 */
	private boolean mIsInUpdateFbPicture;
	/**
	 * Async GET of one picture URL through the shared OkHttp client. The body is read as text,
	 * Base64-decoded and written to "<name>.download", then renamed onto the target file. A 4xx
	 * status starts a profile-picture refresh instead.
	 */
	private void downloadFbPhoto(String url, final File file){

		OkHttpClientManager.getInstance().okhttpGet(url, new Callback() {
			// Network failures are dropped silently. No file is written, so the next
			// getPictureIsExprie pass sees the file as missing and tries this URL again.
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response == null) {
					return;
				}

				int code = response.code();
				// Integer division selects the 400–499 range. For example, 403/100 and 404/100
				// both give 4, while 500/100 gives 5 and falls through to the body handling.
				if ((code / 100) == 4) {
					// The refresh needs a live Facebook access token. If there is none, or it has
					// expired, the stale picture is left as it is.
					if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
						return;
					}

					// Returns right after starting the refresh, so the error body is never written
					// to disk.
					getFacebookProfilePictures();
					return;
				}

				InputStream inputStream = null;
				FileOutputStream fos = null;
				try {
					inputStream = response.body().byteStream();
					// Each chunk of up to 4096 bytes is turned into characters with the platform
					// charset and appended. For Base64 text, which is plain ASCII, chunk
					// boundaries cannot split a character.
					StringBuffer out = new StringBuffer();
					byte[] b = new byte[4096];
					for (int n; (n = inputStream.read(b)) != -1; ) {
						out.append(new String(b, 0, n));
					}

					// Flag 0 is Base64.DEFAULT. A body that is not valid Base64 throws here, the
					// catch below swallows it, and no file is produced.
					byte[] fileContent = Base64.decode(out.toString(), 0);
					// The temporary file sits in the same save directory as the target, under the
					// target's name plus ".download". The target name therefore receives content
					// only through the rename below.
					File tempFile = new File(Utils.getSaveFilePath(BaseApplication.getAppContext(), file.getName() + ".download"));
					fos = new FileOutputStream(tempFile);
					fos.write(fileContent);
					tempFile.renameTo(file);
				} catch (Exception e) {
				} finally {
					// Both streams are closed in finally whatever happened above. Errors while
					// closing are ignored.
					try {
						if (inputStream != null) {
							inputStream.close();
						}

						if (fos != null) {
							fos.close();
						}
					} catch (Exception ex) {
					}
				}
			}
		});
	}

	/**
	 * synchronized so that two download callbacks arriving together cannot both pass the guard.
	 * Only the first one fetches the profile picture list. On success it builds exactly six
	 * Picture slots, sends them to the server, and updates the local user only after the server
	 * accepts them.
	 */
	private synchronized void getFacebookProfilePictures(){
		if (mIsInUpdateFbPicture){
			return;
		}
		// Set before the async request and never cleared in the callbacks, so later 4xx responses
		// in the same pass return at the check above.
		mIsInUpdateFbPicture = true;

		MemberShipManager.getInstance().getFacebook(this).getProfilePictures(new GBPlatform.GBUserActionHandler(){

            @Override
            public void onSuccess(Object obj) {
            	// Starts with six empty slots, so the list sent to the server always has six
            	// entries. Slots without a URL stay default Picture objects.
            	final ArrayList<Picture> pictures = new ArrayList<>();
				while (pictures.size() < 6){
					pictures.add(new Picture());
				}

                if (obj != null){
				    // The platform result is expected to be a list of picture URL strings; the
				    // cast is unchecked.
				    ArrayList<String> datas = (ArrayList<String>) obj;
                    // The raw URL list is stored as well, separate from the six-slot picture list
                    // built below.
                    DataManager.getInstance().saveFacebookProfilePictures(datas);
                    final int maxPicCount = 6;
                    int size = datas.size();
                    if (!datas.isEmpty()){
						for (int i = 0; i < size; i++) {
							// Caps at six pictures. With eight URLs, indices 0 to 5 are filled and
							// the loop stops when i reaches 6. With three URLs, slots 3 to 5 stay
							// empty.
							if (i == maxPicCount){
								break;
							}

							Picture p = pictures.get(i);
							p.setSource(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook.GetValues());
							p.setImage(datas.get(i));
							// The pixel field is cleared for each refreshed picture.
							p.setPixcel("");
						}
                    }
                }

                // The server update goes first. The local user's pictures are replaced only in
                // onNext, so a failed update leaves the locally stored pictures unchanged.
                MemberShipManager.getInstance().updateUserInfoByToken(pictures, new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>(){
                	@Override
					public void onNext(BasicUser basicUser, long timeStamp) {
						BasicUser p = DataManager.getInstance().getBasicCurUser();
						p.setPicture(pictures);
						DataManager.getInstance().saveMyUserInfo(p);

						// Only the home activity exposes resetHomeFragmentUI; other screens just
						// keep the saved data.
						if (BaseActivity.this instanceof BaseHomeActivity){
							BaseHomeActivity temp = (BaseHomeActivity) BaseActivity.this;
							temp.resetHomeFragmentUI();
						}
					}
				}, BaseActivity.this, false, BaseActivity.this).setDataClass(BasicUser.class));
            }

            // Errors, cancellation and timeout from the platform are ignored. The guard flag stays
            // set until the next getPictureIsExprie pass.
            @Override
            public void onError(String error_code) {
            }

            @Override
            public void onCannel() {
            }

            @Override
            public void onTimeout() {
            }
        });
	}

    /**
     * A single loading dialog reused across calls. It is built on the first show, with the first
     * message and the theme colors. Later calls only change its message, cancel listener and key
     * handling.
     */
    private ACProgressBaseDialog mDlgLoading;
    /**
     * Shows the shared loading dialog. With outSideDimiss true, a tap outside or the back key
     * cancels it. With false, the back key is swallowed, so the dialog stays until
     * hideLoadingDialog runs.
     */
    public void showLoadingDialog(String message, DialogInterface.OnCancelListener onCancelListener, boolean outSideDimiss) {
        if (mDlgLoading == null) {
            mDlgLoading = new ACProgressFlower.Builder(this).direction(100)
                    .themeColor(Color.WHITE).text(message).fadeColor(Color.DKGRAY).build();
        }

        // Because the dialog is reused, a null listener keeps whichever cancel listener an earlier
        // call set.
        if (onCancelListener != null) {
            mDlgLoading.setOnCancelListener(onCancelListener);
        }

        if (outSideDimiss){
			mDlgLoading.setCanceledOnTouchOutside(true);
			// Returning false for every key lets the dialog's default handling run, so back
			// cancels it.
			mDlgLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return false;
				}
			});
		}else{
			mDlgLoading.setCanceledOnTouchOutside(false);
			mDlgLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consuming KEYCODE_BACK keeps the dialog on screen. Every other key is passed
					// through.
					if (keyCode == KeyEvent.KEYCODE_BACK){
						return true;
					}

					return false;
				}
			});
		}

        // The builder's text is used only when the dialog is first created, so the message is set
        // on every call to show the current one.
        mDlgLoading.setMessage(message);
        mDlgLoading.show();
    }

    /**
     * Dismisses without clearing the field, so the next showLoadingDialog reuses the same dialog.
     * Calling this before any show does nothing.
     */
    public void hideLoadingDialog() {
        if (mDlgLoading != null) {
            mDlgLoading.dismiss();
        }
    }

    /**
     * Listeners notified by onBuySuccessful and cleared in onDestroy. Duplicates are allowed, so a
     * listener added twice is notified twice, and remove drops only the first occurrence.
     */
    private ArrayList<IOnBuySuccessListener> mBuySuccessListeners = new ArrayList<IOnBuySuccessListener>();
    public void addBuySuccessfulListener(IOnBuySuccessListener listener) {
        mBuySuccessListeners.add(listener);
    }

    public void removeBuySuccessfulListener(IOnBuySuccessListener listener) {
        mBuySuccessListeners.remove(listener);
    }

    /**
     * Permission request codes matched in onRequestPermissionsResult. They come back through the
     * permission callback, not onActivityResult.
     */
    private static final int ASK_SYSTEM_CAMERA_PERMISSION = 10001;
    private static final int ASK_CAMERA_PERMISSION = 10002;

    /**
     * On API 23 and later, requests phone-state and external-storage access each time the activity
     * starts. Permissions already granted are filtered out by requestPermission. Results arrive
     * with code 0, which falls through to the visible fragment's onAfterPremission.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermission(0, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Looks up the splash activity by class name at run time. If that class is not present, the
     * stack trace is printed and BaseSplashActivity is returned instead.
     */
    @Override
    public Class<?> getSplashActivityClass(){
        try {
            return Class.forName("com.minetia.minni.activity.SplashActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

            return BaseSplashActivity.class;
        }
    }

	@Override
	protected Class<?> getUpgradeService() {
		return UpgradeAppService.class;
	}

	/**
	 * Purchase and price operator. It is created in onCreate through getOperator, replaced before
	 * each buy click, consulted first in onActivityResult, and released with destoryBp in
	 * onDestroy. It is null when getOperator's reflection fails.
	 */
	private IOperator mOperator;
	/**
	 * Creates the operator, calls its price method once with a null product id, and registers this
	 * instance in the static activity list. The price call is made directly on the returned
	 * operator, so getOperator must succeed for onCreate to complete.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mOperator = getOperator();
		mOperator.getGoogleGoodPrice(this, null, false);

		// Registration that lets finishOtherActivity, finishOtherActivityExpectHome and logout
		// reach this screen. onDestroy removes it again.
		mActivityList.add(this);
    }

    /**
     * Requests only the permissions not yet granted, all under the one resultCode. If every
     * permission is already granted, no request is made and no result callback follows. For
     * example, with CAMERA granted and READ_PHONE_STATE missing, only READ_PHONE_STATE is
     * requested.
     */
    public void requestPermission(int resultCode, String... permissions) {
        List<String> needsPermissions = null;
        for (String p : permissions) {
            if (!BaseUtils.isGrantPermission(this, p)) {
                // The list is allocated on the first missing permission, so the common all-granted
                // case builds no list.
                if (needsPermissions == null) {
                    needsPermissions = new ArrayList<>();
                }
                needsPermissions.add(p);
            }
        }

        if (needsPermissions != null && !needsPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    needsPermissions.toArray(new String[needsPermissions.size()]),
                    resultCode);
        }
    }

    /**
     * Camera request codes are handled here. Other codes go to the visible fragment. A denied
     * camera request does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode == ASK_SYSTEM_CAMERA_PERMISSION) || (requestCode == ASK_CAMERA_PERMISSION)) {
            // The first entry must be CAMERA and a result array must be present. An empty result,
            // as when the request is interrupted, is ignored.
            if ((permissions != null) && (permissions.length > 0)
                    && (permissions[0].equals(Manifest.permission.CAMERA))
                    && (grantResults != null) && (grantResults.length > 0)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only ASK_CAMERA_PERMISSION leads to a follow-up: once granted,
                    // goSystemCameraPage runs again and, with the permission in place, launches
                    // the capture intent.
                    if (requestCode == ASK_CAMERA_PERMISSION) {
                        goSystemCameraPage();
                    }

                }
            }
        } else {
            // Any other code goes to the visible BaseFragment. If none is found, the result is
            // dropped.
            BaseFragment fragment = getVisibleFragment();
            if (fragment != null) {
                fragment.onAfterPremission(requestCode, permissions, grantResults);
            }
        }
    }

	private DisplayMetrics mDisplaymetrics;
	/**
	 * Display metrics of the default display, read on the first call and then returned from the
	 * cache on later calls.
	 */
	public DisplayMetrics getDisplaymetrics(){
		if (mDisplaymetrics == null){
			mDisplaymetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(mDisplaymetrics);
		}

		return mDisplaymetrics;
	}

	/**
	 * When the activity pauses, the launcher badge shows the unread friend message count for the
	 * logged-in user (a user id other than 0). With no user, the badge is reset. MobclickAgent
	 * session timing runs only in the China build.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if (MemberShipManager.getInstance().getUserId() != 0) {
			BadgeUtil.setBadgeCount(this, IMsg.getUnReadMsgFriendNum(MemberShipManager.getInstance().getUserId()));
		} else {
			BadgeUtil.resetBadgeCount(this);
		}

        if (((BaseApplication)getApplication()).isChinaVersion()){
            MobclickAgent.onPause(this);//统计时长
        }
	}

    /**
     * All dialog and banner text in this class goes through this key-to-localized-string lookup in
     * Preferences.
     */
    public String getTextFromKey(String key) {
        return Preferences.getInstacne().getTextFromKey(key);
    }

    /**
     * Generic one-button dialog. An empty or null title hides tv1. msg and btnText fill tv2 and
     * btn2. The click handler adds no action of its own.
     */
    public void showOneBtnDialog(final String title, final String msg, final String btnText){
		final MyDialogFragment dialogFragment = new MyDialogFragment();
		dialogFragment.setLayout(R.layout.layout_one_btn_dialog);
		dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {

			@Override
			public void initView(View dialogContentView) {
				if (TextUtils.isEmpty(title)){
					dialogContentView.findViewById(R.id.tv1).setVisibility(View.GONE);
				}else{
					((TextView) dialogContentView.findViewById(R.id.tv1)).setText(title);
				}

				((TextView) dialogContentView.findViewById(R.id.tv2)).setText(msg);
				((TextView) dialogContentView.findViewById(R.id.btn2)).setText(btnText);
				dialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btn2);
			}

			@Override
			public void onViewClick(int id) {
			}
		});
		dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
	}

    /**
     * Allows one transient error banner at a time. While one is on screen, further
     * showNoNetWorkError calls are dropped rather than queued.
     */
    private boolean mIsErrorViewShow = false;

    /**
     * Looks up the text for key and shows it as a banner inflated from error_fleeting_view. The
     * banner is added on top of the activity's root layout and removed after 3000 ms. A key with
     * no localized text shows nothing.
     */
    public void showNoNetWorkError(String key) {
        final String error = getTextFromKey(key);
        if (!TextUtils.isEmpty(error) && !mIsErrorViewShow) {
            mIsErrorViewShow = true;
            // The first child of the android.R.id.content frame is the activity's own root layout.
            // The cast requires that root to be a ViewGroup so the banner can be added to it.
            final ViewGroup rootView = (ViewGroup) ((FrameLayout) ((ViewGroup) this.getWindow().getDecorView()).findViewById(android.R.id.content)).getChildAt(0);
            final View toastRoot = LayoutInflater.from(BaseActivity.this).inflate(R.layout.error_fleeting_view, null);

            ((TextView) toastRoot.findViewById(R.id.tv)).setText(error);
            rootView.addView(toastRoot);

            // The removal is posted on the banner view itself. When it runs it also clears the
            // flag so the next error can be shown.
            toastRoot.postDelayed(new Runnable() {
                public void run() {
                    rootView.removeView(toastRoot);
                    mIsErrorViewShow = false;
                }
            }, 3000);
        }
    }

	/**
	 * Central handler for server error codes. Some codes go to dedicated purchase dialogs; the
	 * rest are shown as their localized text in a one-button dialog. Codes without localized text
	 * show nothing, and msg is never displayed. mErrorDialogs keeps at most one dialog per code.
	 */
	public void errorCodeDo(final String code, String msg) {
        // This code opens the lock dialog and then immediately the buyType 1 purchase dialog, so
        // both are shown, one over the other.
        if (code.equals("GB3305126")){
            showLikeLockDialog(false, null);
            showBuyDialog(1);
            return;
		}

        // Both codes go to showResourceEnoughDialog, which sends the first to the coin dialog and
        // the second to the buyType 2 dialog.
        if (code.equals("GB3306101") || code.equals("GB3306102")){
            showResourceEnoughDialog(code);
            return;
        }

		final String errorMsg = getTextFromKey(code);
		if (!TextUtils.isEmpty(errorMsg)){
            // The map is created on first use, because many screens never hit an error.
            if (mErrorDialogs == null){
                mErrorDialogs = new HashMap<>();
            }

            // If a dialog for the same code is already showing, it is dismissed and replaced, so
            // repeated errors do not stack identical dialogs.
            MyDialogFragment f = mErrorDialogs.get(code);
            if (f != null) {
                f.dismiss();
                mErrorDialogs.remove(code);
            }

			final MyDialogFragment dialogFragment = new MyDialogFragment();
            mErrorDialogs.put(code, dialogFragment);
			dialogFragment.setLayout(R.layout.layout_one_btn_dialog);
			dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {

				@Override
				public void initView(View dialogContentView) {
					dialogContentView.findViewById(R.id.tv1).setVisibility(View.GONE);
					((TextView) dialogContentView.findViewById(R.id.tv2)).setText(errorMsg);
					((TextView) dialogContentView.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_ok"));
					dialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btn2);
				}

				@Override
				public void onViewClick(int id) {
				    // For these four codes, pressing OK logs the user out. For every other code,
				    // OK just closes the dialog.
				    if (code.equals("GB0103264")
                            || code.equals("GB0105110")
                            || code.equals("GB3305113")
                            || code.equals("GB0105158")){

                        logout();
                    }
				}
			});
			dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
			// Registered after show. Dismissal removes the code from the map, so the map tracks
			// only dialogs that are still open.
			dialogFragment.setOnDismiss(new MyDialogFragment.IDismissListener() {
				@Override
				public void onDismiss() {
				    mErrorDialogs.remove(code);
                }
            });
		}
    }

    /**
     * Error code to open error dialog, filled and cleaned up by errorCodeDo.
     */
    private HashMap<String, MyDialogFragment> mErrorDialogs;

    /**
     * Two-button dialog for the lock message; OK opens the buyType 1 purchase dialog. When
     * needUndo is true and a card stack is given, any dismissal of the dialog, including after OK,
     * calls undo on that stack.
     */
    public void showLikeLockDialog(final boolean needUndo, final CardStack cardStack){
	    final MyDialogFragment dialogFragment = new MyDialogFragment();
	    dialogFragment.setLayout(R.layout.layout_two_btn_dialog);
	    dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View dialogContentView) {
		        dialogContentView.findViewById(R.id.tv1).setVisibility(View.GONE);
		        ((TextView) dialogContentView.findViewById(R.id.tv2)).setText(getTextFromKey("GB3305126"));
		        ((TextView) dialogContentView.findViewById(R.id.btn1)).setText(getTextFromKey("pblc_btn_cancel"));
                ((TextView) dialogContentView.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_ok"));
                dialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btn1, R.id.btn2);
            }

            @Override
            public void onViewClick(int id) {
                if (id == R.id.btn2){
                    showBuyDialog(1);
                }
            }
        });
	    dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
	    if (needUndo && cardStack != null){
	        dialogFragment.setOnDismiss(new MyDialogFragment.IDismissListener() {
                @Override
                public void onDismiss() {
                    cardStack.undo();
                }
            });
        }
    }

    /**
     * Process-wide list of live BaseActivity instances in creation order. onCreate adds to it and
     * onDestroy removes from it. It is a plain ArrayList, used from lifecycle callbacks on the
     * main thread.
     */
    private static final ArrayList<BaseActivity> mActivityList = new ArrayList<>();

    /**
     * Activity classes are started directly. BaseFragment classes are started inside
     * EmptyActivity, EmptyTwoActivity or EmptyThreeActivity, depending on the fragment's phone UI
     * position, with the class name passed as FRAGMENT_NAME. Returns false for any other class or
     * any other position.
     */
    public boolean gotoPager(Class<?> classObj, Bundle bundle) {
		if (Activity.class.isAssignableFrom(classObj)) {
			Intent intent = new Intent(this, classObj);
            if (bundle != null){
                intent.putExtras(bundle);
            }

			startActivity(intent);

			return true;
		} else if (BaseFragment.class.isAssignableFrom(classObj)) {
			// The fully qualified class name serves both as the tag lookup key here and as the
			// FRAGMENT_NAME extra read by the host activity.
			String fragmentName = classObj.getName();

			// A fragment instance is needed only to read its declared position. If none with that
			// tag exists, a new, unattached instance is created just for this check.
			BaseFragment fragment = getFragmentByName(fragmentName);
			Constants.PHONE_FRAGMENT_UI_POSITION position = fragment.getFragmentPhoneUIPostion();
			if (position == Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION) {
				Intent intent = new Intent(this, EmptyActivity.class);
                if (bundle != null){
                    intent.putExtras(bundle);
                }

				intent.putExtra("FRAGMENT_NAME", fragmentName);
				startActivity(intent);

				return true;
			} else if (position == Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO){
				Intent intent = new Intent(this, EmptyTwoActivity.class);
                if (bundle != null){
                    intent.putExtras(bundle);
                }

				intent.putExtra("FRAGMENT_NAME", fragmentName);
				startActivity(intent);

				return true;
			}else if (position == Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_THREE){
                Intent intent = new Intent(this, EmptyThreeActivity.class);
                if (bundle != null){
                    intent.putExtras(bundle);
                }

                intent.putExtra("FRAGMENT_NAME", fragmentName);
                startActivity(intent);

                return true;
            }
		}

		return false;
	}

	/**
	 * Returns the fragment already registered under this tag, or else a new instance built by
	 * Fragment.instantiate through its no-argument constructor. A new instance is not added to the
	 * fragment manager here.
	 */
	public BaseFragment getFragmentByName(String fragmentName) {
		BaseFragment fragment = (BaseFragment) this.getSupportFragmentManager().findFragmentByTag(fragmentName);
		if (fragment == null) {
			fragment = (BaseFragment) Fragment.instantiate(this, fragmentName);
		}

		return fragment;
	}

	/**
	 * Back handling in priority order: hide the keyboard, then close the photo overlay (and leave
	 * full screen), else close the gift panel, else pop the fragment back stack, else finish. Each
	 * step returns, so one back press undoes one layer.
	 */
	public void goBack(){
	    hideKeyBoard();

		final View rlShowPic = findViewById(R.id.rlShowPic);
		if (rlShowPic != null && rlShowPic.getVisibility() == View.VISIBLE){
			rlShowPic.setVisibility(View.GONE);
			((ViewGroup)rlShowPic.getParent()).removeView(rlShowPic);
			setScreenFull(false);
			return;
		}

		// There is no null check, so any activity that reaches this step needs an R.id.rlSendGift
		// view in its layout.
		View llSendGift = findViewById(R.id.rlSendGift);
		if (llSendGift.getVisibility() == View.VISIBLE){
			llSendGift.setVisibility(View.GONE);
			return;
		}

		// Pending fragment transactions are run first so the back stack count includes any just
		// committed.
		getSupportFragmentManager().executePendingTransactions();
		// The first fragment also counts as an entry, so with one entry left the activity finishes
		// instead of popping to an empty host.
		if (this.getSupportFragmentManager().getBackStackEntryCount() > 1) {
			this.getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	/**
	 * Click target for back buttons declared in XML; it behaves the same as goBack.
	 */
	public void onBackClick(View view) {
		goBack();
	}

	/**
	 * Returns the first visible BaseFragment in the manager's list order. If the manager has none,
	 * it falls back to the application's current fragment.
	 */
	public BaseFragment getVisibleFragment(){
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
		if (fragments == null) {
			return null;
		}

		for (Fragment fragment : fragments) {
			if (fragment == null || !(fragment instanceof BaseFragment) || !fragment.isVisible()) {
				continue;
			}

			return (BaseFragment) fragment;
		}

		return BaseApplication.getCurFragment();
    }

    /**
     * The purchase dialog currently on screen, shared by buyYuncheng, showBuyDialog and
     * showBuyCoinDialog. Each of them replaces this reference. onBuySuccessful dismisses it, and
     * the dismiss listeners in showBuyDialog and showBuyCoinDialog set it back to null.
     */
    private MyDialogFragment mBuyDialogFragment;
    /**
     * Year-specific purchase dialog. Outside China it shows a two-button dialog with the store
     * price when known and a localized fallback otherwise. In China it shows a layout with the two
     * pay buttons and a yuan price. year 2018 selects the 2018 price keys, and any other year
     * selects the 2019 keys.
     */
    public void buyYuncheng(final int year, final String packIdx, final String googleGoodId, final int resourceType) {
        mBuyDialogFragment = new MyDialogFragment();
	    final boolean isChinaVersion = (((BaseApplication)getApplication()).isChinaVersion());
	    mBuyDialogFragment.setLayout(isChinaVersion ? R.layout.layout_buy_china_dialog : R.layout.layout_two_btn_dialog);
        mBuyDialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View dialogContentView) {
                dialogContentView.findViewById(R.id.tv1).setVisibility(View.GONE);
                // The message key is built from the year, so year 2019 reads
                // "frtn2019_txt_purchase". The %s receives either the store's "currency
                // priceValue" or "$" plus the localized fallback price.
                if (!isChinaVersion){
                    ((TextView) dialogContentView.findViewById(R.id.btn1)).setText(getTextFromKey("pblc_btn_cancel"));
                    ((TextView) dialogContentView.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_buynow"));
                    HashMap<String,Object> price = getOperator().getGoogleGoodPrice(BaseActivity.this, googleGoodId, false);
                    ((TextView) dialogContentView.findViewById(R.id.tv2)).setText(
                            String.format(getTextFromKey("frtn" + year + "_txt_purchase"), (price == null) ? ("$" + Utils.getTextFromKey(year == 2018 ? "pblc_txt_fortunepriceint" : "pblc_txt_fortunepriceint2019")) : (price.get("currency") + " " + price.get("priceValue"))));
                    mBuyDialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btn1, R.id.btn2);
	            }else {
                    ((TextView) dialogContentView.findViewById(R.id.tvNext)).setText(getTextFromKey("pblc_btn_nothanks"));
                    mBuyDialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.tvNext, R.id.llWeChatPay, R.id.llAliPay);
                    ((TextView) dialogContentView.findViewById(R.id.tv2)).setText(String.format(getTextFromKey("frtn" +year + "_txt_purchase"), ("\u00A5" + Utils.getTextFromKey(year == 2018 ? "pblc_txt_fortuneprice" : "pblc_txt_fortuneprice2019"))));
                }
            }

            @Override
            public void onViewClick(int id) {
                 // The first BuyGoodsBean argument picks the payment channel, and the same mapping
                 // is used in every dialog here: 0 for btn2/tvContinue, 1 for llAliPay, 2 for
                 // llWeChatPay.
                 if (id == R.id.btn2) {
                    mOperator = getOperator();
                    if (mOperator != null) {
                        mOperator.buyGoods(BaseActivity.this, new BuyGoodsBean(0, resourceType, packIdx, googleGoodId, 1, getTextFromKey(year == 2018 ? "pblc_txt_fortunepriceint" : "pblc_txt_fortunepriceint2019"), null));
                    }
                }else if (id == R.id.llWeChatPay){
                     // The llWeChatPay channel requires that app to be installed. Otherwise a
                     // toast is shown and no purchase starts.
                     if (!Utils.isWeixinAvilible(BaseActivity.this)) {
                         Toast.makeText(BaseActivity.this, getTextFromKey("rgn_txt_pleaseintallwechat"), Toast.LENGTH_SHORT).show();
                         return;
                     }

                     mOperator = getOperator();
                     if (mOperator != null) {
                         // This channel takes the amount in hundredths as an integer string. For
                         // example, a price of "12.5" becomes 1250.0 and is sent as "1250".
                         mOperator.buyGoods(BaseActivity.this, new BuyGoodsBean(2, resourceType, packIdx, googleGoodId, 1, String.valueOf((int) (100 * Double.parseDouble(getTextFromKey(year == 2018 ? "pblc_txt_fortuneprice" : "pblc_txt_fortuneprice2019")))), null));
                     }
                 }else if (id == R.id.llAliPay){
                     mOperator = getOperator();
                     if (mOperator != null) {
                         mOperator.buyGoods(BaseActivity.this, new BuyGoodsBean(1, resourceType, packIdx, googleGoodId, 1, getTextFromKey(year == 2018 ? "pblc_txt_fortuneprice" : "pblc_txt_fortuneprice2019"), null));
                     }
                 }
            }
        });
        mBuyDialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
    }

    /**
     * The operator sees the result first. If it does not handle it, the superclass, the membership
     * manager and the current fragment get it. Separately, a successful camera or gallery result
     * is decoded, scaled to the screen size, stored in DataManager and opened in
     * PhotoPreviewFragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handle = false;
		if (mOperator != null) {
			// A true return means the operator consumed the result, for example one belonging to a
			// payment flow, and the generic handlers below are skipped.
			handle = mOperator.onActivityResult(requestCode, resultCode, data);
		}

		if (!handle) {
			super.onActivityResult(requestCode, resultCode, data);

			MemberShipManager.getInstance().onActivityResult(requestCode, resultCode, data);
			BaseApplication.getCurFragment().onActivityResult(requestCode, resultCode, data);
		}

        if (resultCode == RESULT_OK) {
			if (requestCode == CAMERA_REQUEST_CODE) {
                super.onActivityResult(requestCode, resultCode, data);

				try{
					// goSystemCameraPage asked the camera to write the full image to output.jpg,
					// so the image is read back from that path and scaled to fit the display width
					// and height.
					Bitmap bitmap = BitmapUtil.getBitmapFromFile(Utils.getSaveFilePath(this, "output.jpg"), getDisplaymetrics().widthPixels, getDisplaymetrics().heightPixels);
					// A null bitmap means the file could not be decoded, so no preview is opened.
					if (bitmap == null){
						return;
					}

					// The bitmap is not put in the Bundle. It is left in DataManager's shared
					// object slot, and only the camera type travels in the bundle.
					DataManager.getInstance().setObject(bitmap);

					Bundle bundle = new Bundle();
					bundle.putInt("use_camera_type", mUseCameraType);
					gotoPager(PhotoPreviewFragment.class, bundle);
				}catch (Exception e){

				}
			}else if (requestCode == ALBUM_REQUEST_CODE) {
				try{
                    // KITKAT is API 19. From there on, gallery picks can return document URIs that
                    // need provider-specific resolving.
                    String realPath =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? getRealPathFromUriAboveApi19(data.getData()) : getRealPathFromUriBelowAPI19(data.getData());
					Bitmap bitmap = BitmapUtil.getBitmapFromFile(realPath, getDisplaymetrics().widthPixels, getDisplaymetrics().heightPixels);
					if (bitmap == null){
						return;
					}

					DataManager.getInstance().setObject(bitmap);

					Bundle bundle = new Bundle();
					bundle.putInt("use_camera_type", mUseCameraType);
					gotoPager(PhotoPreviewFragment.class, bundle);
				}catch (Exception e){

				}
			}
        }
    }

	/**
	 * 适配api19以下(不包括api19),根据uri获取图片的绝对路径
	 *
	 * @param uri 照片的Uri
	 * @return 照片的绝对路径
	 */
	private String getRealPathFromUriBelowAPI19(Uri uri) {
		// Before API 19, a picked image URI is a plain content URI, so its _data column can be
		// queried as it is.
		return getDataColumn(uri, null, null);
	}

	/**
	 * 获取数据库表中的_data, 即图片的绝对路径
	 *
	 * @param uri           The Uri to query.
	 * @param selection     要过滤的字段
	 * @param selectionArgs 查询条件
	 * @return
	 */
	private String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
		// Queries only the _data column and returns it from the first row. Returns null for a null
		// cursor, no rows, or any exception. The cursor is closed in finally on every path,
		// including the early return.
		Cursor cursor = null;
		//要查询的字段
		final String column = MediaStore.Images.Media.DATA;
		final String[] projection = {column};
		try {
			cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws if the provider lacks _data. The catch below turns
				// that into a null result.
				int index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(index);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * @param uri the Uri to check
	 * @return Whether the Uri authority is MediaProvider
	 */
	private boolean isMediaDocument(Uri uri) {
		// Authority check for the media documents provider, whose document ids have the form
		// "type:id".
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is DownloadsProvider.
	 */
	private boolean isDownloadsDocument(Uri uri) {
		// Authority check for the downloads documents provider, whose document ids are used below
		// as numeric row ids.
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * 根据Uri获取图片的绝对路径
	 *
	 * @param uri 需要转换的Uri
	 * @return 图片的绝对路径
	 */
	@SuppressLint("NewApi")
	private String getRealPathFromUriAboveApi19(Uri uri) {
		// Document URIs are mapped to a MediaStore query: media documents through their numeric
		// id, downloads through public_downloads. Other document providers give null. Non-document
		// content URIs are queried directly, and file URIs return their path.
		String filePath = null;
		if (DocumentsContract.isDocumentUri(this, uri)) {
			// 如果是document类型的 uri, 则通过document id来进行处理
			String documentId = DocumentsContract.getDocumentId(uri);
			if (isMediaDocument(uri)) { // MediaProvider
				// 使用':'分割
				String id = documentId.split(":")[1];

				String selection = MediaStore.Images.Media._ID + "=?";
				String[] selectionArgs = {id};
				// The lookup always uses the external images table, so the type prefix before the
				// colon is not checked.
				filePath = getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
			} else if (isDownloadsDocument(uri)) { // DownloadsProvider
				// The download document id is parsed as a long and appended to the
				// public_downloads URI. A non-numeric id throws NumberFormatException, which the
				// caller catches.
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
				filePath = getDataColumn(contentUri, null, null);
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) { // MediaStore (and general)
			// 如果是 content 类型的 Uri
			filePath = getDataColumn(uri, null, null);
		} else if ("file".equals(uri.getScheme())) {
			// 如果是 file 类型的 Uri,直接获取图片对应的路径
			filePath = uri.getPath();
		}
		return filePath;
	}

	/**
	 * When the app goes to the background, it is marked as not running and the close time is
	 * recorded in Preferences.
	 */
	@Override
	protected void onToBackground() {
		super.onToBackground();
        Preferences.getInstacne().setIsRunning(false);
        Preferences.getInstacne().setLastCloseAppTime();
    }

    /**
     * When the app returns to the foreground, it is marked as running again and the message config
     * URL is refreshed from two endpoints.
     */
    @Override
    protected void onFromBackground() {
        super.onFromBackground();
        Preferences.getInstacne().setIsRunning(true);
        // The two requests run on separate threads. If both succeed, whichever finishes last has
        // its URL saved.
        getAppConfigURL("http://message-prod.config-cn.example:9090/message/ws/rest/messages/url.json");
        getAppConfigURL("http://message.config.example:9090/message/ws/rest/messages/url.json");
    }

    /**
     * On every resume this resumes analytics in the China build, cancels all of the app's
     * status-bar notifications, marks the app as running, may resend unfinished orders, refreshes
     * the coin display, and may show the monthly boost and daily login dialogs.
     */
    @Override
	public void onResume() {
		super.onResume();
        if (((BaseApplication)getApplication()).isChinaVersion()){
            MobclickAgent.onResume(this);
        }

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		Preferences.getInstacne().setIsRunning(true);

		// Unfinished orders are resent only when no operator is held at this point.
		if (mOperator == null){
			reSendunSuccessfulOrder();
		}

		BasicUser p = DataManager.getInstance().getBasicCurUser();
		if (p != null) {
			// The coin count is written 100 ms later through a post on the view. There is no null
			// check, so the layout needs an R.id.tvMyCoinsValue view.
			final TextView tvMyCoinsValue = (TextView) findViewById(R.id.tvMyCoinsValue);
			final BasicUser temp = p;
			tvMyCoinsValue.postDelayed(new Runnable() {
				@Override
				public void run() {
					tvMyCoinsValue.setText(String.valueOf(temp.getMinniCoin()));
				}
			}, 100);

			// The flag is cleared in memory before the dialog opens, so a later resume does not
			// show it again. It is not saved here.
			if (p.isSendBoost()){
				p.setIsSendBoost(0);
				showMonthlyFreeBoostDialog(1);
			}

			// Member level 2 users get the once-a-day login check.
			if (p.getMemberLevel() == 2){
				dailyLogin();
			}
		}
	}

	/**
	 * Shows the daily login dialog at most once per server day, for member level 2 users whose
	 * member gift count is exactly 3. The timestamp is stored before the dialog is shown, so a
	 * crash or dismiss does not bring the dialog back the same day.
	 */
	public void dailyLogin(){
        BasicUser p = DataManager.getInstance().getBasicCurUser();
		if (p.getMemberLevel() != 2){
		    return;
        }

		if (p.getMemberGift() == null || p.getMemberGift().getGiftNum() != 3){
		    return;
        }

		// When the key has never been stored, getLongByKey provides the default, and isSameDayTime
		// compares it against the current server time.
		long lastDailyLogin = Preferences.getInstacne().getLongByKey("LAST_DAILY_LOGIN_TIME");
		long currentTime = Utils.getCurrentServerTime();
		if (!Utils.isSameDayTime(lastDailyLogin, currentTime)){
            Preferences.getInstacne().setValues("LAST_DAILY_LOGIN_TIME", currentTime);
            showDailyLoginDialog();
        }
    }

	/**
	 * Informational dialog whose third line has boostNumber formatted in. Its single button adds
	 * no action.
	 */
	private void showMonthlyFreeBoostDialog(final int boostNumber){
	    final MyDialogFragment dialogFragment = new MyDialogFragment();
	    dialogFragment.setLayout(R.layout.layout_free_boost_dialog);
	    dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View dialogContentView) {
                ((TextView)dialogContentView.findViewById(R.id.tv1)).setText(getTextFromKey("pblc_txt_minnigold"));
                ((TextView)dialogContentView.findViewById(R.id.tv2)).setText(getTextFromKey("pblc_txt_vipgetdailycoins"));
                ((TextView)dialogContentView.findViewById(R.id.tv3)).setText(String.format(getTextFromKey("pblc_txt_vipgetdailyfreeboost"), String.valueOf(boostNumber)));
                ((TextView)dialogContentView.findViewById(R.id.btn)).setText(getTextFromKey("pblc_btn_ok"));
                dialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btn);
            }

            @Override
            public void onViewClick(int id) {
            }
        });
	    dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
    }

	/**
	 * Informational dialog with three localized lines and one button, shown by dailyLogin.
	 */
	private void showDailyLoginDialog(){
	    final MyDialogFragment dialogFragment = new MyDialogFragment();
	    dialogFragment.setLayout(R.layout.layout_daily_login_dialog);
	    dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View dialogContentView) {
                ((TextView)dialogContentView.findViewById(R.id.tv1)).setText(getTextFromKey("pblc_txt_minnigold"));
                ((TextView)dialogContentView.findViewById(R.id.tv2)).setText(getTextFromKey("pblc_txt_vipgetdailycoins"));
                ((TextView)dialogContentView.findViewById(R.id.tv3)).setText(getTextFromKey("pblc_txt_vipgetdailyfreecoins"));
                ((TextView)dialogContentView.findViewById(R.id.btn)).setText(getTextFromKey("pblc_btn_ok"));
                dialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btn);
            }

            @Override
            public void onViewClick(int id) {
            }
        });
	    dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
    }

	/**
	 * Replays each locally saved unfinished purchase against the server: purchase type 0 through
	 * rechargeVerifyOrder, any other type through subscription. An order is removed and the list
	 * saved again when the server accepts it or replies with code GB0505124. Other errors are
	 * reported, and the order stays for the next attempt.
	 */
	private void reSendunSuccessfulOrder(){
		final ArrayList<PuchaseInfoBean> list = DataManager.getInstance().getUnSuccessOrders();
		if (list == null || list.isEmpty()){
			return;
		}

		for (final PuchaseInfoBean puchaseInfo : list) {
			if (puchaseInfo.getPuchaseType() == 0){
                // Requests are sent without a progress dialog. Their callbacks arrive after this
                // loop and remove entries from the same list object before saving it.
                HttpMethods.getInstance().rechargeVerifyOrder(puchaseInfo, new ProgressSubscriber<>(new SubscriberOnNextListener<Object>(){

                    @Override
                    public void onNext(Object obj, long timeStamp) {
                        list.remove(puchaseInfo);
                        DataManager.getInstance().saveOrders(list);
                    }
                }, BaseActivity.this, false, new OnHttpErrorListener(){

                    @Override
                    public void onConnectError(Throwable t) {
                        // Connection failures are shown without touching the visible fragment's
                        // loading state, and the order is kept.
                        connectError(t);
                    }

                    @Override
                    public void onServerError(String error_code, String error_msg) {
                        // This server code also drops the order, the same as a success.
                        if (error_code.equals("GB0505124")){
                            list.remove(puchaseInfo);
                            DataManager.getInstance().saveOrders(list);
                        } else {
                            serverError(error_code, error_msg);
                        }
                    }
                }));
            } else {
                HttpMethods.getInstance().subscription(puchaseInfo, new ProgressSubscriber<>(new SubscriberOnNextListener<Object>(){

                    @Override
                    public void onNext(Object obj, long timeStamp) {
                        list.remove(puchaseInfo);
                        DataManager.getInstance().saveOrders(list);
                    }
                }, BaseActivity.this, false, new OnHttpErrorListener(){

                    @Override
                    public void onConnectError(Throwable t) {
                        connectError(t);
                    }

                    @Override
                    public void onServerError(String error_code, String error_msg) {
                        if (error_code.equals("GB0505124")){
                            list.remove(puchaseInfo);
                            DataManager.getInstance().saveOrders(list);
                        } else {
                            serverError(error_code, error_msg);
                        }
                    }
                }));
            }
		}
	}

	/**
	 * Cancels the like countdown, releases the operator, drops buy listeners, unregisters from the
	 * activity list and dismisses the loading dialog, so nothing kept by this instance outlives
	 * it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

        if (mCountDownTimer != null){
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

		if (mOperator != null) {
			mOperator.destoryBp();
			mOperator = null;
		}

		mBuySuccessListeners.clear();
		mActivityList.remove(this);
        hideLoadingDialog();
	}

    /**
     * Finishes every registered activity except the given one, then resets the list to that one.
     * When the finished activities later reach onDestroy, their removal calls find nothing left to
     * remove.
     */
    public void finishOtherActivity(BaseActivity activity) {
        for (BaseActivity a : mActivityList) {
            if (a == activity){
                continue;
            }

            a.finish();
        }

        mActivityList.clear();
        mActivityList.add(activity);
    }

    /**
     * Finishes every registered activity that is neither a BaseHomeActivity nor the given one. The
     * list is not changed here; the finished entries drop out as each onDestroy runs.
     */
    public void finishOtherActivityExpectHome(BaseActivity activity){
        // finish() only schedules destruction, so the list keeps its size while this index loop
        // runs.
        int len = mActivityList.size();
        for (int i = 0; i < len; i++) {
            BaseActivity a = mActivityList.get(i);
            if ((a instanceof BaseHomeActivity) || (a == activity)){
                continue;
            }

            a.finish();
        }
    }

    /**
     * Runs on a new background thread because the HttpUtil post blocks. It posts the app's data as
     * JSON with a timeout value of 30. A return value of 0 means the request succeeded. The URL is
     * saved only when the parsed errorCode equals "success".
     */
    private void getAppConfigURL(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil httpUtil = new HttpUtil();
                if (httpUtil.httpPost(url, Utils.getUrlData(BaseActivity.this), "application/json", 30, null) == 0) {
                    UrlConfigBean bean = new Gson().fromJson(httpUtil.getResponseStr(), UrlConfigBean.class);
                    if ((bean.getData().getErrorCode()).equals("success")) {
                        DataManager.getInstance().saveAppConfigUrl(bean.getData().getUrlMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * The base class hook answers false for every screen here.
     */
    @Override
    protected boolean extraCondition() {
        return false;
    }

    /**
     * Returning false from onPrepareOptionsMenu keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * The base class rate prompt is turned off by this empty override.
     */
    @Override
    protected void popupRateDialog() {
    }

    /**
     * 当http请求连接失败走此方法
     *
     * @param throwable 异常
     */
    @Override
    public void onConnectError(Throwable throwable) {
        // The visible fragment is told to stop loading first. The connectivity check comes before
        // the exception type, so when offline the no-internet banner is shown whatever exception
        // arrived. Unknown host, JSON and HTTP errors share one banner key, timeout and socket
        // errors share another, and anything else goes to errorCodeDo with an empty code.
        stopHttpLoad();
        if (!NetUtil.isConnected(BaseActivity.this)) {
            showNoNetWorkError("pub_err_nointernet");
        } else if (throwable instanceof UnknownHostException || throwable instanceof JSONException || throwable instanceof HttpException) {
            showNoNetWorkError("GB2411057");
        } else if (throwable instanceof SocketTimeoutException || throwable instanceof ConnectException || throwable instanceof SocketException || throwable instanceof TimeoutException) {
            showNoNetWorkError("GB2411059");
        } else {
            errorCodeDo("", throwable.toString());
        }
    }

    /**
     * Same error-to-banner mapping as onConnectError, but it leaves the visible fragment's loading
     * state as it is. Callbacks that handle their own progress use this one.
     */
    public void connectError(Throwable throwable) {
        if (!NetUtil.isConnected(BaseActivity.this)) {
            showNoNetWorkError("pub_err_nointernet");
        } else if (throwable instanceof UnknownHostException || throwable instanceof JSONException || throwable instanceof HttpException) {
            showNoNetWorkError("GB2411057");
        } else if (throwable instanceof SocketTimeoutException || throwable instanceof ConnectException || throwable instanceof SocketException || throwable instanceof TimeoutException) {
            showNoNetWorkError("GB2411059");
        } else {
            errorCodeDo("", throwable.toString());
        }
    }

    /**
     * http请求数据返回成功，但是服务器连接失败走此方法
     *
     * @param error_code 错误码
     * @param error_msg  错误信息
     */
    @Override
    public void onServerError(String error_code, String error_msg) {
        // Stops the visible fragment's loading, then lets errorCodeDo pick the dialog for the
        // server code.
        stopHttpLoad();
        errorCodeDo(error_code, error_msg);
    }

    /**
     * Same as onServerError without stopping the visible fragment's loading.
     */
    public void serverError(String error_code, String error_msg) {
        errorCodeDo(error_code, error_msg);
    }

    /**
     * 停止网络加载
     */
    protected void stopHttpLoad() {
        // Asks the fragment found by getVisibleFragment to stop its loading indicator.
        BaseFragment f = getVisibleFragment();
        f.stopLoad();
    }

	/**
	 * The server logout call is fire-and-forget with an empty subscriber. Local cleanup runs right
	 * away without waiting for it: cancel the fortune notification, finish the other activities,
	 * log out of chat, clear the stored user, stop public-number message fetching, open the login
	 * fragment in EmptyTwoActivity, and finish this activity.
	 */
	public void logout() {
		MemberShipManager.getInstance().logout(this, new Subscriber() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onNext(Object o) {

			}
		});

        Utils.cancelFortuneNotification(this);
		// Runs before the login screen starts, so the activity list holds only this instance.
		// finish() at the end then removes it in onDestroy.
		finishOtherActivity(this);
		IChat.getInstance().logOut();
		DataManager.getInstance().clearMyUserInfo();
		((CRabbitMQChat) CRabbitMQChat.getInstance()).getRabbitMQManager().stopGetPublicNoMsg();
		Intent intent = new Intent(this, EmptyTwoActivity.class);
		intent.putExtra("FRAGMENT_NAME", "com.minetia.minni.fragment.LoginFragment");
		startActivity(intent);
		finish();
	}

	/**
	 * Turns an incoming push into in-app UI. System messages and unknown types are ignored. A
	 * sender without a local chat session causes a refresh of the sessions from the server first.
	 * Pair-success pushes open the pair dialog, and other types show the top banner. A non-numeric
	 * type or cuid string throws from the parse calls.
	 */
	public void showNotificationByGCM(final PushMessageBean pushMessage) {
		final Constants.PushType pushType = Constants.PushType.valueOf(Integer.parseInt(pushMessage.getType()));
		if (pushType == null || pushType == Constants.PushType.TYPE_SYSTEM_MESSAGE) {
			return;
		}

		final long chatUserId = Long.parseLong(pushMessage.getCuid());
        ChatSessionBean session = getChatSessionsById(chatUserId);
		if (session == null) {
			// The session list is reloaded from the server and saved, then the sender's session is
			// looked up again in the new list.
			HttpMethods.getInstance().getChatSession(new ProgressSubscriber<ArrayList<ChatSessionBean>>(new SubscriberOnNextListener<ArrayList<ChatSessionBean>>() {
				@Override
				public void onNext(ArrayList<ChatSessionBean> chatSessionArrayList, long timeStamp) {
					DataManager.getInstance().saveChatSessions(chatSessionArrayList);
					ChatSessionBean chatSession = getChatSessionsById(chatUserId);
					ArrayList<IDataChangeListener> listeners = DataManager.getInstance().getDataChangeListener();
					if (listeners != null && !listeners.isEmpty()) {
						for (IDataChangeListener listener : listeners) {
							if (listener == null) {
								continue;
							}

							// Listeners are notified before the null check, so they may receive
							// operation 3 with a null session when the sender is still not in the
							// refreshed list.
							listener.operatorChatSession(chatSession, 3);
						}
					}

					if (chatSession == null) {
						return;
					}

					if (pushType == Constants.PushType.TYPE_YOUR_PAIR_OTHER_SUCCESS){
						showPairSuccessfulDialog(chatSession);
					} else {
						showNotificationInApp(chatSession, pushType);
					}
				}
			}, this, false, new OnHttpErrorListener() {
				@Override
				public void onConnectError(Throwable t) {

				}

				@Override
				public void onServerError(String error_code, String error_msg) {

				}
			}));
		} else if (pushType == Constants.PushType.TYPE_YOUR_PAIR_OTHER_SUCCESS){
            // For a known session, a pair-success push shows the dialog and sends operation 2 to
            // the listeners.
            showPairSuccessfulDialog(session);
            ArrayList<IDataChangeListener> listeners = DataManager.getInstance().getDataChangeListener();
			if (listeners != null && !listeners.isEmpty()) {
				for (IDataChangeListener listener : listeners) {
					if (listener == null) {
						continue;
					}

					listener.operatorChatSession(session, 2);
				}
			}
		} else {
			int needLike = session.getNeedLike();
			// A gift to a session that needs a like and is not yet type 2 changes it to type 2.
			// Other pushes leave the session type unchanged.
			if (session.getSesseionType() != 2 && needLike == 1 && pushType == Constants.PushType.TYPE_RECEIVE_GIFT) {
				session.setSesseionType(2);
				// The session object lives inside the cached list, so the list is saved again to
				// persist the in-place change.
				DataManager.getInstance().saveChatSessions(DataManager.getInstance().getChatSessions());

				ArrayList<IDataChangeListener> listeners = DataManager.getInstance().getDataChangeListener();
				if (listeners != null && !listeners.isEmpty()) {
					for (IDataChangeListener listener : listeners) {
						if (listener == null) {
							continue;
						}

						listener.operatorChatSession(session, 3);
					}
				}
			}

			showNotificationInApp(session, pushType);
		}
	}

	/**
	 * Linear search of the cached chat sessions by the partner's user id. Returns null when the
	 * list is missing or has no match.
	 */
	private ChatSessionBean getChatSessionsById(long userId) {
        ArrayList<ChatSessionBean> list = DataManager.getInstance().getChatSessions();
        if (list != null) {
			for (ChatSessionBean c : list) {
				if (c.getUserInfo().getUserId() == userId) {
					return c;
				}
			}
		}

		return null;
	}

	/**
	 * Shows the top notification banner for a push. Message, gift and public-number pushes are
	 * suppressed while the chat with that same user is open. The banner vibrates and rings
	 * according to the user's switches, hides after 2.5 s, and opens the related chat or list when
	 * tapped.
	 */
	private void showNotificationInApp(final ChatSessionBean session, final Constants.PushType pushType) {
        if (pushType == Constants.PushType.TYPE_RECEIVE_FRIEND_MESSAGE || pushType == Constants.PushType.TYPE_RECEIVE_GIFT || pushType == Constants.PushType.TYPE_PUBLIC_NO_MESSAGE){
            BaseFragment f = getVisibleFragment();
            if (f != null && (f instanceof ChatFragment)) {
                ChatFragment chatFragment = (ChatFragment) f;
                // Suppression compares the open chat's user id with the session's target user. A
                // chat with someone else still shows the banner.
                if (chatFragment.getChatUserId() == session.getTargetUser()) {
                    return;
                }
            }
        }

		// Everything below touches views, so it goes through runOnUiThread, which runs at once
		// when already on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View rlNotificationView = findViewById(R.id.rlNotificationView);
				rlNotificationView.setVisibility(View.VISIBLE);

				//增加震动和声音处理
				BasicUser user = DataManager.getInstance().getBasicCurUser();
				if (user != null) {
					boolean isShake = user.isShakeSwitch();
					if (isShake) {
						// Vibration is requested for 1000 ms. The 1500 ms timer below stops both
						// the ring and the vibration.
						Utils.vibrate(BaseActivity.this, 1000L);
					}

					boolean isSound = user.isSoundSwitch();
					if (isSound) {
						Utils.playRing(BaseActivity.this);
					}

					rlNotificationView.postDelayed(new Runnable() {
						@Override
						public void run() {

							Utils.stopRing();
							Utils.virateCancel(BaseActivity.this);
						}
					}, 1500);
				}

                BasicUser u = session.getUserInfo();
				ImageView ivAvater = (ImageView) rlNotificationView.findViewById(R.id.ivAvater);
				Utils.loadUserAvater(u, ivAvater, R.drawable.default_avatar);
				// Push types without a branch below leave the text empty, and the banner shows
				// with no message.
				String formatStr = "";
				if (pushType == Constants.PushType.TYPE_RECEIVE_FRIEND_MESSAGE || pushType == Constants.PushType.TYPE_PUBLIC_NO_MESSAGE) {
					formatStr = String.format(getTextFromKey("drpdwn_txt_newmessage"), Utils.getUserNick(u));
					if (BaseActivity.this instanceof BaseHomeActivity) {
						// Index 1 of the home activity's fragment list is cast to ChatListFragment
						// and told to reload its sessions, so new messages also appear in the
						// list.
						ChatListFragment chatListFragment = (ChatListFragment) ((BaseHomeActivity) BaseActivity.this).getFragmentList().get(1);
						chatListFragment.resetChatSession();
					}

				} else if (pushType == Constants.PushType.TYPE_OTHER_PAIR_YOU_SUCCESSFUL) {
					formatStr = getTextFromKey("drpdwn_txt_newmatch");
				} else if (pushType == Constants.PushType.TYPE_RECEIVE_GIFT) {
					formatStr = String.format(getTextFromKey("drpdwn_txt_newgift"), Utils.getUserNick(u));
				} else if (pushType == Constants.PushType.TYPE_FACEBOOK_FRIEND_REQUEST_ADD_YOU) {
					formatStr = String.format(getTextFromKey("drpdwn_txt_fbfriendrequest"), Utils.getUserNick(u));
				} else if (pushType == Constants.PushType.TYPE_FACEBOOK_FRIEND_AGREE_YOUR_REQUEST) {
					formatStr = String.format(getTextFromKey("drpdwn_txt_fbfriendacceptedrequest"), Utils.getUserNick(u));
				} else if (pushType == Constants.PushType.TYPE_CONTACT_REQUEST_ADD_YOU) {
					formatStr = String.format(getTextFromKey("drpdwn_txt_contactfriendrequest"), Utils.getUserNick(u));
				} else if (pushType == Constants.PushType.TYPE_CONTACT_AGREE_YOUR_REQUEST) {
					formatStr = String.format(getTextFromKey("drpdwn_txt_contactfriendacceptedrequest"), Utils.getUserNick(u));
				}

				TextView tvNotification = (TextView) rlNotificationView.findViewById(R.id.tvNotification);
				// setSubText draws the text in the first color and the partner's nickname in the
				// second.
				Utils.setSubText(tvNotification, formatStr, u.getNick(), getResources().getColor(R.color.color_0_0_0), getResources().getColor(R.color.color_255_93_114));

				// After 2500 ms the banner is hidden and the ring and vibration are stopped again.
				rlNotificationView.postDelayed(new Runnable() {
					@Override
					public void run() {
						rlNotificationView.setVisibility(View.GONE);
						Utils.stopRing();
						Utils.virateCancel(BaseActivity.this);
					}
				}, 2500);

				// The session is stored on the banner view so the click handler reads the one from
				// the latest push. Each call replaces both the tag and the listener.
				rlNotificationView.setTag(R.id.tag, session);
				rlNotificationView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.setVisibility(View.GONE);

                        ChatSessionBean session = (ChatSessionBean) v.getTag(R.id.tag);
                        if (session == null){
                            return;
                        }

                        BaseFragment f = getVisibleFragment();
                        if (f == null){
                            return;
                        }

                        // If a chat is already open, it is switched to this session in place
                        // instead of stacking a new chat screen.
                        if (f instanceof ChatFragment) {
                            ChatFragment fragment = (ChatFragment) f;
                            fragment.resetChatFragmentByChatSession(session);

                            return;
                        }

						// Friend request pushes move the home activity to its chat list tab. On
						// other screens the tap only hides the banner.
						if (pushType == Constants.PushType.TYPE_FACEBOOK_FRIEND_REQUEST_ADD_YOU || pushType == Constants.PushType.TYPE_CONTACT_REQUEST_ADD_YOU) {
							if (BaseActivity.this instanceof BaseHomeActivity){
								((BaseHomeActivity)BaseActivity.this).toChatListFragment();
							}

							return;
						}

                        // Every remaining type opens a new ChatFragment with the session under the
                        // "User" key.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("User", session);
                        gotoPager(ChatFragment.class, bundle);
                    }
                });
			}
		});
	}

    /**
     * Pair-success dialog showing both users' avatars. btn1 opens the chat with the matched user,
     * reusing an open ChatFragment if there is one. btn2 adds no action.
     */
    public void showPairSuccessfulDialog(final ChatSessionBean chatSession) {
        final MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setLayout(R.layout.layout_match_success);
        dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {

            @Override
            public void initView(View dialogContentView) {
                ((TextView) dialogContentView.findViewById(R.id.tv1)).setText(getTextFromKey("pblc_txt_congratulations"));
                ((TextView) dialogContentView.findViewById(R.id.tv2)).setText(String.format(getTextFromKey("pblc_txt_matchsuccess"), chatSession.getUserInfo().getNick()));

                ((TextView) dialogContentView.findViewById(R.id.btn1)).setText(getTextFromKey("pblc_btn_chatnow"));
                ((TextView) dialogContentView.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_later"));

                dialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btn1, R.id.btn2);

                ImageView ivAvater1 = (ImageView) dialogContentView.findViewById(R.id.ivAvater1);
                ImageView ivAvater2 = (ImageView) dialogContentView.findViewById(R.id.ivAvater2);
                Utils.loadUserAvater(DataManager.getInstance().getBasicCurUser(), ivAvater1, R.drawable.default_avatar);
                Utils.loadUserAvater(chatSession.getUserInfo(), ivAvater2, R.drawable.default_avatar);
            }

            @Override
            public void onViewClick(int id) {
                if (id == R.id.btn1) {
                    BaseFragment f = getVisibleFragment();
                    if (f == null) {
                        return;
                    }

                    if (f instanceof ChatFragment) {
                        ChatFragment fragment = (ChatFragment) f;
                        fragment.resetChatFragmentByChatSession(chatSession);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("User", chatSession);
                        gotoPager(ChatFragment.class, bundle);
                    }
                }
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
    }

    /**
     * Opens the buy dialog on the first feature page.
     */
    public void showBuyDialog(int costTypes) {
        showBuyDialog(costTypes, 0);
    }

    /**
     * Countdown shown on the first premium feature page. startCountDown starts it, and it is
     * cancelled when the buy dialog is dismissed and in onDestroy.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Three-plan purchase dialog for buyType 1, 2 or 3, with a feature pager above and three plan
     * tiles below. The middle tile is preselected. Each pay button carries a tag for the chosen
     * tile: 1 left, 2 middle, 3 right. Clicking a pay button maps buyType and tag to a product id,
     * a number of months or items, and a price, then calls the operator.
     */
    public void showBuyDialog(final int buyType, final int currentItem) {
        mBuyDialogFragment = new MyDialogFragment();
        // The countdown is stopped when the dialog goes away, so it does not keep updating views
        // that are gone.
        mBuyDialogFragment.setOnDismiss(new MyDialogFragment.IDismissListener() {
            @Override
            public void onDismiss() {
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
            }
        });
        mBuyDialogFragment.setLayout(R.layout.layout_buy_dialog);
        mBuyDialogFragment.setClickDismiss(false);

        mBuyDialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {

            // selectColor[0] is the highlight color, set per buyType in initView; selectColor[1]
            // is the gray used for tiles that are not selected. It is an array so the anonymous
            // class can change it after construction.
            private int[] selectColor = {0, getResources().getColor(R.color.color_167_167_167)};

            @Override
            public void initView(View dialogContentView) {
                ViewPager pager = (ViewPager) dialogContentView.findViewById(R.id.buyViewPager);
                // The pager is built before the tiles. On the first premium page it also starts
                // the like countdown.
                showBuyViewPager(pager, buyType, (PagerDotView) dialogContentView.findViewById(R.id.pagerDotView), currentItem);

                boolean isChinaVersion = (((BaseApplication)getApplication()).isChinaVersion());
				// The China build shows the llChinaPay pay buttons and hides tvContinue. Other
				// builds do the reverse.
				if (isChinaVersion){
					dialogContentView.findViewById(R.id.llChinaPay).setVisibility(View.VISIBLE);
					dialogContentView.findViewById(R.id.tvContinue).setVisibility(View.GONE);
				}else {
					dialogContentView.findViewById(R.id.llChinaPay).setVisibility(View.GONE);
					dialogContentView.findViewById(R.id.tvContinue).setVisibility(View.VISIBLE);
				}

				if (buyType == 1) {
					String price1, price2, price3;
					if (isChinaVersion) {
						// The per-month price is the pack total divided by its months. For
						// example, a total of 30 over 3 months gives getMoneyValue(10.0), shown
						// after "RMB ".
						double value = Double.parseDouble(Utils.getTextFromKey("pblc_txt_premiumcn1"));
						int month = Integer.parseInt(getTextFromKey("bcmvip_txt_packtimeone"));
						price1 = "RMB " + Utils.getMoneyValue(value / month);

						value = Double.parseDouble(Utils.getTextFromKey("pblc_txt_premiumcn2"));
						month = Integer.parseInt(getTextFromKey("bcmvip_txt_packtimetwo"));
						price2 = "RMB " + Utils.getMoneyValue(value / month);

						value = Double.parseDouble(Utils.getTextFromKey("pblc_txt_premiumcn3"));
						month = Integer.parseInt(getTextFromKey("bcmvip_txt_packtimethree"));
						price3 = "RMB " + Utils.getMoneyValue(value / month);
					} else {

											// The price map from the operator carries "currency"
											// and a double "priceValue". With no store price, the
											// USD fallback comes from Constants.GOODS_PRICE row 0,
											// columns 0 to 2 for the short, medium and long packs.
											HashMap<String, Object> price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.leastpremium1", true);
										int month = Integer.parseInt(getTextFromKey("bcmvip_txt_packtimeone"));
										price1 = (price == null) ? "USD " + Utils.getMoneyValue(Double.parseDouble(Constants.GOODS_PRICE[0][0]) / month) : (price.get("currency") + " " + Utils.getMoneyValue(((double)price.get("priceValue")) / month));
					
										price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.mediumpremium1", true);
					
										month = Integer.parseInt(getTextFromKey("bcmvip_txt_packtimetwo"));
										price2 = (price == null) ? "USD " + Utils.getMoneyValue(Double.parseDouble(Constants.GOODS_PRICE[0][1]) / month) : (price.get("currency") + " " + Utils.getMoneyValue(((double)price.get("priceValue")) / month));
					
										price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.longpremium1", true);
					
										month = Integer.parseInt(getTextFromKey("bcmvip_txt_packtimethree"));
										price3 = (price == null) ? "USD " + Utils.getMoneyValue(Double.parseDouble(Constants.GOODS_PRICE[0][2]) / month) : (price.get("currency") + " " + Utils.getMoneyValue(((double)price.get("priceValue")) / month));
                    }

                    // Tile order is middle (packtimetwo/price2), left (packtimethree/price3),
                    // right (packtimeone/price1). This matches the tag mapping used when paying.
                    resetView(dialogContentView, R.drawable.buy_window_cover, R.drawable.selected_plan_style1,
                            getTextFromKey("bcmvip_txt_packtimetwo"), String.format(getTextFromKey("bcmvip_txt_months"), " "), String.format(getTextFromKey("bcmvip_txt_permonth"), price2),
                            getTextFromKey("bcmvip_txt_packtimethree"), String.format(getTextFromKey("bcmvip_txt_months"), " "), String.format(getTextFromKey("bcmvip_txt_permonth"), price3),
                            getTextFromKey("bcmvip_txt_packtimeone"), String.format(getTextFromKey("bcmvip_txt_month"), " "), String.format(getTextFromKey("bcmvip_txt_permonth"), price1),
                            R.drawable.orange_continue);

                    // The preselected middle tile is drawn with this buyType's highlight color.
                    selectColor[0] = getResources().getColor(R.color.color_255_31_128);
                    resetSelectItem(dialogContentView, true, selectColor[0], R.id.ivSelectMiddle, R.id.tvSelectNumMiddle, R.id.tvSelectContentMiddle, R.id.tvSelectPriceMiddle);
                } else if (buyType == 2) {
					String price1, price2, price3;
					if (isChinaVersion) {
						// Boost prices are shown per item. The gtbst pack counts serve as the
						// divisor, in the same way as months above.
						double value = Double.parseDouble(getTextFromKey("pblc_txt_boostcn1"));
						int month = Integer.parseInt(getTextFromKey("gtbst_txt_packtimeone"));
						price1 = "RMB " + Utils.getMoneyValue(value / month);

						value = Double.parseDouble(getTextFromKey("pblc_txt_coinscn2"));
						month = Integer.parseInt(getTextFromKey("gtbst_txt_packtimetwo"));
						price2 = "RMB " + Utils.getMoneyValue(value / month);

						value = Double.parseDouble(getTextFromKey("pblc_txt_boostcn3"));
						month = Integer.parseInt(getTextFromKey("gtbst_txt_packtimethree"));
						price3 = "RMB " + Utils.getMoneyValue(value / month);
					} else {

											// Outside China the boost prices come from the store
											// per product id, with localized USD values as
											// fallback.
											HashMap<String, Object> price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.oneboost", false);
										int month = Integer.parseInt(getTextFromKey("gtbst_txt_packtimeone"));
										price1 = (price == null) ? "USD " + Utils.getMoneyValue(Double.parseDouble(getTextFromKey("pblc_txt_boostint1")) / month) : (price.get("currency") + " " + Utils.getMoneyValue(((double)price.get("priceValue")) / month));
					
										price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.fiveboosts", false);
					
										month = Integer.parseInt(getTextFromKey("gtbst_txt_packtimetwo"));
										price2 = (price == null) ? "USD " + Utils.getMoneyValue(Double.parseDouble(getTextFromKey("pblc_txt_boostint2")) / month) : (price.get("currency") + " " + Utils.getMoneyValue(((double)price.get("priceValue")) / month));
					
										price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.tenboosts", false);
					
										month = Integer.parseInt(getTextFromKey("gtbst_txt_packtimethree"));
										price3 = (price == null) ? "USD " + Utils.getMoneyValue(Double.parseDouble(getTextFromKey("pblc_txt_boostint3")) / month) : (price.get("currency") + " " + Utils.getMoneyValue(((double)price.get("priceValue")) / month));
                    }

                    resetView(dialogContentView, R.drawable.buy_window_cover2, R.drawable.selected_plan_style2,
                            getTextFromKey("gtbst_txt_packtimetwo"), String.format(getTextFromKey("gtbst_txt_boosts"), " "), String.format(getTextFromKey("gtbst_txt_each"), price2),
                            getTextFromKey("gtbst_txt_packtimethree"), String.format(getTextFromKey("gtbst_txt_boosts"), " "), String.format(getTextFromKey("gtbst_txt_each"), price3),
                            getTextFromKey("gtbst_txt_packtimeone"), String.format(getTextFromKey("gtbst_txt_boost"), " "), String.format(getTextFromKey("gtbst_txt_each"), price1),
                            R.drawable.mizuiro_continue);
                    selectColor[0] = getResources().getColor(R.color.color_255_100_242);
                    resetSelectItem(dialogContentView, true, selectColor[0], R.id.ivSelectMiddle, R.id.tvSelectNumMiddle, R.id.tvSelectContentMiddle, R.id.tvSelectPriceMiddle);
                } else if (buyType == 3) {
										// buyType 3 shows the fixed text "$1" per month on all
										// three tiles; no store price is looked up.
										resetView(dialogContentView, R.drawable.buy_window_cover3, R.drawable.selected_plan_style3,
                        getTextFromKey("gtmnnstr_txt_packtimetwo"),
                        String.format(getTextFromKey("bcmvip_txt_months"), " "),
                        String.format(getTextFromKey("bcmvip_txt_permonth"), "$1"),
                        getTextFromKey("gtmnnstr_txt_packtimethree"),
                        String.format(getTextFromKey("bcmvip_txt_months"), " "),
                        String.format(getTextFromKey("bcmvip_txt_permonth"), "$1"),
                        getTextFromKey("gtmnnstr_txt_packtimeone"),
                        String.format(getTextFromKey("bcmvip_txt_month"), " "),
                        String.format(getTextFromKey("bcmvip_txt_permonth"), "$1"),
                        R.drawable.yellow_continue);
                    selectColor[0] = getResources().getColor(R.color.color_255_160_0);
                    resetSelectItem(dialogContentView, true, selectColor[0], R.id.rlSelectMiddle, R.id.tvSelectNumMiddle, R.id.tvSelectContentMiddle, R.id.tvSelectPriceMiddle);
				}

                ((TextView) dialogContentView.findViewById(R.id.tvSelectTitleMiddle)).setText(getTextFromKey("bcmvip_txt_mostpopular"));
                ((TextView) dialogContentView.findViewById(R.id.tvContinue)).setText(getTextFromKey("pblc_btn_next"));
				 ((TextView) dialogContentView.findViewById(R.id.tvNext)).setText(getTextFromKey("pblc_btn_nothanks"));
                // Tag 2 (middle) is the default, so pressing pay without choosing a tile buys the
                // middle plan.
                dialogContentView.findViewById(R.id.tvContinue).setTag(2);
                dialogContentView.findViewById(R.id.llAliPay).setTag(2);
                dialogContentView.findViewById(R.id.llWeChatPay).setTag(2);
                mBuyDialogFragment.setDialogViewsOnClickListener(dialogContentView,
                        R.id.rlSelectMiddle, R.id.rlSelectLeft, R.id.rlSelectRight, R.id.tvContinue, R.id.tvNext, R.id.llWeChatPay, R.id.llAliPay);
            }

            @Override
            public void onViewClick(int id) {
                // Stops clicks that arrive after the dismiss listener has already cleared the
                // field.
                if (mBuyDialogFragment == null) {
                    return;
                }

                // Each tile click highlights one tile, grays the other two, and writes the
                // matching tag onto all three pay buttons.
                if (id == R.id.rlSelectMiddle) {
                    resetSelectItem(mBuyDialogFragment.getView(), true, selectColor[0], R.id.ivSelectMiddle, R.id.tvSelectNumMiddle, R.id.tvSelectContentMiddle, R.id.tvSelectPriceMiddle);
                    resetSelectItem(mBuyDialogFragment.getView(), false, selectColor[1], R.id.ivSelectLeft, R.id.tvSelectNumLeft, R.id.tvSelectContentLeft, R.id.tvSelectPriceLeft);
                    resetSelectItem(mBuyDialogFragment.getView(), false, selectColor[1], R.id.ivSelectRight, R.id.tvSelectNumRight, R.id.tvSelectContentRight, R.id.tvSelectPriceRight);
                    mBuyDialogFragment.getView().findViewById(R.id.tvContinue).setTag(2);
                    mBuyDialogFragment.getView().findViewById(R.id.llAliPay).setTag(2);
                    mBuyDialogFragment.getView().findViewById(R.id.llWeChatPay).setTag(2);
                } else if (id == R.id.rlSelectLeft) {
                    resetSelectItem(mBuyDialogFragment.getView(), false, selectColor[1], R.id.ivSelectMiddle, R.id.tvSelectNumMiddle, R.id.tvSelectContentMiddle, R.id.tvSelectPriceMiddle);
                    resetSelectItem(mBuyDialogFragment.getView(), true, selectColor[0], R.id.ivSelectLeft, R.id.tvSelectNumLeft, R.id.tvSelectContentLeft, R.id.tvSelectPriceLeft);
                    resetSelectItem(mBuyDialogFragment.getView(), false, selectColor[1], R.id.ivSelectRight, R.id.tvSelectNumRight, R.id.tvSelectContentRight, R.id.tvSelectPriceRight);
                    mBuyDialogFragment.getView().findViewById(R.id.tvContinue).setTag(1);
                    mBuyDialogFragment.getView().findViewById(R.id.llAliPay).setTag(1);
                    mBuyDialogFragment.getView().findViewById(R.id.llWeChatPay).setTag(1);
                } else if (id == R.id.rlSelectRight) {
                    resetSelectItem(mBuyDialogFragment.getView(), false, selectColor[1], R.id.ivSelectMiddle, R.id.tvSelectNumMiddle, R.id.tvSelectContentMiddle, R.id.tvSelectPriceMiddle);
                    resetSelectItem(mBuyDialogFragment.getView(), false, selectColor[1], R.id.ivSelectLeft, R.id.tvSelectNumLeft, R.id.tvSelectContentLeft, R.id.tvSelectPriceLeft);
                    resetSelectItem(mBuyDialogFragment.getView(), true, selectColor[0], R.id.ivSelectRight, R.id.tvSelectNumRight, R.id.tvSelectContentRight, R.id.tvSelectPriceRight);
                    mBuyDialogFragment.getView().findViewById(R.id.tvContinue).setTag(3);
                    mBuyDialogFragment.getView().findViewById(R.id.llAliPay).setTag(3);
                    mBuyDialogFragment.getView().findViewById(R.id.llWeChatPay).setTag(3);
                } else if (id == R.id.tvNext) {
                    // tvNext closes the dialog without buying.
                    mBuyDialogFragment.dismiss();
                } else if (id == R.id.tvContinue || id == R.id.llAliPay || id == R.id.llWeChatPay) {
					mOperator = getOperator();
					if (mOperator != null) {
						// The tag on the clicked pay button is the selected tile, 1, 2 or 3.
						int type = (int) mBuyDialogFragment.getView().findViewById(id).getTag();
						// The defaults stay in place for any combination not matched below.
						// buyType 3 never sets a price, so it keeps "0.01".
						String price = "0.01";
						String resourceType = "";
						String googleGoodId = "";
						int monthTime = 0;
						try {
							if (buyType == 1) {
								resourceType = ((BaseApplication)getApplication()).isChinaVersion() ? "pad_membercn" : "pad_member";
								// Left tile (tag 1) is the longest pack, middle the medium one,
								// right the shortest.
								if (type == 1) {
									monthTime = Integer.parseInt(getTextFromKey("bcmvip_txt_packtimethree"));
									googleGoodId = "com.minni.longpremium1";
									price = ((BaseApplication)getApplication()).isChinaVersion() ? getTextFromKey("pblc_txt_premiumcn3") : Constants.GOODS_PRICE[0][2];
								} else if (type == 2) {
									monthTime = Integer.parseInt(getTextFromKey("bcmvip_txt_packtimetwo"));
									googleGoodId = "com.minni.mediumpremium1";
									price = ((BaseApplication)getApplication()).isChinaVersion() ? Utils.getTextFromKey("pblc_txt_premiumcn2") : Constants.GOODS_PRICE[0][1];
								} else if (type == 3) {
									monthTime = Integer.parseInt(getTextFromKey("bcmvip_txt_packtimeone"));
									googleGoodId = "com.minni.leastpremium1";
									price = ((BaseApplication)getApplication()).isChinaVersion() ? Utils.getTextFromKey("pblc_txt_premiumcn1") : Constants.GOODS_PRICE[0][0];
								}
							} else if (buyType == 2) {
								resourceType = "minni_boost";
								if (type == 1) {
									monthTime = Integer.parseInt(getTextFromKey("gtbst_txt_packtimethree"));
									googleGoodId = "com.minni.tenboosts";
									price = ((BaseApplication)getApplication()).isChinaVersion() ? Utils.getTextFromKey("pblc_txt_boostcn3") : getTextFromKey("pblc_txt_boostint3");
								} else if (type == 2) {
									monthTime = Integer.parseInt(getTextFromKey("gtbst_txt_packtimetwo"));
									googleGoodId = "com.minni.fiveboosts";
									price = ((BaseApplication)getApplication()).isChinaVersion() ? Utils.getTextFromKey("pblc_txt_boostcn2") : getTextFromKey("pblc_txt_boostint2");
								} else if (type == 3) {
									monthTime = Integer.parseInt(getTextFromKey("gtbst_txt_packtimeone"));
									googleGoodId = "com.minni.oneboost";
									price = ((BaseApplication)getApplication()).isChinaVersion() ? Utils.getTextFromKey("pblc_txt_boostcn1") : getTextFromKey("pblc_txt_boostint1");
								}
							} else if (buyType == 3) {
								resourceType = "mll_member";
								if (type == 1) {
									monthTime = Integer.parseInt(getTextFromKey("gtmnnstr_txt_packtimethree+"));
									googleGoodId = "com.minnistar.twelvemonths1";
								} else if (type == 2) {
									monthTime = Integer.parseInt(getTextFromKey("gtmnnstr_txt_packtimetwo"));
									googleGoodId = "com.minnistar.sixmonths1";
								} else if (type == 3) {
									monthTime = Integer.parseInt(getTextFromKey("gtmnnstr_txt_packtimeone"));
									googleGoodId = "com.minnistar.monthly1";
								}
							}
						} catch (Exception e) {
							monthTime = 0;
						}

						// Also catches an unknown buyType or tag, where monthTime stays 0.
						if (monthTime == 0) {
							return;
						}

						if (id == R.id.tvContinue) {
							// The current dialog goes into the BuyGoodsBean together with channel
							// 0, buyType, resource type, product id, pack count and price.
							mOperator.buyGoods(BaseActivity.this, new BuyGoodsBean(0, buyType, resourceType, googleGoodId, monthTime, price, mBuyDialogFragment));
						} else if (id == R.id.llAliPay) {
							mOperator.buyGoods(BaseActivity.this, new BuyGoodsBean(1, buyType, resourceType, googleGoodId, monthTime, price, mBuyDialogFragment));
						} else if (id == R.id.llWeChatPay){
							if (!Utils.isWeixinAvilible(BaseActivity.this)) {
								Toast.makeText(BaseActivity.this, getTextFromKey("rgn_txt_pleaseintallwechat"), Toast.LENGTH_SHORT) .show();
								return;
							}

							// Same hundredths conversion as elsewhere: a price of "12.5" becomes
							// "1250".
							mOperator.buyGoods(BaseActivity.this, new BuyGoodsBean(2, buyType, resourceType, googleGoodId, monthTime, String.valueOf((int) (100 * Double.parseDouble(price))), mBuyDialogFragment));
						}
					}
                }
            }
        });
        mBuyDialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
        // Registered after show. Dismissal clears the shared dialog reference so later clicks and
        // onBuySuccessful do not reach a closed dialog.
        mBuyDialogFragment.setOnDismiss(new MyDialogFragment.IDismissListener() {
            @Override
            public void onDismiss() {
                mBuyDialogFragment = null;
            }
        });
    }

    /**
     * Fills the pager at the top of the buy dialog. buyType 1 gets several feature pages with a
     * dot indicator that follows scrolling; other types get one page. Pages are inflated up front
     * and the same views are handed to the pager.
     */
    private void showBuyViewPager(ViewPager pager, final int buyType, final PagerDotView pagerDotView, int currentItem) {
        final ArrayList<View> views = new ArrayList<>();
		int count = 1;
		if (buyType == 1){
            // In the China build, a starting page up to 7 gives 8 pages, and a higher one gives 10
            // so that page exists. For example, currentItem 9 needs 10 pages. Other builds always
            // get 10.
            count = ((BaseApplication)getApplication()).isChinaVersion() ? (currentItem <= 7 ? 8 : 10) : 10;
			pagerDotView.setVisibility(View.VISIBLE);
			pagerDotView.setTotalPage(count);
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // The dot indicator follows the partial scroll offset, so the dots move while
                    // the finger drags.
                    pagerDotView.setCurrentPageIndex(position, positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
		}

        for (int i = 0; i < count; i++) {
            views.add(LayoutInflater.from(this).inflate(R.layout.layout_buy_item_1, null));
        }

        pager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the page view itself, so the view is its own key.
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int index, Object object) {
                // The view is only detached. It stays in the list and is added again if the page
                // comes back.
                container.removeView(views.get(index));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int index) {
                View view = views.get(index);
                if (buyType == 1) {
                    // buyType 1 passes the page index so resetView shows that page's feature.
                    // Types 2 and 3 always use index 0 with their own title and icon.
                    resetView(view, "", 0, getTextFromKey("bcmvip_txt_unlimitedlikesdes"), buyType, index);
                } else if (buyType == 2) {
                    ((TextView)view.findViewById(R.id.tvBottom)).setTextColor(getResources().getColor(R.color.color_93_93_93));
                    resetView(view, getTextFromKey("gtbst_ttl_getboost"), R.drawable.rocket, getTextFromKey("gtbst_txt_getboostdes"), buyType, 0);
                } else if (buyType == 3) {
                    resetView(view, getTextFromKey("gtmnnstr_ttl_getminnistar"), R.drawable.minni_star, getTextFromKey("gtmnnstr_txt_getminnistardes"), buyType, 0);
                }

                container.addView(view);
                return view;
            }
        });
        // The pager and the dots are both moved to the requested starting page.
        pager.setCurrentItem(currentItem);
        pagerDotView.setCurrentPageIndex(currentItem, 0);
    }

    /**
     * Shows the time left until liking is allowed again, from the difference between the stored
     * unlock timestamp and the server time. A positive gap replaces any running timer and ticks
     * every second. A gap of zero or less clears both texts. For example, 3,725,000 ms gives 3725
     * s, shown as 1 h 2 min 5 s.
     */
    private void startCountDown(final TextView tvLikeDes, final TextView tvTime) {
        long currentServerTimestamp = Utils.getCurrentServerTime();
        final long canLikeTimeStamp = DataManager.getInstance().getCanLikeTimeStamp();
        long delaTime = canLikeTimeStamp - currentServerTimestamp;
        if (delaTime > 0L) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }

            mCountDownTimer = new CountDownTimer(delaTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long time = millisUntilFinished / 1000;
                    int hours = (int) (time / 3600);
                    int minutes = (int) ((time % 3600) / 60);
                    // Times longer than a day show 24 hours and 0 minutes, but the seconds stay.
                    // For example, 90,061 s (25 h 1 min 1 s) shows as 24 h, 0 min, 1 s.
                    if (hours > 24) {
                        hours = 24;
                        minutes = 0;
                    }

                    int seconds = (int) (time % 60);
                    tvTime.setText("" + Utils.getNewText(hours) + " : " + Utils.getNewText(minutes) + " : " + Utils.getNewText(seconds));
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, the time text is cleared and the description is
                    // kept.
                    tvTime.setText("");
                }
            };
            mCountDownTimer.start();

            // The text is also set right away in milliseconds-to-seconds form, so it does not wait
            // for the first tick. This first text has no spaces around the colons; tick updates
            // use " : ".
            delaTime /= 1000;
            long time = delaTime / 3600;
            int hours = (int) (time);
            int minutes = (int) ((delaTime % 3600) / 60);
            if (hours > 24) {
                hours = 24;
                minutes = 0;
            }

            int seconds = (int) (delaTime % 60);
            tvTime.setText("" + Utils.getNewText(hours) + ":" + Utils.getNewText(minutes) + ":" + Utils.getNewText(seconds));
        } else {
            // With no remaining wait, both lines are cleared so the page shows neither a countdown
            // nor its label.
            tvLikeDes.setText("");
            tvTime.setText("");
        }
    }

    /**
     * Sets up one pager page. For buyType 1 the index, 0 to 9, picks the icon and two description
     * lines under the premium title. Index 0 also shows the bottom text and the like countdown.
     * Other buyTypes show the given title, icon and bottom message and hide the two description
     * lines.
     */
    private void resetView(View view, String title, int iconId, String bottomMsg, int buyType, int index) {
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        ImageView ivBuyType = (ImageView) view.findViewById(R.id.ivBuyType);
        TextView tvDes1 = (TextView) view.findViewById(R.id.tvDes1);
        TextView tvDes2 = (TextView) view.findViewById(R.id.tvDes2);
        TextView tvBottom = (TextView) view.findViewById(R.id.tvBottom);
        if (buyType == 1) {
            // The bottom text is hidden for premium pages by default and shown again only on page
            // 0.
            tvBottom.setVisibility(View.GONE);
            tvDes1.setVisibility(View.VISIBLE);
            tvDes2.setVisibility(View.VISIBLE);
            tvTitle.setText(getTextFromKey("bcmvip_ttl_becomevip"));
            if (index == 0) {
                ivBuyType.setImageResource(R.drawable.like_big_button);
                tvBottom.setVisibility(View.VISIBLE);
                tvBottom.setText(getTextFromKey("bcmvip_txt_unlimitedlikesdes"));
                tvDes1.setText(getTextFromKey("bcmvip_txt_unlimitedlikes"));
                // The countdown writes the timer into tvDes2. It clears tvDes1 only when no wait
                // remains.
                startCountDown(tvDes1, tvDes2);
            } else if (index == 1) {
                ivBuyType.setImageResource(R.drawable.hide_your_self);
                tvDes1.setText(getTextFromKey("bcmvip_txt_decidetoshow"));
                tvDes2.setText(getTextFromKey("bcmvip_txt_nameagelocation"));
            } else if (index == 2) {
                ivBuyType.setImageResource(R.drawable.whocanview);
                tvDes1.setText(getTextFromKey("bcmvip_txt_freelydecide"));
                tvDes2.setText(getTextFromKey("bcmvip_txt_onlypplilikecanseeme"));
            } else if (index == 3) {
                ivBuyType.setImageResource(R.drawable.whosee_wholike);
                tvDes1.setText(getTextFromKey("bcmvip_txt_catcheverychance"));
                tvDes2.setText(getTextFromKey("bcmvip_txt_whoviewlike"));
            } else if (index == 4) {
                ivBuyType.setImageResource(R.drawable.customize_location);
                tvDes1.setText(getTextFromKey("bcmvip_txt_customizelocation"));
                tvDes2.setText(getTextFromKey("bcmvip_txt_easilyfindppl"));
            } else if (index == 5) {
                ivBuyType.setImageResource(R.drawable.getback_disklike);
                tvDes1.setText(getTextFromKey("bcmvip_txt_threechances"));
                tvDes2.setText(getTextFromKey("bcmvip_txt_likeagain"));
            } else if (index == 6) {
                ivBuyType.setImageResource(R.drawable.hide_luckyboost);
                tvDes1.setText(getTextFromKey("bcmvip_txt_hidehelpluck"));
                tvDes2.setText(getTextFromKey("bcmvip_txt_removehelpluck"));
            } else if (index == 7) {
                ivBuyType.setImageResource(R.drawable.seven_dayfortune);
                tvDes1.setText(getTextFromKey("bcmvip_txt_furtherfortune"));
                tvDes2.setText(getTextFromKey("bcmvip_txt_furtherfortunedes"));
            } else if (index == 8) {
                ivBuyType.setImageResource(R.drawable.boost_per_month);
                tvDes1.setText(getTextFromKey("bcmvip_txt_oneboosteverymonth"));
                tvDes2.setText(getTextFromKey("bcmvip_txt_skiptheline"));
            } else if (index == 9) {
                ivBuyType.setImageResource(R.drawable.free_minni_coin);
                tvDes1.setText(getTextFromKey("bcmvip_txt_threefreecoins"));
                tvDes2.setText(getTextFromKey("bcmvip_txt_contentandexp"));
            }
        } else {
            tvTitle.setText(title);
            ivBuyType.setImageResource(iconId);
            tvDes1.setVisibility(View.GONE);
            tvDes2.setVisibility(View.GONE);
            tvBottom.setVisibility(View.VISIBLE);
            tvBottom.setText(bottomMsg);
        }
    }

    /**
     * Applies a buy type's theme to the dialog: the top image, the selected-tile drawable for all
     * three tiles, the number/content/price texts in the order middle (s0–s2), left (s3–s5), right
     * (s6–s8), and the continue button background.
     */
    private void resetView(View view, int resId, int selectResId, String s0, String s1, String s2,
                           String s3, String s4, String s5, String s6, String s7, String s8, int continueBgId) {
        ((ImageView) view.findViewById(R.id.ivTopBg)).setImageResource(resId);

        ((ImageView) view.findViewById(R.id.ivSelectMiddle)).setImageResource(selectResId);
        ((ImageView) view.findViewById(R.id.ivSelectLeft)).setImageResource(selectResId);
        ((ImageView) view.findViewById(R.id.ivSelectRight)).setImageResource(selectResId);

        ((TextView) view.findViewById(R.id.tvSelectNumMiddle)).setText(s0);
        ((TextView) view.findViewById(R.id.tvSelectContentMiddle)).setText(s1);
        ((TextView) view.findViewById(R.id.tvSelectPriceMiddle)).setText(s2);

        ((TextView) view.findViewById(R.id.tvSelectNumLeft)).setText(s3);
        ((TextView) view.findViewById(R.id.tvSelectContentLeft)).setText(s4);
        ((TextView) view.findViewById(R.id.tvSelectPriceLeft)).setText(s5);

        ((TextView) view.findViewById(R.id.tvSelectNumRight)).setText(s6);
        ((TextView) view.findViewById(R.id.tvSelectContentRight)).setText(s7);
        ((TextView) view.findViewById(R.id.tvSelectPriceRight)).setText(s8);

        view.findViewById(R.id.tvContinue).setBackgroundResource(continueBgId);
    }

    /**
     * Shows or hides a tile's check image and recolors its three texts. INVISIBLE keeps the tile's
     * layout space, so the tiles do not shift.
     */
    public void resetSelectItem(View v, boolean select, int color, int imageRes, int numRes, int contentRes, int priceRes) {
        v.findViewById(imageRes).setVisibility(select ? View.VISIBLE : View.INVISIBLE);
        ((TextView) v.findViewById(numRes)).setTextColor(color);
        ((TextView) v.findViewById(contentRes)).setTextColor(color);
        ((TextView) v.findViewById(priceRes)).setTextColor(color);
    }

    /**
     * Four-pack coin purchase dialog. The China build shows yuan prices from localized keys and
     * its pay buttons. Other builds show store prices for four consumable product ids, with USD
     * fallbacks, and tvContinue. The tile tags 1 to 4 select the pack. A purchase is sent with
     * type 4, resource "minni_coins", the pack's coin count and a price key chosen by channel and
     * tag.
     */
    public void showBuyCoinDialog() {
        mBuyDialogFragment = new MyDialogFragment();
        mBuyDialogFragment.setLayout(R.layout.layout_buy_minni_coin_dialog);
        mBuyDialogFragment.setClickDismiss(false);
        mBuyDialogFragment.setOnDismiss(new MyDialogFragment.IDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        mBuyDialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {

            @Override
            public void initView(View dialogContentView) {
                boolean isChinaVersion = (((BaseApplication)getApplication()).isChinaVersion());
                if (isChinaVersion){
                    dialogContentView.findViewById(R.id.llChinaPay).setVisibility(View.VISIBLE);
                    dialogContentView.findViewById(R.id.tvContinue).setVisibility(View.GONE);

                    ((TextView)dialogContentView.findViewById(R.id.tvSelectPrice1)).setText("RMB " + getTextFromKey("pblc_txt_coinscn1"));
                    ((TextView)dialogContentView.findViewById(R.id.tvSelectPrice2)).setText("RMB " + getTextFromKey("pblc_txt_coinscn2"));
                    ((TextView)dialogContentView.findViewById(R.id.tvSelectPrice3)).setText("RMB " + getTextFromKey("pblc_txt_coinscn3"));
                    ((TextView)dialogContentView.findViewById(R.id.tvSelectPrice4)).setText("RMB " + getTextFromKey("pblc_txt_coinscn4"));
                }else {
                    dialogContentView.findViewById(R.id.llChinaPay).setVisibility(View.GONE);
                    dialogContentView.findViewById(R.id.tvContinue).setVisibility(View.VISIBLE);

					HashMap<String,Object> price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.consumable1", false);
                    ((TextView)dialogContentView.findViewById(R.id.tvSelectPrice1)).setText((price == null) ? "USD " + getTextFromKey("pblc_txt_coinsint1") : (price.get("currency") + " " + price.get("priceValue")));

                    price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.consumable2", false);
                    ((TextView)dialogContentView.findViewById(R.id.tvSelectPrice2)).setText((price == null) ? "USD " + getTextFromKey("pblc_txt_coinsint2") : (price.get("currency") + " " + price.get("priceValue")));

                    price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.consumable3", false);
                    ((TextView)dialogContentView.findViewById(R.id.tvSelectPrice3)).setText((price == null) ? "USD " + getTextFromKey("pblc_txt_coinsint3") : (price.get("currency") + " " + price.get("priceValue")));

                    price = getOperator().getGoogleGoodPrice(BaseActivity.this, "com.minni.consumable4", false);
                    ((TextView)dialogContentView.findViewById(R.id.tvSelectPrice4)).setText((price == null) ? "USD " + getTextFromKey("pblc_txt_coinsint4") : (price.get("currency") + " " + price.get("priceValue")));
                    }

                ((TextView) dialogContentView.findViewById(R.id.tvTitle)).setText(getTextFromKey("myminnicns_ttl_myminnicoins"));
                ((TextView) dialogContentView.findViewById(R.id.tvDes)).setText(getTextFromKey("myminnicns_txt_buycoinsdes"));
                ((TextView) dialogContentView.findViewById(R.id.tvCoins)).setText(getTextFromKey("sndgft_txt_mybalance"));
                ((TextView) dialogContentView.findViewById(R.id.tvMyCoinsValue)).setText(String.valueOf(DataManager.getInstance().getBasicCurUser().getMinniCoin()));
                ((TextView) dialogContentView.findViewById(R.id.tvBuyMinniCoin)).setText(getTextFromKey("myminnicns_txt_purchaseminnicoins"));

                ((TextView) dialogContentView.findViewById(R.id.tvSelectNum1)).setText(getTextFromKey("myminnicns_txt_coinpackone"));
                ((TextView) dialogContentView.findViewById(R.id.tvSelectContent1)).setText(String.format(getTextFromKey("myminnicns_txt_multiplecoinsunit"), ""));

                ((TextView) dialogContentView.findViewById(R.id.tvSelectNum2)).setText(getTextFromKey("myminnicns_txt_coinpacktwo"));
                ((TextView) dialogContentView.findViewById(R.id.tvSelectContent2)).setText(String.format(getTextFromKey("myminnicns_txt_multiplecoinsunit"), ""));

                ((TextView) dialogContentView.findViewById(R.id.tvSelectNum3)).setText(getTextFromKey("myminnicns_txt_coinpackthree"));
                ((TextView) dialogContentView.findViewById(R.id.tvSelectContent3)).setText(String.format(getTextFromKey("myminnicns_txt_multiplecoinsunit"), ""));

                ((TextView) dialogContentView.findViewById(R.id.tvSelectNum4)).setText(getTextFromKey("myminnicns_txt_coinpackfour"));
                ((TextView) dialogContentView.findViewById(R.id.tvSelectContent4)).setText(String.format(getTextFromKey("myminnicns_txt_multiplecoinsunit"), ""));

                ((TextView)dialogContentView.findViewById(R.id.tvContinue)).setText(getTextFromKey("pblc_btn_paynow"));

                mBuyDialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.rlSelect1, R.id.rlSelect2, R.id.rlSelect3, R.id.rlSelect4, R.id.tvContinue, R.id.ivClose, R.id.llWeChatPay, R.id.llAliPay);

                // Tag 2 is the default selection written on the three pay buttons.
                dialogContentView.findViewById(R.id.tvContinue).setTag(2);
                dialogContentView.findViewById(R.id.llAliPay).setTag(2);
                dialogContentView.findViewById(R.id.llWeChatPay).setTag(2);
            }

            @Override
            public void onViewClick(int id) {
                if (mBuyDialogFragment == null) {
                    return;
                }

                if (id == R.id.ivClose) {
					mBuyDialogFragment.dismiss();
                } else if (id == R.id.rlSelect1) {
                    // Each tile click writes its number onto the pay buttons and redraws the four
                    // tiles so only that one uses the selected drawable and pink text.
                    mBuyDialogFragment.getView().findViewById(R.id.tvContinue).setTag(1);
                    mBuyDialogFragment.getView().findViewById(R.id.llAliPay).setTag(1);
                    mBuyDialogFragment.getView().findViewById(R.id.llWeChatPay).setTag(1);

                    resetSelectCoinItem(mBuyDialogFragment.getView(), true, getResources().getColor(R.color.color_253_116_146), R.id.ivSelect1, R.id.tvSelectNum1, R.id.tvSelectContent1);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect2, R.id.tvSelectNum2, R.id.tvSelectContent2);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect3, R.id.tvSelectNum3, R.id.tvSelectContent3);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect4, R.id.tvSelectNum4, R.id.tvSelectContent4);
                } else if (id == R.id.rlSelect2) {
                    mBuyDialogFragment.getView().findViewById(R.id.tvContinue).setTag(2);
                    mBuyDialogFragment.getView().findViewById(R.id.llAliPay).setTag(2);
                    mBuyDialogFragment.getView().findViewById(R.id.llWeChatPay).setTag(2);

                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect1, R.id.tvSelectNum1, R.id.tvSelectContent1);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), true, getResources().getColor(R.color.color_253_116_146), R.id.ivSelect2, R.id.tvSelectNum2, R.id.tvSelectContent2);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect3, R.id.tvSelectNum3, R.id.tvSelectContent3);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect4, R.id.tvSelectNum4, R.id.tvSelectContent4);
                } else if (id == R.id.rlSelect3) {
                    mBuyDialogFragment.getView().findViewById(R.id.tvContinue).setTag(3);
                    mBuyDialogFragment.getView().findViewById(R.id.llAliPay).setTag(3);
                    mBuyDialogFragment.getView().findViewById(R.id.llWeChatPay).setTag(3);

                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect1, R.id.tvSelectNum1, R.id.tvSelectContent1);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect2, R.id.tvSelectNum2, R.id.tvSelectContent2);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), true, getResources().getColor(R.color.color_253_116_146), R.id.ivSelect3, R.id.tvSelectNum3, R.id.tvSelectContent3);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect4, R.id.tvSelectNum4, R.id.tvSelectContent4);
                } else if (id == R.id.rlSelect4) {
                    mBuyDialogFragment.getView().findViewById(R.id.tvContinue).setTag(4);
                    mBuyDialogFragment.getView().findViewById(R.id.llAliPay).setTag(4);
                    mBuyDialogFragment.getView().findViewById(R.id.llWeChatPay).setTag(4);

                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect1, R.id.tvSelectNum1, R.id.tvSelectContent1);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect2, R.id.tvSelectNum2, R.id.tvSelectContent2);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), false, getResources().getColor(R.color.color_93_93_93), R.id.ivSelect3, R.id.tvSelectNum3, R.id.tvSelectContent3);
                    resetSelectCoinItem(mBuyDialogFragment.getView(), true, getResources().getColor(R.color.color_253_116_146), R.id.ivSelect4, R.id.tvSelectNum4, R.id.tvSelectContent4);
                } else if (id == R.id.tvContinue || id == R.id.llAliPay || id == R.id.llWeChatPay) {
					mOperator = getOperator();
					if (mOperator != null) {
						int type = (int) mBuyDialogFragment.getView().findViewById(id).getTag();
						String googleGoodId = "";
						int purchaseCoinValue = 0;
						try {
							if (type == 1) {
								// The coin count comes from the tile's localized pack label. A
								// label that does not parse, or an unknown tag, leaves 0, and the
								// check below aborts.
								purchaseCoinValue = Integer.parseInt(getTextFromKey("myminnicns_txt_coinpackone"));
								googleGoodId = "com.minni.consumable1";
							} else if (type == 2) {
								purchaseCoinValue = Integer.parseInt(getTextFromKey("myminnicns_txt_coinpacktwo"));
								googleGoodId = "com.minni.consumable2";
							} else if (type == 3) {
								purchaseCoinValue = Integer.parseInt(getTextFromKey("myminnicns_txt_coinpackthree"));
								googleGoodId = "com.minni.consumable3";
							} else if (type == 4) {
								purchaseCoinValue = Integer.parseInt(getTextFromKey("myminnicns_txt_coinpackfour"));
								googleGoodId = "com.minni.consumable4";
							}
						} catch (Exception e) {
							purchaseCoinValue = 0;
						}

						if (purchaseCoinValue == 0) {
							return;
						}

						if (id == R.id.tvContinue) {
							// The price key is built from the tag, so tag 3 reads
							// "pblc_txt_coinsint3" for tvContinue or "pblc_txt_coinscn3" for the
							// China channels.
							mOperator.buyGoods(BaseActivity.this, new BuyGoodsBean(0, 4, "minni_coins", googleGoodId, purchaseCoinValue, getTextFromKey("pblc_txt_coinsint" + type), mBuyDialogFragment));
						} else if (id == R.id.llAliPay) {
							mOperator.buyGoods(BaseActivity.this, new BuyGoodsBean(1, 4, "minni_coins", googleGoodId, purchaseCoinValue, getTextFromKey("pblc_txt_coinscn" + type), mBuyDialogFragment));
						} else if (id == R.id.llWeChatPay){
							if (!Utils.isWeixinAvilible(BaseActivity.this)) {
								Toast.makeText(BaseActivity.this, getTextFromKey("rgn_txt_pleaseintallwechat"), Toast.LENGTH_SHORT) .show();
								return;
							}

							// The hundredths conversion reads the yuan price key. For example, a
							// value of "12.5" becomes "1250".
							mOperator.buyGoods(BaseActivity.this, new BuyGoodsBean(2, 4, "minni_coins", googleGoodId, purchaseCoinValue, String.valueOf((int) (100 * Double.parseDouble(Utils.getTextFromKey("pblc_txt_coinscn" + type)))), mBuyDialogFragment));
						}
					}
                }
            }
        });

        mBuyDialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
        // Registered after show. Dismissal clears the shared buy dialog reference.
        mBuyDialogFragment.setOnDismiss(new MyDialogFragment.IDismissListener() {
            @Override
            public void onDismiss() {
                mBuyDialogFragment = null;
            }
        });
    }

    /**
     * Called after a purchase completes. It closes the current buy dialog and notifies each
     * registered buy listener, skipping nulls.
     */
    public void onBuySuccessful() {
		try{
            if (mBuyDialogFragment != null) {
                mBuyDialogFragment.dismiss();
                mBuyDialogFragment = null;
            }
        }catch (Exception e){
            // If dismissing throws, the field keeps the dialog and setNeedDismiss(true) is set on
            // it instead.
            if (mBuyDialogFragment != null){
                mBuyDialogFragment.setNeedDismiss(true);
            }
        }

        for (IOnBuySuccessListener listener : mBuySuccessListeners) {
            if (listener == null) {
                continue;
            }

            listener.onBuySuccessful();
        }
    }

    /**
     * Coin tiles mark the selection by swapping the tile image, not by hiding a check mark, and
     * recolor the two texts.
     */
    public void resetSelectCoinItem(View v, boolean select, int color, int imageRes, int numRes, int contentRes) {
        ((ImageView) v.findViewById(imageRes)).setImageResource(select ? R.drawable.selected_coinplan : R.drawable.not_selected_coinplan);
        ((TextView) v.findViewById(numRes)).setTextColor(color);
        ((TextView) v.findViewById(contentRes)).setTextColor(color);
    }

    /**
     * Returns the held operator if there is one. Otherwise it builds a new one by reflection
     * through the class's no-argument constructor, made accessible first. The new instance is not
     * stored here; callers assign it to mOperator. Any failure, such as a missing class or a
     * constructor error, returns null.
     */
    public IOperator getOperator() {
		if (mOperator != null) {
			return mOperator;
		}

        try {
            Class<?> cls = Class.forName("com.minetia.minni.operator.Operator");
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return (IOperator) c.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the gift panel for user u. It wires the close button, the buy-coins row and the two
     * gift tabs, preselects the general tab (which builds the grid), then fills the labels and the
     * user's coin balance.
     */
    public void showSelectGiftView(final BasicUser u, final BaseFragment fragment) {
        final View rlSendGift = findViewById(R.id.rlSendGift);
        rlSendGift.setVisibility(View.VISIBLE);

        // An empty click listener makes the panel consume taps, so they do not reach the views
        // underneath.
        rlSendGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        rlSendGift.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlSendGift.setVisibility(View.GONE);
            }
        });

        rlSendGift.findViewById(R.id.llBottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuyCoinDialog();
            }
        });

        rlSendGift.findViewById(R.id.rlCommonGift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageView) rlSendGift.findViewById(R.id.ivCommonGift)).setImageResource(R.drawable.sticker_tab_on);
                ((TextView) rlSendGift.findViewById(R.id.tvCommonGift)).setTextColor(getResources().getColor(R.color.color_255_232_106));
                rlSendGift.findViewById(R.id.tabLine1).setBackgroundColor(getResources().getColor(R.color.color_255_232_106));

                ((ImageView) rlSendGift.findViewById(R.id.ivHelpGift)).setImageResource(R.drawable.linglingboss_off);
                ((TextView) rlSendGift.findViewById(R.id.tvHelpGift)).setTextColor(getResources().getColor(R.color.color_167_167_167));
                rlSendGift.findViewById(R.id.tabLine2).setBackgroundColor(getResources().getColor(R.color.color_167_167_167));

                // Switching tabs recolors both tabs and rebuilds the grid from the matching gift
                // list.
                resetGift(rlSendGift, false, u, fragment);
            }
        });

        rlSendGift.findViewById(R.id.rlHelpGift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageView) rlSendGift.findViewById(R.id.ivCommonGift)).setImageResource(R.drawable.sticker_tab_off);
                ((TextView) rlSendGift.findViewById(R.id.tvCommonGift)).setTextColor(getResources().getColor(R.color.color_167_167_167));
                rlSendGift.findViewById(R.id.tabLine1).setBackgroundColor(getResources().getColor(R.color.color_167_167_167));

                ((ImageView) rlSendGift.findViewById(R.id.ivHelpGift)).setImageResource(R.drawable.linglingboss_on);
                ((TextView) rlSendGift.findViewById(R.id.tvHelpGift)).setTextColor(getResources().getColor(R.color.color_255_232_106));
                rlSendGift.findViewById(R.id.tabLine2).setBackgroundColor(getResources().getColor(R.color.color_255_232_106));

                resetGift(rlSendGift, true, u, fragment);
            }
        });

        // performClick runs the general tab's handler right away, so the panel opens with general
        // gifts listed.
        rlSendGift.findViewById(R.id.rlCommonGift).performClick();

        ((TextView) rlSendGift.findViewById(R.id.tvGift)).setText(getTextFromKey("sndgft_ttl_sendgift"));
        ((TextView) rlSendGift.findViewById(R.id.tvCommonGift)).setText(getTextFromKey("sndgft_txt_general"));
        ((TextView) rlSendGift.findViewById(R.id.tvHelpGift)).setText(getTextFromKey("sndgft_txt_helpluck"));
        ((TextView) rlSendGift.findViewById(R.id.tvMyCoins)).setText(getTextFromKey("sndgft_txt_mybalance"));
        ((TextView) rlSendGift.findViewById(R.id.tvBuyCoins)).setText(getTextFromKey("sndgft_btn_buyminnicoin"));
        ((TextView) rlSendGift.findViewById(R.id.tvMyCoinsValue)).setText(String.valueOf(DataManager.getInstance().getBasicCurUser().getMinniCoin()));

    }

    /**
     * Clears the gift grid and rebuilds it in rows of three from the user's unexpired gifts, using
     * the help-luck list or the general list. An empty or null list leaves the grid blank. Row
     * count is the ceiling of len/3; for example 7 gifts give 3 rows: [0,1,2], [3,4,5],
     * [6,null,null].
     */
    private void resetGift(View sendView, boolean isHelpGift, final BasicUser u, final BaseFragment fragment) {
        LinearLayout llGift = (LinearLayout) sendView.findViewById(R.id.llGift);
        llGift.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(BaseActivity.this);
        final BasicUser user = DataManager.getInstance().getBasicCurUser();
        if (isHelpGift) {
            ArrayList<GiftDefine> gifts = user.getNotExpireWxGiftdefines();
            if (gifts == null || gifts.isEmpty()) {
                return;
            }

            int len = gifts.size(), lines = (len % 3 == 0) ? (len / 3) : (len / 3 + 1);
            for (int line = 0; line < lines; line++) {
                GiftDefine g0 = gifts.get(line * 3);
                int temp = line * 3 + 1;
                // Indices past the end become null, which addGift treats as an empty cell.
                GiftDefine g1 = (temp >= len) ? null : gifts.get(temp);
                temp = line * 3 + 2;
                GiftDefine g2 = (temp >= len) ? null : gifts.get(temp);

                addGift(llGift, inflater, g0, g1, g2, u, fragment);
            }
        } else {
            ArrayList<GiftDefine> gifts = user.getNotExpireGiftdefines();
            if (gifts == null || gifts.isEmpty()) {
                return;
            }

            int len = gifts.size(), lines = (len % 3 == 0) ? (len / 3) : (len / 3 + 1);
            for (int line = 0; line < lines; line++) {
                GiftDefine g0 = gifts.get(line * 3);
                int temp = line * 3 + 1;
                GiftDefine g1 = (temp >= len) ? null : gifts.get(temp);
                temp = line * 3 + 2;
                GiftDefine g2 = (temp >= len) ? null : gifts.get(temp);

                addGift(llGift, inflater, g0, g1, g2, u, fragment);
            }
        }
    }

    /**
     * Inflates one row of up to three gift cells. The left cell always has a gift. Middle and
     * right cells with null gifts are made INVISIBLE so the row keeps its spacing. Each filled
     * cell stores its GiftDefine as the view tag and opens the confirm dialog on click.
     */
    private void addGift(LinearLayout parent, LayoutInflater inflater, GiftDefine g0, GiftDefine g1, GiftDefine g2, final BasicUser u, final BaseFragment fragment) {
        View v = inflater.inflate(R.layout.layout_show_gift, null);
        parent.addView(v);

        String url0, url1;
		// The image URL order depends on the build: China tries the China CDN first and then the
		// other, other builds the reverse. In both cases getCdnURL is passed as the third URL.
		if (((BaseApplication)getApplicationContext()).isChinaVersion()){
            url0 = DataManager.getInstance().getCdnURL_cn() + g0.getImg();
            url1 = DataManager.getInstance().getCdnURL() + g0.getImg();
		}else{
            url0 = DataManager.getInstance().getCdnURL() + g0.getImg();
            url1 = DataManager.getInstance().getCdnURL_cn() + g0.getImg();
		}

        ((TextView) v.findViewById(R.id.tvSendGiftLeft)).setText(getTextFromKey("sndgft_btn_send"));
        Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar, url0, url1, DataManager.getInstance().getCdnURL() + g0.getImg(), (ImageView) v.findViewById(R.id.ivGiftLeft));
        ((TextView) v.findViewById(R.id.tvGiftNameLeft)).setText(g0.getName());
        ((TextView) v.findViewById(R.id.tvGiftLeftValue)).setText(String.valueOf(g0.getCoin()));
        v.findViewById(R.id.llGiftLeft).setTag(g0);
        v.findViewById(R.id.llGiftLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGiftConfirmDialog((GiftDefine) v.getTag(), u, fragment);
            }
        });

        if (g1 == null) {
			v.findViewById(R.id.llGiftMiddle).setVisibility(View.INVISIBLE);
        } else {
			v.findViewById(R.id.llGiftMiddle).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tvSendGiftMiddle)).setText(getTextFromKey("sndgft_btn_send"));
            v.findViewById(R.id.llGiftMiddle).setTag(g1);
            v.findViewById(R.id.llGiftMiddle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGiftConfirmDialog((GiftDefine) v.getTag(), u, fragment);
                }
            });

			String url00, url01;
			if (((BaseApplication)getApplicationContext()).isChinaVersion()){
                url00 = DataManager.getInstance().getCdnURL_cn() + g1.getImg();
                url01 = DataManager.getInstance().getCdnURL() + g1.getImg();
            }else{
                url00 = DataManager.getInstance().getCdnURL() + g1.getImg();
                url01 = DataManager.getInstance().getCdnURL_cn() + g1.getImg();
			}

            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar, url00, url01, DataManager.getInstance().getCdnURL() + g1.getImg(), (ImageView) v.findViewById(R.id.ivGiftMiddle));
            ((TextView) v.findViewById(R.id.tvGiftNameMiddle)).setText(g1.getName());
            ((TextView) v.findViewById(R.id.tvGiftMiddleValue)).setText(String.valueOf(g1.getCoin()));
        }

        if (g2 == null) {
			v.findViewById(R.id.llGiftRight).setVisibility(View.INVISIBLE);
        } else {
			v.findViewById(R.id.llGiftRight).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tvSendGiftRight)).setText(getTextFromKey("sndgft_btn_send"));
            v.findViewById(R.id.llGiftRight).setTag(g2);
            v.findViewById(R.id.llGiftRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGiftConfirmDialog((GiftDefine) v.getTag(), u, fragment);
                }
            });

			String url20, url21;
			if (((BaseApplication)getApplicationContext()).isChinaVersion()){
                url20 = DataManager.getInstance().getCdnURL_cn() + g2.getImg();
                url21 = DataManager.getInstance().getCdnURL() + g2.getImg();
            }else{
                url20 = DataManager.getInstance().getCdnURL() + g2.getImg();
                url21 = DataManager.getInstance().getCdnURL_cn() + g2.getImg();
			}

            Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar, url20, url21, DataManager.getInstance().getCdnURL() + g2.getImg(), (ImageView) v.findViewById(R.id.ivGiftRight));
            ((TextView) v.findViewById(R.id.tvGiftNameRight)).setText(g2.getName());
            ((TextView) v.findViewById(R.id.tvGiftRightValue)).setText(String.valueOf(g2.getCoin()));
        }
    }

    /**
     * Two-button dialog for the two resource-shortage codes. Buy now opens the coin dialog for
     * GB3306101 and the buyType 2 dialog for GB3306102. Later adds no action.
     */
    public void showResourceEnoughDialog(final String code) {
        final MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setLayout(R.layout.layout_two_btn_dialog);
        dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {

            @Override
            public void initView(View dialogContentView) {
                dialogContentView.findViewById(R.id.tv1).setVisibility(View.GONE);
                ((TextView) dialogContentView.findViewById(R.id.tv2)).setText(getTextFromKey(code));
                ((TextView) dialogContentView.findViewById(R.id.btn1)).setText(getTextFromKey("pblc_btn_later"));
                ((TextView) dialogContentView.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_buynow"));
                dialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btn1, R.id.btn2);
            }

            @Override
            public void onViewClick(int id) {
                if (id == R.id.btn2) {
                    if (code.equals("GB3306101")) {
                        showBuyCoinDialog();
                    } else if (code.equals("GB3306102")) {
                        showBuyDialog(2);
                    }
				}
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
    }

    /**
     * Gift confirm dialog. It shows the gift's picture, name, description and coin cost, plus a
     * luck bonus line when the gift has scores, and a free-gift count instead of the cost when
     * free chances remain. OK sends the gift through the server, takes the price from the local
     * balance, sends the gift as a chat message, and updates whichever screen the gift came from.
     */
    public void showGiftConfirmDialog(final GiftDefine g, final BasicUser u, final BaseFragment fragment) {
        final MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setLayout(R.layout.layout_sure_send_gift);
        dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {

            @Override
            public void initView(View dialogContentView) {
                ((TextView) dialogContentView.findViewById(R.id.btn1)).setText(getTextFromKey("pblc_btn_cancel"));
                ((TextView) dialogContentView.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_ok"));

				String url0, url1;
				if (((BaseApplication)getApplicationContext()).isChinaVersion()){
                    url0 = DataManager.getInstance().getCdnURL_cn() + g.getImg();
                    url1 = DataManager.getInstance().getCdnURL() + g.getImg();
                }else{
                    url0 = DataManager.getInstance().getCdnURL() + g.getImg();
                    url1 = DataManager.getInstance().getCdnURL_cn() + g.getImg();
                }

                Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar, url0, url1, DataManager.getInstance().getCdnURL() + g.getImg(), (ImageView) dialogContentView.findViewById(R.id.ivGift));
                ((TextView) dialogContentView.findViewById(R.id.tvGiftName)).setText(g.getName());
                ((TextView) dialogContentView.findViewById(R.id.tvDes)).setText(g.getDes());
                ((TextView) dialogContentView.findViewById(R.id.tvCoins)).setText(String.valueOf(g.getCoin()));

                String giftId = g.getResourceId();
                // A null or empty score map hides the luck line (INVISIBLE, so the space is kept).
                if (g.getScore() == null || g.getScore().isEmpty()) {
                    dialogContentView.findViewById(R.id.llLuck).setVisibility(View.INVISIBLE);
                } else {
                    dialogContentView.findViewById(R.id.llLuck).setVisibility(View.VISIBLE);
                    ((TextView)dialogContentView.findViewById(R.id.tvTime)).setText(String.format(getTextFromKey("pblc_txt_hrs"), String.valueOf(g.getScoreExp())));
                    ImageView ivLuck = (ImageView) dialogContentView.findViewById(R.id.ivLuck);
                    TextView tvAddLuckScore = (TextView) dialogContentView.findViewById(R.id.tvAddLuckScore);
                    View llLuckItem = dialogContentView.findViewById(R.id.llLuckItem);
                    HashMap<String, String> hash = g.getScore();
                    // The first key found, in the order fortune, career, health, peach, decides
                    // the styling. Any other map is shown with the helpluck style and value.
                    if (hash.containsKey("fortune")) {//求财
                        llLuckItem.setBackgroundResource(R.drawable.bg_luck_money);
                        ivLuck.setImageResource(R.drawable.present_money);
                        tvAddLuckScore.setTextColor(getResources().getColor(R.color.color_245_166_35));
                        tvAddLuckScore.setText(getTextFromKey("hm_txt_fortune") + String.format(getTextFromKey("pblc_txt_add"), hash.get("fortune")));
                    } else if (hash.containsKey("career")) {//工作
                        llLuckItem.setBackgroundResource(R.drawable.bg_luck_work);
                        ivLuck.setImageResource(R.drawable.present_work);
                        tvAddLuckScore.setTextColor(getResources().getColor(R.color.color_74_144_226));
                        tvAddLuckScore.setText(getTextFromKey("hm_txt_career") + String.format(getTextFromKey("pblc_txt_add"), hash.get("career")));
                    } else if (hash.containsKey("health")) {//健康
                        llLuckItem.setBackgroundResource(R.drawable.bg_luck_health);
                        ivLuck.setImageResource(R.drawable.present_health);
                        tvAddLuckScore.setTextColor(getResources().getColor(R.color.color_126_211_33));
                        tvAddLuckScore.setText(getTextFromKey("hm_txt_health") + String.format(getTextFromKey("pblc_txt_add"), hash.get("health")));
                    } else if (hash.containsKey("peach")) {//爱情
                        llLuckItem.setBackgroundResource(R.drawable.bg_luck_love);
                        ivLuck.setImageResource(R.drawable.present_love);
                        tvAddLuckScore.setTextColor(getResources().getColor(R.color.color_253_116_146));
                        tvAddLuckScore.setText(getTextFromKey("hm_txt_peach") + String.format(getTextFromKey("pblc_txt_add"), hash.get("peach")));
                    } else {
                        llLuckItem.setBackgroundResource(R.drawable.bg_luck_lucky);
                        ivLuck.setImageResource(R.drawable.present_lucky);
                        tvAddLuckScore.setTextColor(getResources().getColor(R.color.color_255_143_252));
                        tvAddLuckScore.setText(getTextFromKey("hm_txt_helpluck") + String.format(getTextFromKey("pblc_txt_add"), hash.get("helpluck")));
                    }
                }

                int restFreeGiftNum = getRestFreeGiftNum(giftId);
                // Only a positive count shows free chances. The -1 and 0 results both show the
                // coin cost.
                if (restFreeGiftNum > 0) {
					dialogContentView.findViewById(R.id.tvCoins).setVisibility(View.INVISIBLE);
					dialogContentView.findViewById(R.id.tvBottom).setVisibility(View.VISIBLE);
                    String message = String.format(getTextFromKey("pblc_txt_freegiftchances"), String.valueOf(restFreeGiftNum));
                    Utils.setSubText((TextView) dialogContentView.findViewById(R.id.tvBottom), message, String.valueOf(restFreeGiftNum), getResources().getColor(R.color.color_167_167_167), getResources().getColor(R.color.color_253_116_146));
				} else {
					dialogContentView.findViewById(R.id.tvBottom).setVisibility(View.INVISIBLE);
					dialogContentView.findViewById(R.id.tvCoins).setVisibility(View.VISIBLE);
                }

                dialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btn1, R.id.btn2);
            }

            @Override
            public void onViewClick(int id) {
                if (id == R.id.btn2) {
                    final String resourceId = g.getResourceId();
					// The gift panel is hidden as soon as OK is pressed, before the request and
					// whatever its result.
					findViewById(R.id.rlSendGift).setVisibility(View.GONE);

                    final TextMessage textMessage = new TextMessage();
					textMessage.setsUID(MemberShipManager.getInstance().getUserId());
					textMessage.setrUID(u.getUserId());

                    // The gift goes as a text message whose body wraps the resource id between the
                    // marker strings.
                    textMessage.setText("#MINNI-GIFT*{" + resourceId + "}*GIFT-MINNI#");

                    final int restFreeNum = getRestFreeGiftNum(resourceId);
					// A free chance makes the gift cost 0. For example, 2 free gifts left gives
					// price 0, while a result of 0 or -1 charges g.getCoin().
					final int price = (restFreeNum > 0) ? 0 : (g.getCoin());
                    // The local balance is checked before the request; a shortfall opens the coin
                    // dialog and nothing is sent.
                    if (DataManager.getInstance().getBasicCurUser().getMinniCoin() < price) {
                        showBuyCoinDialog();
                        return;
					}

					// The message id is passed both as the first and the sixth argument, along
					// with price, recipient, source, resource id and the score map.
					HttpMethods.getInstance().sendGift(textMessage.getMsgID(), price, u.getUserId(), u.getSource(), resourceId, textMessage.getMsgID(), g.getScore(), new ProgressSubscriber<Integer>(new SubscriberOnNextListener<Integer>() {
                        @Override
                        public void onNext(Integer result, long timeStamp) {
                            BasicUser p = DataManager.getInstance().getBasicCurUser();
                            // The balance is reduced locally by the price actually charged, 0 for
                            // a free gift.
                            p.setMinniCoin(p.getMinniCoin() - price);
                            if (restFreeNum > 0) {
                                if (p.getMemberGift() != null){
									BasicUser.MemberGift temp = p.getMemberGift();
                                    // Using a free chance lowers the member gift count by one.
                                    temp.setGiftNum(temp.getGiftNum() - 1);
                                }
                            }

                            DataManager.getInstance().saveMyUserInfo(p, true);

                            // The chat message is sent only after the server accepts the gift.
                            IChat.getInstance().sendMsg(textMessage);
                            String toastMessage = getTextFromKey("pblc_txt_giftsuccessfullysent");
                            Toast.makeText(BaseActivity.this, toastMessage, Toast.LENGTH_LONG).show();

                            // From a profile, the gift count is added on the profile, the first
                            // ChatFragment listener open with this user receives the message, and
                            // the session's first-message handling runs.
                            if (fragment instanceof UserProfileFragment) {
                                UserProfileFragment userProfileFragment = (UserProfileFragment) fragment;
                                userProfileFragment.addGift((result == null) ? 0 : result, resourceId);

								ArrayList<IDataChangeListener> ls = DataManager.getInstance().getDataChangeListener();
								if (ls != null && !ls.isEmpty()) {
									for (IDataChangeListener d : ls) {
                                        if (d == null || !(d instanceof ChatFragment)) {
                                            continue;
                                        }

                                        ChatFragment chatFragment = (ChatFragment) d;
                                        if (chatFragment.getChatUserId() != u.getUserId()) {
                                            continue;
                                        }

                                        chatFragment.afterSendGift(textMessage);
                                        break;
                                    }
                                }

                                ChatSessionBean session = getChatSessionsById(u.getUserId());
                                if (session != null) {
                                    resetUserFirstMsg(session, textMessage);
                                }
							} else if (fragment instanceof SearchMatchingFragment) {
								SearchMatchingFragment searchMatchingFragment = (SearchMatchingFragment) fragment;
								searchMatchingFragment.sendGift();
                            } else if (fragment instanceof ChatFragment) {
                                ChatFragment chatFragment = (ChatFragment) fragment;
                                chatFragment.afterSendGift(textMessage);
                            }

							// A server result of 1 refreshes the sessions and shows the pair
							// dialog, except when sending from inside a chat.
							if (result != null && result == 1){
                                if (!(fragment instanceof ChatFragment)){
									operatorPairSuccess(u.getUserId());
                                }
                            }
                        }
                    }, BaseActivity.this, new OnHttpErrorListener() {
                        @Override
                        public void onConnectError(Throwable e) {
                            String toastMessage = getTextFromKey("pblc_txt_giftsentfailed");
                            Toast.makeText(BaseActivity.this, toastMessage, Toast.LENGTH_LONG).show();
                            if (fragment instanceof ChatFragment) {
                                ChatFragment chatFragment = (ChatFragment) fragment;
                                chatFragment.sendGiftFailed(textMessage);
                            }
                        }

                        @Override
                        public void onServerError(String error_code, String error_msg) {
                            String toastMessage = getTextFromKey("pblc_txt_giftsentfailed");
                            Toast.makeText(BaseActivity.this, toastMessage, Toast.LENGTH_LONG).show();

                            // A coin-shortage error goes through errorCodeDo to the resource
                            // dialog. Other errors mark the chat message as failed when sent from
                            // a chat.
                            if (error_code.equals("GB3306101")) {
                                errorCodeDo("GB3306101", "");
                            } else if (fragment instanceof ChatFragment) {
                                ChatFragment chatFragment = (ChatFragment) fragment;
                                chatFragment.sendGiftFailed(textMessage);
                            }
                        }
                    }));
				}
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
    }

	//-1：不适用会员免费礼物，0：免费礼物已用完，>0：剩余免费礼物次数
    public int getRestFreeGiftNum(String giftId){
        // Level 2 members are checked first; certified users (certifiedUser == 1) get the same
        // check. The gift must be listed in the member gift list, and the count is clamped at 0.
        // For example, giftNum 3 with the id listed gives 3, giftNum -1 gives 0, and an unlisted
        // id or a user with neither status gives -1.
        BasicUser p = DataManager.getInstance().getBasicCurUser();
		if (p.getMemberLevel() == 2){
			if (p.getMemberGift() != null) {
                BasicUser.MemberGift temp = p.getMemberGift();
                ArrayList<String> gifts = temp.getGifts();
				for (String gift : gifts) {
					if (gift.equals(giftId)) {
                        return (temp.getGiftNum() > 0) ? (temp.getGiftNum()) : 0;
					}
				}
			}
        } else if (p.getCertifiedUser() == 1){
                    if (p.getMemberGift() != null) {
                        BasicUser.MemberGift temp = p.getMemberGift();
                        ArrayList<String> gifts = temp.getGifts();
                        for (String gift : gifts) {
                            if (gift.equals(giftId)) {
                                return (temp.getGiftNum() > 0) ? (temp.getGiftNum()) : 0;
                            }
                        }
                    }
			}

        return -1;
    }

    /**
     * Reloads the chat sessions from the server and saves them, sends operation 2 to each
     * listener, even with a null session, and shows the pair dialog when the user's session is
     * found. Errors are ignored.
     */
    public void operatorPairSuccess(final long userId) {
		HttpMethods.getInstance().getChatSession(new ProgressSubscriber<ArrayList<ChatSessionBean>>(new SubscriberOnNextListener<ArrayList<ChatSessionBean>>() {
            @Override
            public void onNext(ArrayList<ChatSessionBean> chatSessionArrayList, long timeStamp) {
				DataManager.getInstance().saveChatSessions(chatSessionArrayList);
				ChatSessionBean session = getChatSessionsById(userId);

				final ArrayList<IDataChangeListener> ls = DataManager.getInstance().getDataChangeListener();
				if (ls != null && !ls.isEmpty()) {
					for (IDataChangeListener d : ls) {
                        if (d == null) {
                            continue;
                        }

                        d.operatorChatSession(session, 2);
                    }
                }

				if (session == null) {
					return;
				}

                showPairSuccessfulDialog(session);
            }
        }, this, false, new OnHttpErrorListener() {
            @Override
            public void onConnectError(Throwable t) {
            }

            @Override
            public void onServerError(String error_code, String error_msg) {
            }
        }));
    }

    /**
     * First-message handling after a gift. A new session is marked not new at once. Then, if it is
     * type 2, needs a like and has no temporary expiry, tryGift is called and on success the
     * expiry is set to 24 hours ahead. A session that is not new and meets the same condition only
     * gets tryGift and a chat list update. A null session does nothing.
     */
    public void resetUserFirstMsg(final ChatSessionBean chatSessionBean, final IMsg msg) {
        if (chatSessionBean == null){
            return;
        }

        if (chatSessionBean.getIsNew() == 1) {
            // The flag is cleared before the request, so a second call while it runs skips this
            // branch. The error paths set it back to 1.
            chatSessionBean.setIsNew(0);
            if ((chatSessionBean.getSesseionType() == 2) && (chatSessionBean.getNeedLike() == 1) && (chatSessionBean.getTempExp() == 0)) {
				HttpMethods.getInstance().tryGift(chatSessionBean.getTargetUser(), new ProgressSubscriber<Object>(new SubscriberOnNextListener<Object>() {
                    @Override
                    public void onNext(Object obj, long timeStamp) {
                        // 86,400,000 ms is 24 hours past the current server time.
                        chatSessionBean.setTempExp(Utils.getCurrentServerTime() + 86400000L);
                        firstMsg(chatSessionBean, msg);
                    }
                }, this, false, new OnHttpErrorListener() {
                    @Override
                    public void onConnectError(Throwable t) {
						chatSessionBean.setIsNew(1);
                        BaseActivity.this.onConnectError(t);
                    }

                    @Override
                    public void onServerError(String error_code, String error_msg) {
						chatSessionBean.setIsNew(1);
                        BaseActivity.this.onServerError(error_code, error_msg);
                    }
                }));
            } else {
                // Sessions that do not need tryGift go straight to the firstMsg request.
                firstMsg(chatSessionBean, msg);
            }
        } else {
            if ((chatSessionBean.getSesseionType() == 2) && (chatSessionBean.getNeedLike() == 1) && (chatSessionBean.getTempExp() == 0)) {
				HttpMethods.getInstance().tryGift(chatSessionBean.getTargetUser(), new ProgressSubscriber<>(new SubscriberOnNextListener<Object>() {
					@Override
					public void onNext(Object t, long timeStamp) {
						chatSessionBean.setTempExp(Utils.getCurrentServerTime() + 86400000L);
						ChatListFragment temp;
                        for (IChatListener listener : IChat.getInstance().getChatListeners()) {
							if (listener instanceof ChatListFragment) {
								temp = (ChatListFragment) listener;
                                temp.resetChatSessionNotNew(chatSessionBean);
                                listener.receiveMsg(msg);
                            }
                        }
                    }
                }, this, false, new OnHttpErrorListener() {
					@Override
					public void onConnectError(Throwable t) {
                        // A connection error resets the expiry to 0 so the condition above matches
                        // again next time. Server errors keep whatever expiry the session had.
                        chatSessionBean.setTempExp(0);
                        BaseActivity.this.onConnectError(t);
					}

					@Override
					public void onServerError(String error_code, String error_msg) {
                        BaseActivity.this.onServerError(error_code, error_msg);
					}
				}));
            }
        }
    }

    /**
     * Reports the first message to the server. On success each ChatListFragment listener marks the
     * session as not new and receives msg. A null msg skips the list update. Errors set the
     * session back to new so the flow can run again.
     */
    private void firstMsg(final ChatSessionBean chatSessionBean, final IMsg msg) {
		HttpMethods.getInstance().firstMsg(chatSessionBean.getTargetUser(), new ProgressSubscriber<Object>(new SubscriberOnNextListener<Object>() {
            @Override
            public void onNext(Object obj, long timeStamp) {
				if (msg == null){
                    return;
                }

                ChatListFragment temp;
                for (IChatListener listener : IChat.getInstance().getChatListeners()) {
                    if (listener instanceof ChatListFragment) {
                        temp = (ChatListFragment) listener;
                        temp.resetChatSessionNotNew(chatSessionBean);

                        listener.receiveMsg(msg);
                    }
                }
            }
        }, this, false, new OnHttpErrorListener() {
            @Override
            public void onConnectError(Throwable t) {
				chatSessionBean.setIsNew(1);
                BaseActivity.this.onConnectError(t);
            }

            @Override
            public void onServerError(String error_code, String error_msg) {
				chatSessionBean.setIsNew(1);
                BaseActivity.this.onServerError(error_code, error_msg);
            }
        }));
    }

    public void showSelectPhotoTypeDialog(int type) {
        mUseCameraType = type;
        final MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setLayout(R.layout.layout_select_photo_type);
        dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View dialogContentView) {

                ((TextView) dialogContentView.findViewById(R.id.btnTakePhoto)).setText(getTextFromKey("pblc_btn_camera"));
                ((TextView) dialogContentView.findViewById(R.id.btnAlbum)).setText(getTextFromKey("pblc_btn_gallery"));
                ((TextView) dialogContentView.findViewById(R.id.btnCancel)).setText(getTextFromKey("pblc_btn_cancel"));

                dialogFragment.setDialogViewsOnClickListener(dialogContentView, R.id.btnTakePhoto, R.id.btnAlbum, R.id.btnCancel);
            }

            @Override
            public void onViewClick(int id) {
                if (id == R.id.btnTakePhoto) {
                    goSystemCameraPage();
				} else if (id == R.id.btnAlbum) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, ALBUM_REQUEST_CODE);
                }
			}
			});
        dialogFragment.show(getSupportFragmentManager(), "MyDialogFragment");
    }

	/**
	 * Passed to PhotoPreviewFragment as "use_camera_type" with each camera or gallery result.
	 */
	private int mUseCameraType;
	public void setUserCameraType(int type) {
		mUseCameraType = type;
	}
	/**
	 * Without CAMERA permission this requests it; onRequestPermissionsResult calls this method
	 * again once granted. With permission, it launches the system camera writing to output.jpg as
	 * a file URI, and onActivityResult reads the image back from the same path.
	 */
	public void goSystemCameraPage(){
		if (!BaseUtils.isGrantPermission(this, Manifest.permission.CAMERA)) {
            requestPermission(ASK_CAMERA_PERMISSION, Manifest.permission.CAMERA);
        } else {
            File out = new File(Utils.getSaveFilePath(this, "output.jpg"));
            Uri uri = Uri.fromFile(out);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }
	}

	/**
	 * Same permission gate as goSystemCameraPage, but with the permission it opens the in-app
	 * CameraFragment through gotoPager.
	 */
	public void goCameraFragment(){
	    if (!BaseUtils.isGrantPermission(this, Manifest.permission.CAMERA)) {
            requestPermission(ASK_CAMERA_PERMISSION, Manifest.permission.CAMERA);
        } else {
            gotoPager(CameraFragment.class, null);
        }
    }

	/**
	 * Request codes for onActivityResult. They share values with the permission codes, but
	 * permission results come through onRequestPermissionsResult, a separate callback.
	 */
	private static final int CAMERA_REQUEST_CODE = 10001;
	private static final int ALBUM_REQUEST_CODE = 10002;
	//login
	public void login(final String countryZip) {
		// Checks the server for the phone number. Status 2 logs in through loginByPhone. Any other
		// status opens the sign-up fragment with a membership-platform GBUserInfo carrying only
		// the phone, and empty name, avatar and gender.
		MemberShipManager.getInstance().isNameExistBatchRef(countryZip, new ProgressSubscriber<ArrayList<HashMap<String, Object>>>(new SubscriberOnNextListener<ArrayList<HashMap<String, Object>>>() {
			@Override
			public void onNext(ArrayList<HashMap<String, Object>> list, long timeStamp) {
				// Gson parses numbers inside a Map<String, Object> as Double, so the status is
				// cast to Double and compared through intValue.
				Double temp = (Double) list.get(0).get("status");
				if (temp.intValue() == 2) {
					loginByPhone(countryZip);
				} else {
					GBUserInfo info = new GBUserInfo();
					info.setEnPlatFormType(GBPlatform.PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM);// 设置帐号类型
					info.setMobile(countryZip);// 设置手机号码
					info.setUserName("");// 设置昵称，如果有
					info.setAvatarURL("");// 设置头像URL，如果有
					info.setGender("");// 设置性别，如果有
					Bundle bundle = new Bundle();
					bundle.putSerializable("third_party_user", info);// 绑定数据
					gotoPager(SinupFragment.class, bundle);
				}
			}
		}, this, this).setDataClass(new TypeToken<ArrayList<HashMap<String, Object>>>() {
		}.getType()));
	}

	private void loginByPhone(final String countryZip) {
		// On a non-null user: record a login event in the China build, finish the other
		// activities, save the user, start HomeActivity by class name with key_come_from_splash
		// set, and finish this screen. A null user leaves the screen as it is.
		MemberShipManager.getInstance().login(countryZip, new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
			@Override
			public void onNext(BasicUser basicUser, long timeStamp) {

				if (basicUser != null) {
                    if (((BaseApplication)getApplication()).isChinaVersion()){
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("userid", String.valueOf(basicUser.getUserId()));
                        MobclickAgent.onEvent(BaseActivity.this, "__login", map);
                    }

					finishOtherActivity(BaseActivity.this);
					DataManager.getInstance().saveMyUserInfo(basicUser, true);
					// 登录成功，进入首页
					Intent intent = new Intent();
					intent.putExtra("key_come_from_splash", true);
					intent.setComponent(new ComponentName(getPackageName(), "com.minetia.minni.activity.HomeActivity"));
					startActivity(intent);
					finish();
				}
			}
		}, this, this).setDataClass(BasicUser.class));
	}

	/**
	 * Passes originUserId to each registered data-change listener, skipping nulls, so screens that
	 * show matching users can search again.
	 */
	public void notifyNeedResearchMatchingUsers(final long originUserId) {
		final ArrayList<IDataChangeListener> ls = DataManager.getInstance().getDataChangeListener();
		if (ls != null && !ls.isEmpty()) {
			for (IDataChangeListener d : ls) {
				if (d == null) {
					continue;
				}

				d.needResearchMatchingUsers(originUserId);
			}
		}
	}

	private String getCountryCode() {
        // A non-empty cached value is returned as is. Otherwise the SIM country ISO is read and
        // uppercased, for example "us" to "US".
        if (TextUtils.isEmpty(mCountryCode)) {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            mCountryCode = telephonyManager.getSimCountryIso();
            if (!TextUtils.isEmpty(mCountryCode)){
                mCountryCode = mCountryCode.toUpperCase();
            }
        }

        // With no SIM country, the configured locale's country is used and cached as well.
        if (TextUtils.isEmpty(mCountryCode)) {
            mCountryCode = getResources().getConfiguration().locale.getCountry();
        }

        return mCountryCode;
    }

	public ArrayList<String> readContacts() {
		// Finds the dialing prefix for this device's country by matching its ISO code against each
		// country's countryZip. With no match the prefix stays empty, and the startsWith check
		// below leaves numbers unchanged.
		ArrayList<Country> countres = LanguagePreferences.getInstanse(this).getAllCountries(this);
		String countryCode = "";
		for (Country c : countres) {
			if (getCountryCode().equals(c.countryZip)) {
				countryCode = c.phoneZip;
				break;
			}
		}

		ArrayList<String> phoneNumbers = new ArrayList<>();
        Cursor cursor = null;
        try {
            // 查询联系人数据
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
				String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (TextUtils.isEmpty(number)) {
                    continue;
                }

				// Spaces are removed and a leading "+" is dropped along with the matching country
				// prefix, and the result becomes "<ISO>-<number>". For example, with "US" and
				// prefix "1", "+1 415 555 0100" becomes "US-4155550100", and "0123 456" without a
				// plus becomes "US-0123456".
				number = number.replaceAll(" ", "");
                String finalNumber = "";
                if (number.startsWith("+")) {
                    number = number.substring(1);
                    if (number.startsWith(countryCode)) {
                        number = number.substring(countryCode.length());
                        finalNumber = getCountryCode() + "-" + number;
                    } else {
                        finalNumber = getCountryCode() + "-" + number;
                    }
                } else {
                    finalNumber = getCountryCode() + "-" + number;
                }

                // Duplicate numbers across contacts are kept; the list keeps cursor order.
                phoneNumbers.add(finalNumber);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
                cursor.close();
            }
		}

        return phoneNumbers;
	}
}
