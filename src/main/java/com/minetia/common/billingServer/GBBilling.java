/*
 * Sends billing requests to a backend server and relays each outcome to a caller's
 * GBUserActionHandler. Every request method first checks that the server address is set, then
 * builds the endpoint URL by appending a fixed path to that address, optionally rewritten by
 * GBPlatform.changeHttp. It then builds a JSON body from GBPlatform state such as app id, token
 * and language, and posts it through HttpRequest with the platform's retry count and timeout. The
 * login and owned-items calls also keep a list of owned resources on this object, and the login
 * call pushes user info and the token into the GBPlatform and saves it. Each of the four HTTP
 * failure callbacks is turned into onTimeout or onError on the caller's handler, and a null
 * handler is allowed.
 */
package com.minetia.common.billingServer;

import android.util.Log;

import com.minetia.commom.membership.BaseResponse_v2;
import com.minetia.commom.membership.LoginOwedInfoSuccessBean;
import com.minetia.commom.membership.OwnedInfoSuccessBean;
import com.minetia.commom.membership.PurchaseVerifyBean;
import com.minetia.commom.membership.ServiceResponse_v2;
import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.common.platforms.GBPlatform;
import com.minetia.common.platforms.GBPlatform.GBUserActionHandler;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.core.http.HttpListener;
import com.minetia.core.http.HttpRequest;
import com.minetia.core.http.RequestBean;
import com.minetia.core.http.RequestBean.HttpMethod;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the server base address and a cache of owned resources. It is not synchronized, so the
 * HTTP success callbacks and any caller reading the list share the same ArrayList without locking.
 */
public class GBBilling
{

    /**
     * The endpoint paths are relative and are appended directly to billingServerURL. The base
     * address must therefore not end with a slash, or the joined URL gets a double slash.
     */
    private static final String VerifyPurchaseUrl = "/billingws/ws/rest/resource_v2/rechargeBathVerifyOrder.json";
    private static final String ownedUrl          = "/billingws/ws/rest/resource_v2/owned";
    private static final String addResourceUrl    = "/billingws/ws/rest/resource_v2/addResource.json";
    private static final String exchangeUrl       = "/billingws/ws/rest/resource_v2/exchange.json";
    private static final String consumptionUrl    = "/billingws/ws/rest/resource_v2/consumption.json";
    private static final String loginOwedUrl      = "/billingws/ws/rest/resource_v2/authenAndowned.json";

    /**
     * Starts as the empty string, which getBillingServerURL treats the same as unset. Every
     * request method is skipped while it is empty.
     */
    private String                                         billingServerURL = "";
    /**
     * Created on first use by getOwnedProductInfoList rather than here, so code inside this class
     * should go through that getter and never read the field directly.
     */
    private ArrayList<LoginOwedInfoSuccessBean.ResourceBean>                 ownedProductInfoList;

    public GBBilling(String billingServerURL)
    {
        setBillingServerURL(billingServerURL);
    }

    /**
     * 设置后台支付服务器地址
     */
    public void setBillingServerURL(String url)
    {
        this.billingServerURL = url;
    }

    /**
     * 获取后台支付服务器地址, 未设置时返回null
     */
    public String getBillingServerURL()
    {
        // The empty-string check raises an exception only to reach the catch block. A null address
        // also ends up there, because calling equals on null throws a NullPointerException that
        // the same catch swallows. Both "" and null therefore give null, which the request methods
        // use as their "do nothing" signal.
        try
        {
            if (billingServerURL.equals(""))
            {
                throw new Exception("BillingServerURL is empty!");
            }
            return billingServerURL;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 加入用户已购买物品的详细信息, 传入null时清空列表
     */
    public void setOwnedProductInfoList(Map<String, LoginOwedInfoSuccessBean.ResourceBean> ownedMap)
    {
        // A null map is the reset signal. A non-null map is appended to the current list without
        // clearing it first, so a caller that wants the list replaced must pass null first, as
        // owned() does.
        if (ownedMap == null)
        {
            getOwnedProductInfoList().clear();
        }
        else
        {
            // Entries are added in the map's key iteration order, and the keys themselves are
            // dropped. A map value that is null is added to the list as a null element.
            for (String key : ownedMap.keySet())
            {
            	LoginOwedInfoSuccessBean.ResourceBean resource = ownedMap.get(key);
                Log.v("GBBilling", "加入服务端已购买产品信息 产品:" + resource);
                getOwnedProductInfoList().add(resource);
            }
        }
    }

    /**
     * 获得用户购买过的产品详细信息
     */
    public ArrayList<LoginOwedInfoSuccessBean.ResourceBean> getOwnedProductInfoList()
    {
        // Lazy creation means this method never returns null. It returns the live list, so a
        // caller that adds or removes items changes the cached data itself.
        if (ownedProductInfoList == null)
        {
            ownedProductInfoList = new ArrayList<LoginOwedInfoSuccessBean.ResourceBean>();
        }
        return ownedProductInfoList;
    }

    /**
     * 根据loginowned解析的到的数据生成一个UserInfo对象.此对象将传给PlatForm的UserInfo.
     */
    public GBUserInfo getUserInfo(LoginOwedInfoSuccessBean ser,GBPlatform mPlatform)
    {
        // Fails with a NullPointerException if ser or ser.userInfoDto is null. Inside
        // ownedLoginByType that exception is caught before the owned list is updated or the
        // platform is saved.
        GBUserInfo userInfo = new GBUserInfo();
        userInfo.setUserName(ser.userInfoDto.getUserName());
        // Appending "" converts whatever type getUserId returns to its string form, so a numeric
        // id of 12345 becomes "12345".
        userInfo.setUserId(ser.userInfoDto.getUserId()+"");
        userInfo.setNickName(ser.userInfoDto.getNick());
        userInfo.setPassword(ser.userInfoDto.getPassword());
        userInfo.setEmail(ser.userInfoDto.getEmail());
        
        // This is a side effect on the platform and not part of the returned object. The token
        // stored here is what the later requests read back through mPlatform.getToken().
        mPlatform.setToken(ser.userInfoDto.getToken());
        userInfo.setEnUserType(GBPlatform.PLATFORM_TYPE.EN_MEMEBERSHIP_PLATFORM);
        return userInfo;
    }

    /**
     * 通过此API, App后台可以进行usertype登录,并且可以查询此用户是否购买过应用中的商品. 如果登录成功,则后台会返回用户
     * 所购买过的商品信息,并会将此信息保存在GBBilling中,便于浏览和操作此用户所购买过的商品.
     * 
     * @param type
     *            输入账户类型,参照{@link GBMemberShip_V2.MemberShipUserType}
     * @param userName
     *            用户名,邮箱,手机号码等等
     * @param password
     *            密码
     * @param mPlatform
     *            游戏平台控制器
     * @param changeHttps
     *            是否转换https
     * @param listener
     *            后台服务器登录,并查询拥有物品结果回调处理器
     * @param autoAddApp
     *            是否自动将app添加到此usertype账户*
     */
    public void ownedLoginByType(GBMemberShip_V2.MemberShipUserType type, String userName, String password, final GBPlatform mPlatform, boolean changeHttps, boolean autoAddApp, final GBUserActionHandler listener)
    {
        // If no server address is set, the method returns without sending anything, and the
        // listener is never called back.
        if (getBillingServerURL() != null)
        {
            StringBuffer urlBuffer = new StringBuffer();
            // This reads the field directly rather than calling the getter again. The result is
            // the same, because the check just above proved the field is non-empty.
            urlBuffer.append(billingServerURL);
            urlBuffer.append(loginOwedUrl);
            String Url = urlBuffer.toString();
            if (changeHttps)
            {
                // The rewrite works on the fully joined URL, so the rewritten scheme applies to
                // the base address plus path together.
                Url = GBPlatform.changeHttp(urlBuffer.toString());
            }
            JsonObject jsonRequest = new JsonObject();
            // This login body uses the key "appId" in camel case, while the other requests send
            // "appid". The two spellings are kept per endpoint.
            jsonRequest.addProperty("appId", mPlatform.getAppId());
            jsonRequest.addProperty("userName", userName);
            jsonRequest.addProperty("password", password);
            jsonRequest.addProperty("inputType",Integer.valueOf( type.GetValues()));
            // Converts the flag to an integer: true is sent as 1 and false as 0.
            jsonRequest.addProperty("autoAddApp",Integer.valueOf((autoAddApp == true)? 1:0));

            // The response is parsed as ServiceResponse_v2. Its data field is expected to hold a
            // LoginOwedInfoSuccessBean carrying both the user info and the owned map.
            RequestBean requestBean = new RequestBean(Url, jsonRequest.toString(), mPlatform.getnRequestTime(), mPlatform.getnRequestTimeOut(), ServiceResponse_v2.class, HttpMethod.POST);
            HttpRequest.httpRequest(requestBean, new HttpListener<ServiceResponse_v2>()
            {

                @Override
                public void onSuccess(RequestBean requestBean, ServiceResponse_v2 ser)
                {
                    try
                    {
                        // The order matters. The user info and token are set first, then the owned
                        // list is extended, then the platform is saved. If getUserInfo throws, the
                        // later two steps are skipped. The owned map is appended rather than
                        // replacing the list, so items from an earlier session stay unless the
                        // list was cleared.
                        LoginOwedInfoSuccessBean lo = ser.data;
                        mPlatform.setUserInfo(getUserInfo(lo,mPlatform));
                        setOwnedProductInfoList(lo.owned);
                        mPlatform.save();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // The listener gets onSuccess even when parsing or saving above threw, because
                    // the catch only prints the stack trace. Callers cannot tell a fully applied
                    // login from a partly applied one.
                    if (listener != null)
                    {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public void onTimeOut(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onTimeout();
                    }
                }

                @Override
                public void onError(RequestBean requestBean, ServiceResponse_v2 ser)
                {
                    if (listener != null)
                    {
                        // Passes the server's own error code through to the listener unchanged.
                        listener.onError(ser.getErrorCode());
                    }
                }

                @Override
                public void onException(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        // Local exceptions and connection failures both map to the same fixed
                        // error code, so the listener cannot tell these two cases apart.
                        listener.onError("GB2411055");
                    }
                }

                @Override
                public void onDoBeforeRequest(RequestBean requestBean)
                {
                }

                @Override
                public void onConnectError(RequestBean requestBean, int statusCode)
                {
                    // The HTTP status code is dropped. Only the fixed error code reaches the
                    // listener.
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }
            });
        }
    }

    /**
     * 如果已持有token,那么可以通过API查询用户所购买过的商品信息,查询结果会保存在GBBilling中,便于浏览和操作此用户所购买过的商品.
     * 
     * @param changeHttps
     *            是否更换Https;
     * @param mPlatform
     *            GBPlatForm控制器;
     * @param listener
     *            后台服务器登录,并查询拥有物品结果回调处理器
     */
    public void owned(boolean changeHttps, final GBPlatform mPlatform, final GBUserActionHandler listener)
    {
        // Needs a token already stored on the platform, for example one set by ownedLoginByType
        // through getUserInfo. The token is read at call time and sent as partyToken.
        if (getBillingServerURL() != null)
        {
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(getBillingServerURL());
            urlBuffer.append(ownedUrl);
            String Url = urlBuffer.toString();
            if (changeHttps)
            {
                Url = GBPlatform.changeHttp(urlBuffer.toString());
            }
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("appid", mPlatform.getAppId());
            jsonRequest.addProperty("partyToken", mPlatform.getToken());
            // Unlike the login call, the response type here is OwnedInfoSuccessBean itself, and
            // its data field is read directly as the owned map.
            RequestBean requestBean = new RequestBean(Url, jsonRequest.toString(), mPlatform.getnRequestTime(), mPlatform.getnRequestTimeOut(), OwnedInfoSuccessBean.class, HttpMethod.POST);
            HttpRequest.httpRequest(requestBean, new HttpListener<OwnedInfoSuccessBean>()
            {

                @Override
                public void onSuccess(RequestBean requestBean, OwnedInfoSuccessBean ser)
                {
                    try
                    {
                        Log.v("GBBilling", ser + "");
                        // Clearing first makes the server's answer replace the cached list instead
                        // of adding to it. If ser.data is null, the second call clears again and
                        // the list ends up empty. If an exception is thrown after the clear, the
                        // list also stays empty.
                        setOwnedProductInfoList(null);
                        setOwnedProductInfoList(ser.data);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // As in the login flow, the listener gets onSuccess even if the list update
                    // above threw.
                    if (listener != null)
                    {
                        listener.onSuccess(null);
                    }

                }

                @Override
                public void onTimeOut(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onTimeout();
                    }
                }

                @Override
                public void onError(RequestBean requestBean, OwnedInfoSuccessBean ser)
                {
                    if (listener != null)
                    {
                        listener.onError(ser.getErrorCode());
                    }
                }

                @Override
                public void onException(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }

                @Override
                public void onDoBeforeRequest(RequestBean requestBean)
                {
                }

                @Override
                public void onConnectError(RequestBean requestBean, int statusCode)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }
            });
        }
    }

    /**
     * 购买物品之后向后台支付服务器验证物品是否成功购买
     * 
     * @param bean
     * @param changeHttps
     * @param mPlatform
     * @param listener
     */
    public void verifyPurchase(PurchaseVerifyBean bean, boolean changeHttps, final GBPlatform mPlatform, final GBUserActionHandler listener)
    {
        if (getBillingServerURL() != null)
        {
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(getBillingServerURL());
            urlBuffer.append(VerifyPurchaseUrl);
            String Url = urlBuffer.toString();
            if (changeHttps)
            {
                Url = GBPlatform.changeHttp(urlBuffer.toString());
            }
            Gson gs = new Gson();
            // The whole PurchaseVerifyBean is serialized by Gson, so its field names become the
            // JSON keys the server receives. Renaming a field in that bean changes the request
            // body.
            String jsonRequest = gs.toJson(bean);
            RequestBean requestBean = new RequestBean(Url, jsonRequest, mPlatform.getnRequestTime(), mPlatform.getnRequestTimeOut(), ServiceResponse_v2.class, HttpMethod.POST);
            HttpRequest.httpRequest(requestBean, new HttpListener<ServiceResponse_v2>()
            {

                // The response body is ignored. The listener only learns that verification
                // succeeded, and the owned list is not refreshed, so a caller that wants current
                // ownership must call owned() afterwards.
                @Override
                public void onSuccess(RequestBean requestBean, ServiceResponse_v2 ser)
                {

                    if (listener != null)
                    {
                        listener.onSuccess(null);
                    }

                }

                @Override
                public void onTimeOut(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onTimeout();
                    }
                }

                @Override
                public void onError(RequestBean requestBean, ServiceResponse_v2 ser)
                {
                    if (listener != null)
                    {
                        listener.onError(ser.getErrorCode());
                    }
                }

                @Override
                public void onException(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }

                @Override
                public void onDoBeforeRequest(RequestBean requestBean)
                {
                }

                @Override
                public void onConnectError(RequestBean requestBean, int statusCode)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }
            });
        }
    }

    /**
     * 增加指定虚拟资源.
     * 
     * @param resources
     *            需要增加的虚拟资源信息
     * @see {@link GBVirtualResourceBean}
     * @param note
     *            备注
     * @param changeHttps
     *            是否更换Https
     * @param mPlatform
     *            GBPlatform 控制器
     * @param listener
     *            回调接口
     */
    public void addResource(List<GBVirtualResourceBean> resources, String note, boolean changeHttps, final GBPlatform mPlatform, final GBUserActionHandler listener)
    {

        // This overload adds a "note" field to the body. Apart from that field it builds the same
        // request as the overload without a note.
        if (getBillingServerURL() != null)
        {
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(getBillingServerURL());
            urlBuffer.append(addResourceUrl);
            String Url = urlBuffer.toString();
            if (changeHttps)
            {
                Url = GBPlatform.changeHttp(urlBuffer.toString());
            }
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("appid", mPlatform.getAppId());
            jsonRequest.addProperty("language", mPlatform.getLanguageType());
            jsonRequest.addProperty("partyName", mPlatform.getPlatfromTypeStr());
            jsonRequest.addProperty("partyToken", mPlatform.getToken());
            jsonRequest.addProperty("note", note);
            JsonArray jsonarray = new JsonArray();
            // A null resources list throws a NullPointerException here, before any request is
            // sent. An empty list sends an empty array.
            for (GBVirtualResourceBean resource : resources)
            {
                JsonObject jsonResource = new JsonObject();
                jsonResource.addProperty("resourceName", resource.resourceName);
                // Each value string is parsed to an int, so "10" is sent as the JSON number 10. A
                // non-numeric or out-of-range value throws a NumberFormatException on the caller's
                // thread, and no request is sent.
                jsonResource.addProperty("value", Integer.parseInt(resource.value));
                jsonarray.add(jsonResource);
            }
            // The array is sent under the key exactly as written here. This key is part of the
            // wire format and must match what the server reads.
            jsonRequest.add("resouces", jsonarray);
            RequestBean requestBean = new RequestBean(Url, jsonRequest.toString(), mPlatform.getnRequestTime(), mPlatform.getnRequestTimeOut(), BaseResponse_v2.class, HttpMethod.POST);
            HttpRequest.httpRequest(requestBean, new HttpListener<BaseResponse_v2>()
            {

                @Override
                public void onSuccess(RequestBean requestBean, BaseResponse_v2 ser)
                {

                    // Success does not change the cached owned list. The added resources show up
                    // there only after a later owned() call.
                    if (listener != null)
                    {
                        listener.onSuccess(null);
                    }

                }

                @Override
                public void onTimeOut(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onTimeout();
                    }
                }

                @Override
                public void onError(RequestBean requestBean, BaseResponse_v2 ser)
                {
                    if (listener != null)
                    {
                        listener.onError(ser.getErrorCode());
                    }
                }

                @Override
                public void onException(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }

                @Override
                public void onDoBeforeRequest(RequestBean requestBean)
                {
                }

                @Override
                public void onConnectError(RequestBean requestBean, int statusCode)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }
            });
        }

    }

    /**
     * 增加指定虚拟资源.
     * 
     * @param resources
     *            需要增加的虚拟资源信息
     * @see {@link GBVirtualResourceBean}
     * @param changeHttps
     *            是否更换Https
     * @param mPlatform
     *            GBPlatform 控制器
     * @param listener
     *            回调接口
     */
    public void addResource(List<GBVirtualResourceBean> resources, boolean changeHttps, final GBPlatform mPlatform, final GBUserActionHandler listener)
    {

        // Same as the overload with a note, except the "note" field is left out of the body
        // entirely rather than sent as null.
        if (getBillingServerURL() != null)
        {
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(getBillingServerURL());
            urlBuffer.append(addResourceUrl);
            String Url = urlBuffer.toString();
            if (changeHttps)
            {
                Url = GBPlatform.changeHttp(urlBuffer.toString());
            }
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("appid", mPlatform.getAppId());
            jsonRequest.addProperty("language", mPlatform.getLanguageType());
            jsonRequest.addProperty("partyName", mPlatform.getPlatfromTypeStr());
            jsonRequest.addProperty("partyToken", mPlatform.getToken());
            JsonArray jsonarray = new JsonArray();
            for (GBVirtualResourceBean resource : resources)
            {
                JsonObject jsonResource = new JsonObject();
                jsonResource.addProperty("resourceName", resource.resourceName);
                // Uses the same int parsing as the other overload, so a value such as "abc" throws
                // before the request is built.
                jsonResource.addProperty("value", Integer.parseInt(resource.value));
                jsonarray.add(jsonResource);
            }
            jsonRequest.add("resouces", jsonarray);
            RequestBean requestBean = new RequestBean(Url, jsonRequest.toString(), mPlatform.getnRequestTime(), mPlatform.getnRequestTimeOut(), BaseResponse_v2.class, HttpMethod.POST);
            HttpRequest.httpRequest(requestBean, new HttpListener<BaseResponse_v2>()
            {

                @Override
                public void onSuccess(RequestBean requestBean, BaseResponse_v2 ser)
                {

                    if (listener != null)
                    {
                        listener.onSuccess(null);
                    }

                }

                @Override
                public void onTimeOut(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onTimeout();
                    }
                }

                @Override
                public void onError(RequestBean requestBean, BaseResponse_v2 ser)
                {
                    if (listener != null)
                    {
                        listener.onError(ser.getErrorCode());
                    }
                }

                @Override
                public void onException(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }

                @Override
                public void onDoBeforeRequest(RequestBean requestBean)
                {
                }

                @Override
                public void onConnectError(RequestBean requestBean, int statusCode)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }
            });
        }

    }

    /**
     * 兑换虚拟资源,将某一资源兑换成另外一个资源
     * 
     * @param from
     *            资源来源
     * @param to
     *            资源目标
     * @param changeHttps
     *            是否转换Https
     * @param mPlatform
     *            GBPlatform 控制器
     * @param listener
     *            回调接口
     */
    public void exchange(GBVirtualResourceBean from, GBVirtualResourceBean to, boolean changeHttps, final GBPlatform mPlatform, final GBUserActionHandler listener)
    {
        // Exchanges one resource for another in a single request. Both resources must be non-null,
        // or building the body throws before any request is sent.
        if (getBillingServerURL() != null)
        {
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(getBillingServerURL());
            urlBuffer.append(exchangeUrl);
            String Url = urlBuffer.toString();
            if (changeHttps)
            {
                Url = GBPlatform.changeHttp(urlBuffer.toString());
            }
            JsonObject jsonRequest = new JsonObject();
            JsonObject jsonFrom = new JsonObject();
            JsonObject jsonTo = new JsonObject();
            jsonRequest.addProperty("appid", mPlatform.getAppId());
            jsonRequest.addProperty("language", mPlatform.getLanguageType());
            jsonRequest.addProperty("partyName", mPlatform.getPlatfromTypeStr());
            jsonRequest.addProperty("partyToken", mPlatform.getToken());

            // Only the source carries an id, which identifies the specific owned resource to give
            // up. The target is described only by its name and amount.
            jsonFrom.addProperty("id", from.id);
            jsonFrom.addProperty("resourceName", from.resourceName);
            // Both values are copied in their field form, without the Integer.parseInt conversion
            // that addResource applies. A value of "10" therefore stays the JSON string "10" here.
            jsonFrom.addProperty("value", from.value);

            jsonTo.addProperty("resourceName", to.resourceName);
            jsonTo.addProperty("value", to.value);
            // The from and to objects are nested under their own keys, while the platform fields
            // sit at the top level of the body.
            jsonRequest.add("from", jsonFrom);
            jsonRequest.add("to", jsonTo);
            RequestBean requestBean = new RequestBean(Url, jsonRequest.toString(), mPlatform.getnRequestTime(), mPlatform.getnRequestTimeOut(), BaseResponse_v2.class, HttpMethod.POST);
            HttpRequest.httpRequest(requestBean, new HttpListener<BaseResponse_v2>()
            {

                @Override
                public void onSuccess(RequestBean requestBean, BaseResponse_v2 ser)
                {
                    // As with addResource, the cached owned list is not updated on success. Call
                    // owned() to see the result of the exchange.
                    if (listener != null)
                    {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public void onTimeOut(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onTimeout();
                    }
                }

                @Override
                public void onError(RequestBean requestBean, BaseResponse_v2 ser)
                {
                    if (listener != null)
                    {
                        listener.onError(ser.getErrorCode());
                    }
                }

                @Override
                public void onException(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }

                @Override
                public void onDoBeforeRequest(RequestBean requestBean)
                {
                }

                @Override
                public void onConnectError(RequestBean requestBean, int statusCode)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }
            });
        }

    }

    /**
     * 用户使用虚拟资源
     * 
     * @param resource
     *            需要使用的虚拟资源
     * @param changeHttps
     *            是否转换Http
     * @param mPlatform
     *            GBPlatform 控制器
     * @param listener
     *            回调接口
     */
    public void consumption(GBVirtualResourceBean resource, boolean changeHttps, final GBPlatform mPlatform, final GBUserActionHandler listener)
    {
        // A null resource throws a NullPointerException while the body is being built, so no
        // request is sent and the listener is not called.
        if (getBillingServerURL() != null)
        {
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(getBillingServerURL());
            urlBuffer.append(consumptionUrl);
            String Url = urlBuffer.toString();
            if (changeHttps)
            {
                Url = GBPlatform.changeHttp(urlBuffer.toString());
            }
            JsonObject jsonRequest = new JsonObject();
            jsonRequest.addProperty("appid", mPlatform.getAppId());
            jsonRequest.addProperty("language", mPlatform.getLanguageType());
            jsonRequest.addProperty("partyName", mPlatform.getPlatfromTypeStr());
            jsonRequest.addProperty("partyToken", mPlatform.getToken());
            // Unlike exchange, the resource fields are placed flat at the top level of the body
            // next to the platform fields, not nested in an object.
            jsonRequest.addProperty("id", resource.id);
            jsonRequest.addProperty("resourceName", resource.resourceName);
            // The value is sent without numeric parsing, the same way exchange sends it.
            jsonRequest.addProperty("value", resource.value);

            RequestBean requestBean = new RequestBean(Url, jsonRequest.toString(), mPlatform.getnRequestTime(), mPlatform.getnRequestTimeOut(), BaseResponse_v2.class, HttpMethod.POST);
            HttpRequest.httpRequest(requestBean, new HttpListener<BaseResponse_v2>()
            {

                @Override
                public void onSuccess(RequestBean requestBean, BaseResponse_v2 ser)
                {
                    // Success is reported without touching the cached owned list, so locally
                    // cached quantities may no longer match the server until owned() is called
                    // again.
                    if (listener != null)
                    {
                        listener.onSuccess(null);
                    }

                }

                @Override
                public void onTimeOut(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onTimeout();
                    }
                }

                @Override
                public void onError(RequestBean requestBean, BaseResponse_v2 ser)
                {
                    if (listener != null)
                    {
                        listener.onError(ser.getErrorCode());
                    }
                }

                @Override
                public void onException(RequestBean requestBean, Exception e)
                {
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }

                @Override
                public void onDoBeforeRequest(RequestBean requestBean)
                {
                }

                @Override
                public void onConnectError(RequestBean requestBean, int statusCode)
                {
                    // As in every other request here, a connection failure is reported with the
                    // same fixed code used for local exceptions.
                    if (listener != null)
                    {
                        listener.onError("GB2411055");
                    }
                }
            });
        }

    }
}
