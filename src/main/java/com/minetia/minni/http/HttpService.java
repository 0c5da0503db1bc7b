/*
 * Declares the app's server endpoints as a Retrofit interface, and Retrofit generates its
 * implementation at runtime. Every path is relative and resolves against the base URL of the
 * Retrofit instance that creates it. Nearly every method posts a HashMap as the request body;
 * createPost and submitCertifiedUser instead send multipart form data with a "data" part and a
 * list of file parts. Each method returns an RxJava 1 Observable that sends the request when
 * subscribed and emits one BasicResponse. The type argument of that BasicResponse fixes how its
 * data field is parsed, and methods returning a raw BasicResponse leave the data untyped.
 */
package com.minetia.minni.http;

import com.minetia.core.http.BasicResponse;
import com.minetia.minni.beans.BaseBean;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.BaziBean;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.beans.GiftHistoryBean;
import com.minetia.minni.beans.GiftRankBean;
import com.minetia.minni.beans.PostBean;
import com.minetia.minni.beans.RecommendUserBean;
import com.minetia.minni.beans.SearchUserBean;
import com.minetia.minni.beans.StarBean;
import com.minetia.minni.beans.StarTypeBean;
import com.minetia.minni.beans.StatisticsBean;
import com.minetia.minni.beans.TransactionResponse;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import rx.Observable;

public interface HttpService {

    /**
     * Returns a raw BasicResponse, so subscribers get only the envelope with its data untyped. The
     * same holds for every other method here declared without a type argument.
     */
    @POST("ws/rest/resource_v2/addResource.json")
    Observable<BasicResponse> addCoinResource(@Body HashMap<String, Object> params);

    //发帖
    @Multipart
    @POST("ws/rest/minni/createPost.json")
    Observable<BasicResponse<BaseBean>> createPost(@Part("data") RequestBody data, @Part ArrayList<MultipartBody.Part> photos);

    //提交实名认证
    @Multipart
    @POST("ws/rest/memws/submitCertifiedUser.json")
    Observable<BasicResponse> submitCertifiedUser(@Part("data") RequestBody data, @Part ArrayList<MultipartBody.Part> photos);
    //修改头像
    @POST("ws/rest/minni/pictureChange.json")
    Observable<BasicResponse<BaseBean>> pictureChange(@Body HashMap<String, Object> params);
    /**
     * 用户停留不发送信息统计
     */
    @POST("ws/rest/minni/offPublishNoMessage.json")
    Observable<BasicResponse<ArrayList<BasicUser>>> offPublishNoMessage(@Body HashMap<String, Object> params);
    /**
     * 每日登陆
     */
    @POST("ws/rest/minni/dailyLogin.json")
    Observable<BasicResponse<HashMap<String, Integer>>> dailyLogin(@Body HashMap<String, Object> params);
    //发帖列表
    @POST("ws/rest/minni/getPostByUid.json")
    Observable<BasicResponse<ArrayList<PostBean>>> getPostByUid(@Body HashMap<String, Object> params);
    /**
     * Expects a list of BasicUser records as the data field.
     */
    @POST("ws/rest/minni/mobileContact.json")
    Observable<BasicResponse<ArrayList<BasicUser>>> mobileContact(@Body HashMap<String, Object> params);
    //获取发帖信息
    @POST("ws/rest/minni/getpostByid.json")
    Observable<BasicResponse<PostBean>> getpostById(@Body HashMap<String, Object> params);
    //test
    @POST("ws/rest/test/getAds.json")
    Observable<BasicResponse<Long>> getAds(@Body HashMap<String, Object> params);
    /**
     * Data parses as a single SearchUserBean wrapper rather than a list, unlike the other user
     * queries in this interface.
     */
    @POST("ws/rest/minni/searchUsers.json")
    Observable<BasicResponse<SearchUserBean>> searchUsers(@Body HashMap<String, Object> params);

    //获取礼物榜单
    @POST("ws/rest/minni/giftRanking.json")
    Observable<BasicResponse<GiftRankBean>> getGiftRank(@Body HashMap<String, Object> params);
    //获取礼物消息记录
    @POST("ws/rest/minni/giftHistory.json")
    Observable<BasicResponse<GiftHistoryBean>> giftHistory(@Body HashMap<String, Object> params);
    /**
     * Shares GiftHistoryBean with giftHistory, so both endpoints must return data of the same
     * shape for parsing to succeed.
     */
    @POST("ws/rest/minni/getLuckyGift.json")
    Observable<BasicResponse<GiftHistoryBean>> getLuckyGifts(@Body HashMap<String, Object> params);
    // 获取历史列表
    @POST("ws/rest/resource_v2/allHistoryForResourceAndOperator.json")
    Observable<BasicResponse<TransactionResponse>> getOrderList(@Body HashMap<String, Object> params);
    // 验证运营商信息

    @POST("ws/rest/resource_v2/rechargeVerifyOrder2.json")
    Observable<BasicResponse> rechargeVerifyOrder(@Body HashMap<String, Object> params);
    /**
     * Sits under resource_v2 together with addCoinResource, rechargeVerifyOrder and getOrderList,
     * apart from the minni paths most methods use.
     */
    @POST("ws/rest/resource_v2/subscription2.json")
    Observable<BasicResponse> subscription(@Body HashMap<String, Object> params);
    @POST("ws/rest/minni/firstMsg.json")
    Observable<BasicResponse> firstMsg(@Body HashMap<String, Object> params);
    /**
     * Data parses as one BasicUser object.
     */
    @POST("ws/rest/minni/getUserInfo.json")
    Observable<BasicResponse<BasicUser>> getUserInfo(@Body HashMap<String, Object> params);
    // 获取浏览过我的用户
    @POST("ws/rest/minni/getViewMe.json")
    Observable<BasicResponse<ArrayList<BasicUser>>> getViewMe(@Body HashMap<String, Object> params);
    // 获取喜欢过我的用户
    @POST("ws/rest/minni/getLikeMe.json")
    Observable<BasicResponse<ArrayList<BasicUser>>> getLikeMe(@Body HashMap<String, Object> params);
    //获取好友数据
    @POST("ws/rest/memws/getFriend.json")
    Observable<BasicResponse<ArrayList<BasicUser>>> getFriend(@Body HashMap<String, Object> params);
    //获取统计数据
    @POST("ws/rest/minni/statistics.json")
    Observable<BasicResponse<StatisticsBean>> statistics(@Body HashMap<String, Object> params);
    // super like
    @POST("ws/rest/minni/superlike.json")
    Observable<BasicResponse> superlike(@Body HashMap<String, Object> params);
    // unlike
    @POST("ws/rest/minni/unlike.json")
    Observable<BasicResponse> unlike(@Body HashMap<String, Object> params);
    // like
    @POST("ws/rest/minni/like.json")
    Observable<BasicResponse<Long>> like(@Body HashMap<String, Object> params);
    /**
     * The two memws name calls both return the resulting BasicUser as data.
     */
    @POST("ws/rest/memws/updateUserName.json")
    Observable<BasicResponse<BasicUser>> updateUserName(@Body HashMap<String, Object> params);

    @POST("ws/rest/memws/removeUserName.json")
    Observable<BasicResponse<BasicUser>> removeUserName(@Body HashMap<String, Object> params);

    /**
     * Returns a list of BasicUser as data, under the memws path like getFriend and
     * submitCertifiedUser.
     */
    @POST("ws/rest/memws/isPartIdExistBatch.json")
    Observable<BasicResponse<ArrayList<BasicUser>>> isPartIdExistBatch(@Body HashMap<String, Object> params);
    @POST("ws/rest/minni/trygift.json")
    Observable<BasicResponse> tryGift(@Body HashMap<String, Object> params);
    // 分数统计接口
    @POST("ws/rest/minni/scores.json")
    Observable<BasicResponse<Double>> scores(@Body HashMap<String, Object> params);

    /**
     * Data parses as one RecommendUserBean.
     */
    @POST("ws/rest/minni/recommenduser.json")
    Observable<BasicResponse<RecommendUserBean>> recommendUser(@Body HashMap<String, Object> params);
    /**
     * Data parses as an Integer, as it does for addFacebookChatSession and
     * addMobileContactChatSession.
     */
    @POST("ws/rest/minni/sendGift.json")
    Observable<BasicResponse<Integer>> sendGift(@Body HashMap<String, Object> params);
    //report接口
    @POST("ws/rest/minni/report.json")
    Observable<BasicResponse> report(@Body HashMap<String, Object> params);
    /**
     * getStars and getStarTypes both return lists as data, of StarBean and StarTypeBean
     * respectively.
     */
    @POST("ws/rest/minni/getStars.json")
    Observable<BasicResponse<ArrayList<StarBean>>> getStars(@Body HashMap<String, Object> params);
    @POST("ws/rest/minni/getStarTypes.json")
    Observable<BasicResponse<ArrayList<StarTypeBean>>> getStarTypes(@Body HashMap<String, Object> params);
    //用于FB聊天
    @POST("ws/rest/minni/addFacebookChatSession.json")
    Observable<BasicResponse<Integer>> addFacebookChatSession(@Body HashMap<String, Object> params);
    /**
     * For each chat-session kind, the delete and comfirm calls return only the envelope, while the
     * matching add call returns Integer data.
     */
    @POST("ws/rest/minni/deleteFacebookChatSession.json")
    Observable<BasicResponse> deleteFacebookChatSession(@Body HashMap<String, Object> params);
    @POST("ws/rest/minni/comfirmFacebookChatSession.json")
    Observable<BasicResponse> comfirmFacebookChatSession(@Body HashMap<String, Object> params);
    //用于通讯录聊天
    @POST("ws/rest/minni/addMobileContactChatSession.json")
    Observable<BasicResponse<Integer>> addMobileContactChatSession(@Body HashMap<String, Object> params);
    @POST("ws/rest/minni/deleteMobileContactChatSession.json")
    Observable<BasicResponse> deleteMobileContactChatSession(@Body HashMap<String, Object> params);
    @POST("ws/rest/minni/comfirmMobileContactChatSession.json")
    Observable<BasicResponse> comfirmMobileContactChatSession(@Body HashMap<String, Object> params);
    @POST("ws/rest/minni/viewed.json")
    Observable<BasicResponse> viewed(@Body HashMap<String, Object> params);
    //获取八字信息
    @POST("ws/rest/minni/bazi.json")
    Observable<BasicResponse<BaziBean>> bazi(@Body HashMap<String, Object> params);

    /**
     * Like viewed, boost returns only the envelope.
     */
    @POST("ws/rest/minni/boost.json")
    Observable<BasicResponse> boost(@Body HashMap<String, Object> params);


    /**
     * Data is a list of ChatSessionBean, while deleteChatSession below returns only the envelope.
     */
    @POST("ws/rest/minni/getChatSession.json")
    Observable<BasicResponse<ArrayList<ChatSessionBean>>> getChatSession(@Body HashMap<String, Object> params);

    //删除聊天
    @POST("ws/rest/minni/deleteChatSession.json")
    Observable<BasicResponse> deleteChatSession(@Body HashMap<String, Object> params);
}
