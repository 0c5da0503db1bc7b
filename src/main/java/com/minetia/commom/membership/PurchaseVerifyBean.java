/*
 * Builds the request sent to the server after a Google Play purchase. Both constructors fill the
 * same fields: they mark the store as google_play, pick verifyMode from the sandbox flag, pack the
 * product id and purchase token into a JSON string, and turn each resource key into a ResourceBean
 * in recharges. They differ only in taking one key or a list of keys.
 */
package com.minetia.commom.membership;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 购买到资源后，联系服务器处理的BEAN
 */
 @SuppressWarnings("WeakerAccess")
public class PurchaseVerifyBean extends requestBaseBean_v2{

    public PurchaseVerifyBean(String appid, String party_token, String rmbkey, String price, String currencyCode, String roleid, String productId, String orderString, boolean isSanbox) {
        this.appid = appid;
        partyToken = party_token;
        currencyType = currencyCode;
        currencyValue = toDouble(price);

        storeType = PAYTYPE_GOOGLEPLAY;
        tradeOutNo  = null;
        verifyMode = isSanbox? 2:3;
        // Gson serializes the private fields, so the result looks like
        // {"productId":"p","purchaseToken":"t"}; under Gson's default settings a null field is
        // left out.
        storeOrderNumber = new Gson().toJson(new GooglePlayOrderData(productId, orderString));

        cardNo = roleid;





        // Arrays.asList gives a fixed-size list holding one resource, unlike the ArrayList built
        // by the other constructor.
        recharges = Arrays.asList(new LoginOwedInfoSuccessBean.ResourceBean(rmbkey));

    }
    public PurchaseVerifyBean(String appid, String party_token, List<String> rmbkeys, String price, String currencyCode, String roleid, String productId, String orderString, boolean isSanbox) {
        this.appid = appid;
        partyToken = party_token;
        currencyType = currencyCode;
        currencyValue = toDouble(price);

        storeType = PAYTYPE_GOOGLEPLAY;
        tradeOutNo  = null;
        verifyMode = isSanbox? 2:3;
        storeOrderNumber = new Gson().toJson(new GooglePlayOrderData(productId, orderString));

        cardNo = roleid;

        recharges = new ArrayList<LoginOwedInfoSuccessBean.ResourceBean>();
        // An empty key list leaves recharges empty rather than null.
        for(String rmbkey : rmbkeys){
            LoginOwedInfoSuccessBean.ResourceBean resourceBean = new LoginOwedInfoSuccessBean.ResourceBean(rmbkey);
            recharges.add(resourceBean);
        }
    }

	 private static final String ZengZe_Price = ("[^0-9.]");
	 private double toDouble(String price) {
		 double result;
		try {
			// Every character other than digits and dots is removed first, so "$1,299.00" becomes
			// "1299.00" and parses to 1299.0. A price with no digits, or with two dots, leaves a
			// string that parseDouble rejects, so 0 is returned.
			result = Double.parseDouble(price.replaceAll(ZengZe_Price, ""));
		} catch (NumberFormatException e) {
			//ignore
			result = 0;
		}
		return result;
	}
    ///////////////////////////////////////////////////////
    //商家平台的交易ID
    String tradeOutNo;
    //验证所需的订单参数
    String storeOrderNumber;
    //交易的钱,以及钱的单位
    String currencyType;
    double currencyValue;
    //交易类型
    String storeType;
    //验证方式
    int verifyMode;

    //进行操作的角色ID
    String cardNo;
    List<LoginOwedInfoSuccessBean.ResourceBean> recharges;



    ///////////////////////////////////////////////////////
    public static final String PAYTYPE_ALIPAY   = "alipay";  // 支付宝
    public static final String PAYTYPE_PAYPAL   = "paypal";  // paypal
    public static final String PAYTYPE_APPLESTORE   = "apple_store";  // apple_store
    public static final String PAYTYPE_FACEBOOKSTORE    = "facebook_store"; // facebook_store
    public static final String PAYTYPE_GOOGLEPLAY       = "google_play";


    private static class GooglePlayOrderData {
    	private String productId;
	    private String purchaseToken;
	
	    public GooglePlayOrderData(String productId, String orderData){
		    this.productId = productId;
		    this.purchaseToken = orderData;
	    }
	
	    @Override
	    public String toString() {
		    return productId + purchaseToken;
	    }
    }
}
