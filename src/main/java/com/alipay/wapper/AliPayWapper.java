/*
 * Wraps the Alipay SDK to build, sign and launch a payment, then reports the outcome to an
 * IPurchaseListener. Callers store product details with setProductInfo and credentials with one of
 * the setAlipayInitInfo overloads, then call buy. buy builds a parameter map with a fresh trade
 * number, signs it, and runs the blocking PayTask on a new thread. The result comes back as a
 * message to mHandler, which maps the status to onSuccess or onFailed. Partner, seller and keys
 * are static, so every instance shares the last values set.
 */
package com.alipay.wapper;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class AliPayWapper {
	private String TAG = "AliPayWapper";
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	
	private Activity mActivity = null; 
	private IPurchaseListener mPurchaselistener = null;
	
	/**
	 * Static, so calling setAlipayInitInfo on any instance changes the signing identity for all
	 * instances.
	 */
	public static String PARTNER = "";
    public static String SELLER = "";
    public static String RSA_PRIVATE = "";
    public static String RSA2_PRIVATE = "";
    private String mPassbackParams; //公用回传参数
    private String mStrCallBackUrl; //服务器端异步回调接口地址
    private String mStrOrderInfo;//订单信息
    
    private String mStrSubject; //商品标题,买家在商品详情页或者支付页面看到该商品的名称
    private String mStrBody; //商品描述
    private String mStrPrice; //支付价格，单位元（人民币），保留两位小数

	public AliPayWapper(Activity act) {
		mActivity = act;
	}
    
    /**
     * 设置商品信息
     * subject: 商品标题,买家在商品详情页或者支付页面看到该商品的名称
     * body: 商品描述
     * price: 支付价格，单位元（人民币），保留两位小数 如  6.00
     */
    public void setProductInfo(String subject, String body, String price) {
		mStrSubject = subject;
		mStrBody = body;
		mStrPrice = price;
    }
    
    /**
     * Stores the credentials and order settings that buy reads, so call this before buy.
     */
    public void setAlipayInitInfo(String partner, String seller, String key, String key2, String passbackParams, String callbackUrl, String orderInfo) {
    	PARTNER = partner;
    	SELLER = seller;
    	RSA_PRIVATE = key;
    	RSA2_PRIVATE = key2;
    	mPassbackParams = passbackParams;
    	mStrCallBackUrl = callbackUrl;
    	mStrOrderInfo = orderInfo;
    }
    
    /**
     * Leaves mPassbackParams as it was: null unless the seven-argument overload ran earlier.
     */
    public void setAlipayInitInfo(String partner, String seller, String key, String key2, String callbackUrl, String orderInfo) {
    	PARTNER = partner;
    	SELLER = seller;
    	RSA_PRIVATE = key;
    	RSA2_PRIVATE = key2;
    	mStrCallBackUrl = callbackUrl;
    	mStrOrderInfo = orderInfo;
    }
    
    /**
     * 发起支付
     */
    public void buy(IPurchaseListener listener) {
    	mPurchaselistener = listener;
    	// A non-empty RSA2 key selects RSA2 signing with that key; otherwise RSA_PRIVATE is used.
    	// RSA2_PRIVATE must not be null here or this line throws.
    	boolean rsa2 = (RSA2_PRIVATE.length() > 0);

        //得到商户自定义参数map
        Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(PARTNER, mStrPrice, SELLER, mStrSubject, mStrBody, mPassbackParams, mStrCallBackUrl, getOutTradeNo(), rsa2);
        //生成订单信息的字符串
        String orderParam = OrderInfoUtil2_0.buildOrderParam(params);

        String privateKey = rsa2 ? RSA2_PRIVATE : RSA_PRIVATE;
        String sign = OrderInfoUtil2_0.getSign(params, privateKey, rsa2);
        // The SDK expects the encoded parameters followed by the signature, joined with an
        // ampersand.
        final String orderInfo = orderParam + "&" + sign;

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                // payV2 blocks until the payment flow finishes, which is why it runs on its own
                // thread rather than the caller's.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Sending through mHandler moves the result back to the handler's thread, so
                // listener callbacks run there.
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
     
    }
    
    /**
     * Created during construction with no Looper argument, so it binds to the constructing
     * thread's Looper; build the wrapper on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    // Only "9000" counts as success; "8000" (still awaiting confirmation) and
                    // every other code are reported through onFailed.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                    	if(null!=mPurchaselistener){
                    		mPurchaselistener.onSuccess();
                    	}
                        Log.i(TAG, "支付成功");
                    } else {
                        // 判断resultStatus 为非9000则代表可能支付失败
                        // “8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Log.i(TAG, "支付结果确认中");
                            if(null!=mPurchaselistener){
                       		mPurchaselistener.onFailed();
                    	}
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Log.i(TAG, "支付失败");
                            if(null!=mPurchaselistener){
                       		mPurchaselistener.onFailed();
                    	}

                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    Log.i(TAG, "检查结果为(是否支持支付)：" + msg.obj);
                    mPurchaselistener.onFailed();
                    break;
                }
                default:
                    break;
            }
        };
    };

    /**
     * 获取支付宝 SDK 版本号。
     */
    public String getSDKVersion() {
        PayTask payTask = new PayTask(mActivity);
        String version = payTask.getVersion();
        return version;
    }
    
    /**
     * 生成交易号
     */
    public String getOutTradeNo() {
        // The trade number is ten time digits (month, day, hour, minute, second) plus a random
        // number zero-padded to five digits. A draw of 42 becomes "00042", giving fifteen
        // characters in all.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        String time = format.format(new Date());  
        int i = new Random().nextInt(100000);  
        // This also overwrites mStrOrderInfo, replacing any order info passed to
        // setAlipayInitInfo.
        mStrOrderInfo = time + String.format(Locale.US, "%05d", i); 
        
        return mStrOrderInfo;
    }
    
    
}
