/*
 * Reads and writes values in SharedPreferences, storing every type as a string and parsing it back
 * on read. It uses the app's default preferences unless a subclass swaps the store with setPrefs.
 * getInstanse keeps one shared instance built from the first context it receives.
 */
package com.minetia.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesWrapper{

	/**
	 * The store that every getter and setter uses; setPrefs replaces it.
	 */
	private SharedPreferences prefs;
	protected Context mContext;
	/**
	 * Package name that subclasses use to look up resources by name.
	 */
	protected String defPackage = "";
	private static PreferencesWrapper preferencesWrapper = null;
	
	public PreferencesWrapper(Context context)
	{
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		defPackage = context.getPackageName();
	}
	
	protected void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}
	
	protected Context getContext(){
		return this.mContext;
	}
	
	public SharedPreferences getPrefs()
	{
		return prefs;
	}
	
	public String getDefPackage()
	{
		return defPackage;
	}
	
	/**
	 * Once the instance exists, later contexts are ignored.
	 */
	public static PreferencesWrapper getInstanse(Context context){
		if(preferencesWrapper == null){
			preferencesWrapper = new PreferencesWrapper(context);
		}
		return preferencesWrapper;
	}
	
	/**
	 * commit writes synchronously before it returns, so a read right after sees the new value.
	 */
	public void setPreferenceStringValue(String preference, String newValue)
	{
		SharedPreferences.Editor editPrefs = prefs.edit();
		editPrefs.putString(preference, newValue);
		editPrefs.commit();
	}
	
	public String getPreferenceStringValue(String key)
	{
		return prefs.getString(key, null);
	}
	
	public String getPreferenceStringValue(String key,String defaultValue)
	{
		return prefs.getString(key, defaultValue);
	}
	
	public void setPreferenceLongValue(String preference,long newValue)
	{
		setPreferenceStringValue(preference, String.valueOf(newValue));
	}
	
	public void setPreferenceFloatValue(String preference,float newValue)
	{
		setPreferenceStringValue(preference, String.valueOf(newValue));
	}
	
	public void setPreferenceDoubleValue(String preference,double newValue)
	{
		setPreferenceStringValue(preference, String.valueOf(newValue));
	}
	
	/**
	 * A missing key reads as 0, and a stored value that does not parse as a number throws
	 * NumberFormatException.
	 */
	public double getPreferenceDoubleValue(String preference)
	{
		String value = getPreferenceStringValue(preference);
		if(value == null)
			return 0;
		return Double.valueOf(value);
	}
	
	public float getPreferenceFloatValue(String preference)
	{
		String value = getPreferenceStringValue(preference);
		if(value == null)
			return 0;
		return Float.valueOf(value);
	}
	
	public long getPreferenceLongValue(String preference)
	{
		String value = getPreferenceStringValue(preference);
		if(value == null)
			return 0;
		return Long.valueOf(value);
	}
	
	public void setPreferenceIntValue(String preference,int newValue)
	{
		setPreferenceStringValue(preference, String.valueOf(newValue));
	}
	
	public int getPreferenceIntValue(String preference)
	{
		String value = getPreferenceStringValue(preference);
		if(value == null)
			return 0;
		return Integer.valueOf(value);
	}
	
	public void setPreferenceBooleanValue(String preference,boolean newValue)
	{
		setPreferenceStringValue(preference, String.valueOf(newValue));
	}
	
	/**
	 * A missing key reads as false, and so does any stored text other than "true" in any letter
	 * case.
	 */
	public boolean getPreferenceBooleanValue(String preference)
	{
		String value = getPreferenceStringValue(preference);
		if(value == null)
			return false;
		return Boolean.valueOf(value);
	}
	
	/**
	 * Reads, increments and saves in one call, so a missing key gives 1.
	 */
	public int getValueAddOne(String key){
		int value = getPreferenceIntValue(key);
		value = value+1;
		setPreferenceIntValue(key,value);
		return value;
	}

	public boolean isContainsKey(String key) {
		return prefs.contains(key);
	}

	/**
	 * Afterwards isContainsKey returns false and string reads return their default.
	 */
	public void removeKey(String key) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, "");
		editor.remove(key);
		editor.commit();
	}

}
