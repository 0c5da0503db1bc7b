/*
 * Collects the string constants the platform code compares replies against: result codes of the
 * form "GB" plus seven digits, four PLIST_ key names, a lowercase success marker, and two plain
 * keys for the no-internet and unsupported-device cases. Several names share one value, so a
 * matched value identifies only the code, not which name was meant.
 */
package com.minetia.common.platforms.errorkey;

public class PlatformErrorKeys {

    public static final String REGISTRATION_SUCCESS = "GB0103256";
	public static final String PLIST_TOKEN = "Token";
	public static final String PLIST_USERNAME = "Username";
	public static final String PLIST_EMAIL = "Email";
	public static final String PLIST_PASSWORD = "Password";

	/**
	 * String equality is case-sensitive, so only the exact lowercase "success" matches.
	 */
	public static final String SUCCESS = "success";
	public static final String CODE_SERVER_ERROR = "GB2401001";
	public static final String CODE_NO_PERMISSIONS = "GB2405104";
	public static final String CODE_TOKEN_INVALID = "GB2405101";
	public static final String CODE_TOKEN_FORMAT_ERROR = "GB0103264";
	public static final String CODE_FOLLOW_BUT_BLOCKED = "GB3305111";

	public static final String CODE_TOKEN_TIME_EXPIRATION = "GB0105110";
	public static final String CODE_USER_NOT_ACTIVATED = "GB0105102";
	public static final String CODE_APP_NOT_ADDED = "GB0105108";
	public static final String CODE_USER__NOT_EXIST = "GB0105101";
	public static final String CODE_ACCOUNT_BLOCKED = "GB3305113";
	/**
	 * Same value as USER_PASSWORD_IS_INCORRECT, so both cannot be case labels in one switch.
	 */
	public static final String CODE_EMAIL_NO_EXSIT = "GB0105104";
	public static final String CODE_EMAIL_NOT_ACTIVATED = "GB0105105";
	public static final String CODE_PASSWORD_NOT_MATCH = "GB0105155";
	public static final String CODE_TOKEN_SERVER_NOT_MATCH = "GB0105158";
	public static final String CODE_HAVE_NO_PASSWORD = "GB0105156";

	public static final String CODE_USER_PASSWORD_FORMAT_ERROR = "GB0103209";
	public static final String CODE_USER_NOT_FORMAT_ERROR = "GB0103201";
	public static final String CODE_PARAMETER_IS_INCORRECT = "GB2403201";
	public final static String CODE_USER_PASSWORD_NOT_MATCH = "GB0105113";
	/**
	 * Same value as CODE_PARTY_USER_ALREADY_RELATION below.
	 */
	public final static String CODE_THIRDPARTY_ALREADY_RELATION = "GB0103255";
	public final static String CODE_THIRDPARTY_ACCESSTOKEN_INVAID = "GB0103250";

	public final static String CODE_USER_EXIST = "GB0105120";
	public final static String CODE_PARTY_USER_ALREADY_RELATION = "GB0103255";
	public final static String CODE_PARTY_LOGIN = "GB0103254";

	public final static String CODE_EMAIL_FORMAT_ERROR = "GB0103203";
	public final static String CODE_MOBILE_FORMAT_ERROR = "GB0103204";
	public final static String CODE_GPS_OFFLINE = "GB3303212";

	public final static String CODE_TOKEN_FORMAT_ERROR_B = "GB3303201";

	public final static String CODE_USER_ALREADY_ACTIVATED = "GB0105109";

	/**
	 * Not in the GB code form, so it can never equal one of the server codes here.
	 */
	public static final String CONNECTTION_OFFLINE = "pub_err_nointernet";
	/**
	 * CONNECTTION_ERROR and CONNECTTION_EXCEPTION hold the same code.
	 */
	public static final String CONNECTTION_ERROR = "GB2411055";
	public static final String CONNECTTION_EXCEPTION = "GB2411055";
	public static final String CONNECTTION_TIMEOUT = "GB2411059";
	public static final String USER_PASSWORD_IS_INCORRECT = "GB0105104";

	public static final String USER_BE_BLOCKED_ERROR = "GB3305118";
	public static final String EMAIL__HAS_BEEN_USED = "GB0105121";
	/**
	 * Not final, so any code can reassign it, and it is not a compile-time constant, so it cannot
	 * be a switch case label.
	 */
	public static  String CODE_DEVICE_NOT_SUPPORT = "device_not_support";
}
