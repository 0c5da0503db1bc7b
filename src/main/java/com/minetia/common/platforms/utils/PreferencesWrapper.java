/*
 * Wraps the app's default SharedPreferences as a key-value store in which every value, whether
 * string, long, int or boolean, is saved as its string form and parsed back on read. The typed
 * getters all go through the one-argument string getter. A key that was never saved therefore
 * falls back to a string resource of the same name, and only when neither exists do they return 0,
 * 0L or false. Each setter writes at once with a blocking commit.
 */
package com.minetia.common.platforms.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesWrapper
{
	/**
	 * Shared instance made by getInstanse; it keeps the Context passed on the first call, and
	 * contexts passed later are ignored.
	 */
	private static PreferencesWrapper preferencesWrapper;
	private Context mContext;
	private SharedPreferences prefs;
	/**
	 * Package name used to look up fallback string resources.
	 */
	private String defPackage;
	
	public PreferencesWrapper(Context context)
	{
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		defPackage = context.getPackageName();
	}
	
	/**
	 * Creates the shared instance on the first call and returns it on every later one; the
	 * constructor is public too, so separate instances can still be made.
	 */
	public static PreferencesWrapper getInstanse(Context ctx)
	{
		if(preferencesWrapper == null)
		{	
			preferencesWrapper = new PreferencesWrapper(ctx);
		}
		return preferencesWrapper;
	}
	
	/**
	 * 单独保存某个key-value
	 * @param key
	 * @param value
	 */
	public void setPreferenceStringValue(String key, String value)
	{
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(key, value);
		// commit writes to disk before returning, so a read right after this sees the value.
		editor.commit();
	}
	
	/**
	 * 获得某个key-value
	 * @param key
	 * @return
	 */
	public String getPreferenceStringValue(String key)
	{
		String preValue = prefs.getString(key, null);
		// A missing key is looked up as a string resource with the same name; getIdentifier
		// returns 0 when there is none, so the result stays null.
		if(preValue == null) {
			int resourcesID = mContext.getResources().getIdentifier(key, "string", defPackage);
			if(resourcesID > 0)
				preValue = mContext.getString(resourcesID);
		}
		return preValue;
	}
	
	public String getPreferenceStringValue(String key, String def_value)
	{
		// Unlike the one-argument version, this skips the resource fallback and returns def_value
		// for a missing key.
		return prefs.getString(key, def_value);
	}
	
	/**
	 * 保存某个long-value值
	 * @param key
	 * @param value
	 */
	public void setPreferenceLongValue(String key, long value)
	{
		String valueString = String.valueOf(value);
    	setPreferenceStringValue(key, valueString);
		
	}
	
	/**
	 * 获得某个long-value值
	 * @param key
	 * @return
	 */
	public long getPreferenceLongValue(String key)
	{
		String preValue = getPreferenceStringValue(key);
		if(preValue == null)
			return 0L;
		// The stored text must be a decimal number, or Long.valueOf throws NumberFormatException;
		// the same holds for the int getter below.
		return Long.valueOf(preValue);
	}
	
	/**
	 * 保存某个int整型值
	 * @param key
	 * @param value
	 */
	public void setPreferenceIntValue(String key, int value) {
		String valueString = String.valueOf(value);
    	setPreferenceStringValue(key, valueString);
	}
	
	/**
	 * 获得某个保存的int整型值
	 * @param key
	 * @return
	 */
	public int getPreferenceIntValue(String key)
	{
		String preValue = getPreferenceStringValue(key);
		if(preValue == null)
			return 0;
		return Integer.valueOf(preValue);
	}
	
	/**
	 * 保存某个BOOL值
	 */
	public void setPreferenceBooleanValue(String key, boolean value)
	{
		String valueString = String.valueOf(value);
    	setPreferenceStringValue(key, valueString);
	}
	
	/**
	 * 获得某个保存的BOOL值
	 * @param key
	 * @return
	 */
	public boolean getPreferenceBooleanValue(String key)
	{
		String preValue = getPreferenceStringValue(key);
		if(preValue == null)
			return false;
		// Boolean.valueOf yields true only for "true" in any letter case, so any other stored text
		// reads as false.
		return Boolean.valueOf(preValue);
	}
	
	// 增长一个值
	public int getValueAddOne(String key)
	{
		// A missing key reads as 0, so the first call stores "1" and returns 1; a stored 5 becomes
		// 6.
		int value = getPreferenceIntValue(key);
		value += 1;
		setPreferenceIntValue(key, value);
		return value;
	}
	
}
