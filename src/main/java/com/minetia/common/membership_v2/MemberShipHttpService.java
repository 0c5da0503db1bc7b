/*
 * Retrofit declaration of the membership web service endpoints, each a POST under ws/rest/memws
 * that returns an RxJava Observable of BasicResponse. Most calls send a HashMap as the request
 * body, serialized by whatever converter the Retrofit instance was built with. The multipart
 * variants instead send a "data" part plus a list of file parts. The base URL comes from the
 * Retrofit builder that creates this interface, and a request is only sent once the Observable is
 * subscribed.
 */
package com.minetia.common.membership_v2;

import com.minetia.core.http.BasicResponse;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import rx.Observable;

public interface MemberShipHttpService {

    @POST("ws/rest/memws/isUserNameExist.json")
    Observable<BasicResponse> isUserNameExist(@Body HashMap<String, Object> params);

    @POST("ws/rest/memws/isNameExistBatch.json")
    Observable<BasicResponse> isNameExistBatch(@Body HashMap<String, Object> params);

    @POST("ws/rest/memws/login.json")
    Observable<BasicResponse> login(@Body HashMap<String, Object> params);

    @POST("ws/rest/memws/logout.json")
    Observable<BasicResponse> logout(@Body HashMap<String, Object> params);

    @POST("ws/rest/memws/getUserInfo.json")
    Observable<BasicResponse> getUserInfo(@Body HashMap<String, Object> params);

    @Multipart
    @POST("ws/rest/memws/updateUserInfoWithFiles.json")
    Observable<BasicResponse> updateUserInfoWithFiles(@Part("data") RequestBody data);

    /**
     * Overload of the same endpoint; each MultipartBody.Part in the list is added as its own part,
     * carrying its own name and file name.
     */
    @Multipart
    @POST("ws/rest/memws/updateUserInfoWithFiles.json")
    Observable<BasicResponse> updateUserInfoWithFiles(@Part("data") RequestBody data, @Part ArrayList<MultipartBody.Part> files);

    @POST("ws/rest/memws/addPNDevices.json")
    Observable<BasicResponse> addPNDevices(@Body HashMap<String, Object> params);

    @POST("ws/rest/memws/removePNDevices.json")
    Observable<BasicResponse> removePNDevices(@Body HashMap<String, Object> params);

    @POST("ws/rest/memws/updateCrediential.json")
    Observable<BasicResponse> updateCrediential(@Body HashMap<String, Object> params);

    /**
     * The path must match the server's endpoint name exactly as written, including its spelling.
     */
    @POST("ws/rest/memws/callAfterThridPartyLogin.json")
    Observable<BasicResponse> loginByThridParty(@Body HashMap<String, Object> params);

    /**
     * Same endpoint as registerByThirdPartyWithFile, sent as a plain body instead of multipart.
     */
    @POST("ws/rest/memws/bindNewAccount.json")
    Observable<BasicResponse> registerByThirdParty(@Body HashMap<String, Object> params);

    @Multipart
    @POST("ws/rest/memws/bindNewAccount.json")
    Observable<BasicResponse> registerByThirdPartyWithFile(@Part("data") RequestBody data, @Part ArrayList<MultipartBody.Part> files);

    /**
     * Same endpoint as signupWithFiles, sent as a plain body instead of multipart.
     */
    @POST("ws/rest/memws/signup.json")
    Observable<BasicResponse> signup(@Body HashMap<String, Object> params);

    @Multipart
    @POST("ws/rest/memws/signup.json")
    Observable<BasicResponse> signupWithFiles(@Part("data") RequestBody data, @Part ArrayList<MultipartBody.Part> files);

    /**
     * bindThirdParty maps to bindExistingAccount, while registerByThirdParty maps to
     * bindNewAccount; the method names do not mirror the paths.
     */
    @POST("ws/rest/memws/bindExistingAccount.json")
    Observable<BasicResponse> bindThirdParty(@Body HashMap<String, Object> params);

    @POST("ws/rest/memws/unbindAccount.json")
    Observable<BasicResponse> unbindAccount(@Body HashMap<String, Object> params);

    @POST("ws/rest/memws/thirdPartyChangePassWord.json")
    Observable<BasicResponse> thirdPartyChangePassWord(@Body HashMap<String, Object> params);
}
