/*
 * Places a WeChat Pay order for one goods purchase. A worker thread posts the order as JSON to the
 * server and turns the signed prepay fields in its answer into a PayReq. The main thread then
 * hands that request to the WeChat SDK. Every failure along the way is only logged, and pay()
 * gives its caller no result.
 */
package com.minni.com.wxapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.minetia.core.http.HttpUtil;
import com.minetia.minni.beans.BuyGoodsBean;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WeChatPayService {
    private static final String TAG = "WeChatPayService";

    private Context mContext;
    private String mDescription;
    private BuyGoodsBean mBuyGoodsBean;
    private String mAttach;

    public WeChatPayService(Context context, String description, BuyGoodsBean buyGoodsBean, String attach) {
        // Only the application context is kept, since the work goes on in other threads after
        // pay() returns.
        mContext = context.getApplicationContext();
        mDescription = description;
        mBuyGoodsBean = buyGoodsBean;
        mAttach = attach;
    }

    public void pay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PayReq req = createOrder();
                // A null request means the order failed and the cause is already logged.
                if (req == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The SDK is set up with the app id the server returned.
                        IWXAPI api = WXAPIFactory.createWXAPI(mContext, req.appId);
                        api.registerApp(req.appId);
                        if (!api.sendReq(req)) {
                            Log.e(TAG, "WeChat pay request not sent");
                        }
                    }
                });
            }
        }).start();
    }

    private PayReq createOrder() {
        try {
            JSONObject order = new JSONObject();
            order.put("appId", "minni");
            order.put("userId", MemberShipManager.getInstance().getUserId());
            order.put("goodsKey", mBuyGoodsBean.getGoodsKey());
            order.put("goodsNum", mBuyGoodsBean.getGoodsNum());
            order.put("totalFee", mBuyGoodsBean.getGoodsPrice());
            order.put("body", mDescription);
            order.put("attach", mAttach);
            order.put("tradeType", "APP");

            HttpUtil httpUtil = new HttpUtil();
            // Any nonzero result from httpPost is treated as a failed request; the reply is parsed
            // only on 0.
            if (httpUtil.httpPost(DataManager.getInstance().getWechatURL(), order.toString(), "application/json", 30, null) != 0) {
                Log.e(TAG, "WeChat pay order failed: " + httpUtil.getE());
                return null;
            }
            JSONObject response = new JSONObject(httpUtil.getResponseStr());
            JSONObject data = response.optJSONObject("data");
            // The server must answer with success 1 and a data object, otherwise its errorCode is
            // logged.
            if (response.optInt("success") != 1 || data == null) {
                Log.e(TAG, "WeChat pay order refused: " + response.optString("errorCode"));
                return null;
            }
            PayReq req = new PayReq();
            // getString throws on a missing field, which the catch turns into a null request, so a
            // PayReq is built only with all seven fields present.
            req.appId = data.getString("appid");
            req.partnerId = data.getString("partnerid");
            req.prepayId = data.getString("prepayid");
            req.nonceStr = data.getString("noncestr");
            req.timeStamp = data.getString("timestamp");
            req.packageValue = data.getString("package");
            req.sign = data.getString("sign");
            // The attach value also travels with the request as extData.
            req.extData = mAttach;
            return req;
        } catch (Exception e) {
            Log.e(TAG, "WeChat pay order failed: " + e);
            return null;
        }
    }
}
