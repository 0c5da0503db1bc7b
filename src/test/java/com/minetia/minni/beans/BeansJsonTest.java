/*
 * Checks that Gson fills the app's bean classes from JSON shaped like server replies, and that a
 * few derived getters work on the parsed result. Each test parses a literal with the one shared
 * Gson and reads the fields back through the getters.
 */
package com.minetia.minni.beans;

import android.app.Application;

import com.minetia.core.http.BasicResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeansJsonTest {

    /**
     * No type adapters are registered on this Gson, so every mapping below must come from the bean
     * classes themselves.
     */
    private final Gson gson = new Gson();

    @Test
    public void orderListReplyFillsTheTransactionBeans() {
        // In this reply, transactions carry resources as an array while subscriptions carry a
        // single resources object. The assertions read index 0 of the first and the fields of the
        // second directly, so the two beans must declare those shapes differently.
        String json = "{\"success\":1,\"errorCode\":\"success\",\"timestamp\":5,\"data\":{\"pageNo\":1,\"totalPage\":2,"
                + "\"transactions\":[{\"tranNo\":\"T1\",\"currencyType\":\"CNY\",\"currencyValue\":6.0,\"createTime\":9,"
                + "\"resources\":[{\"resourceName\":\"minni_coins\",\"value\":100}]}],"
                + "\"subscriptions\":[{\"tranNo\":\"S1\",\"currencyType\":\"CNY\",\"currencyValue\":30.0,"
                + "\"resources\":{\"resourceName\":\"pad_member\",\"value\":1}}],"
                + "\"noMoneyTransactionDtos\":[{\"tradeNo\":\"N1\",\"tradeType\":12}]}}";
        // The anonymous TypeToken subclass keeps the generic argument, so data is built as a
        // TransactionResponse rather than left as a map.
        BasicResponse<TransactionResponse> response = gson.fromJson(json, new TypeToken<BasicResponse<TransactionResponse>>() {
        }.getType());
        TransactionResponse data = response.getData();
        assertEquals(1, data.getPageNo());
        assertEquals(2, data.getTotalPage());
        TransactionBean tb = data.getTransactions().get(0);
        assertEquals("T1", tb.getTranNo());
        assertEquals(9, tb.getCreateTime());
        assertEquals("minni_coins", tb.getResources().get(0).getResourceName());
        assertEquals(100, tb.getResources().get(0).getValue());
        SubscriptionBean sb = data.getSubscriptions().get(0);
        assertEquals("pad_member", sb.getResources().getResourceName());
        assertEquals(1, sb.getResources().getValue());
        // Joining type and value checks that 30.0 arrives as a floating-point value, since a whole
        // number like that prints as "30.0".
        assertEquals("CNY 30.0", sb.getCurrencyType() + " " + sb.getCurrencyValue());
        assertEquals(12, data.getNoMoneyTransactionDtos().get(0).getTradeType());
    }

    @Test
    public void giftHistoryReplyFillsRecordsAndCounts() {
        String json = "{\"giftRecords\":[{\"resourceName\":\"rose\",\"createTime\":77,"
                + "\"fromUserBean\":{\"userId\":3},\"toUserBean\":{\"userId\":4}}],\"giftNums\":{\"rose\":2}}";
        GiftHistoryBean bean = gson.fromJson(json, GiftHistoryBean.class);
        GiftHistoryBean.GiftRecord record = bean.getGiftRecords().get(0);
        assertEquals("rose", record.getResourceName());
        assertEquals(77, record.getCreateTime());
        assertEquals(3, record.getFromUserBean().getUserId());
        assertEquals(4, record.getToUserBean().getUserId());
        // Map values come back boxed, so the count is compared as an Integer object.
        assertEquals(Integer.valueOf(2), bean.getGiftNums().get("rose"));
    }

    @Test
    public void pictureSizeComesFromItsPixcel() {
        // pixcel is a JSON document held as a string inside the field, and width and height come
        // from parsing it: 600 and 400 here.
        Picture picture = gson.fromJson("{\"image\":\"a.jpg\",\"source\":-1,\"pixcel\":\"{\\\"width\\\":600,\\\"height\\\":400,\\\"scale\\\":\\\"\\\"}\"}", Picture.class);
        assertEquals(600, picture.getWidth());
        assertEquals(400, picture.getHeight());
        // An empty pixcel must give a width of 0 rather than an exception.
        picture.setPixcel("");
        assertEquals(0, picture.getWidth());
        // Here width and height inside pixcel are quoted strings, and the height must still come
        // out as the number 450.
        ArrayList<StarBean> stars = gson.fromJson("[{\"name\":\"A\",\"todayScore\":7.5,\"picture\":[{\"image\":\"s.jpg\",\"pixcel\":\"{\\\"width\\\":\\\"300\\\",\\\"height\\\":\\\"450\\\"}\"}]}]",
                new TypeToken<ArrayList<StarBean>>() {
                }.getType());
        assertEquals(450, stars.get(0).getPicture().get(0).getHeight());
        // A delta of 0 demands exactly 7.5, which a double represents without rounding.
        assertEquals(7.5, stars.get(0).getTodayScore(), 0);
    }

    @Test
    public void searchLocationsKeepTheirOwnIdsThroughStorage() {
        SearchLocationBean a = new SearchLocationBean();
        SearchLocationBean b = new SearchLocationBean();
        // Each new SearchLocationBean gets its own id at construction.
        assertNotEquals(a.getId(), b.getId());
        // The round trip through Gson must keep the stored id instead of assigning a fresh one.
        SearchLocationBean stored = gson.fromJson(gson.toJson(a), SearchLocationBean.class);
        assertTrue(stored.getId().equals(a.getId()));
    }
}
