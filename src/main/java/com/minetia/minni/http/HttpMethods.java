/*
 * Builds and sends every HTTP request this app makes through Retrofit, as one lazily created
 * singleton. Each public method starts from a fresh map of common fields from getBasicMap(). It
 * adds a token and the call's own fields, then asks getRetrofit() for an HttpService proxy and
 * passes the resulting Observable to toSubscribe(). toSubscribe() runs the request on the io
 * scheduler and delivers the result to the caller's subscriber on the Android main thread. The
 * only state this class touches is the shared static INSTANCE, which getInstance() fills and
 * reset() clears.
 */
package com.minetia.minni.http;

import android.text.TextUtils;

import com.minetia.core.http.BasicResponse;
import com.minetia.core.http.RetrofitHttpMethods;
import com.minetia.core.util.DeviceUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.PostBean;
import com.minetia.minni.beans.PuchaseInfoBean;
import com.minetia.minni.beans.Resource;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.request.SortListBean;
import com.minetia.minni.utils.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Extends RetrofitHttpMethods, which supplies getRetrofit() and the static INSTANCE field that
 * this class reads and writes in getInstance() and reset().
 */
public class HttpMethods extends RetrofitHttpMethods {
    /**
     * Doubles as the lock object for getInstance() and reset(), so both synchronize on the same
     * interned string.
     */
    private final static String TAG = "HttpMethods";

    @Override
    public String getBaseUrl() {
        // Read from DataManager on every call, with a trailing slash appended, so the value
        // reflects whatever common URL DataManager holds at that moment.
        return DataManager.getInstance().getCommonURL() + "/";
    }

    /**
     * Private so that instances come only from getInstance().
     */
    private HttpMethods() {
    }

    /**
     * Double-checked creation: the unsynchronized null test skips locking once INSTANCE exists,
     * and the second test inside the lock stops two racing threads from each building an object.
     */
    public static HttpMethods getInstance() {
        if (INSTANCE == null) {
            synchronized (TAG) {
                if (INSTANCE == null) {
                    INSTANCE = new HttpMethods();
                }
            }
        }
        // INSTANCE is typed as the superclass, so the cast is needed; it assumes nothing but this
        // method has stored a different subclass there.
        return (HttpMethods) INSTANCE;
    }

    /**
     * Clears the shared instance so that the next getInstance() call constructs a fresh object;
     * callers already holding the old reference keep using it.
     */
    public void reset() {
        if (INSTANCE != null) {
            synchronized (TAG) {
                INSTANCE = null;
            }
        }
    }

    /**
     * Returns a new map on each call, so the fields that each request method adds never leak into
     * another request.
     */
    private HashMap<String, Object> getBasicMap() {
        HashMap<String, Object> map = new HashMap();
        map.put("apiVer", 10000);
        map.put("appVersion", Utils.getVerName(BaseApplication.getAppContext()));
        // The server key is "CN" when the application reports the China version and "EN"
        // otherwise.
        map.put("serverkey", ((BaseApplication) BaseApplication.getAppContext()).isChinaVersion() ? "CN" : "EN");
        map.put("devies", DeviceUtil.getDeviceId(BaseApplication.getAppContext()));
        map.put("language", Utils.getLanguage());
        map.put("sysType", "android");
        return map;
    }

    /**
     * Takes userId and token from DataManager's basic current user, whereas most other methods
     * take the token from MemberShipManager; only the gift methods below use this variant.
     */
    private HashMap<String, Object> getBasicMapIncludeUserInfo() {
        HashMap<String, Object> map = getBasicMap();
        map.put("userId", DataManager.getInstance().getBasicCurUser().getUserId());
        map.put("token", DataManager.getInstance().getBasicCurUser().getToken());
        return map;
    }

    /**
     * Builds the paging block sent as "subList" by chaining setters on a new SortListBean.
     * pullOrPush becomes ascending, countForPage becomes count, beginTime becomes searchBeginTime,
     * and start becomes startIndex.
     */
    public SortListBean getSortBean(int pullOrPush, int countForPage, long beginTime, int sortType, int start) {
        SortListBean sortListBean = new SortListBean();
        return sortListBean.setAscending(pullOrPush).setCount(countForPage).setSearchBeginTime(beginTime).setSortType(sortType).setStartIndex(start);
    }

    /**
     * Uses the basic map plus MemberShipManager's token, and takes userId from the argument rather
     * than the current user, so any user's info can be requested.
     */
    public void getUserInfo(int dataType, long userId, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        // The paging block is fixed: ascending 0, count 20, begin time -1, sort type 1, start
        // index 0.
        map.put("subList", getSortBean(0, 20, -1, 1, 0));
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("userId", userId);
        map.put("dataType", dataType);
        Observable observable = getRetrofit().create(HttpService.class).getUserInfo(map);
        toSubscribe(observable, subscriber);
    }

    /**
     * giftCount only sets the page size of the ranking; the start index stays 0 and the begin time
     * stays -1.
     */
    public void getGiftRank(int type, int giftCount, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMapIncludeUserInfo();
        map.put("subList", getSortBean(0, giftCount, -1, 1, 0));
        map.put("type", type);
        Observable getGiftRank = getRetrofit().create(HttpService.class).getGiftRank(map);
        toSubscribe(getGiftRank, subscriber);
    }

    /**
     * The gift id is wrapped in a JSON object and sent as its string form under "note", e.g.
     * giftId "g1" gives {"sendId":"g1"}.
     */
    public void sendGift(String giftId, int price, long toId, int recommendType, String resourceName, String requestNo, HashMap<String, String> encodeValueMap, ProgressSubscriber subscriber) {

        HashMap<String, Object> map = getBasicMapIncludeUserInfo();
        JSONObject note = new JSONObject();
        // A JSONException is only printed; in that case note stays empty and "{}" is sent.
        try {
            note.put("sendId", giftId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.put("price", price);
        map.put("note", note.toString());
        map.put("toUser", toId);
        map.put("resourceName", resourceName);
        map.put("requestNo", requestNo);
        map.put("type", recommendType);
        // "scores" is added only when a map is given, so a null encodeValueMap leaves the key out
        // entirely instead of sending null.
        if (encodeValueMap != null) {
            map.put("scores", encodeValueMap);
        }

        toSubscribe(getRetrofit().create(HttpService.class).sendGift(map), subscriber);
    }

    /**
     * The arguments are placed unusually in the paging block: the page size is fixed at 20,
     * startId goes to searchBeginTime and count goes to startIndex. For example, count 40 and
     * startId 123 give count 20, begin time 123 and start index 40.
     */
    public void giftGiftHistory(int count, long startId, int type, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMapIncludeUserInfo();
        map.put("subList", getSortBean(0, 20, startId, 1, count));
        map.put("type", type);
        toSubscribe(getRetrofit().create(HttpService.class).giftHistory(map), subscriber);
    }

    /**
     * Same paging layout as giftGiftHistory, with uid added to select whose gifts are listed.
     */
    public void getLuckyGifts(int count, long startId, int type, long uid, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMapIncludeUserInfo();
        map.put("subList", getSortBean(0, 20, startId, 1, count));
        map.put("type", type);
        map.put("uid", uid);
        toSubscribe(getRetrofit().create(HttpService.class).getLuckyGifts(map), subscriber);
    }

    /**
     * Sends only the target user on top of the current user's id and token.
     */
    public void tryGift(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMapIncludeUserInfo();
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).tryGift(map), subscriber);
    }

    /**
     * Sends a purchase for server verification, identical to rechargeVerifyOrder except for the
     * added frequency fields and the endpoint. Both "appId" and "appid" carry the same value.
     */
    public void subscription(PuchaseInfoBean info, ProgressSubscriber subscriber) {

        HashMap<String, Object> map = getBasicMap();
        map.put("appId", "minni");
        map.put("appid", "minni");
        map.put("partyName", "membership");
        map.put("partyToken", info.getPartyToken());

        map.put("currencyType", info.getCurrencyType());
        map.put("currencyValue", info.getCurrencyValue());
        map.put("storeType", info.getStoreType());
        map.put("verifyMode", info.getVerifyMode());
        map.put("storeOrderNumber", info.getStoreOrderNumber());
        map.put("tradeOutNo", info.getTradeOutNo());

        // vtext is the current server time written as a decimal string, so its value changes on
        // each call.
        String vtext = Utils.getCurrentServerTime() + "";
        String encodeVtexKey = info.getGoodsKey();

        // The goods key is used both as the key for Utils' encoding of vtext and as the resource
        // name in the recharge block.
        String encodeValue = Utils.createEncodeStringForSourceString(vtext, encodeVtexKey);

        map.put("vtext", encodeValue);

        // Nested map sent as "recharge", pairing the goods key with the purchased value.
        HashMap<String, Object> chargeInfoMap = new HashMap<>();
        chargeInfoMap.put("resourceName", info.getGoodsKey());
        chargeInfoMap.put("value", info.getValue());

        map.put("recharge", chargeInfoMap);
        // These two fields are what distinguishes a subscription request from a one-off recharge
        // verification.
        map.put("frequency", info.getFrequency());
        map.put("frequencyUnit", info.getFrequencyUnit());
        toSubscribe(getRetrofit().create(HttpService.class).subscription(map), subscriber);
    }

    /**
     * Builds the same body as subscription() without frequency and frequencyUnit, and sends it to
     * the recharge verification endpoint.
     */
    public void rechargeVerifyOrder(PuchaseInfoBean info, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("appId", "minni");
        map.put("appid", "minni");
        map.put("partyName", "membership");
        map.put("partyToken", info.getPartyToken());

        map.put("currencyType", info.getCurrencyType());
        map.put("currencyValue", info.getCurrencyValue());
        map.put("storeType", info.getStoreType());
        map.put("verifyMode", info.getVerifyMode());
        map.put("storeOrderNumber", info.getStoreOrderNumber());
        map.put("tradeOutNo", info.getTradeOutNo());

        String vtext = Utils.getCurrentServerTime() + "";
        String encodeVtexKey = info.getGoodsKey();

        String encodeValue = Utils.createEncodeStringForSourceString(vtext, encodeVtexKey);

        map.put("vtext", encodeValue);

        HashMap<String, Object> chargeInfoMap = new HashMap<>();
        chargeInfoMap.put("resourceName", info.getGoodsKey());
        chargeInfoMap.put("value", info.getValue());

        map.put("recharge", chargeInfoMap);

        toSubscribe(getRetrofit().create(HttpService.class).rechargeVerifyOrder(map), subscriber);
    }

    /**
     * The page number comes from the caller, while the page size is fixed at 20; names is sent as
     * an array under "resourceNames".
     */
    public void getOrderList(int page, String[] names, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("appId", "minni");
        map.put("appid", "minni");
        map.put("partyToken", MemberShipManager.getInstance().getToken());
        map.put("pageNo", page);
        map.put("resourceNames", names);
        map.put("pagesize", 20);

        toSubscribe(getRetrofit().create(HttpService.class).getOrderList(map), subscriber);
    }

    /**
     * clickType is forwarded as "type"; unlike() sends no type field.
     */
    public void like(long targetUser, int clickType, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        map.put("type", clickType);
        toSubscribe(getRetrofit().create(HttpService.class).like(map), subscriber);
    }

    /**
     * Same body as like() minus the type field.
     */
    public void unlike(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).unlike(map), subscriber);
    }

    /**
     * gender is sent under "searchGender", and the coordinates go through unchanged as doubles.
     */
    public void searchUsers(int countForPage, int start, long beginTime, int searchType, int maxDistance, int minAge, int maxAge, String gender, double latitude, double longitude, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        // Here the arguments map directly: countForPage is the page size, start is the start index
        // and beginTime is the begin time, with ascending 0 and sort type 1.
        map.put("subList", getSortBean(0, countForPage, beginTime, 1, start));
        map.put("searchType", searchType);
        map.put("maxDistance", maxDistance);
        map.put("minAge", minAge);
        map.put("maxAge", maxAge);
        map.put("searchGender", gender);
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        toSubscribe(getRetrofit().create(HttpService.class).searchUsers(map), subscriber);
    }


    /**
     * Only the common fields and the token are sent; the server picks the sessions from the token.
     */
    public void getChatSession(ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        toSubscribe(getRetrofit().create(HttpService.class).getChatSession(map), subscriber);
    }

    /**
     * unique is sent as "note"; the resource list is built here rather than passed in.
     */
    public void addCoinResource(String unique, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("partyToken", MemberShipManager.getInstance().getToken());
        map.put("note", unique);
        map.put("appId", "minni");
        map.put("appid", "minni");

        Resource resource = new Resource();

        // The grant is fixed: one Resource named "minni_coins" with the string value "100",
        // whatever the caller passes.
        resource.setValue("100");
        resource.setResourceName("minni_coins");
        List<Resource> list = new ArrayList<Resource>();
        list.add(resource);
        // The list is sent under the key "resouces" exactly as spelled here.
        map.put("resouces", list);
        toSubscribe(getRetrofit().create(HttpService.class).addCoinResource(map), subscriber);
    }

    /**
     * Same token-plus-targetUser body as like(), without a type field.
     */
    public void superlike(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).superlike(map), subscriber);
    }

    /**
     * Carries no arguments beyond the common fields and token.
     */
    public void boost(ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        toSubscribe(getRetrofit().create(HttpService.class).boost(map), subscriber);
    }

    /**
     * Same paging layout as giftGiftHistory: fixed page size 20, startId as begin time and count
     * as start index.
     */
    public void getLikeMe(int count, long startId, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("subList", getSortBean(0, 20, startId, 1, count));
        toSubscribe(getRetrofit().create(HttpService.class).getLikeMe(map), subscriber);
    }

    /**
     * The add, delete and confirm calls for both session kinds all send the same
     * token-plus-targetUser body; only the HttpService endpoint differs.
     */
    public void addFacebookChatSession(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).addFacebookChatSession(map), subscriber);
    }

    public void addMobileContactChatSession(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).addMobileContactChatSession(map), subscriber);
    }

    /**
     * Deletes the session kind that addFacebookChatSession creates, using the same body shape.
     */
    public void deleteFacebookChatSession(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).deleteFacebookChatSession(map), subscriber);
    }

    public void deleteMobileContactChatSession(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).deleteMobileContactChatSession(map), subscriber);
    }

    /**
     * Confirms a session of the Facebook kind; the mobile-contact variant below differs only by
     * endpoint.
     */
    public void comfirmFacebookChatSession(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).comfirmFacebookChatSession(map), subscriber);
    }

    public void comfirmMobileContactChatSession(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).comfirmMobileContactChatSession(map), subscriber);
    }

    /**
     * Sends only the common fields and the token.
     */
    public void dailyLogin(ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        toSubscribe(getRetrofit().create(HttpService.class).dailyLogin(map), subscriber);
    }

    /**
     * type is forwarded unchanged; its meaning is decided by the server.
     */
    public void report(int type, long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        map.put("type", type);
        toSubscribe(getRetrofit().create(HttpService.class).report(map), subscriber);
    }

    /**
     * The arguments come in the order (subscriber, birthday, sex), unlike the other methods, which
     * take the subscriber last; they are sent as "birthDate" and "gender".
     */
    public void bazi(ProgressSubscriber subscriber, String birhtday, String sex) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("birthDate", birhtday);
        map.put("gender", sex);
        toSubscribe(getRetrofit().create(HttpService.class).bazi(map), subscriber);
    }

    /**
     * Token plus targetUser, the same shape as the chat-session calls.
     */
    public void firstMsg(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).firstMsg(map), subscriber);
    }

    /**
     * The method name differs from its endpoint: it calls HttpService.viewed.
     */
    public void getViewed(long targetUser, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", targetUser);
        toSubscribe(getRetrofit().create(HttpService.class).viewed(map), subscriber);
    }

    /**
     * No paging or filter fields are sent.
     */
    public void recommendUser(ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());

        toSubscribe(getRetrofit().create(HttpService.class).recommendUser(map), subscriber);
    }

    /**
     * Sends only the common fields and the token.
     */
    public void statistics(ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());

        toSubscribe(getRetrofit().create(HttpService.class).statistics(map), subscriber);
    }

    /**
     * uid is sent under "targetUser", matching the other session calls.
     */
    public void deleteChatSession(long uid, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("targetUser", uid);

        toSubscribe(getRetrofit().create(HttpService.class).deleteChatSession(map), subscriber);
    }

    /**
     * Each entry of the list is an arbitrary map sent as-is under "users", and the endpoint called
     * is isPartIdExistBatch.
     */
    public void getThirdPartyInMinniFriend(ArrayList<HashMap<String, Object>> facebookFriend, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("users", facebookFriend);
        toSubscribe(getRetrofit().create(HttpService.class).isPartIdExistBatch(map), subscriber);
    }

    /**
     * The phone numbers are sent unchanged as a list under "mobiles".
     */
    public void mobileContact(ArrayList<String> phoneList, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("mobiles", phoneList);
        toSubscribe(getRetrofit().create(HttpService.class).mobileContact(map), subscriber);
    }

    /**
     * Same paging layout as getLikeMe: fixed page size 20, startId as begin time and count as
     * start index.
     */
    public void getViewMe(int count, long startId, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("subList", getSortBean(0, 20, startId, 1, count));
        toSubscribe(getRetrofit().create(HttpService.class).getViewMe(map), subscriber);
    }

    /**
     * The list is sent under "offPublicNoMessages", a key spelled differently from the method
     * name.
     */
    public void offPublishNoMessage(ArrayList<Long> offPublicNoMessages, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("offPublicNoMessages", offPublicNoMessages);
        toSubscribe(getRetrofit().create(HttpService.class).offPublishNoMessage(map), subscriber);
    }

    /**
     * Sent as multipart. The common fields are serialized to JSON with Gson into one body, and the
     * optional image travels as a separate file part.
     */
    public void submitCertifiedUser(int type, File file, String birthDate, ProgressSubscriber subscriber) {
        HashMap<String, Object> postMap = getBasicMap();
        postMap.put("token", MemberShipManager.getInstance().getToken());
        postMap.put("type", type);
        // birthDate is omitted when null or empty, so the server does not receive a blank value.
        if(!TextUtils.isEmpty(birthDate)) {
            postMap.put("birthDate", birthDate);
        }
        ArrayList<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();
        // A null or missing file is skipped silently, and the request then carries no file part.
        if (file != null && file.exists()) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("image"), file);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file1", file.getName(), requestBody);
            parts.add(body);
            // "photo" is set only together with the file part, so the JSON names a photo exactly
            // when one is attached.
            postMap.put("photo", file.getName());
        }
        Gson gson = new Gson();

        // The JSON text is wrapped with a multipart/form-data media type because HttpService
        // receives it as a RequestBody next to the parts.
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data; charset=utf-8"), gson.toJson(postMap));

        toSubscribe(getRetrofit().create(HttpService.class).submitCertifiedUser(body, parts), subscriber);
    }

    /**
     * Sends the new name as "userName" with the token.
     */
    public void updateUserName(String userName, ProgressSubscriber subscriber) {
        HashMap<String, Object> postMap = getBasicMap();
        postMap.put("token", MemberShipManager.getInstance().getToken());
        postMap.put("userName", userName);

        toSubscribe(getRetrofit().create(HttpService.class).updateUserName(postMap), subscriber);
    }

    /**
     * Same as updateUserName without a name field.
     */
    public void removeUserName(ProgressSubscriber subscriber) {
        HashMap<String, Object> postMap = getBasicMap();
        postMap.put("token", MemberShipManager.getInstance().getToken());

        toSubscribe(getRetrofit().create(HttpService.class).removeUserName(postMap), subscriber);
    }

    /**
     * Sends only the common fields and the token.
     */
    public void pictureChange(ProgressSubscriber subscriber) {
        HashMap<String, Object> postMap = getBasicMap();
        postMap.put("token", MemberShipManager.getInstance().getToken());

        toSubscribe(getRetrofit().create(HttpService.class).pictureChange(postMap), subscriber);
    }

    /**
     * The long type argument is sent under the key "id".
     */
    public void getStars(long type, double latitude, double longitude, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("id", type);
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        // The paging block requests Integer.MAX_VALUE items from start index 0 with begin time 0,
        // so the server's own limits decide how many are returned.
        map.put("subList", getSortBean(0, Integer.MAX_VALUE, 0, 1, 0));
        toSubscribe(getRetrofit().create(HttpService.class).getStars(map), subscriber);
    }

    /**
     * Location only; no paging block is sent.
     */
    public void getStarTypes(double latitude, double longitude, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("token", MemberShipManager.getInstance().getToken());
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        toSubscribe(getRetrofit().create(HttpService.class).getStarTypes(map), subscriber);
    }

    /**
     * Despite its name, this calls the getAds endpoint. The deviceId and token arguments overwrite
     * the device value from getBasicMap() and supply the token.
     */
    public void test(String deviceId, String token, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        // Overwrites the "devies" value already set by getBasicMap() with the caller's value.
        map.put("devies", deviceId);
        map.put("token", token);

        toSubscribe(getRetrofit().create(HttpService.class).getAds(map), subscriber);
    }

    /**
     * Uses the caller's token rather than MemberShipManager's, and sends the two dates as
     * "birthDate1" and "birthDate2".
     */
    public void scores(String token, String birth1, String birth2, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("birthDate1", birth1);
        map.put("birthDate2", birth2);
        map.put("token", token);
        toSubscribe(getRetrofit().create(HttpService.class).scores(map), subscriber);
    }

    /**
     * Post metadata goes into a nested "subObject" map that Gson serializes into one JSON body;
     * attachments become file parts chosen by attachDataType.
     */
    public void createPost(String token, PostBean postInfo, ProgressSubscriber subscriber) {
        HashMap<String, Object> postMap = getBasicMap();
        postMap.put("token", token);
        Map<String, Object> mapSubObject = new HashMap<>();
        mapSubObject.put("id", postInfo.getId());
        mapSubObject.put("attachDataType", postInfo.getAttachDataType());
        // The image and imageSmall entries are added only when non-empty, so empty strings never
        // reach the server.
        if (!TextUtils.isEmpty(postInfo.getImage())) {
            mapSubObject.put("image", postInfo.getImage());

        }
        if (!TextUtils.isEmpty(postInfo.getImageSmall())) {
            mapSubObject.put("imageSmall", postInfo.getImageSmall());

        }
        // videoFileSize is sent only when a video is present, paired with the video entry.
        if (!TextUtils.isEmpty(postInfo.getVideo())) {
            mapSubObject.put("video", postInfo.getVideo());
            mapSubObject.put("videoFileSize", postInfo.getVideoFileSize());

        }
        postMap.put("subObject", mapSubObject);
        Gson gson = new Gson();

        // Built before the parts, but both are independent and are passed together to createPost.
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data; charset=utf-8"), gson.toJson(postMap));
        ArrayList<MultipartBody.Part> parts = new ArrayList<MultipartBody.Part>();

        // Type 3 sends three files: the first path under the part name "video", the second as
        // "file1" and the third as "file1small".
        if (postInfo.getAttachDataType() == 3) {
            File file1 = new File(postInfo.getFirstAttachFilePath());
            RequestBody body1 = RequestBody.create(MediaType.parse("image"), file1);
            MultipartBody.Part part1 = MultipartBody.Part.createFormData("video", file1.getName(), body1);
            parts.add(part1);

            File file2 = new File(postInfo.getSecondAttachFilePath());
            RequestBody body2 = RequestBody.create(MediaType.parse("image"), file2);
            MultipartBody.Part part2 = MultipartBody.Part.createFormData("file1", file2.getName(), body2);
            parts.add(part2);

            File file3 = new File(postInfo.getThreeAttachFilePath());
            RequestBody body3 = RequestBody.create(MediaType.parse("image"), file3);
            MultipartBody.Part part3 = MultipartBody.Part.createFormData("file1small", file3.getName(), body3);
            parts.add(part3);

        } else if (postInfo.getAttachDataType() == 0 || postInfo.getAttachDataType() == 1) {
            // Types 0 and 1 send two files, the first as "file1" and the second as "file1small";
            // any other type sends no file parts.
            File file1 = new File(postInfo.getFirstAttachFilePath());
            RequestBody body1 = RequestBody.create(MediaType.parse("image"), file1);
            MultipartBody.Part part1 = MultipartBody.Part.createFormData("file1", file1.getName(), body1);
            parts.add(part1);

            File file2 = new File(postInfo.getSecondAttachFilePath());
            RequestBody body2 = RequestBody.create(MediaType.parse("image"), file2);
            MultipartBody.Part part2 = MultipartBody.Part.createFormData("file1small", file2.getName(), body2);
            parts.add(part2);
        }

        // The service proxy is obtained through RetrofitHttpMethods.getInstance() rather than this
        // object's getRetrofit().
        Observable observable = RetrofitHttpMethods.getInstance().getRetrofit().create(HttpService.class)
                .createPost(body, parts);
        toSubscribe(observable, subscriber);

    }

    /**
     * Uses the caller's token. The paging block asks for Integer.MAX_VALUE items from start index
     * 0 with begin time -1.
     */
    public void getPostByUid(String token, long uid, ProgressSubscriber subscriber) {
        HashMap<String, Object> map = getBasicMap();
        map.put("uid", uid);
        // Same unbounded paging as getStars, but with begin time -1 instead of 0.
        map.put("subList", getSortBean(0, Integer.MAX_VALUE, -1, 1, 0));
        map.put("token", token);
        toSubscribe(getRetrofit().create(HttpService.class).getPostByUid(map), subscriber);
    }

    /**
     * Always returns false for this subclass, regardless of the build.
     */
    @Override
    public boolean isDebugMode() {
        return false;
    }

    /**
     * ProgressSubscriber 持有 observable，在 io 线程请求，主线程回调
     */
    @Override
    public <T> void toSubscribe(Observable<T> o, Subscriber<T> s) {
        // Only ProgressSubscriber instances receive the observable; any other Subscriber is
        // subscribed directly. The handoff happens before subscribe() starts the request.
        if ((s instanceof ProgressSubscriber)) {
            ((ProgressSubscriber) s).setObservable(o);
        }

        // Unsubscription also happens on the io scheduler, so tearing down the network call does
        // not run on the main thread.
        o .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(s);
    }
}
