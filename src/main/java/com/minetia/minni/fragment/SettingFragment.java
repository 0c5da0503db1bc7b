/*
 * Settings screen that shows the cached current user's discovery, privacy and notification
 * preferences and saves edited values to the server. updateUIText fills every label from server
 * text keys and calls initSearchUserInfo, which loads the controls from DataManager's BasicUser.
 * onClick routes each registered row or button to navigation, a dialog, a share or mail intent, or
 * the save. On save, the search gender is read back from the displayed label, so the label keys
 * and the save mapping must stay in step. After the server accepts the values, they are copied
 * onto the cached user and persisted.
 */
package com.minetia.minni.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.minetia.core.util.VersionUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.activity.EmptyTwoActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.MyDialogFragment;
import com.minetia.minni.widget.RangeSeekBar;

public class SettingFragment extends BaseFragment {

	@Override
	public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
		return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_setting;
	}

	@Override
	protected void onViewCreated(View view) {
		// onClick below has a branch for each id in this list, so a new clickable row needs both
		// its id here and a branch there.
		setViewsOnClickListener(new int[]{R.id.rlBindAccount, R.id.tvLogout, R.id.rlShareMinni, R.id.rlAboutUs, R.id.btnRight, R.id.rlLocation, R.id.rlSex, R.id.btnMoreBoost, R.id.rlClearCache, R.id.rlMyOrder,
				R.id.rlPrivacyPolicy, R.id.rlTermsOfService, R.id.rlConnectUs, R.id.rlAboutMll});
		// btnRight acts as the save button (the btnRight branch in onClick), and no left button is
		// shown.
		setViewVisible(R.id.btnRight);
		setViewGone(R.id.btnLeft);
		view.findViewById(R.id.topLayout).setBackgroundColor(Color.WHITE);
	}

	/**
	 * Fills the controls from the cached BasicUser, treating a zero distance or age as unset and
	 * showing a default for it.
	 */
	private void initSearchUserInfo() {
		BasicUser user = DataManager.getInstance().getBasicCurUser();

		RangeSeekBar distanceBar = (RangeSeekBar) fv(R.id.distanceBar);
		distanceBar.setUnit(getTextFromKey("usrprfl_txt_kms"));
		// Distance is stored in meters and shown in km using integer division, so 25000 shows as
		// 25 and 25500 also shows as 25; a stored 0 shows 160.
		distanceBar.setSelectedMaxValue(user.getMaxDistance() == 0 ? 160 : (user.getMaxDistance() / 1000));

		String gender = user.getSearchGender();
		// An empty gender means both; a value other than "male" or "female" leaves the label text
		// as it was.
		if (TextUtils.isEmpty(gender)) {
			setTextByServerKey(R.id.tvSexValue, "pblc_txt_manandwoman");
		} else {
			if (gender.equals("male")) {
				setTextByServerKey(R.id.tvSexValue, "pblc_txt_man");
			} else if (gender.equals("female")) {
				setTextByServerKey(R.id.tvSexValue, "pblc_txt_woman");
			}
		}

		RangeSeekBar ageBar = (RangeSeekBar) fv(R.id.ageBar);
		// Unset ages fall back to 18 and 55, e.g. a minAge of 0 with a maxAge of 40 shows 18 to
		// 40.
		ageBar.setSelectedMinValue(user.getMinAge() == 0 ? 18 : user.getMinAge());
		ageBar.setSelectedMaxValue(user.getMaxAge() == 0 ? 55 : user.getMaxAge());
		ageBar.setMaxMinSpace(22);
		ageBar.setMaxLastText("+");

		((CheckBox) getView().findViewById(R.id.cbShowMe)).setChecked(user.isShowInSearch());
		((CheckBox) getView().findViewById(R.id.cbShowMeInFB)).setChecked(user.isShowInFbfriends());
		((CheckBox) getView().findViewById(R.id.cbNewPair)).setChecked(user.isPairNotification());
		((CheckBox) getView().findViewById(R.id.cbNewMessage)).setChecked(user.isMessageNotification());
		((CheckBox) getView().findViewById(R.id.cbNewGift)).setChecked(user.isGiftNotification());
		((CheckBox) getView().findViewById(R.id.cbShake)).setChecked(user.isShakeSwitch());
		((CheckBox) getView().findViewById(R.id.cbSound)).setChecked(user.isSoundSwitch());
		((CheckBox) getView().findViewById(R.id.cbTodayFortuneNotification)).setChecked(user.isTodayFortuneNotification());
		// The verified-only row is shown only when getMinniBlack() is above 0, and the save branch
		// reads its checkbox only under the same condition.
		if(user.getMinniBlack() > 0) {
			((CheckBox) getView().findViewById(R.id.cbSearchMinniblackUser)).setChecked(user.isSearchMinniBlackUser());
			fv(R.id.rlSearchMinniblackUser).setVisibility(View.VISIBLE);
		}else {
			fv(R.id.rlSearchMinniblackUser).setVisibility(View.GONE);
		}
		
		// Only the exact language code zh_CN gets the first image pair; every other language, not
		// just Traditional Chinese, gets the zh_tw images.
		if (Utils.getLanguage().equals("zh_CN")) {
			((ImageView) getView().findViewById(R.id.ivBg)).setImageResource(R.drawable.setting_mp_bg_zh);
			((ImageView) getView().findViewById(R.id.btnMoreBoost)).setImageResource(R.drawable.banner_buttom_zh);
		} else {
			((ImageView) getView().findViewById(R.id.ivBg)).setImageResource(R.drawable.setting_mp_bg_zh_tw);
			((ImageView) getView().findViewById(R.id.btnMoreBoost)).setImageResource(R.drawable.banner_buttom_zh_tw);
		}
	}

	/**
	 * Each call also runs initSearchUserInfo, so it resets every control from the cached user and
	 * discards any unsaved edits on screen.
	 */
	@Override
	public void updateUIText() {
		initSearchUserInfo();
		setTextByServerKey(R.id.tvTitle, "sttngs_ttl_settings");
		setTextByServerKey(R.id.tvRight, "pblc_btn_save");
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		setTextByServerKey(R.id.tvSearchSetting1, "sttngs_txt_discoverysettings");
		setTextByServerKey(R.id.tvFindLocation, "lctn_ttl_location");
		setTextByServerKey(R.id.tvMaxDistance, "sttngs_txt_maxdistance");
		setTextByServerKey(R.id.tvSex, "sttngs_txt_gender");
		setTextByServerKey(R.id.tvAgeRange, "sttngs_txt_agerange");
		setTextByServerKey(R.id.tvSearchSetting2, "sttngs_txt_privatesettings");
		setTextByServerKey(R.id.tvSearchMinniblackUser, "sttngs_txt_onlyverified");
		setTextByServerKey(R.id.tvShowMe, "Sttngs_txt_showme");
		setTextByServerKey(R.id.tvShowMeInFB, "Sttngs_txt_showmetomyfbfriend");
		setTextByServerKey(R.id.tvNotification, "Sttngs_txt_notification");
		setTextByServerKey(R.id.tvNewPair, "Sttngs_txt_newmatch");
		setTextByServerKey(R.id.tvNewMessage, "Sttngs_txt_newchatmessage");
		setTextByServerKey(R.id.tvNewGift, "Sttngs_txt_newgift");
		setTextByServerKey(R.id.tvShake, "Sttngs_txt_inappvibration");
		setTextByServerKey(R.id.tvSound, "Sttngs_txt_inappsound");
		setTextByServerKey(R.id.tvSocialSetting, "sttngs_txt_socialsettings");
		setTextByServerKey(R.id.tvBindAccount, "sttngs_btn_linkedaccounts");
		setTextByServerKey(R.id.tvShareMinni, "sttngs_btn_shareminni");
		setTextByServerKey(R.id.tvLegal, "sttngs_txt_legal");
		setTextByServerKey(R.id.tvPrivacyPolicy, "sttngs_btn_privacypolicy");
		setTextByServerKey(R.id.tvTermsOfService, "Sttngs_btn_termsofservice");
		setTextByServerKey(R.id.tvOthers, "sttngs_txt_others");
		setTextByServerKey(R.id.tvMyOrder, "trnsctn_ttl_transaction");
		setTextByServerKey(R.id.tvClearCache, "sttngs_btn_clearcache");
		setTextByServerKey(R.id.tvConnectUs, "sttngs_btn_contactus");
		setTextByServerKey(R.id.tvAboutUs, "sttngs_btn_aboutus");
		setTextByServerKey(R.id.tvAboutMll, "sttngs_btn_aboutmaklingling");
		setTextByServerKey(R.id.tvLogout, "sttngs_btn_logout");
		setTextByServerKey(R.id.tvTodayFortuneNotification, "Sttngs_txt_todaysfortune");

		// The version pattern comes from a server text key and must hold one format placeholder
		// for the version name.
		setText(R.id.tvVersion, String.format(getTextFromKey("abtus_txt_version"), VersionUtil.getVersionName(getActivity())));

		// Members (level above 0) see the city of a chosen location if one is set; non-members,
		// and members with none chosen, see the stored currentLocation string.
		if (DataManager.getInstance().getBasicCurUser().getMemberLevel()>0){
			if(DataManager.getInstance().getSelectLocation()!=null){
				setText(R.id.tvLocation, DataManager.getInstance().getSelectLocation().getCityName());
			}else{
				setText(R.id.tvLocation,Preferences.getInstacne().getStringByKey("currentLocation"));
			}
		}else {
			setText(R.id.tvLocation,Preferences.getInstacne().getStringByKey("currentLocation"));
		}
	}

	@Override
	public void onClick(View view) {
		int i = view.getId();
		if (i == R.id.tvLogout) {
			((BaseActivity) getActivity()).logout();

		} else if (i == R.id.rlAboutUs) {
			gotoPager(AboutUsFragment.class, null);

		} else if (i == R.id.rlLocation) {
			// Location is a members-only feature: level 0 opens the buy dialog instead of the
			// location page.
			if (DataManager.getInstance().getBasicCurUser().getMemberLevel() == 0) {
				((BaseActivity) getActivity()).showBuyDialog(1,4);
			} else {
				gotoPager(LocationFragment.class, null);
			}

		} else if (i == R.id.btnRight) {// 保存
			// Converts the km shown on the bar back to meters, e.g. 30 becomes 30000, for
			// comparison and upload.
			final int maxDistance = ((Integer) ((RangeSeekBar) fv(R.id.distanceBar)).getSelectedMaxValue()) * 1000;

			// Gender is recovered by matching the shown label against the same keys
			// initSearchUserInfo and the gender dialog use; any other text, including the both
			// label, maps to an empty string.
			String genderText = getTextById(R.id.tvSexValue);
			String gender;
			if (genderText.equals(getTextFromKey("pblc_txt_man"))) {  //男
				gender = "male";
			} else if (genderText.equals(getTextFromKey("pblc_txt_woman"))) {  //女
				gender = "female";
			} else {   // 男或女
				gender = "";
			}

			RangeSeekBar ageBar = (RangeSeekBar) fv(R.id.ageBar);
			final int minAge = (Integer) ageBar.getSelectedMinValue();
			final int maxAge = (Integer) ageBar.getSelectedMaxValue();
			// Each checkbox becomes 1 or 0 so it can be compared directly with the int getters on
			// BasicUser and sent as is.
			final int showInSearch = ((CheckBox) getView().findViewById(R.id.cbShowMe)).isChecked() ? 1 : 0;
			final int showInFbfriends = ((CheckBox) getView().findViewById(R.id.cbShowMeInFB)).isChecked() ? 1 : 0;
			final int newPair = ((CheckBox) getView().findViewById(R.id.cbNewPair)).isChecked() ? 1 : 0;
			final int newMessage = ((CheckBox) getView().findViewById(R.id.cbNewMessage)).isChecked() ? 1 : 0;
			final int newGift = ((CheckBox) getView().findViewById(R.id.cbNewGift)).isChecked() ? 1 : 0;
			final int shakeSwitch = ((CheckBox) getView().findViewById(R.id.cbShake)).isChecked() ? 1 : 0;
			final int soundSwitch = ((CheckBox) getView().findViewById(R.id.cbSound)).isChecked() ? 1 : 0;
			final int todayFortuneNotification = ((CheckBox) getView().findViewById(R.id.cbTodayFortuneNotification)).isChecked() ? 1 : 0;
			
			BasicUser user = DataManager.getInstance().getBasicCurUser();
			// Stays 0 when the verified-only row is hidden, whatever that hidden checkbox holds.
			int searchMinniblackUser = 0;
			if(user.getMinniBlack() > 0) {
				searchMinniblackUser = ((CheckBox) getView().findViewById(R.id.cbSearchMinniblackUser)).isChecked() ? 1 : 0;
			}
			// A final copy is needed because searchMinniblackUser is reassigned, and the callback
			// below can only capture final or effectively final locals.
			final int searchMinniBlackUser = searchMinniblackUser;
			// If every value matches the cached user, no request is sent and the page just closes.
			if (user.getMaxDistance() == maxDistance && user.getSearchGender().equals(gender) && user.getMaxAge() == maxAge && user.getMinAge() == minAge && user.getShowInSearch() == showInSearch
					&& user.getShowInFbfriends() == showInFbfriends && user.getPairNotification() == newPair && user.getMessageNotification() == newMessage && user.getGiftNotification() == newGift
					&& user.getShakeSwitch() == shakeSwitch && user.getSoundSwitch() == soundSwitch && user.getTodayFortuneNotification() == todayFortuneNotification && user.getSearchMinniBlackUser() == searchMinniBlackUser) {
				goBack();
			} else {
				final String searchGender = gender;
				// Sends all thirteen values, not only the changed ones; the cached user is updated
				// only in onNext, after the server accepts them.
				MemberShipManager.getInstance().updateSearchInfoByToken(maxDistance, gender, minAge, maxAge, showInSearch, showInFbfriends, newPair, newMessage, newGift, shakeSwitch, soundSwitch,
						todayFortuneNotification, searchMinniBlackUser, new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {

							@Override
							public void onNext(BasicUser o, long requestTimeMillis) {
								// Applies the values captured at send time to the cached user
								// rather than reading from the returned object.
								BasicUser muser = DataManager.getInstance().getBasicCurUser();
								muser.setMaxDistance(maxDistance);
								muser.setSearchGender(searchGender);
								muser.setMinAge(minAge);
								muser.setMaxAge(maxAge);
								muser.setShowInSearch(showInSearch);
								muser.setShowInFbfriends(showInFbfriends);
								muser.setPairNotification(newPair);
								muser.setMessageNotification(newMessage);
								muser.setGiftNotification(newGift);
								muser.setShakeSwitch(shakeSwitch);
								muser.setSoundSwitch(soundSwitch);
								muser.setTodayFortuneNotification(todayFortuneNotification);
								muser.setSearchMinniBlackUser(searchMinniBlackUser);
								// 保存到用户信息里
								DataManager.getInstance().saveMyUserInfo(muser);
								((BaseActivity) getActivity()).notifyNeedResearchMatchingUsers(0L);
								goBack();
							}
						}, getActivity(), (BaseActivity) getActivity()).setDataClass(BasicUser.class));
			}

		} else if (i == R.id.rlSex) {// 选择性别
			// Passes the dialog the index to preselect: 0 for man, 1 for woman, 2 for anything
			// else.
			String genderText = getTextById(R.id.tvSexValue);
			if (genderText.equals(getTextFromKey("pblc_txt_man"))) {  //男
				showSelectGenderDialog(0);
			} else if (genderText.equals(getTextFromKey("pblc_txt_woman"))) {  //女
				showSelectGenderDialog(1);
			} else {
				showSelectGenderDialog(2);
			}

		} else if (i == R.id.btnMoreBoost) {// 添加Boost
			((BaseActivity) getActivity()).showBuyDialog(2);

		} else if (i == R.id.rlBindAccount) {// 绑定账户
			Intent it = new Intent(getActivity(), EmptyTwoActivity.class);
			// The target fragment is named by a string, so renaming or moving BindFragment breaks
			// this at run time, not at compile time.
			it.putExtra("FRAGMENT_NAME", "com.minetia.minni.fragment.BindFragment");
			startActivity(it);

		} else if (i == R.id.rlClearCache) {// 清缓存
			showClearCacheDialog();

		} else if (i == R.id.rlMyOrder) {// 订单列表
			gotoPager(OrderListFragment.class, null);

		} else if (i == R.id.rlShareMinni) {// 分享
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			// The share text key depends on isChinaVersion; the chooser title reuses the row's own
			// label key.
			intent.putExtra(Intent.EXTRA_TEXT, getTextFromKey(((BaseApplication)getActivity().getApplication()).isChinaVersion() ? "pblc_txt_shareminni" : "pblc_txt_shareminniint"));
			intent.setType("text/plain");
			startActivity(Intent.createChooser(intent, getTextFromKey("sttngs_btn_shareminni")));

		} else if (i == R.id.rlPrivacyPolicy) {// 隐私政策
			Bundle bundle = new Bundle();
			// html_type selects the page WebsiteFragment loads: 2 here for the privacy policy, 1
			// below for the terms of service.
			bundle.putInt("html_type", 2);
			gotoPager(WebsiteFragment.class, bundle);

		} else if (i == R.id.rlTermsOfService) {// 使用条款
			Bundle bundle = new Bundle();
			bundle.putInt("html_type", 1);
			gotoPager(WebsiteFragment.class, bundle);

		} else if (i == R.id.rlConnectUs) {// 联系我们
			// If no app can handle the mailto intent, startActivity throws and the exception is
			// ignored, so the tap does nothing.
			try {
				Intent data = new Intent(Intent.ACTION_SENDTO);
				data.setData(Uri.parse("mailto:"+getTextFromKey(((BaseApplication)getActivity().getApplication()).isChinaVersion() ? "pblc_txt_supportemailcn" : "pblc_txt_supportemail")));
				data.putExtra(Intent.EXTRA_SUBJECT, "");
				data.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(data);
			} catch (Exception e) {
			}
		} else if (i == R.id.rlAboutMll) {
			gotoPager(AboutMllFragment.class, null);
		}
	}

	/**
	 * second is the radio button to preselect (0 man, 1 woman, else both), matching the indexes
	 * chosen in the rlSex branch.
	 */
	private void showSelectGenderDialog(int second) {
		MyDialogFragment dialogFragment = new MyDialogFragment();
		dialogFragment.setLayout(R.layout.layout_select_gender_dialog);
		dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener(){

			@Override
			public void initView(View view) {
				RadioButton rbMale = (RadioButton) view.findViewById(R.id.rbMale);
				RadioButton rbfemale = (RadioButton) view.findViewById(R.id.rbFemale);
				RadioButton rbmfemale = (RadioButton) view.findViewById(R.id.rbMaleFemale);
				rbMale.setText(getTextFromKey("pblc_txt_man"));
				rbfemale.setText(getTextFromKey("pblc_txt_woman"));
				rbmfemale.setText(getTextFromKey("pblc_txt_manandwoman"));
				if (second == 0) {
					rbMale.setChecked(true);
				} else if (second == 1) {
					rbfemale.setChecked(true);
				} else {
					rbmfemale.setChecked(true);
				}
				((RadioGroup) view.findViewById(R.id.rgGender)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
						// Any new choice closes the dialog and only rewrites the label; nothing is
						// saved until the save button is pressed.
						dialogFragment.dismiss();
						if (checkedId == R.id.rbMale) {
							setTextByServerKey(R.id.tvSexValue, "pblc_txt_man");
						} else if (checkedId == R.id.rbFemale) {
							setTextByServerKey(R.id.tvSexValue, "pblc_txt_woman");
						} else {
							setTextByServerKey(R.id.tvSexValue, "pblc_txt_manandwoman");
						}
					}
				});
			}

			@Override
			public void onViewClick(int id) {
					
			}});
		dialogFragment.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
	}

	private void showClearCacheDialog() {
		MyDialogFragment dialogFragment = new MyDialogFragment();
		dialogFragment.setLayout(R.layout.layout_two_btn_dialog);
		dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener(){
			@Override
			public void initView(View view) {
				view.findViewById(R.id.tv1).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.tv2)).setText(getTextFromKey("sttngs_txt_suretoclearcache"));
				((TextView) view.findViewById(R.id.btn1)).setText(getTextFromKey("pblc_btn_cancel"));
				((TextView) view.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_ok"));
				// Routes taps on btn1 (cancel) and btn2 (OK) to onViewClick below, where only btn2
				// has a branch.
				dialogFragment.setDialogViewsOnClickListener(view, R.id.btn1, R.id.btn2);
			}
			
			@Override
			public void onViewClick(int id) {
				if (id == R.id.btn2) {// OK按钮
					// The activity is captured first because getActivity() can return null once
					// the fragment is detached, while the thread may still be running.
					final Activity activity = getActivity();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Glide's disk cache clear blocks on file I/O and must not run on the
							// main thread, hence the worker thread.
							Glide.get(activity).clearDiskCache();
							// A Toast must be shown from the UI thread, so the success message is
							// posted back to it.
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(activity.getApplicationContext(), getTextFromKey("sttngs_txt_cacheclearsuccess"), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}).start();
					// The memory cache is cleared right away on the UI thread, without waiting for
					// the disk clear to finish.
					Glide.get(getActivity()).clearMemory();
				}
			}
		});
		dialogFragment.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
	}
}
