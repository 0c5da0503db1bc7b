/*
 * Supplies the app-specific parts that BaseUpgradeService asks for: the config, upgrade and i18n
 * URLs read from Preferences, the request body, the device language and its suffix, and the dialog
 * class. When the base class calls showDialog, localized button, title and message strings are
 * gathered and UpgradeDialog is launched. The service then stops itself.
 */
package com.minetia.minni.service;

import android.content.Intent;
import android.text.TextUtils;

import com.minetia.core.upgrade.BaseUpgradeService;
import com.minetia.core.util.LanguagePreferences;
import com.minetia.core.util.PreferencesWrapper;
import com.minetia.core.util.VersionUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.utils.Preferences;

import java.util.Locale;

public class UpgradeAppService extends BaseUpgradeService {

	@Override
	protected String getAppConfigURL() {
		return Preferences.getInstacne().getAppConfigURL();
	}

	@Override
	protected String getUpgradeURL() {
		return Preferences.getInstacne().getUpgradeURL();
	}

	@Override
	protected String getI18NURL() {
		return Preferences.getInstacne().getI18NURL();
	};

	@Override
	public String getUpgradeData()
	{
		// The device id is generated only when none is stored, and it is saved at once, so later
		// requests reuse the same id.
		PreferencesWrapper preferences = PreferencesWrapper.getInstanse(getApplicationContext());
		lastNofitificationId = preferences.getPreferenceIntValue("upgrade_lastId");
		versionName = VersionUtil.getVersionName(getApplicationContext());		
		deviceId = preferences.getPreferenceStringValue("deviceId");
		if(TextUtils.isEmpty(deviceId)){
			deviceId = getDeviceId(this);
			preferences.setPreferenceStringValue("deviceId", deviceId);
		}
		// appId is "minnicn" when the application reports the China version and "minni" otherwise.
		// The language comes from the inherited DEVICE_LANG field, not from a direct call to
		// getDeviceLang.
		return String.format("{info: {appId:\"%s\",appVersion:\"%s\",deviceType:\"android\",deviceId:\"%s\",deviceLang:\"%s\",note:null,lastNofitificationId:%d }}"
				, ((BaseApplication)getApplication()).isChinaVersion()?"minnicn":"minni", versionName, deviceId, DEVICE_LANG, lastNofitificationId);
	}

	@Override
	protected String getDeviceLang() {

		// The simplified-Chinese test runs first, so plain Chinese with no country and any CN
		// locale give zh_CN. Hant script, TW or HK give zh_TW; for example zh_HK gives zh_TW.
		// Every other locale, such as fr_FR, gives en_US.
		Locale locale = Locale.getDefault();

		if (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE) || locale.getCountry().equals("CN")
				|| locale.toString().contains("_#Hans")) {
			return "zh_CN";
		}

		if (locale.equals(Locale.TRADITIONAL_CHINESE) || locale.equals(Locale.TAIWAN)
				|| locale.toString().contains("_#Hant") || locale.getCountry().equals("TW")
				|| locale.getCountry().equals("HK")) {
			return "zh_TW";
		}

		return "en_US";
	}

	@Override
	protected String getLanguageFlag() {
		// getDeviceLang is recomputed for each test, and each of its three results maps to one
		// suffix.
		if (getDeviceLang().startsWith("zh_CN")) {
			return "_zh_CN";
		}
		else if (getDeviceLang().startsWith("zh_TW")) {
			return "_zh_TW";
		}
		else{
			return "_en";
		}

	}

	@Override
	public boolean isMustUpgrade() {
		// Returning false marks every upgrade this service offers as optional.
		return false;
	}

	@Override
	protected Class<?> getDialogClass()
	{
		return UpgradeDialog.class;
	}

	@Override
	protected long getUpdateStringLastTime() {
		return 1545274903139L;
	}

	@Override
	public void showDialog(int type, String message, String nexPackageName, String lastID, String upgradeData, String updateTime)
	{
		String btnOK="", btnCancel="", title="";
		// Both branches read the same button and title keys. Only the fallback message differs:
		// "pub_txt_newversioncontentandroid" for type 0 and "pub_txt_whatsnew" otherwise. A
		// non-empty message passed in is kept.
		if(type==0)
		{
			btnOK = LanguagePreferences.getInstanse(getApplicationContext()).getPreferenceStringValue("pub_btn_nor_updatenow");
			btnCancel = LanguagePreferences.getInstanse(getApplicationContext()).getPreferenceStringValue("pblc_btn_cancel");
			title = LanguagePreferences.getInstanse(getApplicationContext()).getPreferenceStringValue("pub_txt_newversiontitle");
			if(TextUtils.isEmpty(message))
			message = LanguagePreferences.getInstanse(getApplicationContext()).getPreferenceStringValue("pub_txt_newversioncontentandroid");
		}
		else
		{
			btnOK = LanguagePreferences.getInstanse(getApplicationContext()).getPreferenceStringValue("pub_btn_nor_updatenow");
			btnCancel = LanguagePreferences.getInstanse(getApplicationContext()).getPreferenceStringValue("pblc_btn_cancel");
			title = LanguagePreferences.getInstanse(getApplicationContext()).getPreferenceStringValue("pub_txt_newversiontitle");
			if(TextUtils.isEmpty(message))
			message = LanguagePreferences.getInstanse(getApplicationContext()).getPreferenceStringValue("pub_txt_whatsnew");
		}

		Intent intent = new Intent(this, getDialogClass());
		// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, because a
		// service has no task of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("type", type);
		intent.putExtra("message", message);
		intent.putExtra("newPackageName", nexPackageName);
		intent.putExtra("btnOK", btnOK);
		intent.putExtra("btnCancel", btnCancel);
		intent.putExtra("title", title);

		startActivity(intent);
		// Stopping after the dialog starts ends the service's work once it has handed off to the
		// dialog.
		stopSelf();
	}

	@Override
	protected String getAppId() {
		return "minni";
	}
}
