/*
 * Builds and signs the parameter string for an Alipay app payment order. buildOrderParamMap
 * gathers the fixed protocol fields and a JSON biz_content. buildOrderParam turns that map into a
 * key-sorted, URL-encoded query string. getSign signs the same sorted pairs, unencoded, with an
 * RSA private key and returns a ready "sign=..." pair. Both outputs must come from one map
 * instance, since the signed text is exactly the sorted pairs that buildOrderParam emits before
 * encoding.
 */
package com.alipay.wapper;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrderInfoUtil2_0 {

	public static Map<String, String> buildOrderParamMap(String appId, String price, String sellerId, String subject, String body, String passbackParams, String notifyUrl, String outTradeNo, boolean rsa2) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_id", appId);
		params.put("method", "alipay.trade.app.pay");
		params.put("charset", "utf-8");
		params.put("sign_type", rsa2 ? "RSA2" : "RSA");
		// The timestamp comes from the device clock and default locale at build time, so
		// rebuilding the map gives a new timestamp; sign and send the same instance.
		params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		params.put("version", "1.0");
		// An empty or null notify URL leaves the key out entirely, so it appears in neither the
		// query nor the signed text.
		if (!TextUtils.isEmpty(notifyUrl)) {
			params.put("notify_url", notifyUrl);
		}

		JSONObject bizContent = new JSONObject();
		try {
			// org.json drops a key whose value is null, so a null subject, body or price is simply
			// absent from biz_content.
			bizContent.put("timeout_express", "30m");
			bizContent.put("product_code", "QUICK_MSECURITY_PAY");
			bizContent.put("total_amount", price);
			bizContent.put("subject", subject);
			bizContent.put("body", body);
			bizContent.put("out_trade_no", outTradeNo);
			if (!TextUtils.isEmpty(sellerId)) {
				bizContent.put("seller_id", sellerId);
			}
			if (!TextUtils.isEmpty(passbackParams)) {
				// Passback params are URL-encoded here inside the JSON, then encoded a second time
				// when buildOrderParam encodes the whole biz_content value.
				bizContent.put("passback_params", encode(passbackParams));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("biz_content", bizContent.toString());
		return params;
	}

	public static String buildOrderParam(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (String key : sortedKeys(map)) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Only values are encoded, and null becomes an empty string; for example "a b" is sent
			// as "a+b".
			sb.append(key).append("=").append(encode(map.get(key)));
		}
		return sb.toString();
	}

	public static String getSign(Map<String, String> map, String privateKey, boolean rsa2) {
		StringBuilder content = new StringBuilder();
		for (String key : sortedKeys(map)) {
			if (content.length() > 0) {
				content.append("&");
			}
			// Values are signed raw, not URL-encoded, which is the form the signature has to
			// cover.
			content.append(key).append("=").append(map.get(key));
		}
		String sign = "";
		try {
			// The key must be base64 PKCS#8. Any failure, such as a bad key, is logged and leaves
			// sign empty, so the result is a bare "sign=".
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			// rsa2 must match the flag passed to buildOrderParamMap, because sign_type in the map
			// names the algorithm used here.
			Signature signature = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.toString().getBytes("UTF-8"));
			sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "sign=" + encode(sign);
	}

	/**
	 * Natural String order compares UTF-16 code units, so "app_id" comes before "biz_content",
	 * which comes before "charset".
	 */
	private static List<String> sortedKeys(Map<String, String> map) {
		List<String> keys = new ArrayList<String>(map.keySet());
		Collections.sort(keys);
		return keys;
	}

	/**
	 * Null is treated as an empty string; UTF-8 is a standard charset, so the catch branch is not
	 * expected to run.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
