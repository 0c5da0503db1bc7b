/*
 * Holds server endpoints, the price table, push-type codes and message markers. Its helpers
 * recognise gift and GIF message formats and prefix localized text with a symbol.
 */
package com.minetia.minni.utils;

import android.text.TextUtils;

public class Constants {

    public static final String PRODUCT_SEND_MSG_URL = "http://api.minni.example:9090/chat/sendMsg.do";
    public static final String PRODUCT_GET_MSG_URL = "http://api.minni.example:9090/chat/getMsg.do";
    public static final String PRODUCT_PUBLIC_NO_URL = "http://api.minni.example:9090/chat/publicNo.do";
    public static final String PRODUCT_PROXY_IMAGE_URL = "http://api.minni.example:9090/proxy/image";
    public static final String ALIPAY_CALL_BACK_URL = "http://api.minni.example:9090/alipay/notify";

    public static final String YUNPIAN_SEND_SMS = "http://sms.minni.example:9090/v2/sms/single_send.json";
    public static final String YUNPIAN_API_KEY = "YOUR_YUNPIAN_API_KEY";

    // 第三方账号还没有注册
    public static final String ERROR_CODE_NEED_REGISTER = "GB0101150";

    // 会员价格(美元): 1个月, 6个月, 12个月
    public static final String[][] GOODS_PRICE = {{"9.99", "35.99", "59.99"}};

    private static final String GIFT_MSG_START = "#MINNI-GIFT*{";
    private static final String GIFT_MSG_END = "}*GIFT-MINNI#";
    private static final String GIF_MSG_START = "gif_";
    private static final String GIF_MSG_MARK = "_gif#";

    /**
     * These are Unicode code points indexed by getEmoText's idx. Several lie above U+FFFF, so they
     * must be turned into characters with Character.toChars rather than cast to char.
     */
    private static final int[] EMO_CODES = {0x1F60A, 0x1F44D, 0x2728, 0x1F31F, 0x1F648, 0x1F512, 0x1F381, 0x1F3C6,
            0x1F382, 0x1F680, 0x1F4CB, 0x1F4F7, 0x1F4DD, 0x1F933, 0x1F4F8, 0x26A0};

    /**
     * Each constant carries the integer code used for it in push messages, from 1 to 14.
     */
    public enum PushType {
        TYPE_SYSTEM_MESSAGE(1),
        TYPE_OPEN_A_WEBSITE(2),
        TYPE_OPEN_APP_STORE(3),
        TYPE_OPEN_HOMEPAGE(4),
        TYPE_PUBLIC_NO_MESSAGE(5),
        TYPE_RECEIVE_FRIEND_MESSAGE(6),
        TYPE_RECEIVE_GIFT(7),
        TYPE_FRIEND_IS_TYPING(8),
        TYPE_YOUR_PAIR_OTHER_SUCCESS(9),
        TYPE_OTHER_PAIR_YOU_SUCCESSFUL(10),
        TYPE_FACEBOOK_FRIEND_REQUEST_ADD_YOU(11),
        TYPE_FACEBOOK_FRIEND_AGREE_YOUR_REQUEST(12),
        TYPE_CONTACT_REQUEST_ADD_YOU(13),
        TYPE_CONTACT_AGREE_YOUR_REQUEST(14);

        private final int mValue;

        PushType(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /**
         * This is a linear search over all constants. Unknown codes such as 0 or 15 return null,
         * so callers must check for it. It takes an int, unlike the generated valueOf(String).
         */
        public static PushType valueOf(int value) {
            for (PushType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum PHONE_FRAGMENT_UI_POSITION {
        PHONE_FRAGMENT_UI_ALONE_POSITION,
        PHONE_FRAGMENT_UI_ALONE_POSITION_TWO,
        PHONE_FRAGMENT_UI_ALONE_POSITION_THREE
    }

    /**
     * Empty or null text, or an idx outside 0..15, returns the looked-up text unchanged. Otherwise
     * the text gets the code point at idx and a space in front of it.
     */
    public static String getEmoText(String key, int idx) {
        String text = Utils.getTextFromKey(key);
        if (TextUtils.isEmpty(text) || idx < 0 || idx >= EMO_CODES.length) {
            return text;
        }
        return new String(Character.toChars(EMO_CODES[idx])) + " " + text;
    }

    /**
     * Each marker is 13 characters, so at least 26 are needed. This keeps the two markers from
     * overlapping, and "#MINNI-GIFT*{}*GIFT-MINNI#" with an empty body still passes.
     */
    public static boolean isGiftMsg(String text) {
        return text != null
                && text.length() >= GIFT_MSG_START.length() + GIFT_MSG_END.length()
                && text.startsWith(GIFT_MSG_START)
                && text.endsWith(GIFT_MSG_END);
    }

    /**
     * The id must look like gif_<int>_<int>_gif# followed by anything. For example,
     * "gif_120_80_gif#x" yields "120_80" between the markers and returns true, while
     * "gif_120_gif#x" yields a single part and returns false.
     */
    public static boolean isGifMsg(String msgId) {
        if (msgId == null || !msgId.startsWith(GIF_MSG_START)) {
            return false;
        }
        int mark = msgId.indexOf(GIF_MSG_MARK);
        if (mark < 0) {
            return false;
        }
        String[] size = msgId.substring(GIF_MSG_START.length(), mark).split("_");
        if (size.length != 2) {
            return false;
        }
        try {
            // The parsed values are discarded; only their validity as ints matters, and signed
            // values like -5 also pass.
            Integer.parseInt(size[0]);
            Integer.parseInt(size[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
