/*
 * Abstraction over purchases, billing lifecycle hooks, price lookup and reverse geocoding.
 * Operator implements it, routing buyGoods to Alipay or WeChat and writing a place name into a
 * TextView from coordinates.
 */
package com.minetia.minni.interfaces;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.minetia.minni.beans.BuyGoodsBean;

import java.util.HashMap;

public interface IOperator {
    void buyGoods(Context context, BuyGoodsBean buyGoodsBean);
    void destoryBp();
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
    HashMap<String, Object> getGoogleGoodPrice(Context context, String sku,boolean addMethodFlag);
    void getCityByLatLng(Context context, double lat, double lng, final TextView textView);
}
