/*
 * Contract for the app-wide store of the current user, orders, first-gesture hints, chat sessions,
 * search settings and server URLs. Operator reads the current user with getBasicCurUser, changes
 * it and writes it back with saveMyUserInfo(user, true) after an Alipay purchase succeeds. For a
 * WeChat purchase, Operator keeps the pending BuyGoodsBean with setObject. Listeners registered
 * here are returned as a list by getDataChangeListener, so callers can notify each
 * IDataChangeListener. Many members come as get/save pairs over one value.
 */
package com.minetia.minni.interfaces;

import com.minetia.common.platforms.GBUserInfo;
import com.minetia.core.task.ITask;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.beans.GiftRankBean;
import com.minetia.minni.beans.PuchaseInfoBean;
import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.beans.StarTypeBean;

import java.util.ArrayList;

public interface IDataManager {
    BasicUser getBasicCurUser();
    void clearMyUserInfo();
    /**
     * Operator calls this with forceUpdate true after changing boost, coin, membership or source
     * fields on the user object returned by getBasicCurUser.
     */
    void saveMyUserInfo(BasicUser basicUser, boolean forceUpdate);
    void saveMyUserInfo(BasicUser basicUser);
    void setStarTypes(ArrayList<StarTypeBean> starTypes);
    ArrayList<StarTypeBean> getStarTypes();
    ArrayList<String> getFilterChar();
    ArrayList<PuchaseInfoBean> getUnSuccessOrders();
    void saveOrders(ArrayList<PuchaseInfoBean> orders);
    /**
     * Each first-time gesture has a paired had… setter and is… query over one flag.
     */
    void hadFirstTapLike();
    boolean isFirstTapLike();
    void hadFirstTapUnlike();
    boolean isFirstTapUnlike();
    void hadFirstLeftSlideUnlike();
    boolean isFirstLeftSlideUnlike();
    void hadFirstRightSlideLike();
    boolean isFirstRightSlideLike();
    void saveLikeNum(int num);
    int getLikeNum();
    GBUserInfo getThirdPartUser();
    void saveThirdPartUser(GBUserInfo gbUserInfo);
    void addDelPublicNoId(long flag);
    void saveMostCaring(GiftRankBean mostCaring);
    void saveMostPopular(GiftRankBean mostCaring);
    GiftRankBean getMostPopular();
    GiftRankBean getMostCaring();
    /**
     * Untyped single slot; Operator puts the BuyGoodsBean of a WeChat payment here right after
     * starting that payment.
     */
    void setObject(Object object);
    Object getObject();
    int getLastLikedMeNum();
    void setLastLikedMeNum(int num);
    ArrayList<String> getFacebookProfilePictures();
    void saveFacebookProfilePictures(ArrayList<String> values);
    ArrayList<ITask> getUploadTask(boolean allOrNot);
    void saveCanLikeTimeStamp(long flag);
    long getCanLikeTimeStamp();
    /**
     * Registration for IDataChangeListener observers; getDataChangeListener exposes them as a
     * list.
     */
    void addDataChangeListener(IDataChangeListener dataChangeListener);
    void removeDataChangeListener(IDataChangeListener dataChangeListener);
    ArrayList<IDataChangeListener> getDataChangeListener();
    void saveChatSessions(ArrayList<ChatSessionBean> chatSessionBeans);
    ArrayList<ChatSessionBean> getChatSessions();

    int getFriendListSort();
    int getSearchMatchingSort();
    void saveFriendListSort(int sort);
    void saveSearchMatchingSort(int sort);

    SearchLocationBean getSelectLocation();
    void saveSelectLocation(SearchLocationBean searchLocationBean);
    ArrayList<SearchLocationBean> getAddLocations();
    void saveAddLocations(ArrayList<SearchLocationBean> addLocations);

    /**
     * Endpoint URL getters for the common, CDN, RMQ, billing and payment services.
     */
    String getCommonURL();
    String getCdnURL();
    String getCdnURL_cn();
    String getRmq_download_url();
    String getRmq_download_url_cn();
    String getRmq_request_url();
    String getRmq_url();

    String getSourceManagerURL();
    String getPublicNoURL();
    String getBillingURL();
    String getAliPayURL();
    String getWechatURL();

    void saveAppConfigUrl(String strConfigUrl);
}
