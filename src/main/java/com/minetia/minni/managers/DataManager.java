/*
 * Keeps the app's small persistent state in one private SharedPreferences file behind a single
 * process-wide instance. Values are stored as JSON through a Gson instance, or as plain ints,
 * longs and booleans. The current user, chat sessions, selected and added search locations and the
 * app config are each cached in a field paired with a loaded flag, so the preferences are read at
 * most once until a save, a clear or a config change sets the cache directly. Values without such
 * a cache are read from the preferences on each call. The private read and write helpers do all
 * JSON conversion, and writing null removes the key.
 */
package com.minetia.minni.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.core.task.ITask;
import com.minetia.core.task.TaskService;
import com.minetia.core.util.PreferencesWrapper;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.beans.GiftRankBean;
import com.minetia.minni.beans.PuchaseInfoBean;
import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.beans.StarTypeBean;
import com.minetia.minni.chat.bean.BasicMessage;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.interfaces.IDataChangeListener;
import com.minetia.minni.interfaces.IDataManager;
import com.minetia.minni.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DataManager implements IDataManager {

    private static final String PREFERENCES_NAME = "data_manager";

    private static final String KEY_CUR_USER = "cur_user";
    private static final String KEY_CHAT_SESSIONS = "chat_sessions";
    private static final String KEY_STAR_TYPES = "star_types";
    private static final String KEY_UNSUCCESS_ORDERS = "unsuccess_orders";
    private static final String KEY_FIRST_TAP_LIKE = "first_tap_like";
    private static final String KEY_FIRST_TAP_UNLIKE = "first_tap_unlike";
    private static final String KEY_FIRST_LEFT_SLIDE_UNLIKE = "first_left_slide_unlike";
    private static final String KEY_FIRST_RIGHT_SLIDE_LIKE = "first_right_slide_like";
    private static final String KEY_LIKE_NUM = "like_num";
    private static final String KEY_CAN_LIKE_TIME_STAMP = "can_like_time_stamp";
    private static final String KEY_THIRD_PART_USER = "third_part_user";
    private static final String KEY_DEL_PUBLIC_NO_IDS = "del_public_no_ids";
    private static final String KEY_MOST_CARING = "most_caring";
    private static final String KEY_MOST_POPULAR = "most_popular";
    private static final String KEY_LAST_LIKED_ME_NUM = "last_liked_me_num";
    private static final String KEY_FACEBOOK_PROFILE_PICTURES = "facebook_profile_pictures";
    private static final String KEY_FRIEND_LIST_SORT = "friend_list_sort";
    private static final String KEY_SEARCH_MATCHING_SORT = "search_matching_sort";
    private static final String KEY_SELECT_LOCATION = "select_location";
    private static final String KEY_ADD_LOCATIONS = "add_locations";
    private static final String KEY_APP_CONFIG_URL = "app_config_url";

    /**
     * Not a key of this preferences file: getFilterChar passes it to Utils.getTextFromKey to fetch
     * a comma-separated text.
     */
    private static final String KEY_FILTER_CHAR = "pblc_txt_filterchar";

    /**
     * Used only as defaults: the friend list sort falls back to 0 and the search sort falls back
     * to 1 when nothing has been saved.
     */
    private static final int SORT_BY_NAME = 0;
    private static final int SORT_BY_MATCHING = 1;

    /**
     * Replaced by getInstance whenever the application context differs from the one this instance
     * captured.
     */
    private static DataManager mInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final Gson mGson;

    /**
     * Each cache field is paired with a loaded flag. A null value with its flag true means nothing
     * is stored, so a missing entry is not looked up again on every call; only the flag decides
     * whether the preferences are read.
     */
    private BasicUser mCurUser;
    private boolean mCurUserLoaded;
    private ArrayList<ChatSessionBean> mChatSessions;
    private boolean mChatSessionsLoaded;
    private SearchLocationBean mSelectLocation;
    private boolean mSelectLocationLoaded;
    private ArrayList<SearchLocationBean> mAddLocations;
    private boolean mAddLocationsLoaded;
    /**
     * Parsed from the JSON text stored under KEY_APP_CONFIG_URL. saveAppConfigUrl clears
     * mAppConfigLoaded so that the next lookup parses the text again.
     */
    private JSONObject mAppConfig;
    private boolean mAppConfigLoaded;
    /**
     * Has no loaded flag: null means not built yet. Once built, the list is kept for the life of
     * this instance, even when it is empty.
     */
    private ArrayList<String> mFilterChar;

    /**
     * volatile because setObject and getObject are not synchronized, so a value set on one thread
     * must still be seen on another.
     */
    private volatile Object mObject;
    /**
     * Guarded by its own monitor rather than the instance lock, so listener calls never wait on
     * preference reads and writes.
     */
    private final ArrayList<IDataChangeListener> mDataChangeListeners = new ArrayList<>();

    /**
     * Package-private: other code reaches the shared instance through getInstance. The Gson below
     * is the only converter that read and write use.
     */
    DataManager() {
        mContext = BaseApplication.getAppContext();
        mPrefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The last message of a chat user comes from the chat database, it is not stored here.
        mGson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // A field is skipped by its declared type, so any BasicMessage field in any stored
                // bean is neither written nor read back. After a read, such a field keeps whatever
                // value the bean gets when it is created.
                return BasicMessage.class.isAssignableFrom(f.getDeclaredClass());
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                // No class is skipped as a whole; only fields of the BasicMessage type are
                // dropped.
                return false;
            }
        }).create();
    }

    /**
     * Synchronized on the class, so two threads cannot both build an instance. A new instance
     * starts with empty caches, an empty listener list and no mObject, and it reads the
     * preferences again lazily.
     */
    public static synchronized DataManager getInstance() {
        if (mInstance == null || mInstance.mContext != BaseApplication.getAppContext()) {
            mInstance = new DataManager();
        }
        return mInstance;
    }

    /**
     * Reads the stored user once. Unreadable JSON gives null and still sets the flag, so the read
     * is not retried until a save.
     */
    @Override
    public synchronized BasicUser getBasicCurUser() {
        if (!mCurUserLoaded) {
            mCurUser = read(KEY_CUR_USER, BasicUser.class);
            mCurUserLoaded = true;
        }
        return mCurUser;
    }

    /**
     * Sets each cached value to null with its flag true, so later getters return null without
     * reading. It removes only the per-user keys listed. Star types, unsuccessful orders, the
     * first-gesture flags, the third-party user, sort choices, the app config and the filter list
     * are kept. commit writes synchronously before the method returns.
     */
    @Override
    public synchronized void clearMyUserInfo() {
        mCurUser = null;
        mCurUserLoaded = true;
        mChatSessions = null;
        mChatSessionsLoaded = true;
        mSelectLocation = null;
        mSelectLocationLoaded = true;
        mAddLocations = null;
        mAddLocationsLoaded = true;
        mPrefs.edit()
                .remove(KEY_CUR_USER)
                .remove(KEY_CHAT_SESSIONS)
                .remove(KEY_LIKE_NUM)
                .remove(KEY_CAN_LIKE_TIME_STAMP)
                .remove(KEY_SELECT_LOCATION)
                .remove(KEY_ADD_LOCATIONS)
                .remove(KEY_FACEBOOK_PROFILE_PICTURES)
                .remove(KEY_MOST_CARING)
                .remove(KEY_MOST_POPULAR)
                .remove(KEY_LAST_LIKED_ME_NUM)
                .remove(KEY_DEL_PUBLIC_NO_IDS)
                .commit();
    }

    /**
     * Rules, traced: null is ignored. If stored user 7 exists and user 9 arrives, the new user is
     * dropped unless forceUpdate is set. If user 7 arrives without a token, it takes the stored
     * token "abc" before being saved. Note that the caller's object itself is changed and then
     * cached.
     */
    @Override
    public synchronized void saveMyUserInfo(BasicUser basicUser, boolean forceUpdate) {
        if (basicUser == null) {
            return;
        }
        BasicUser curUser = getBasicCurUser();
        // The token is copied only in the same-user case. A forced switch to another user keeps
        // whatever token the new object carries, even when it is empty.
        if (curUser != null && curUser.getUserId() != basicUser.getUserId()) {
            // only a login replaces the user with another one
            if (!forceUpdate) {
                return;
            }
        } else if (curUser != null && TextUtils.isEmpty(basicUser.getToken())) {
            basicUser.setToken(curUser.getToken());
        }
        mCurUser = basicUser;
        mCurUserLoaded = true;
        write(KEY_CUR_USER, basicUser);
    }

    /**
     * Passing false means a user with a different id is never replaced through this overload.
     */
    @Override
    public void saveMyUserInfo(BasicUser basicUser) {
        saveMyUserInfo(basicUser, false);
    }

    /**
     * Star types are not cached: each getStarTypes call parses the JSON again and returns a new
     * list, or null if nothing is stored.
     */
    @Override
    public void setStarTypes(ArrayList<StarTypeBean> starTypes) {
        write(KEY_STAR_TYPES, starTypes);
    }

    @Override
    public ArrayList<StarTypeBean> getStarTypes() {
        return read(KEY_STAR_TYPES, new TypeToken<ArrayList<StarTypeBean>>() {
        }.getType());
    }

    /**
     * Example: the text " a ,, b," splits into " a ", "" and " b", which gives ["a", "b"]. Empty
     * text gives an empty list. The result is cached and the same list object is returned to every
     * caller.
     */
    @Override
    public synchronized ArrayList<String> getFilterChar() {
        if (mFilterChar == null) {
            ArrayList<String> filterChar = new ArrayList<>();
            String text = Utils.getTextFromKey(KEY_FILTER_CHAR);
            if (!TextUtils.isEmpty(text)) {
                for (String item : text.split(",")) {
                    if (!TextUtils.isEmpty(item.trim())) {
                        filterChar.add(item.trim());
                    }
                }
            }
            mFilterChar = filterChar;
        }
        return mFilterChar;
    }

    /**
     * The whole list is stored as one JSON value; saveOrders(null) removes it, so this getter then
     * returns null.
     */
    @Override
    public ArrayList<PuchaseInfoBean> getUnSuccessOrders() {
        return read(KEY_UNSUCCESS_ORDERS, new TypeToken<ArrayList<PuchaseInfoBean>>() {
        }.getType());
    }

    @Override
    public void saveOrders(ArrayList<PuchaseInfoBean> orders) {
        write(KEY_UNSUCCESS_ORDERS, orders);
    }

    /**
     * The four gesture flags are set once to true and are never reset here; each is* getter
     * reports the stored value and defaults to false.
     */
    @Override
    public void hadFirstTapLike() {
        mPrefs.edit().putBoolean(KEY_FIRST_TAP_LIKE, true).commit();
    }

    @Override
    public boolean isFirstTapLike() {
        return mPrefs.getBoolean(KEY_FIRST_TAP_LIKE, false);
    }

    @Override
    public void hadFirstTapUnlike() {
        mPrefs.edit().putBoolean(KEY_FIRST_TAP_UNLIKE, true).commit();
    }

    @Override
    public boolean isFirstTapUnlike() {
        return mPrefs.getBoolean(KEY_FIRST_TAP_UNLIKE, false);
    }

    @Override
    public void hadFirstLeftSlideUnlike() {
        mPrefs.edit().putBoolean(KEY_FIRST_LEFT_SLIDE_UNLIKE, true).commit();
    }

    @Override
    public boolean isFirstLeftSlideUnlike() {
        return mPrefs.getBoolean(KEY_FIRST_LEFT_SLIDE_UNLIKE, false);
    }

    @Override
    public void hadFirstRightSlideLike() {
        mPrefs.edit().putBoolean(KEY_FIRST_RIGHT_SLIDE_LIKE, true).commit();
    }

    @Override
    public boolean isFirstRightSlideLike() {
        return mPrefs.getBoolean(KEY_FIRST_RIGHT_SLIDE_LIKE, false);
    }

    /**
     * Defaults to 0 and is removed by clearMyUserInfo.
     */
    @Override
    public void saveLikeNum(int num) {
        mPrefs.edit().putInt(KEY_LIKE_NUM, num).commit();
    }

    @Override
    public int getLikeNum() {
        return mPrefs.getInt(KEY_LIKE_NUM, 0);
    }

    /**
     * Stored as JSON. Saving null, as MemberShipManager.clearMembershipData does, removes the key,
     * so this then returns null.
     */
    @Override
    public GBUserInfo getThirdPartUser() {
        return read(KEY_THIRD_PART_USER, GBUserInfo.class);
    }

    @Override
    public void saveThirdPartUser(GBUserInfo gbUserInfo) {
        write(KEY_THIRD_PART_USER, gbUserInfo);
    }

    /**
     * A read-modify-write under the instance lock, so two concurrent adds cannot lose an id.
     * Example: stored [5, 8], adding 8 writes nothing, while adding 3 stores [5, 8, 3]. contains
     * compares the boxed Long values by equals.
     */
    @Override
    public synchronized void addDelPublicNoId(long flag) {
        ArrayList<Long> ids = read(KEY_DEL_PUBLIC_NO_IDS, new TypeToken<ArrayList<Long>>() {
        }.getType());
        if (ids == null) {
            ids = new ArrayList<>();
        }
        if (!ids.contains(flag)) {
            ids.add(flag);
            write(KEY_DEL_PUBLIC_NO_IDS, ids);
        }
    }

    /**
     * Both gift ranks are stored as JSON, parsed again on each get, and removed by
     * clearMyUserInfo.
     */
    @Override
    public void saveMostCaring(GiftRankBean mostCaring) {
        write(KEY_MOST_CARING, mostCaring);
    }

    @Override
    public void saveMostPopular(GiftRankBean mostCaring) {
        write(KEY_MOST_POPULAR, mostCaring);
    }

    @Override
    public GiftRankBean getMostPopular() {
        return read(KEY_MOST_POPULAR, GiftRankBean.class);
    }

    @Override
    public GiftRankBean getMostCaring() {
        return read(KEY_MOST_CARING, GiftRankBean.class);
    }

    /**
     * Held in memory only and never persisted; each call replaces the previous object for whoever
     * calls getObject next.
     */
    @Override
    public void setObject(Object object) {
        mObject = object;
    }

    @Override
    public Object getObject() {
        return mObject;
    }

    /**
     * Defaults to 0 and is removed by clearMyUserInfo.
     */
    @Override
    public int getLastLikedMeNum() {
        return mPrefs.getInt(KEY_LAST_LIKED_ME_NUM, 0);
    }

    @Override
    public void setLastLikedMeNum(int num) {
        mPrefs.edit().putInt(KEY_LAST_LIKED_ME_NUM, num).commit();
    }

    /**
     * Never returns null: a missing or unreadable value gives a new empty list.
     */
    @Override
    public ArrayList<String> getFacebookProfilePictures() {
        ArrayList<String> pictures = read(KEY_FACEBOOK_PROFILE_PICTURES, new TypeToken<ArrayList<String>>() {
        }.getType());
        return pictures == null ? new ArrayList<String>() : pictures;
    }

    @Override
    public void saveFacebookProfilePictures(ArrayList<String> values) {
        write(KEY_FACEBOOK_PROFILE_PICTURES, values);
    }

    /**
     * Returns a new list each call. Running tasks come first, then failed tasks when allOrNot is
     * true. Within each group the order follows the SparseArray.
     */
    @Override
    public ArrayList<ITask> getUploadTask(boolean allOrNot) {
        ArrayList<ITask> tasks = new ArrayList<>();
        TaskService.TaskManagerUtil taskManager = TaskService.TaskManagerUtil.getInstance(mContext);
        addTasks(tasks, taskManager.runningTaskList);
        if (allOrNot) {
            addTasks(tasks, taskManager.failTaskList);
        }
        return tasks;
    }

    /**
     * SparseArray index order is ascending key order, so tasks are added sorted by their keys. A
     * null array adds nothing.
     */
    private void addTasks(ArrayList<ITask> tasks, SparseArray<ITask> taskArray) {
        if (taskArray == null) {
            return;
        }
        for (int i = 0; i < taskArray.size(); i++) {
            tasks.add(taskArray.valueAt(i));
        }
    }

    /**
     * Stored as a raw long and read back unchanged, defaulting to 0L; clearMyUserInfo removes it.
     */
    @Override
    public void saveCanLikeTimeStamp(long flag) {
        mPrefs.edit().putLong(KEY_CAN_LIKE_TIME_STAMP, flag).commit();
    }

    @Override
    public long getCanLikeTimeStamp() {
        return mPrefs.getLong(KEY_CAN_LIKE_TIME_STAMP, 0L);
    }

    /**
     * Null and a listener already present (by equals) are ignored, so each listener is held once.
     */
    @Override
    public void addDataChangeListener(IDataChangeListener dataChangeListener) {
        synchronized (mDataChangeListeners) {
            if (dataChangeListener != null && !mDataChangeListeners.contains(dataChangeListener)) {
                mDataChangeListeners.add(dataChangeListener);
            }
        }
    }

    @Override
    public void removeDataChangeListener(IDataChangeListener dataChangeListener) {
        synchronized (mDataChangeListeners) {
            mDataChangeListeners.remove(dataChangeListener);
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it without holding the lock, and
     * a listener can remove itself while being notified.
     */
    @Override
    public ArrayList<IDataChangeListener> getDataChangeListener() {
        synchronized (mDataChangeListeners) {
            return new ArrayList<>(mDataChangeListeners);
        }
    }

    /**
     * Caches the caller's list itself. Null caches null and removes the key. BasicMessage fields
     * inside the beans are not written.
     */
    @Override
    public synchronized void saveChatSessions(ArrayList<ChatSessionBean> chatSessionBeans) {
        mChatSessions = chatSessionBeans;
        mChatSessionsLoaded = true;
        write(KEY_CHAT_SESSIONS, chatSessionBeans);
    }

    /**
     * Returns the cached list itself, not a copy, so a caller's change shows in later calls but
     * reaches the preferences only through saveChatSessions.
     */
    @Override
    public synchronized ArrayList<ChatSessionBean> getChatSessions() {
        if (!mChatSessionsLoaded) {
            mChatSessions = read(KEY_CHAT_SESSIONS, new TypeToken<ArrayList<ChatSessionBean>>() {
            }.getType());
            mChatSessionsLoaded = true;
        }
        return mChatSessions;
    }

    /**
     * Both sort getters return the raw stored int, or the default when nothing has been saved.
     */
    @Override
    public int getFriendListSort() {
        return mPrefs.getInt(KEY_FRIEND_LIST_SORT, SORT_BY_NAME);
    }

    @Override
    public int getSearchMatchingSort() {
        return mPrefs.getInt(KEY_SEARCH_MATCHING_SORT, SORT_BY_MATCHING);
    }

    @Override
    public void saveFriendListSort(int sort) {
        mPrefs.edit().putInt(KEY_FRIEND_LIST_SORT, sort).commit();
    }

    @Override
    public void saveSearchMatchingSort(int sort) {
        mPrefs.edit().putInt(KEY_SEARCH_MATCHING_SORT, sort).commit();
    }

    /**
     * On the first load the separately parsed selection is swapped for the first added location
     * whose non-null id equals its id. Example: a stored selection with id "12" becomes the list
     * element with id "12". This happens only on that load; a later saveAddLocations does not
     * rebind the selection.
     */
    @Override
    public synchronized SearchLocationBean getSelectLocation() {
        if (!mSelectLocationLoaded) {
            mSelectLocation = read(KEY_SELECT_LOCATION, SearchLocationBean.class);
            mSelectLocationLoaded = true;
            // the selection is one of the added locations: share the object, so ids compare equal
            ArrayList<SearchLocationBean> addLocations = getAddLocations();
            if (mSelectLocation != null && addLocations != null) {
                for (SearchLocationBean bean : addLocations) {
                    if (bean.getId() != null && bean.getId().equals(mSelectLocation.getId())) {
                        mSelectLocation = bean;
                        break;
                    }
                }
            }
        }
        return mSelectLocation;
    }

    /**
     * Stores and caches the object as given, without matching it against the added locations.
     */
    @Override
    public synchronized void saveSelectLocation(SearchLocationBean searchLocationBean) {
        mSelectLocation = searchLocationBean;
        mSelectLocationLoaded = true;
        write(KEY_SELECT_LOCATION, searchLocationBean);
    }

    /**
     * Reads once. Returns the cached list itself, or null when nothing is stored or the stored
     * JSON cannot be read.
     */
    @Override
    public synchronized ArrayList<SearchLocationBean> getAddLocations() {
        if (!mAddLocationsLoaded) {
            mAddLocations = read(KEY_ADD_LOCATIONS, new TypeToken<ArrayList<SearchLocationBean>>() {
            }.getType());
            mAddLocationsLoaded = true;
        }
        return mAddLocations;
    }

    /**
     * Caches the caller's list and writes it; null removes the key.
     */
    @Override
    public synchronized void saveAddLocations(ArrayList<SearchLocationBean> addLocations) {
        mAddLocations = addLocations;
        mAddLocationsLoaded = true;
        write(KEY_ADD_LOCATIONS, addLocations);
    }

    /**
     * Each URL getter looks up one key of the stored config through getConfigUrl.
     */
    @Override
    public String getCommonURL() {
        return getConfigUrl("commonURL");
    }

    @Override
    public String getCdnURL() {
        return getConfigUrl("cdnURL");
    }

    @Override
    public String getCdnURL_cn() {
        return getConfigUrl("cdnURL_cn");
    }

    @Override
    public String getRmq_download_url() {
        return getConfigUrl("rmq_download_url");
    }

    @Override
    public String getRmq_download_url_cn() {
        return getConfigUrl("rmq_download_url_cn");
    }

    @Override
    public String getRmq_request_url() {
        return getConfigUrl("rmq_request_url");
    }

    @Override
    public String getRmq_url() {
        return getConfigUrl("rmq_url");
    }

    @Override
    public String getSourceManagerURL() {
        return getConfigUrl("sourceManagerURL");
    }

    @Override
    public String getPublicNoURL() {
        return getConfigUrl("publicNoURL");
    }

    @Override
    public String getBillingURL() {
        return getConfigUrl("billingURL");
    }

    @Override
    public String getAliPayURL() {
        return getConfigUrl("aliPayURL");
    }

    @Override
    public String getWechatURL() {
        return getConfigUrl("wechatURL");
    }

    /**
     * The old common URL is read under the lock before the stored config changes, because
     * afterwards getConfigUrl would already return the new one. Empty text removes the config, so
     * later lookups fall back to the default preferences.
     */
    @Override
    public void saveAppConfigUrl(String strConfigUrl) {
        String oldCommonURL;
        synchronized (this) {
            oldCommonURL = getCommonURL();
            if (TextUtils.isEmpty(strConfigUrl)) {
                mPrefs.edit().remove(KEY_APP_CONFIG_URL).commit();
            } else {
                mPrefs.edit().putString(KEY_APP_CONFIG_URL, strConfigUrl).commit();
            }
            // Only clears the flag; parsing is left to the next getConfigUrl call, which then sees
            // the new text.
            mAppConfigLoaded = false;
        }
        // HttpMethods takes its base URL when it is built: build it again for a new backend
        String newCommonURL = getCommonURL();
        // Example: old "a" and new "b" reset the HTTP client. If either value is null, or the two
        // are equal, no reset happens.
        if (oldCommonURL != null && newCommonURL != null && !oldCommonURL.equals(newCommonURL)) {
            HttpMethods.getInstance().reset();
        }
    }

    /**
     * Parses the stored config once per load flag. Invalid JSON is logged, leaves mAppConfig null
     * and still sets the flag. Example: with {"commonURL":"x","cdnURL":""}, commonURL gives "x",
     * while cdnURL, being empty, goes to the fallback below.
     */
    private synchronized String getConfigUrl(String key) {
        if (!mAppConfigLoaded) {
            mAppConfig = null;
            String config = mPrefs.getString(KEY_APP_CONFIG_URL, null);
            if (!TextUtils.isEmpty(config)) {
                try {
                    mAppConfig = new JSONObject(config);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mAppConfigLoaded = true;
        }
        if (mAppConfig != null && mAppConfig.has(key)) {
            String value = mAppConfig.optString(key, null);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        // the upgrade service keeps every key of the same config in the default preferences
        return PreferencesWrapper.getInstanse(mContext).getPreferenceStringValue(key);
    }

    /**
     * Returns null for a missing or empty value and for any parse failure. Unreadable JSON is only
     * logged and stays stored. The cast to T is unchecked, so the caller's Type must match the
     * expected result.
     */
    private <T> T read(String key, Type type) {
        String json = mPrefs.getString(key, null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return mGson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null value removes the key, so read returns null afterwards. commit writes synchronously
     * on the calling thread.
     */
    private void write(String key, Object value) {
        if (value == null) {
            mPrefs.edit().remove(key).commit();
        } else {
            mPrefs.edit().putString(key, mGson.toJson(value)).commit();
        }
    }
}
