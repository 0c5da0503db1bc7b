/*
 * Decides when to ask the user for a rating, using an open counter, a first-seen time and a rated
 * flag kept in the shared PreferencesWrapper. isNeedRate counts one open on each unrated call.
 * hasRate stops all later prompts, and reSetRateData starts the count and the day clock over.
 */
package com.minetia.core.util;

import android.content.Context;
import android.util.Log;

public class RateUtil {
	public static final int RATE_NEED_OPENTIME = 30;
	public static final int RATE_NEED_DAY = 15;
	public static final String PREFKEY_RATE_OPENTIME = "prefkey_rate_opentime";
	public static final String PREFKEY_RATE_INSTALL_TIME = "prefkey_install_time";
	public static final String PREFKEY_RATE_HASRATE = "prefkey_rate_hasrate";
	
	public static int openTimeAddOne(Context context){
		PreferencesWrapper preferencesWrapper = PreferencesWrapper.getInstanse(context);
		int openTime = preferencesWrapper.getPreferenceIntValue(PREFKEY_RATE_OPENTIME);
		openTime = openTime + 1;
		preferencesWrapper.setPreferenceIntValue(PREFKEY_RATE_OPENTIME, openTime);
		return openTime;
	}
	
	public static void reSetRateData(Context context){
		PreferencesWrapper preferencesWrapper = PreferencesWrapper.getInstanse(context.getApplicationContext());
		preferencesWrapper.setPreferenceLongValue(PREFKEY_RATE_INSTALL_TIME, System.currentTimeMillis());
		preferencesWrapper.setPreferenceBooleanValue(PREFKEY_RATE_HASRATE,false);
		preferencesWrapper.setPreferenceIntValue(PREFKEY_RATE_OPENTIME, 0);
	}
	
	/**
	 * Returns true only when three things hold: the user has not rated, this call brings the count
	 * to at least 30, and at least 15 whole days have passed since the stored time.
	 */
	public static boolean isNeedRate(Context context){
		PreferencesWrapper preferencesWrapper = PreferencesWrapper.getInstanse(context.getApplicationContext());
		boolean hasRate = preferencesWrapper.getPreferenceBooleanValue(PREFKEY_RATE_HASRATE);
		if(hasRate){
			return false;
		}
		// The count grows on every unrated call, even when the day test later fails, so it keeps
		// rising past 30.
		int openTime = openTimeAddOne(context);
		Log.v(RateUtil.class.getSimpleName(), "openTime:" + openTime);
		if(openTime < RATE_NEED_OPENTIME){
			return false;
		}
		long installTime = preferencesWrapper.getPreferenceLongValue(PREFKEY_RATE_INSTALL_TIME);
		// With no stored time, the first call that reaches 30 opens saves the current time. The 15
		// days then count from that moment, and this call returns false.
		if(installTime <= 0){
			installTime = System.currentTimeMillis();
			preferencesWrapper.setPreferenceLongValue(PREFKEY_RATE_INSTALL_TIME,installTime);
		}
		long nowTime = System.currentTimeMillis();
		long disTime = nowTime - installTime;
		// Integer division turns milliseconds into whole days, so 14 days and 23 hours gives 14,
		// which is still below 15.
		disTime = disTime / 1000;
		disTime = disTime / 60;
		disTime = disTime / 60;
		disTime = disTime / 24;
		if(disTime < RATE_NEED_DAY){
			return false;
		}
		return true;
	}
	
	public static void hasRate(Context context){
		PreferencesWrapper preferencesWrapper = PreferencesWrapper.getInstanse(context.getApplicationContext());
		preferencesWrapper.setPreferenceBooleanValue(PREFKEY_RATE_HASRATE,true);
	}
}
