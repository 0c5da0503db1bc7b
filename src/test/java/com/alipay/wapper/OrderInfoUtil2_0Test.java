/*
 * Tests Alipay order building in OrderInfoUtil2_0 and result reading in PayResult. One sample
 * order with fixed values is checked for its fields. Its encoded query string must have ascending
 * keys with values that decode back to the map. Its signature must verify with the matching RSA
 * public key over the sorted, unencoded key=value string. An unusable key must give an empty sign,
 * and PayResult must read the cashier's map.
 */
package com.alipay.wapper;

import android.app.Application;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderInfoUtil2_0Test {

    private static final String PASSBACK = "1-1|minni|7|minni_coins|100|";

    /**
     * rsa2 picks the RSA2 or the plain RSA signature type; the fixed arguments land, among others,
     * in app_id, total_amount, seller_id, passback_params, notify_url and out_trade_no, as
     * asserted below.
     */
    private Map<String, String> order(boolean rsa2) {
        return OrderInfoUtil2_0.buildOrderParamMap("2021000000000001", "6.00", "2088000000000001", "100 coins", "100 coins",
                PASSBACK, "http://api.minni.example:9090/alipay/notify", "010112000012345", rsa2);
    }

    /**
     * Rebuilds the string that gets signed: keys ascending, values raw and not URL-encoded, pairs
     * joined by & with none in front.
     */
    private static String content(Map<String, String> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(sb.length() > 0 ? "&" : "").append(key).append("=").append(params.get(key));
        }
        return sb.toString();
    }

    @Test
    public void orderCarriesTheAppPayParameters() throws Exception {
        Map<String, String> params = order(true);
        assertEquals("2021000000000001", params.get("app_id"));
        assertEquals("alipay.trade.app.pay", params.get("method"));
        assertEquals("RSA2", params.get("sign_type"));
        assertEquals("1.0", params.get("version"));
        assertEquals("http://api.minni.example:9090/alipay/notify", params.get("notify_url"));
        JSONObject biz = new JSONObject(params.get("biz_content"));
        assertEquals("6.00", biz.getString("total_amount"));
        assertEquals("010112000012345", biz.getString("out_trade_no"));
        assertEquals("2088000000000001", biz.getString("seller_id"));
        // passback_params sits URL-encoded inside biz_content, so it is decoded before the
        // comparison.
        assertEquals(PASSBACK, URLDecoder.decode(biz.getString("passback_params"), "UTF-8"));

        Map<String, String> decoded = new HashMap<>();
        String previous = "";
        for (String pair : OrderInfoUtil2_0.buildOrderParam(params).split("&")) {
            String key = pair.substring(0, pair.indexOf('='));
            // A strict compareTo below zero proves the keys ascend and none repeats.
            assertTrue(previous.compareTo(key) < 0);
            previous = key;
            decoded.put(key, URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        // Decoding every value must give back the exact map, so encoding neither loses nor adds a
        // parameter.
        assertEquals(params, decoded);
    }

    @Test
    public void signIsVerifiableWithTheMerchantPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // getEncoded gives the private key in PKCS#8 form, passed on as Base64 with no line
        // breaks.
        String privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);

        // Both signature types are checked against the same key pair.
        for (boolean rsa2 : new boolean[]{true, false}) {
            Map<String, String> params = order(rsa2);
            String sign = OrderInfoUtil2_0.getSign(params, privateKey, rsa2);
            assertTrue(sign.startsWith("sign="));
            // The sign comes back as sign= plus URL-encoded Base64, so the five-character prefix
            // is cut and both layers undone to get the raw signature bytes.
            byte[] raw = Base64.decode(URLDecoder.decode(sign.substring(5), "UTF-8"), Base64.DEFAULT);

            // RSA2 must mean SHA-256 with RSA and the plain type SHA-1 with RSA.
            Signature verifier = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
            verifier.initVerify(keys.getPublic());
            verifier.update(content(params).getBytes("UTF-8"));
            assertTrue(verifier.verify(raw));
        }
    }

    @Test
    public void withoutAUsableKeyTheOrderIsUnsigned() {
        // A key that can't be parsed, or a null key, leaves the sign empty instead of throwing.
        assertEquals("sign=", OrderInfoUtil2_0.getSign(order(true), "ALIPAY_PRIVATE_KEY_PLACEHOLDER", true));
        assertEquals("sign=", OrderInfoUtil2_0.getSign(order(false), null, false));
    }

    @Test
    public void payResultReadsTheCashierAnswer() {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "6001");
        answer.put("result", "");
        answer.put("memo", "cancelled");
        PayResult result = new PayResult(answer);
        assertEquals("6001", result.getResultStatus());
        assertEquals("", result.getResult());
        // A null map is accepted and leaves the status null.
        assertNull(new PayResult(null).getResultStatus());
    }
}
