/*
 * Wraps one membership SDK object and the Facebook, Instagram, Sina Weibo and WeChat platform
 * helpers behind a single process-wide instance, handling login, registration, binding and profile
 * updates. Most membership calls get the caller's subscriber through userSubscriber, which
 * re-reads a successful reply's data as a BasicUser and stores any token it carries. Platform
 * callbacks reach the caller's subscriber through PlatformHandler, deliver and deliverError, which
 * all post to the main thread. getPlatform builds platforms lazily and records the last one as
 * mCurrentPlatform, which receives onActivityResult, so an activity must forward its results here
 * for a platform login to finish. The token falls back to DataManager's stored user when the
 * membership object holds none.
 */
package com.minetia.minni.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.common.platforms.GBFacebook;
import com.minetia.common.platforms.GBInstagram;
import com.minetia.common.platforms.GBPlatform;
import com.minetia.common.platforms.GBSinaWB;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.common.platforms.GBWeChat;
import com.minetia.core.http.BasicResponse;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.Picture;
import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.HttpService;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class MemberShipManager {

    /**
     * Set on the membership object once, in the constructor.
     */
    private static final String APP_ID = "minni";
    public static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
    private static final String WECHAT_APP_SECRET = "WECHAT_APP_SECRET_PLACEHOLDER";
    /**
     * The Instagram client values are applied only when getInstagram first builds the platform.
     */
    private static final String INSTAGRAM_CLIENT_ID = "INSTAGRAM_CLIENT_ID_PLACEHOLDER";
    private static final String INSTAGRAM_CLIENT_SECRET = "INSTAGRAM_CLIENT_SECRET_PLACEHOLDER";
    private static final String INSTAGRAM_REDIRECT_URL = "http://instagram_oauth/success";

    private static MemberShipManager mInstance;

    private final Context mContext;
    /**
     * Created with the application context, so it outlives any activity.
     */
    private final GBMemberShip_V2<Object> mMemberShip;
    private final Gson mGson = new Gson();

    /**
     * The Facebook, Instagram and WeChat helpers are kept once built. The Sina Weibo helper is
     * rebuilt each time getPlatform receives an activity.
     */
    private GBFacebook mFacebook;
    private GBInstagram mInstagram;
    private GBSinaWB mSinaWB;
    private GBWeChat mWeChat;
    /**
     * The platform most recently returned by getPlatform. logout and clearMembershipData set it to
     * null, after which onActivityResult forwards nothing.
     */
    private GBPlatform mCurrentPlatform;
    /**
     * The pending WeChat login handler, set by keep and taken, then cleared, by
     * getWeChatInfoByCode.
     */
    private GBPlatform.GBUserActionHandler mWeChatHandler;

    /**
     * The language is set only here, so a later language change reaches the membership object only
     * when getInstance builds a new instance.
     */
    private MemberShipManager() {
        mContext = BaseApplication.getAppContext();
        mMemberShip = new GBMemberShip_V2<>(mContext);
        mMemberShip.setAppId(APP_ID);
        mMemberShip.setLanguageType(Utils.getLanguage());
    }

    /**
     * Rebuilt when the application context differs from the captured one. A new instance starts
     * without platforms or a pending WeChat handler.
     */
    public static synchronized MemberShipManager getInstance() {
        if (mInstance == null || mInstance.mContext != BaseApplication.getAppContext()) {
            mInstance = new MemberShipManager();
        }
        return mInstance;
    }

    /**
     * Example: if the membership object has no token and the stored user carries "t1", this
     * returns "t1". If neither source has one, it returns the empty or null value found.
     */
    public String getToken() {
        String token = mMemberShip.getToken();
        if (TextUtils.isEmpty(token)) {
            BasicUser user = DataManager.getInstance().getBasicCurUser();
            if (user != null) {
                token = user.getToken();
            }
        }
        return token;
    }

    /**
     * Returns 0 when no user is stored.
     */
    public long getUserId() {
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        return user == null ? 0 : user.getUserId();
    }

    /**
     * True when no user is stored, or when neither the membership object nor that user gives a
     * non-empty token.
     */
    public boolean needToLogin() {
        return DataManager.getInstance().getBasicCurUser() == null || TextUtils.isEmpty(getToken());
    }

    /**
     * Logs out with no callback, drops the current platform and removes the stored third-party
     * user; DataManager's stored user is left in place.
     */
    public void clearMembershipData(Context context) {
        mMemberShip.logout(null);
        mCurrentPlatform = null;
        DataManager.getInstance().saveThirdPartUser(null);
    }

    /**
     * The logout result goes to the caller's subscriber directly, not through userSubscriber.
     * DataManager's stored user is not cleared here.
     */
    public void logout(Context context, Subscriber subscriber) {
        mMemberShip.logoutRef(subscriber);
        mCurrentPlatform = null;
        // the next user registers this device for pushes again
        Preferences.getInstacne().setValues("hadSetPushToken", false);
    }

    /**
     * The server key is "CN" or "EN", depending on the build (see getServerKey).
     */
    public void pushOn(String registrationId, GBMemberShip_V2.MemberShipPushServerType pushServerType, Subscriber subscriber) {
        mMemberShip.addPNDevicesRef(registrationId, getServerKey(), pushServerType, subscriber);
    }

    /**
     * Sends a batch of one entry: the mobile number as the user name, marked with the mobile input
     * type. The raw subscriber gets the reply unchanged.
     */
    public void isNameExistBatchRef(String mobile, Subscriber subscriber) {
        HashMap<String, Object> user = new HashMap<>();
        user.put("userName", mobile);
        user.put("inputType", GBMemberShip_V2.MemberShipUserType.MemberShip_UserType_Mobile.GetValues());
        ArrayList<HashMap<String, Object>> users = new ArrayList<>();
        users.add(user);
        mMemberShip.isNameExistBatchRef(users, subscriber);
    }

    /**
     * Logs in by mobile with a null password; the auto-add type lets an existing account be added
     * to this app.
     */
    public void login(String mobile, Subscriber subscriber) {
        mMemberShip.loginRef(GBMemberShip_V2.MemberShipUserType.MemberShip_UserType_Mobile, mobile, null,
                GBMemberShip_V2.MemberShipAccExistAddAppType.MemberShip_AccAddExistApp_AutoAdd, userSubscriber(subscriber));
    }

    /**
     * Pictures are copied into an object list by toObjects, and null stays null. The reply goes
     * through userSubscriber, so a returned token is stored.
     */
    public void register(String nickName, String mobile, String gender, String birthDate, ArrayList<Picture> pictures,
                         String avatarPath, Subscriber subscriber) {
        // registerRef sends its "description" argument as the birth date
        mMemberShip.registerRef(null, null, null,
                GBMemberShip_V2.MemberShipInfoSendType.MemberShip_Send_None,
                GBMemberShip_V2.MemberShipUserType.MemberShip_UserType_Mobile,
                GBMemberShip_V2.MemberShipActiveType.MemberShip_Active_Auto,
                mobile, nickName, gender, birthDate, toObjects(pictures), avatarPath, userSubscriber(subscriber));
    }

    /**
     * The email decides the account type: a non-empty email registers with the email type,
     * otherwise the user-name type is used. The access token is taken from the platform only if
     * one is already available.
     */
    public void registerByThirdParty(String email, String thirdUserId, String nickName, String avatarUrl, String birthDate,
                                     String gender, String work, String education, long expiration, String thirdUserName,
                                     ArrayList<Picture> pictures, String avatarPath,
                                     GBMemberShip_V2.MemberShipThirdPartyType type, Subscriber subscriber) {
        // A null context means Sina Weibo yields the previously built helper or null, and Facebook
        // is built with the application context if it does not exist yet; getPlatform also records
        // the platform as current.
        GBPlatform platform = getPlatform(type, null);
        String accessToken = platform == null ? null : platform.getAccessToken();
        boolean byEmail = !TextUtils.isEmpty(email);
        // registerByThirdPartyRef sends "gender" as the avatar, "location" as the gender,
        // "description" as the job and "website" as the education
        mMemberShip.registerByThirdPartyRef(byEmail ? email : null, null,
                byEmail ? GBMemberShip_V2.MemberShipUserType.MemberShip_UserType_Email : GBMemberShip_V2.MemberShipUserType.MemberShip_UserType_UserName,
                GBMemberShip_V2.MemberShipInfoSendType.MemberShip_Send_None,
                nickName, avatarUrl, Utils.getLanguage(), email, null, accessToken, thirdUserId, thirdUserName,
                birthDate, gender, work, education, toObjects(pictures), avatarPath, expiration, type,
                GBMemberShip_V2.MemberShipRelationType.MemberShip_RelationType_NoExistToCrtAcc_ExistNotToMatch,
                userSubscriber(subscriber));
    }

    /**
     * Flow: the platform login succeeds, the user info is taken from the result or from the
     * platform, saved in DataManager, and then sent to the membership login, which does not create
     * missing accounts. An unknown type fails with IllegalArgumentException and missing user info
     * with IllegalStateException. A cancel completes with no item.
     */
    public void loginMemberByThirdParty(final GBMemberShip_V2.MemberShipThirdPartyType type, Activity activity, final Subscriber subscriber) {
        final GBPlatform platform = getPlatform(type, activity);
        if (platform == null) {
            deliverError(subscriber, new IllegalArgumentException(String.valueOf(type)));
            return;
        }
        platform.login(keep(platform, new PlatformHandler(subscriber) {
            @Override
            public void onSuccess(Object obj) {
                GBUserInfo userInfo = obj instanceof GBUserInfo ? (GBUserInfo) obj : platform.getUserInfo();
                if (userInfo == null) {
                    deliverError(subscriber, new IllegalStateException(String.valueOf(type)));
                    return;
                }
                DataManager.getInstance().saveThirdPartUser(userInfo);
                mMemberShip.loginByThridPartyRef(platform.getAccessToken(), userInfo.getUserId(), userInfo.getUserName(), 0L,
                        GBMemberShip_V2.MemberShipAccCreateType.MemberShip_AccCreate_NotAutoCreate,
                        GBMemberShip_V2.MemberShipActiveType.MemberShip_Active_Auto, type, userSubscriber(subscriber));
            }
        }));
    }

    /**
     * Runs only the platform login and hands the user info to the subscriber wrapped as a
     * BasicResponse; null user info gives a response without data.
     */
    public void loginThirdParty(final GBMemberShip_V2.MemberShipThirdPartyType type, Activity activity, final Subscriber subscriber) {
        final GBPlatform platform = getPlatform(type, activity);
        if (platform == null) {
            deliverError(subscriber, new IllegalArgumentException(String.valueOf(type)));
            return;
        }
        platform.login(keep(platform, new PlatformHandler(subscriber) {
            @Override
            public void onSuccess(Object obj) {
                GBUserInfo userInfo = obj instanceof GBUserInfo ? (GBUserInfo) obj : platform.getUserInfo();
                deliver(subscriber, userInfo, GBUserInfo.class);
            }
        }));
    }

    // WeChat answers a login in the app's WXEntryActivity, with an auth code; the login's handler waits here
    private GBPlatform.GBUserActionHandler keep(GBPlatform platform, GBPlatform.GBUserActionHandler handler) {
        // Only a WeChat handler is kept, and a newer WeChat login replaces any handler still
        // waiting.
        if (platform == mWeChat) {
            mWeChatHandler = handler;
        }
        return handler;
    }

    /** The auth code WeChat gave for the pending login (null: not allowed). Blocking: call off the main thread. */
    public boolean getWeChatInfoByCode(String code) {
        // The handler is taken and cleared first, so each code answers at most one login and a
        // repeated call returns false. An empty code cancels the login, which completes the
        // subscriber with no item.
        GBPlatform.GBUserActionHandler handler = mWeChatHandler;
        mWeChatHandler = null;
        if (mWeChat == null || handler == null) {
            return false;
        }
        if (TextUtils.isEmpty(code)) {
            handler.onCannel();
            return false;
        }
        return mWeChat.getWeChatInfoByCode(code, handler);
    }

    /**
     * Requires user info already held by the platform from an earlier platform login; otherwise it
     * fails with IllegalStateException before any request is sent.
     */
    public void bindThirdParty(Activity activity, GBMemberShip_V2.MemberShipThirdPartyType type, Subscriber subscriber) {
        GBPlatform platform = getPlatform(type, activity);
        if (platform == null || platform.getUserInfo() == null) {
            deliverError(subscriber, new IllegalStateException(String.valueOf(type)));
            return;
        }
        GBUserInfo userInfo = platform.getUserInfo();
        mMemberShip.bindByThirdPartyRef(platform.getAccessToken(), userInfo.getUserId(), userInfo.getUserName(), 0L, type,
                userSubscriber(subscriber));
    }

    public void unbindThirdParty(GBMemberShip_V2.MemberShipThirdPartyType type, Subscriber subscriber) {
        mMemberShip.unbindByThirdPartyRef(type, userSubscriber(subscriber));
    }

    /**
     * Has the same precondition as bindThirdParty: the platform must already hold user info.
     */
    public void thirdPartyChangePassWord(Activity activity, GBMemberShip_V2.MemberShipThirdPartyType type, String passWord,
                                         Subscriber subscriber) {
        GBPlatform platform = getPlatform(type, activity);
        if (platform == null || platform.getUserInfo() == null) {
            deliverError(subscriber, new IllegalStateException(String.valueOf(type)));
            return;
        }
        GBUserInfo userInfo = platform.getUserInfo();
        mMemberShip.thirdPartyChangePassWordRef(platform.getAccessToken(), userInfo.getUserId(), userInfo.getUserName(), type,
                passWord, userSubscriber(subscriber));
    }

    /**
     * Updates the account credential to the given mobile number of the mobile type, using the
     * current token.
     */
    public void bindBobile(String mobile, Subscriber subscriber) {
        mMemberShip.updateCredientialRef(getToken(), GBMemberShip_V2.MemberShipUserType.MemberShip_UserType_Mobile,
                null, null, null, null, mobile, 0, 0, userSubscriber(subscriber));
    }

    /**
     * The server key selects the region by build, the same way as in pushOn.
     */
    public void getUserInfoByToken(Subscriber subscriber) {
        mMemberShip.getUserInfoByTokenRef(getServerKey(), userSubscriber(subscriber));
    }

    /**
     * Sends only the picture list; passing a null list sends a null "picture" value.
     */
    public void updateUserInfoByToken(ArrayList<Picture> pictures, Subscriber subscriber) {
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("picture", pictures);
        updateUserInfo(userInfo, null, subscriber);
    }

    /**
     * Every field is sent on each call. A null insInfo is sent as an empty string, and pictures
     * are included only when non-null; filePaths are passed to the membership call unchanged.
     */
    public void updateUserInfoByToken(String description, String job, String education, String nick, String birthDate,
                                      int showAge, int showDistance, int showNick, int isAddScore, String insInfo,
                                      ArrayList<Picture> pictures, String[] filePaths, Subscriber subscriber) {
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("description", description);
        userInfo.put("job", job);
        userInfo.put("education", education);
        userInfo.put("nick", nick);
        userInfo.put("birthDate", birthDate);
        userInfo.put("showAge", showAge);
        userInfo.put("showDistance", showDistance);
        userInfo.put("showNick", showNick);
        userInfo.put("isAddScore", isAddScore);
        userInfo.put("insInfo", insInfo == null ? "" : insInfo);
        if (pictures != null) {
            userInfo.put("picture", pictures);
        }
        updateUserInfo(userInfo, filePaths, subscriber);
    }

    /**
     * Only non-empty values are sent; with all three empty, an empty map is still sent.
     */
    public void updateUserInfoByToken(String email, String gender, String birthDate, Subscriber subscriber) {
        HashMap<String, Object> userInfo = new HashMap<>();
        if (!TextUtils.isEmpty(email)) {
            userInfo.put("email", email);
        }
        if (!TextUtils.isEmpty(gender)) {
            userInfo.put("gender", gender);
        }
        if (!TextUtils.isEmpty(birthDate)) {
            userInfo.put("birthDate", birthDate);
        }
        updateUserInfo(userInfo, null, subscriber);
    }

    /**
     * A member with level above 0 who has a selected location sends that location. Everyone else
     * sends the stored "latitude" and "longitude" strings. Example: "31.2" gives 31.2, while a
     * missing or unreadable value gives 0.
     */
    public void updateUserLocationByToken(Subscriber subscriber) {
        BasicUser user = DataManager.getInstance().getBasicCurUser();
        SearchLocationBean location = DataManager.getInstance().getSelectLocation();
        double latitude;
        double longitude;
        if (user != null && user.getMemberLevel() > 0 && location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            latitude = parseDouble(Preferences.getInstacne().getValues("latitude", "0"));
            longitude = parseDouble(Preferences.getInstacne().getValues("longitude", "0"));
        }
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("latitude", latitude);
        userInfo.put("longitude", longitude);
        updateUserInfo(userInfo, null, subscriber);
    }

    /**
     * The int values in this and the next two methods are sent unchanged under the field names
     * shown.
     */
    public void updateShowMeInMinniByToken(int showInSearch, Subscriber subscriber) {
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("showInSearch", showInSearch);
        updateUserInfo(userInfo, null, subscriber);
    }

    public void updateMinniPlusByToken(int showAge, int showDistance, int showNick, int visitorType, int minniPlusOnly,
                                       int changeLoation, int isAddScore, Subscriber subscriber) {
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("showAge", showAge);
        userInfo.put("showDistance", showDistance);
        userInfo.put("showNick", showNick);
        userInfo.put("visitorType", visitorType);
        userInfo.put("minniPlusOnly", minniPlusOnly);
        userInfo.put("changeLoation", changeLoation);
        userInfo.put("isAddScore", isAddScore);
        updateUserInfo(userInfo, null, subscriber);
    }

    public void updateSearchInfoByToken(int maxDistance, String searchGender, int minAge, int maxAge, int showInSearch,
                                        int showInFbfriends, int pairNotification, int messageNotification,
                                        int giftNotification, int shakeSwitch, int soundSwitch,
                                        int todayFortuneNotification, int searchMinniBlackUser, Subscriber subscriber) {
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("maxDistance", maxDistance);
        userInfo.put("searchGender", searchGender);
        userInfo.put("minAge", minAge);
        userInfo.put("maxAge", maxAge);
        userInfo.put("showInSearch", showInSearch);
        userInfo.put("showInFbfriends", showInFbfriends);
        userInfo.put("pairNotification", pairNotification);
        userInfo.put("messageNotification", messageNotification);
        userInfo.put("giftNotification", giftNotification);
        userInfo.put("shakeSwitch", shakeSwitch);
        userInfo.put("soundSwitch", soundSwitch);
        userInfo.put("todayFortuneNotification", todayFortuneNotification);
        userInfo.put("searchMinniBlackUser", searchMinniBlackUser);
        updateUserInfo(userInfo, null, subscriber);
    }

    /**
     * Uses only the Facebook and Instagram helpers already built, without calling getPlatform, so
     * an access token is sent only if such a helper exists and has one. The request goes through
     * the app's Retrofit service rather than the membership object, so the reply is not re-read as
     * a user.
     */
    public void getFriend(Context context, GBMemberShip_V2.MemberShipThirdPartyType type, boolean isNeedToAddFrds,
                          Subscriber subscriber) {
        GBPlatform platform = null;
        if (type == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook) {
            platform = mFacebook;
        } else if (type == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_instagram) {
            platform = mInstagram;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("appVersion", GBMemberShip_V2.getVerName(mContext));
        map.put("token", getToken());
        map.put("partyType", type.GetValues());
        if (platform != null && !TextUtils.isEmpty(platform.getAccessToken())) {
            map.put("accessToken", platform.getAccessToken());
        }
        map.put("isNeedToAddFrds", isNeedToAddFrds ? 1 : 0);
        map.put("devies", mMemberShip.devies());
        map.put("sysType", mMemberShip.sysType());
        map.put("language", Utils.getLanguage());

        HttpMethods httpMethods = HttpMethods.getInstance();
        Observable observable = httpMethods.getRetrofit().create(HttpService.class).getFriend(map);
        httpMethods.toSubscribe(observable, subscriber);
    }

    /**
     * Built with the application context when no activity is given; a later activity is set on the
     * existing helper. Unlike getPlatform, this does not change mCurrentPlatform.
     */
    public GBFacebook getFacebook(Activity activity) {
        if (mFacebook == null) {
            mFacebook = activity == null ? new GBFacebook(mContext) : new GBFacebook(activity);
        } else if (activity != null) {
            mFacebook.setActivity(activity);
        }
        return mFacebook;
    }

    /**
     * The first context builds the helper; after that only an Activity replaces its context.
     */
    public GBInstagram getInstagram(Context context) {
        if (mInstagram == null) {
            mInstagram = new GBInstagram(context);
            mInstagram.setPlatformInfor(INSTAGRAM_CLIENT_ID, INSTAGRAM_CLIENT_SECRET, INSTAGRAM_REDIRECT_URL);
        } else if (context instanceof Activity) {
            mInstagram.setContext(context);
        }
        return mInstagram;
    }

    /**
     * The result is serialized as a list of strings into a BasicResponse and delivered on the main
     * thread; the same applies to getFacebookWorks.
     */
    public void getFacebookEducations(Activity activity, final Subscriber subscriber) {
        getFacebook(activity).getAllEdutions(new PlatformHandler(subscriber) {
            @Override
            public void onSuccess(Object obj) {
                deliver(subscriber, obj, new TypeToken<ArrayList<String>>() {
                }.getType());
            }
        });
    }

    public void getFacebookWorks(Activity activity, final Subscriber subscriber) {
        getFacebook(activity).getAllWorks(new PlatformHandler(subscriber) {
            @Override
            public void onSuccess(Object obj) {
                deliver(subscriber, obj, new TypeToken<ArrayList<String>>() {
                }.getType());
            }
        });
    }

    /**
     * Only a list result is saved, with each element turned into text by String.valueOf. Errors,
     * cancels, timeouts and other result types are ignored.
     */
    public void getFacebookProfilePictures(Activity activity) {
        getFacebook(activity).getProfilePictures(new GBPlatform.GBUserActionHandler() {
            @Override
            public void onSuccess(Object obj) {
                if (obj instanceof ArrayList) {
                    ArrayList<String> pictures = new ArrayList<>();
                    for (Object picture : (ArrayList<?>) obj) {
                        pictures.add(String.valueOf(picture));
                    }
                    DataManager.getInstance().saveFacebookProfilePictures(pictures);
                }
            }

            @Override
            public void onError(String messag) {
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
     * Forwards only to the platform last chosen by getPlatform.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentPlatform != null) {
            mCurrentPlatform.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An unknown type returns null and leaves mCurrentPlatform unchanged. Sina Weibo is rebuilt
     * for each activity, and otherwise the earlier helper, possibly null, is returned. WeChat is
     * built once with the application context, and its API object is registered with the app id
     * before use.
     */
    private GBPlatform getPlatform(GBMemberShip_V2.MemberShipThirdPartyType type, Context context) {
        GBPlatform platform = null;
        if (type == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook) {
            platform = getFacebook(context instanceof Activity ? (Activity) context : null);
        } else if (type == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_instagram) {
            platform = getInstagram(context == null ? mContext : context);
        } else if (type == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_SinaWB) {
            if (context instanceof Activity) {
                mSinaWB = new GBSinaWB(context);
            }
            platform = mSinaWB;
        } else if (type == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_WeChat) {
            if (mWeChat == null) {
                mWeChat = new GBWeChat(mContext);
                mWeChat.setAppId(WECHAT_APP_ID);
                mWeChat.setStrAppSecret(WECHAT_APP_SECRET);
                IWXAPI api = WXAPIFactory.createWXAPI(mContext, WECHAT_APP_ID, true);
                api.registerApp(WECHAT_APP_ID);
                mWeChat.setAPI(api);
            }
            platform = mWeChat;
        }
        if (platform != null) {
            mCurrentPlatform = platform;
        }
        return platform;
    }

    /**
     * All profile updates pass through here, so each reply is handled by userSubscriber.
     */
    private void updateUserInfo(HashMap<String, Object> userInfo, String[] filePaths, Subscriber subscriber) {
        mMemberShip.updateUserInfoByTokenRef(userInfo, filePaths, userSubscriber(subscriber));
    }

    /**
     * "CN" for the China build and "EN" otherwise.
     */
    private String getServerKey() {
        return ((BaseApplication) BaseApplication.getAppContext()).isChinaVersion() ? "CN" : "EN";
    }

    /**
     * Java generics do not let an ArrayList<Picture> pass where an ArrayList<Object> is expected,
     * so the elements are copied into a new list; null stays null.
     */
    private static ArrayList<Object> toObjects(ArrayList<Picture> pictures) {
        return pictures == null ? null : new ArrayList<Object>(pictures);
    }

    /**
     * Null or unreadable text gives 0, because Double.parseDouble throws for both and the
     * exception is caught.
     */
    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    // the reply goes on with its data read as a BasicUser; a token in it becomes the membership token
    private Subscriber<BasicResponse> userSubscriber(final Subscriber subscriber) {
        // In RxJava 1 this constructor shares the wrapped subscriber's subscription list, so
        // unsubscribing either one unsubscribes both.
        return new Subscriber<BasicResponse>(subscriber) {
            @Override
            public void onStart() {
                subscriber.onStart();
            }

            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
            }

            @Override
            public void onNext(BasicResponse response) {
                BasicResponse userResponse = toUserResponse(response);
                // The token is stored only when the reply had to be re-read. A reply whose data
                // was already a BasicUser comes back as the same object, and its token is not set
                // here.
                if (userResponse != response && userResponse.isSuccess()) {
                    BasicUser user = (BasicUser) userResponse.getData();
                    if (user != null && !TextUtils.isEmpty(user.getToken())) {
                        mMemberShip.setToken(user.getToken());
                    }
                }
                subscriber.onNext(userResponse);
            }
        };
    }

    /**
     * The original response is kept when it is null, unsuccessful, without data, already holding a
     * BasicUser, or when the re-parse fails or gives null. Otherwise the text of
     * response.toString() is parsed by Gson as a BasicResponse whose data is a BasicUser.
     */
    private BasicResponse toUserResponse(BasicResponse response) {
        if (response == null || !response.isSuccess() || response.getData() == null
                || response.getData() instanceof BasicUser) {
            return response;
        }
        try {
            Type type = TypeToken.getParameterized(BasicResponse.class, BasicUser.class).getType();
            BasicResponse userResponse = mGson.fromJson(response.toString(), type);
            return userResponse == null ? response : userResponse;
        } catch (Exception e) {
            return response;
        }
    }

    /**
     * Builds the same JSON shape as a server reply, with success, timestamp and optional data,
     * then parses it into a BasicResponse typed for the data. The subscriber gets one onNext and
     * then onCompleted on the main thread; null data leaves out the data field.
     */
    private void deliver(Subscriber subscriber, Object data, Type dataType) {
        JsonObject json = new JsonObject();
        json.addProperty("success", BasicResponse.SUCCESS);
        json.addProperty("timestamp", Utils.getCurrentServerTime());
        if (data != null) {
            json.add("data", mGson.toJsonTree(data, dataType));
        }
        BasicResponse response = mGson.fromJson(json, TypeToken.getParameterized(BasicResponse.class, dataType).getType());
        Observable.just(response).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * The subscriber gets only onError on the main thread, with no item.
     */
    private static void deliverError(Subscriber subscriber, Throwable e) {
        Observable.error(e).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Subclasses supply only onSuccess. An error becomes an Exception carrying the platform's
     * message, a cancel completes with no item, and a timeout becomes a TimeoutException, all
     * delivered on the main thread.
     */
    private abstract static class PlatformHandler implements GBPlatform.GBUserActionHandler {

        private final Subscriber mSubscriber;

        PlatformHandler(Subscriber subscriber) {
            mSubscriber = subscriber;
        }

        @Override
        public void onError(String messag) {
            deliverError(mSubscriber, new Exception(messag));
        }

        @Override
        public void onCannel() {
            Observable.empty().observeOn(AndroidSchedulers.mainThread()).subscribe(mSubscriber);
        }

        @Override
        public void onTimeout() {
            deliverError(mSubscriber, new TimeoutException());
        }
    }
}
