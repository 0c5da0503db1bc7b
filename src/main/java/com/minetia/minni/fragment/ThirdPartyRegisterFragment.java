/*
 * Completes sign-up for a user who arrives from a third-party login. It prefills name, avatar,
 * gender and birth date from the serialized user info passed as an argument, lets the user pick a
 * birth date and time in an overlay, and submits a registration request. The birth fields are
 * shared state: onViewCreated seeds them, the picker listeners update them, showBirth renders
 * them, and onClick formats them into the request. A chosen avatar comes back through
 * DataManager's shared object slot, which onResume reads after showSelectPhotoDialog has opened
 * the activity's photo dialog.
 */
package com.minetia.minni.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.common.platforms.GBPlatform;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.core.util.BitmapUtil;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.Picture;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class ThirdPartyRegisterFragment extends BaseFragment{

	protected GBUserInfo mUserInfo;
	/**
	 * Holds -1 while no photo request is pending; showSelectPhotoDialog sets it, and onResume
	 * resets it once the chosen path has been taken.
	 */
	protected int mPicturePosition = -1;
	/**
	 * Birth fields use -1 for unset. Months are kept 1-based (1..12), while Calendar and
	 * DatePicker count them from 0.
	 */
	protected int mBirthYear = -1;
	protected int mBirthMonth = -1;
	protected int mBirthDay = -1;
	protected int mBirthHour = -1;
	protected int mBirthMinute = -1;
	/**
	 * Local file path of an avatar the user picked; when it is non-empty it replaces picture slot
	 * 0 at registration.
	 */
	protected String mSelectAvaterPath = null;
	
	@Override
	public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion()
	{
		return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_THREE;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_third_party_register;
	}

	@Override
	protected void onViewCreated(View view) {
		mUserInfo = (GBUserInfo) getArguments().getSerializable("third_party_user");
		// Clears the shared slot so that an object left from an earlier screen is not taken for a
		// photo path in onResume.
		DataManager.getInstance().setObject(null);
		if (mUserInfo != null) {
			if (!TextUtils.isEmpty(mUserInfo.getAvatarURL())){
				String imgUrl = Utils.getNewUrl(mUserInfo.getAvatarURL());
				mUserInfo.setAvatarURL(imgUrl);
				Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar,
						mUserInfo.getAvatarURL(), null, mUserInfo.getAvatarURL(), (ImageView) view.findViewById(R.id.ivAvater));
			}
			else {
				((ImageView)view.findViewById(R.id.ivAvater)).setImageResource(R.drawable.default_avatar);
			}
			setViewsOnClickListener(new int[]{R.id.tvBirth,R.id.tvBirthTime,R.id.btnRegistered,R.id.rlSelectBirth,R.id.ivAvater,R.id.ivColoseSelectBirth});
			
			// Facebook users get their first name when one exists, falling back to the full user
			// name.
			if (mUserInfo.getEnPlatFormType() == GBPlatform.PLATFORM_TYPE.EN_FACEBOOK_PLATFORM) {
				setText(R.id.etUserName, (TextUtils.isEmpty(mUserInfo.getFirstName()) ? mUserInfo.getUserName():mUserInfo.getFirstName()));
				MemberShipManager.getInstance().getFacebookProfilePictures(getActivity());
			}
			else {
				setText(R.id.etUserName, mUserInfo.getUserName());
			}
			
			String gender = mUserInfo.getGender();
			if (!TextUtils.isEmpty(gender)) {
				// Any non-empty gender other than "male" checks the female button.
				if (gender.equals("male")) {
					((RadioButton)getView().findViewById(R.id.rbMale)).setChecked(true);
				}
				else {
					((RadioButton)getView().findViewById(R.id.rbFemale)).setChecked(true);
				}
			}
		}
		setEditTextMaxLength(R.id.etUserName, 20);
		// Fallback birth date is year 2000 with today's month and day; for example, on 15 March it
		// becomes 2000, 3, 15. The catch block below applies the same fallback when parsing fails.
		if (mUserInfo == null || TextUtils.isEmpty(mUserInfo.getBirthday())) {
			Calendar c = Calendar.getInstance();
			mBirthYear = 2000;
			mBirthMonth = c.get(Calendar.MONTH) + 1;
			mBirthDay = c.get(Calendar.DAY_OF_MONTH);
		}
		else {
			try {
				// Expects month/day/year, so "07/04/1990" gives year 1990, month 7 and day 4.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
				Calendar   calendar   =   Calendar.getInstance();  
				calendar.setTime(sdf.parse(mUserInfo.getBirthday()));
				mBirthYear = calendar.get(Calendar.YEAR);
				mBirthMonth = calendar.get(Calendar.MONTH) + 1;
				mBirthDay = calendar.get(Calendar.DAY_OF_MONTH);
			} catch (Exception e) {
				Calendar c = Calendar.getInstance();
				mBirthYear = 2000;
				mBirthMonth = c.get(Calendar.MONTH) + 1;
				mBirthDay = c.get(Calendar.DAY_OF_MONTH);
			}
		}
		// Hour and minute start at 0, so the time label shows midnight and the time picker is
		// seeded with it.
		mBirthHour = 0;
		mBirthMinute = 0;
		showBirth();
	}
	
	protected void setBirth(){
		DatePicker datePicker = (DatePicker) getView().findViewById(R.id.datePicker);
		TimePicker  timePicker = (TimePicker) getView().findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		// Limits the picker to today, so a birth date cannot lie in the future.
		datePicker.setMaxDate(System.currentTimeMillis());
		if (mBirthYear > -1) {
			// DatePicker takes a 0-based month, hence the -1; the listener adds 1 back before
			// storing it.
			datePicker.init(mBirthYear, mBirthMonth - 1, mBirthDay, new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mBirthYear = year;
					mBirthMonth = monthOfYear + 1;
					mBirthDay = dayOfMonth;
					showBirth();
				}
			});
		}
		// Time is only seeded and listened to once onViewCreated has set the hour from -1.
		if (mBirthHour != -1) {
			timePicker.setCurrentHour(mBirthHour);
			timePicker.setCurrentMinute(mBirthMinute);
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hour, int minute) {
					mBirthHour = hour;
					mBirthMinute = minute;
					showBirth();
				}
			});
		}
		showBirth();
	}
	
	protected void showBirth() {
		
		if (mBirthYear > -1) {
			// Joins the number parts with localized unit labels fetched by server key. The date is
			// skipped while the year is still -1.
			String tmp = mBirthYear+getTextFromKey("pblc_txt_year")+Utils.getNewText(mBirthMonth)+getTextFromKey("pblc_txt_month")+Utils.getNewText(mBirthDay)+getTextFromKey("pblc_txt_day");
			setText(R.id.tvBirth, tmp);
		}
		
		if (mBirthHour > -1) {
			String tmp = Utils.getNewText(mBirthHour)+getTextFromKey("pblc_txt_hour")+Utils.getNewText(mBirthMinute)+getTextFromKey("pblc_txt_minute");
			setText(R.id.tvBirthTime, tmp);
		}
		// EditProfileFragment, a subclass, leaves its error labels as they are.
		if (! (this instanceof EditProfileFragment)) {
			setViewInvisible(R.id.tvUserNameEmpty,R.id.tvGenderEmpty);
		}
	}
	@Override
	public void updateUIText(){
		setTextByServerKey(R.id.rbMale, "edtprfl_txt_man");
		setTextByServerKey(R.id.rbFemale, "edtprfl_txt_woman");
		setTextByServerKey(R.id.tvTitle, "sgn_up_ttl_signup");
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		setTextByServerKey(R.id.tvUserNameEmpty, "sgn_up_txt_mustfillinname");
		setTextByServerKey(R.id.tvBirthInfo, "sgn_up_txt_birthdatecannotbechanged");
		setTextByServerKey(R.id.tvGenderEmpty, "Sgn_up_txt_mustselectgender");
		setTextByServerKey(R.id.tvUserNameDes, "sgn_up_txt_namepublic");
		setTextByServerKey(R.id.tvBirthTimeDes, "sgn_up_txt_timeonlyyouview");
		setTextByServerKey(R.id.tvGenderInfo, "sgn_up_txt_gendercannotbechanged");
		// Error labels start hidden and appear only after a failed submit.
		setViewInvisible(R.id.tvUserNameEmpty, R.id.tvGenderEmpty);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Compares exact class names, so only this class and SinupFragment run the avatar logic;
		// other subclasses skip it.
		if (getClass().getName().equals(ThirdPartyRegisterFragment.class.getName()) || getClass().getName().equals(SinupFragment.class.getName())) {
			// A path is taken only when a photo request was started and the slot holds a String.
			// Clearing the slot and resetting the position means each result is used once.
			if (mPicturePosition >= 0 && DataManager.getInstance().getObject() != null && DataManager.getInstance().getObject() instanceof String) {
				mSelectAvaterPath = (String)DataManager.getInstance().getObject();
				DataManager.getInstance().setObject(null);
				mPicturePosition = -1;
			}
			// Runs on every resume, so the picked avatar is shown again after the fragment returns
			// to the foreground.
			if (!TextUtils.isEmpty(mSelectAvaterPath)) {
				Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar,
						Uri.fromFile(new File(mSelectAvaterPath)),
						(ImageView) getView().findViewById(R.id.ivAvater));
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Every click first closes the birth overlay and hides the errors; only the two birth
		// labels reopen it below.
		setViewGone(R.id.rlSelectBirth);
		setViewInvisible(R.id.tvUserNameEmpty, R.id.tvGenderEmpty);
		if (id == R.id.btnRegistered) {
			String userName = getTextById(R.id.etUserName);
			// Both checks run before returning, so missing name and missing gender can be flagged
			// at the same time.
			boolean ifHasEmpty = false;
			if (TextUtils.isEmpty(userName)) {
				setViewVisible(R.id.tvUserNameEmpty);
				ifHasEmpty = true;
			}
			String userGender = "";
			RadioButton rbMale = (RadioButton) getView().findViewById(R.id.rbMale);
			RadioButton rbFemale = (RadioButton) getView().findViewById(R.id.rbFemale);
			if (rbMale.isChecked()) {
				userGender = "male";
			}
			else if (rbFemale.isChecked()){
				userGender = "female";
			}
			else {
				setViewVisible(R.id.tvGenderEmpty);
				ifHasEmpty = true;
			}
			if (ifHasEmpty) {
				return;
			}
			// Maps the user type, not the platform type checked in onViewCreated, to the
			// membership third-party type.
			GBMemberShip_V2.MemberShipThirdPartyType partyType = GBMemberShip_V2.MemberShipThirdPartyType.fromPlatfromType(mUserInfo.getEnUserType());
			ArrayList<Picture> pictures = new ArrayList<Picture>();
			// The request carries six picture slots, and unused ones stay as blank Pictures.
			while (pictures.size() < 6) {
				pictures.add(new Picture());
			}
			ArrayList<String> urls = DataManager.getInstance().getFacebookProfilePictures();
			// Without Facebook pictures, slot 0 gets the third-party avatar URL tagged with the
			// platform source, or the "avatar_default" name when there is no URL.
			if (urls.isEmpty()) {
				Picture picture = pictures.get(0);
				if (!TextUtils.isEmpty(mUserInfo.getAvatarURL())) {
					picture.setSource(partyType.GetValues());
					picture.setImage(mUserInfo.getAvatarURL());
					picture.setPixcel("");
				}
				else {
					picture.setImage("avatar_default");
					picture.setPixcel("");
				}
			}
			else {
				int size = urls.size();
				for (int i = 0; i < size; i++) {
					// At most six URLs are used, one per slot, even if more were fetched.
					if (i == 6) {
						break;
					}
					Picture picture = pictures.get(i);
					picture.setSource(partyType.GetValues());
					picture.setImage(urls.get(i));
					picture.setPixcel("");
				}
			}
			// A locally picked photo overrides slot 0 with source -1 and only the file name. Its
			// size JSON holds width, height and scale as height/width; an image 600 wide and 800
			// tall gives a scale of about 1.33 before getMoneyValue formats it.
			if (!TextUtils.isEmpty(mSelectAvaterPath)) {
				Picture picture = pictures.get(0);
				picture.setSource(-1);
				picture.setImage(new File(mSelectAvaterPath).getName());
				int[] pixcels = BitmapUtil.getBitmapBound(mSelectAvaterPath);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("width", String.valueOf(pixcels[0]));
					jsonObject.put("height", String.valueOf(pixcels[1]));
					jsonObject.put("scale", Utils.getMoneyValue((double)pixcels[1]*1.0/(double)pixcels[0]));
				} catch (Exception e) {
					e.printStackTrace();
				}
				picture.setPixcel(jsonObject.toString());
			}
			// Builds the birth string as year-month-day hour:minute, with the hour and minute
			// still 0 unless the time picker changed them.
			register(userName, mBirthYear+"-"+Utils.getNewText(mBirthMonth)+"-"+Utils.getNewText(mBirthDay)+" " + Utils.getNewText(mBirthHour)+":"+Utils.getNewText(mBirthMinute), userGender, pictures, partyType);
		}
		else if (id == R.id.tvBirth) {
			hideKeyBoard();
			setViewVisible(R.id.rlSelectBirth,R.id.datePicker);
			setViewGone(R.id.timePicker);
			setBirth();
		}
		else if (id == R.id.tvBirthTime) {
			hideKeyBoard();
			setViewVisible(R.id.rlSelectBirth,R.id.timePicker);
			setViewGone(R.id.datePicker);
			setBirth();
		}
		else if (id == R.id.ivAvater) {
			showSelectPhotoDialog(0);
		}
	}

	protected void register(String userName, String birth, String gender, ArrayList<Picture> pictures, 
			final GBMemberShip_V2.MemberShipThirdPartyType partyType){
		MemberShipManager.getInstance().registerByThirdParty(mUserInfo.getEmail(), mUserInfo.getUserId(), 
				userName,mUserInfo.getAvatarURL(),birth, 
				gender, mUserInfo.getWork(), mUserInfo.getEducation(), 0L, mUserInfo.getUserName(), 
				pictures, mSelectAvaterPath,
				partyType, new ProgressSubscriber<>( 
						new SubscriberOnNextListener<BasicUser>() {

							@Override
							public void onNext(BasicUser data, long id) {
								// A null result leaves the user on this screen.
								if (data != null) {
									// The analytics register event is sent only in the China
									// version.
									if (((BaseApplication)getActivity().getApplication()).isChinaVersion()) {
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("userid", String.valueOf(data.getUserId()));
										MobclickAgent.onEvent(getActivity(), "__register", map);
									}
									// Saves the new user and closes other activities before
									// launching home, so back navigation cannot return to the
									// login flow.
									DataManager.getInstance().saveMyUserInfo(data);
									((BaseActivity)getActivity()).finishOtherActivity((BaseActivity)getActivity());
									Intent intent = new Intent();
									intent.putExtra("key_come_from_splash", true);
									// Facebook registrations also pass key_base_bean with the
									// value 1 to the home screen.
									if (partyType == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook) {
										intent.putExtra("key_base_bean", 1);
									}
									intent.setComponent(new ComponentName(getActivity().getPackageName(),"com.minetia.minni.activity.HomeActivity"));
									startActivity(intent);
									getActivity().finish();
								}
							}
							
						}, getActivity(),(BaseActivity) getActivity()).setDataClass(BasicUser.class));
	}
	
	@Override
	public void goBack() {
		// Back first closes an open birth overlay and only leaves the screen when the overlay is
		// already hidden.
		if (fv(R.id.rlSelectBirth).getVisibility() == View.VISIBLE) {
			setViewGone(R.id.rlSelectBirth);
		}
		else {
			super.goBack();
		}
	}
	
	public void showSelectPhotoDialog(int position) {
		// Storing the position marks a pending request, which onResume checks before it accepts a
		// returned path.
		mPicturePosition = position;
		((BaseActivity)getActivity()).showSelectPhotoTypeDialog(1);
	}
}
