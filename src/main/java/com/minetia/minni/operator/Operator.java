/*
 * Implements IOperator by turning a BuyGoodsBean into a payment request and by reverse geocoding
 * coordinates into a place name. buyGoods first builds a localized description and a
 * pipe-separated attach string from the goods type, count and key and the member's user id. It
 * then sends them through AliPayWapper when buyWay is 1, or through WeChatPayService otherwise. On
 * Alipay success it adds the purchase to the cached user, saves it through DataManager and
 * notifies the calling BaseActivity, while the WeChat path only stores the bean with setObject.
 * getCityByLatLng runs asynchronously and fills a TextView when the AMap result arrives.
 */
package com.minetia.minni.operator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.alipay.wapper.AliPayWapper;
import com.alipay.wapper.IPurchaseListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.BuyGoodsBean;
import com.minetia.minni.interfaces.IOperator;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Utils;
import com.minni.com.wxapi.WeChatPayService;

import java.util.HashMap;

public class Operator implements IOperator {
    @Override
    public void destoryBp() {

    }

    @Override
    public HashMap<String, Object> getGoogleGoodPrice(Context context, String sku, boolean addMethodFlag) {
        return null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * A null bean returns before anything is built; results reach the caller only through
     * callbacks, never as a return value.
     */
    @Override
    public void buyGoods(Context context, BuyGoodsBean buyGoodsBean) {
        if (buyGoodsBean == null) {
            return;
        }
        String description = "";
        String attach = "";
        // Membership by months: the singular month key is used only when goodsNum is 1. For en_US
        // the member name is appended after a space, and for other languages it is joined
        // directly; e.g. 3 months in en_US gives the plural month text for 3, a space and the
        // name, inside the purchased template.
        if (buyGoodsBean.getGoodsType() == 1) {
            description = String.format(Utils.getTextFromKey("trnsctn_txt_purchased"), String.format(Utils.getTextFromKey(buyGoodsBean.getGoodsNum() == 1 ? "bcmvip_txt_month" : "bcmvip_txt_months"), String.valueOf(buyGoodsBean.getGoodsNum()))+ (Utils.getLanguage().equals("en_US") ? " " + Utils.getTextFromKey("pad_member_name") : Utils.getTextFromKey("pad_member_name")));
            // Pipe-separated attach; with user id 42, key k and 3 months this gives
            // 1-3|minni|42|k|1|3|2|.
            attach = "1-3|minni|" + MemberShipManager.getInstance().getUserId() + "|" + buyGoodsBean.getGoodsKey() + "|1|" + buyGoodsBean.getGoodsNum() + "|2|";
        } else if (buyGoodsBean.getGoodsType() == 3) {
            description = String.format(Utils.getTextFromKey("trnsctn_txt_purchased"), String.format(Utils.getTextFromKey(buyGoodsBean.getGoodsNum() == 1 ? "bcmvip_txt_month" : "bcmvip_txt_months"), String.valueOf(buyGoodsBean.getGoodsNum()))+ (Utils.getLanguage().equals("en_US") ? " " + Utils.getTextFromKey("mll_member_name") : Utils.getTextFromKey("mll_member_name")));
            attach = "1-3|minni|" + MemberShipManager.getInstance().getUserId() + "|" + buyGoodsBean.getGoodsKey() + "|1|" + buyGoodsBean.getGoodsNum() + "|2|";
        } else if(buyGoodsBean.getGoodsType() == 2) {
            description = String.format(Utils.getTextFromKey("trnsctn_txt_purchased"), String.valueOf(buyGoodsBean.getGoodsNum())+(Utils.getLanguage().equals("en_US") ? " " + Utils.getTextFromKey("minni_boost_name") : Utils.getTextFromKey("minni_boost_name")));
            attach = "1-1|minni|" + MemberShipManager.getInstance().getUserId() + "|" + buyGoodsBean.getGoodsKey() + "|" + buyGoodsBean.getGoodsNum() + "|";
        } else if(buyGoodsBean.getGoodsType() == 4) {
            description = String.format(Utils.getTextFromKey("trnsctn_txt_purchased"), String.valueOf(buyGoodsBean.getGoodsNum())+(Utils.getLanguage().equals("en_US") ? " " + Utils.getTextFromKey("minni_coins_name") : Utils.getTextFromKey("minni_coins_name")));
            attach = "1-1|minni|" + MemberShipManager.getInstance().getUserId() + "|" + buyGoodsBean.getGoodsKey() + "|" + buyGoodsBean.getGoodsNum() + "|";
        } else if (buyGoodsBean.getGoodsType() == 5) {
            description = Utils.getTextFromKey("pblc_txt_purchasezodiacbirth");
            attach = "1-1|minni|" + MemberShipManager.getInstance().getUserId() + "|" + buyGoodsBean.getGoodsKey() + "|" + buyGoodsBean.getGoodsNum() + "|";
        } else {
            description = Utils.getTextFromKey("pblc_txt_purchasezodiacbirth2019");
            attach = "1-1|minni|" + MemberShipManager.getInstance().getUserId() + "|" + buyGoodsBean.getGoodsKey() + "|" + buyGoodsBean.getGoodsNum() + "|";
        }

        // buyWay 1 selects Alipay; any other value, including 0, goes to WeChat.
        if (buyGoodsBean.getBuyWay() == 1) {
            // The context is cast to Activity here, so a non-Activity context throws
            // ClassCastException.
            AliPayWapper pay = new AliPayWapper((Activity) context);
            pay.setAlipayInitInfo("ALIPAY_APP_ID_PLACEHOLDER", "ALIPAY_PARTNER_ID_PLACEHOLDER", null, "ALIPAY_PRIVATE_KEY_PLACEHOLDER", attach, Constants.ALIPAY_CALL_BACK_URL, null);
            pay.setProductInfo(description, description, buyGoodsBean.getGoodsPrice());
            pay.buy(new IPurchaseListener() {
                @Override
                public void onSuccess() {
                    // Mutates the cached current user in place. Counted goods are added to
                    // existing totals, e.g. owning 2 boosts and buying 5 leaves 7. Types 1, 3, 5
                    // and 6 set membership or source fields instead, and any other type changes
                    // nothing before the save.
                    BasicUser user = DataManager.getInstance().getBasicCurUser();
                    if (buyGoodsBean.getGoodsType() == 2) {
                        user.setMinniBoost(buyGoodsBean.getGoodsNum() + user.getMinniBoost());
                    } else if (buyGoodsBean.getGoodsType() == 4) {
                        user.setMinniCoin(buyGoodsBean.getGoodsNum() + user.getMinniCoin());
                    } else if (buyGoodsBean.getGoodsType() == 1) {
                        user.setMemberLevel(1);
                        user.reSetMemberSource("pad_membercn");
                    } else if (buyGoodsBean.getGoodsType() == 3) {
                        user.setMllMember(1);
                    } else if (buyGoodsBean.getGoodsType() == 5) {
                        user.reSetYunchengSource("yuncheng_2018");
                    } else if (buyGoodsBean.getGoodsType() == 6) {
                        user.reSetYunchengSource("yuncheng_2019");
                    }
                    // Saved with forceUpdate true, then the optional dialog is flagged for
                    // dismissal, and the context, cast to BaseActivity, is notified.
                    DataManager.getInstance().saveMyUserInfo(user,true);
                    if (buyGoodsBean.getDialogFragment() != null) {
                        buyGoodsBean.getDialogFragment().setNeedDismiss(true);
                    }
                    ((BaseActivity) context).onBuySuccessful();
                }

                @Override
                public void onFailed() {

                }
            });
        } else {
            // Starts the WeChat payment and keeps the bean via setObject; unlike the Alipay path,
            // no user fields change and no success callback is wired here.
            WeChatPayService weChatPayService = new WeChatPayService(context, description, buyGoodsBean, attach);
            weChatPayService.pay();
            DataManager.getInstance().setObject(buyGoodsBean);
        }

    }

    /**
     * 根据经纬度搜索城市
     * @param context
     * @param lat
     * @param lng
     */
    @Override
    public void getCityByLatLng(Context context, double lat, double lng, final TextView textView) {
        // The listener is attached before the asynchronous query is issued; only
        // onRegeocodeSearched does any work.
        GeocodeSearch geocoderSearch = new GeocodeSearch(context);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // Picks the most specific non-empty name: city, else province, else country. If
                // all three are empty, or the view, result or address is null, the TextView keeps
                // its previous text.
                if (textView != null && regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                    String country = regeocodeResult.getRegeocodeAddress().getCountry();
                    String province = regeocodeResult.getRegeocodeAddress().getProvince();
                    String city = regeocodeResult.getRegeocodeAddress().getCity();
                    if (!TextUtils.isEmpty(city)) {
                        textView.setText(city);
                    } else {
                        if (!TextUtils.isEmpty(province)) {
                            textView.setText(province);
                        } else if (!TextUtils.isEmpty(country)) {
                            textView.setText(country);
                        }
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
        LatLonPoint point = new LatLonPoint(lat, lng);
        // Searches within 500 metres of the point, with coordinates read in the AMap (autonavi)
        // system; LatLonPoint takes latitude first.
        RegeocodeQuery query = new RegeocodeQuery(point, 500, "autonavi");
        geocoderSearch.getFromLocationAsyn(query);
    }
}
