/*
 * Stores and looks up localized strings. The chosen language code and a key suffix live in default
 * preferences, and the strings themselves live in a preferences file named after the language.
 * language and languageFlag are static, so all instances and static helpers share them, and
 * getDefaulLanguage, setLanguage and the constructor all overwrite them. getInstanse caches one
 * instance and rebuilds it when the file name changes. A string lookup falls back from preferences
 * to a registered XML resource and then to an app string resource.
 */
package com.minetia.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.minetia.core.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class LanguagePreferences extends PreferencesWrapper{

	/**
	 * Holds the last language code read or set, and stays null until one of those methods runs.
	 */
	private static String language;
	
	/**
	 * Suffix appended to keys in getPreferenceStringValue; "_en" is used instead while this is
	 * null.
	 */
	private static String languageFlag;

	public static final String INTENT_LANGUAGE_CHANGE = "intent_language_change";

	private static LanguagePreferences languagePreferencesWrapper = null;

	private static String instanceName;

	/**
	 * Cache of the key/value pairs that resovledLanguage parses from an XML resource.
	 */
	private Map<String, String> keyValue;

	/**
	 * Maps a language code to an XML resource id and is persisted under "languageinfo".
	 */
	private Map<String,Integer> languageResMap;

	private volatile ArrayList<Country> mAllCountries;

	private static String reg1 = "^[a-zA-Z_$][a-zA-Z0-9_]*";
	private static String reg2 = "[^a-zA-Z_0-9]";
	private static String reg3 = "[^a-zA-Z_$]";

	/**
	 * Reads the saved language from default preferences and, as a side effect, stores it in the
	 * static field that isLanguageChange and getPreferenceStringValue read.
	 */
	public static String getDefaulLanguage(Context context){
		language = new PreferencesWrapper(context).getPreferenceStringValue(LanguagePreferences.class.getSimpleName()+"language");
		return language;
	}
	
	/**
	 * Saves both values to default preferences and updates the shared static fields. A cached
	 * instance keeps its preferences file until getInstanse is called again.
	 */
	public static void setLanguage(Context context, String lan, String languageFlag){
		PreferencesWrapper tWrapper = new PreferencesWrapper(context);
		tWrapper.setPreferenceStringValue(LanguagePreferences.class.getSimpleName()+"language", lan);
		tWrapper.setPreferenceStringValue(LanguagePreferences.class.getSimpleName()+"languageFlag", languageFlag);
		LanguagePreferences.language = lan;
		LanguagePreferences.languageFlag = languageFlag;
	}
	
	public LanguagePreferences(Context context){
		this(context,null);
	}
	
	/**
	 * Reads languageFlag first so this instance's lookups use the saved suffix. It then swaps the
	 * default preferences for a private file named preferencesName, or named after the saved
	 * language when the name is empty.
	 */
	private LanguagePreferences(Context context,String preferencesName) {
		super(context);
		languageFlag = new PreferencesWrapper(context).getPreferenceStringValue(LanguagePreferences.class.getSimpleName()+"languageFlag");
		if(TextUtils.isEmpty(preferencesName)){
			preferencesName = getDefaulLanguage(context);
		}
		setPrefs(mContext.getSharedPreferences(preferencesName, android.content.Context.MODE_PRIVATE));
	}

	/**
	 * Builds a new instance when the requested name differs from the name of the cached instance.
	 * preferencesName must not be null once an instance exists.
	 */
	public static LanguagePreferences getInstanse(Context context,String preferencesName){
		if(languagePreferencesWrapper == null){
			languagePreferencesWrapper = new LanguagePreferences(context,preferencesName);
			instanceName = preferencesName;
		}else if(!preferencesName.equals(instanceName)){
			languagePreferencesWrapper = new LanguagePreferences(context, preferencesName);
			instanceName = preferencesName;
		}
		return languagePreferencesWrapper;
	}

	/**
	 * Rereads the saved language on each call, so after setLanguage stores a different code the
	 * next call returns a new instance backed by that language's file.
	 */
	public static LanguagePreferences getInstanse(Context context){
		String preferencesName = getDefaulLanguage(context);
		if(languagePreferencesWrapper == null){
			languagePreferencesWrapper = new LanguagePreferences(context,preferencesName);
			instanceName = preferencesName;
		}else if(!preferencesName.equals(instanceName)){
			languagePreferencesWrapper = new LanguagePreferences(context, preferencesName);
			instanceName = preferencesName;
		}
		return languagePreferencesWrapper;
	}

	/**
	 * Only the last registered pair is persisted, because each call overwrites "languageinfo" in
	 * the shared default preferences. The in-memory map keeps every pair for this instance.
	 */
	public void addLanguageResInfo(String locationString, Integer resId){
		if(languageResMap == null){
			languageResMap = new HashMap<String, Integer>();
		}
		languageResMap.put(locationString, resId);
		PreferencesWrapper.getInstanse(getContext()).setPreferenceStringValue("languageinfo",locationString+"#"+resId);
	}

	public boolean isLanguageChange(){
		String currentLanguage = getLocaleLanguage(getContext());
		return isLanguageChange(currentLanguage);
	}

	/**
	 * Returns true when no language is known yet or when it differs from the given code, for
	 * example a saved "en" against the locale "zh".
	 */
	public boolean isLanguageChange(String currentLanguage){
		return language == null || !language.equals(currentLanguage); 
	}
	
	public static void sendLanguageChange(Context context){
		Intent intent = new Intent(INTENT_LANGUAGE_CHANGE);
		context.sendBroadcast(intent);
	}

	public String getLocaleLanguage(Context context){
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * On first use, restores the single pair saved as "location#resId", so "fr#42" becomes fr →
	 * 42.
	 */
	protected Map<String, Integer> getLanguageResMap(){
		if(languageResMap == null){
			languageResMap = new HashMap<String, Integer>();
			String info = PreferencesWrapper.getInstanse(getContext()).getPreferenceStringValue("languageinfo");
			if(info!=null){
				String[] ss = info.split("#");
				languageResMap.put(ss[0], Integer.valueOf(ss[1]));
			}
		}
		return languageResMap;
	}

	@Override
	public String getPreferenceStringValue(String key) {
		String value = null;
		if(languageFlag != null){
			value = super.getPreferenceStringValue(key+languageFlag);
		}else{
			value = super.getPreferenceStringValue(key+"_en");
		}
		if(value == null){
			value = super.getPreferenceStringValue(key);
		}
		if(value == null){
			Map<String, Integer> languageResMap = getLanguageResMap();
			if(languageResMap.containsKey(language)){
				value = resovledLanguage(languageResMap.get(language),key);
			}
			if(value == null){
				try {
					// getIdentifier returns 0 when no string resource has this name, and the check
					// below skips that case.
					int resID = mContext.getResources().getIdentifier(key, "string", defPackage);
					if(resID > 0){
						value = mContext.getResources().getString(resID);
					}
				} catch (Exception e) {
					value = "";
				}
			}
		}

		if(value == null){
			value = "";
		}

		return value;
	}
	
	/**
	 * Parses the resource only while keyValue is empty, so the file is read once per instance and
	 * later lookups use the map. A key that is not in the map returns null.
	 */
	public String resovledLanguage(int languageResID, String key) {
		if(keyValue == null){
			keyValue = new HashMap<String, String>();
		}
		if(keyValue.isEmpty()){
			XmlResourceParser xp = mContext.getResources().getXml(languageResID);
			try {
				while (xp.getEventType() != XmlResourceParser.END_DOCUMENT) {
					if (xp.getEventType() == XmlResourceParser.START_TAG) {
						String value = "";
						if (xp.getName().equals("string")) {
							// The first attribute of each string tag is taken as the key, whatever
							// that attribute is named.
							String attrName = xp.getAttributeName(0);
							String attrKey = xp.getAttributeValue(null, attrName);
							// nextText leaves the parser on the end tag, so the following next()
							// continues after this element.
							value = xp.nextText();
							// Backslash escapes are dropped, so \' becomes '.
							if(value.contains("\\")){
								value = value.replace("\\", "");
							}
							keyValue.put(attrKey, value);
						}
					}
					xp.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				xp.close();
			}
		}
		return keyValue.get(key);
	}

	/**
	 * Returns a string that already matches the identifier pattern unchanged. Otherwise it turns
	 * non-word interior characters into spaces, drops leading characters that cannot start an
	 * identifier, then removes the spaces. For example, "2nd-item" becomes "2nd item", then "nd
	 * item", then "nditem".
	 */
	public static String checkKey(String keyValue){
		String currentValue = keyValue;
		Pattern p1 = Pattern.compile(reg1);
		Pattern p2 = Pattern.compile(reg2);
		Pattern p3 = Pattern.compile(reg3);
		if(!p1.matcher(currentValue).matches()){
			String temp = "";
			for(int i =1;i<currentValue.length()-1;i++){
				temp = currentValue.substring(i, i+1);
				if(p2.matcher(temp).matches()){
					currentValue=currentValue.replace(temp, " ");
				}
			}
			while(currentValue.length() > 0 && p3.matcher(currentValue.substring(0, 1)).matches()){
				currentValue = currentValue.substring(1,currentValue.length());
			}
			if(currentValue.contains(" ")){
				currentValue=currentValue.replace(" ", "");
			}
			return currentValue;
		}
		return keyValue;
	}

	/**
	 * Maps %@ to %s, and when quot is set it also escapes newlines and single quotes. If a %s or
	 * %d appears and the string holds more than one %, every % is numbered in order. For example,
	 * "%@ has %d items" becomes "%s has %d items" and then "%1$s has %2$d items".
	 */
	public static String checkValue(String value,boolean quot){
		String currentValue = value;
		if(currentValue.contains("%@")){
			currentValue = currentValue.replace("%@", "%s");
		}
		if(quot && currentValue.contains("\n")){
			currentValue = currentValue.replace("\n", "\\n");
		}
		Pattern p = Pattern.compile(".*[%][sd].*", Pattern.DOTALL);
		if(p.matcher(currentValue).matches()){
			int num = 0;
			for(int i = 0; i < currentValue.length(); i++){
				String tmp = currentValue.substring(i, i+1);
				if(tmp.equals("%")){
					num = num + 1;
				}
			}
			if(num > 1){
				currentValue = currentValue.replace("%", "#");
				for(int i = 1; i <= num; i++){
					// The replacement "\\$" yields a literal $, because a bare $ would be read as
					// a group reference.
					currentValue = currentValue.replaceFirst("[#]", new StringBuilder().append("%").append(i).append("\\$").toString());
				}
			}
		}
		if(quot && currentValue.contains("'")){
			currentValue = currentValue.replace("'", "\\'");
		}
		return currentValue;
	}

	/**
	 * get all countries supply by android sdk
	 *         <p/>
	 *         you can group them by CountryNameFirstChar
	 */
	public ArrayList<Country> getAllCountries(Context context) {
		if (mAllCountries == null) {
			mAllCountries = new ArrayList<Country>();
		}
		if (mAllCountries.isEmpty()) {

			Locale[] locales = Locale.getAvailableLocales();
			ArrayList<String> countries = new ArrayList<String>();
			Map<String, String> iszoToCountry=new HashMap<String, String>();
			// Maps each ISO country code to its display name, skips locales with no country, and
			// keeps only the first locale seen for each display name.
			for (Locale locale : locales) {
				String country = locale.getDisplayCountry();
				if (country.length() > 0 && !countries.contains(country)) {
					countries.add(country);
					iszoToCountry.put(locale.getCountry().trim(),locale.getDisplayCountry());
				}
			}
			countries.clear();
			// Each entry is read as "phone code,ISO code", and entries whose ISO code matches no
			// locale are dropped.
			String[] pieces = context.getResources().getStringArray(R.array.CountryCodes);
			for (String i : pieces) {
				String[] j = i.split(",");
				String countryIso=j[1].trim();
				if(iszoToCountry.containsKey(countryIso)) {
					Country country = new Country();
					country.phoneZip = j[0];
					country.countryZip = countryIso;
					country.countryName=iszoToCountry.get(countryIso);
					mAllCountries.add(country);
				}
			}
			iszoToCountry.clear();
			// Pinyin names and sorting run on a background thread after the list is returned.
			// Callers may briefly see it unsorted, with pinyingName and firstChar unset. The sort
			// works on a copy that then replaces the list, so a list a caller holds never changes.
			final ArrayList<Country> sorted = new ArrayList<Country>(mAllCountries);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					for (Country country : sorted) {
						country.pinyingName = BaseUtils.getPinYin(country.countryName);
						country.firstChar = String.valueOf(country.pinyingName.charAt(0));
					}
	
					Collections.sort(sorted, new Comparator<Country>() {
						@Override
						public int compare(Country country, Country anotherCountry) {
	
							return country.pinyingName.compareTo(anotherCountry.pinyingName);
						}
					});
					// mAllCountries is volatile, so other threads see the sorted list once this
					// write happens.
					mAllCountries = sorted;
				}
			});
			thread.start();
		}
		return mAllCountries;
	}
}
