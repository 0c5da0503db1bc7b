/*
 * Edits the signed-in user's profile and, in two verification modes, gathers the details for a
 * verification request. The mode comes from the fragment arguments. In normal mode, saving sends
 * bio, job, education, nickname, birth time, privacy toggles, Instagram link and pictures through
 * MemberShipManager.updateUserInfoByToken, and may then tell the server the avatar changed. In the
 * verify modes the same update runs first, and its success starts submitCertifiedUser. Sub-pages
 * (job, education, picture slots, retaken selfie) hand their results back through the shared
 * DataManager object, which onResume reads using mGoClass and the inherited mPicturePosition to
 * know what was asked for.
 */
package com.minetia.minni.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BaseBean;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.DragPictureView;
import com.minetia.minni.widget.MyDialogFragment;
import com.minetia.minni.widget.ShowPicView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Profile editor screen built on ThirdPartyRegisterFragment, from which it takes the editable
 * birth fields, mPicturePosition and the view helpers; the cached BasicUser from DataManager is
 * both the source for the form and the object updated after a successful save.
 */
public class EditProfileFragment extends ThirdPartyRegisterFragment {

    /**
     * Snapshot of the birth date and time as loaded by initBirth, kept apart from the inherited
     * editable mBirth* values so saving and verification can tell whether the date was changed; -1
     * until initBirth runs.
     */
    protected int mFirstBirthYear = -1, mFirstBirthMonth = -1,mFirstBirthDay = -1, mFirstBirthHour = -1,mFirstBirthMinute = -1;
    /**
     * mGoClass holds the class name of the job or education sub-page just opened, mTempInsInfo the
     * Instagram link JSON waiting to be saved, and mVerifyPicPath the file path of the
     * verification selfie.
     */
    private String mGoClass, mTempInsInfo, mVerifyPicPath;
    private boolean mIsChangeAvater;

    /**
     * Screen mode, one of the three constants below, read once from the arguments in onViewCreated
     * and switched back to NOT_VERIFY after a verification request succeeds.
     */
    private int mUseType;
    public static final int NOT_VERIFY = 0;
    public static final int VERIFY_TYPE_INS = 1;
    public static final int VERIFY_TYPE_UPLOAD_PHOTO = 2;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit_profile;
    }
    @Override
    protected void onViewCreated(View view) {
        // -1 means no picture slot or selfie result is pending, so onResume ignores any object
        // left in DataManager.
        mPicturePosition = -1;
        mIsChangeAvater = false;
        // A missing argument falls back to NOT_VERIFY, the plain profile editor.
        mUseType = getArguments().getInt("key_base_bean", NOT_VERIFY);
        if (mUseType == VERIFY_TYPE_UPLOAD_PHOTO) {
            // The selfie path is only passed in photo verification mode; an empty default makes
            // the view-selfie tap do nothing.
            mVerifyPicPath = getArguments().getString("key_base_bean_1","");
        }
        // The top save button exists only in normal mode; the verify modes submit through tvApply
        // instead.
        view.findViewById(R.id.btnRight).setVisibility(mUseType == NOT_VERIFY ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.topBar).setVisibility(View.GONE);
        view.findViewById(R.id.ivShowPic).setVisibility(View.GONE);
        view.findViewById(R.id.topLayout).setBackgroundColor(Color.WHITE);
        setViewsOnClickListener(new int[]{R.id.ivShowPic,R.id.btnRight,R.id.rlSelectBirth,R.id.llBirthTime,R.id.ivColoseSelectBirth,R.id.tvLocation,R.id.cbShowAge,R.id.cbShowDistance,
                R.id.cbShowName,R.id.cbHideHelpScore,R.id.llInsInfo,R.id.tvApply,R.id.llJob,R.id.llEdution,R.id.llBirth,
                R.id.llUserName, R.id.tvShareMyUrlProfile, R.id.tvSeeMyUrlProfile});

        // Length limits on the editable fields: 20 characters for the name, 100 for job and
        // education, 200 for the bio.
        setEditTextMaxLength(R.id.etUserName,20);
        setEditTextMaxLength(R.id.etJob,100);
        setEditTextMaxLength(R.id.etUniversity,100);
        setEditTextMaxLength(R.id.etBio,200);
        
        // Filled after the listeners are set up, so the form starts from the cached user's saved
        // values.
        initUserInfo();

    }
    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvTitle, "edtprfl_ttl_editprofile");
        setTextByServerKey(R.id.tvRight, "pblc_btn_save");
        setTextByServerKey(R.id.tvEditProfile, "edtprfl_txt_editprofile");

        // All label, visibility and state choices below are driven by the cached current user.
        BasicUser mBasicUser = DataManager.getInstance().getBasicCurUser();

        String tmpLocation = Preferences.getInstacne().getStringByKey("currentLocation");
        // Only users with a non-zero member level see the city chosen in DataManager; everyone
        // else sees the stored "currentLocation" preference, or the hint text when it is empty.
        if (mBasicUser.getMemberLevel() > 0) {
            if (DataManager.getInstance().getSelectLocation() != null) {
                setText(R.id.tvLocation, DataManager.getInstance().getSelectLocation().getCityName());
            } else {
                setText(R.id.tvLocation, TextUtils.isEmpty(tmpLocation) ? getTextFromKey("edtprfl_txt_location") : tmpLocation);
            }
        } else {
            setText(R.id.tvLocation, TextUtils.isEmpty(tmpLocation) ? getTextFromKey("edtprfl_txt_location") : tmpLocation);
        }

        // A share-page flag of 0 means no profile username is claimed yet, so the hint is shown
        // and both the view and share links are hidden.
        if (mBasicUser.getIsShareUserPage() == 0) {
            setText(R.id.tvUserName_2, "");
            setEditTextHintByServerKey(R.id.tvUserName_2,"edtprfl_txt_claimyours");
            setViewGone(R.id.tvSeeMyUrlProfile, R.id.tvShareMyUrlProfile);
        } else {
            setText(R.id.tvUserName_2, "@" + mBasicUser.getUserName());
            setViewVisible(R.id.tvSeeMyUrlProfile, R.id.tvShareMyUrlProfile);
        }
        
        TextView tvApply = (TextView) fv(R.id.tvApply);
        TextView tvBirth = (TextView) fv(R.id.tvBirth);
        // In normal mode the apply button follows the certification state: 0 and 3 allow applying,
        // 1 hides the button, and 2 or any other value shows a disabled waiting label.
        if (mUseType == NOT_VERIFY) {
            switch (mBasicUser.getCertifiedUser()) {
                case 0://未认证
                case 3:
                    setTextByServerKey(tvApply, "edtprfl_btn_applyforverify");
                    tvApply.setBackgroundResource(R.drawable.bg_apply_cer_1);
                    tvApply.setEnabled(true);
                    tvApply.setVisibility(View.VISIBLE);
                    break;
                case 1://已经认证通过
                    tvApply.setVisibility(View.GONE);
                    break;
                case 2: //等待审核中
                default:
                    setTextByServerKey(tvApply, "edtprfl_btn_waitforreview");
                    tvApply.setBackgroundResource(R.drawable.bg_apply_cer_2);
                    tvApply.setEnabled(false);
                    tvApply.setVisibility(View.VISIBLE);
                    break;
            }
            
            // The lighter birth colour in normal mode matches the birth row ignoring taps there;
            // only the verify modes open the date picker.
            tvBirth.setTextColor(getResources().getColor(R.color.color_230_230_230));
            
            setViewInvisible(R.id.llZipaiPhoto);
            
        } else if (mUseType == VERIFY_TYPE_INS) {
            // Instagram verification keeps the birth and Instagram rows but hides the bio, web
            // profile section and all privacy toggles.
            setTextByServerKey(tvApply, "vrfymthdn_btn_submitnow");
            setViewInvisible(R.id.llZipaiPhoto);
            tvBirth.setTextColor(getResources().getColor(R.color.color_93_93_93));

            setViewGone(R.id.tvBio, R.id.llBio, R.id.tvUrlProfile, R.id.llUserName,
                    R.id.tvSeeMyUrlProfile, R.id.tvShareMyUrlProfile, R.id.tvUrlProfileIntro,
                    R.id.llMinniPlus, R.id.llShowAge, R.id.llShowDistance, R.id.llShowName, R.id.llHideHelpScore);

        } else if (mUseType == VERIFY_TYPE_UPLOAD_PHOTO) {

            setTextByServerKey(tvApply, "vrfymthdn_btn_submitnow");
            setViewVisible(R.id.llZipaiPhoto);
            ((TextView)fv(R.id.tvSeePhoto)).setText(Html.fromHtml("<u>"+getTextFromKey("vrfymthdtw_btn_viewselfie")+"</u>"));
            setTextByServerKey(R.id.tvRetake, "vrfymthdtw_btn_retake");
            // The view-selfie and retake taps are only wired in photo verification mode, where
            // their row is visible.
            setViewsOnClickListener(new int[]{R.id.tvSeePhoto, R.id.tvRetake});
            tvBirth.setTextColor(getResources().getColor(R.color.color_93_93_93));

            // Photo verification hides everything the Instagram mode hides and also the social
            // section with the Instagram row.
            setViewGone(R.id.tvBio, R.id.llBio, R.id.llUserName,
                    R.id.tvSeeMyUrlProfile, R.id.tvShareMyUrlProfile, R.id.tvUrlProfileIntro,
                    R.id.llMinniPlus, R.id.llShowAge, R.id.llShowDistance, R.id.llShowName, R.id.llHideHelpScore,
                    R.id.tvSocial, R.id.llInsInfo);

        }
        
        setTextByServerKey(R.id.tvBirthInfo, "edtprfl_txt_applyveify");
        setTextByServerKey(R.id.tvBirthTimeInfo, "edtprfl_txt_applyveifyday");
        
        setTextByServerKey(R.id.tvBio, "edtprfl_txt_introduction");
        setTextByServerKey(R.id.tvUrlProfile, "edtprfl_txt_webprofile");
        setTextByServerKey(R.id.tvUserName_1, "edtprfl_txt_profileusername");
        setTextByServerKey(R.id.tvSeeMyUrlProfile, "edtprfl_btn_viewwebprofile");
        setTextByServerKey(R.id.tvShareMyUrlProfile, "edtprfl_btn_shareurl");
        setTextByServerKey(R.id.tvUrlProfileIntro, "edtprfl_txt_usernamedes");
        
        setTextByServerKey(R.id.tvMinniPlus, "pblc_txt_minniplus");
        setTextByServerKey(R.id.tvShowAge, "pblc_txt_dontshowage");
        setTextByServerKey(R.id.tvShowDistance, "pblc_txt_dontshowdistance");
        setTextByServerKey(R.id.tvShowName, "pblc_txt_dontshowname");
        setTextByServerKey(R.id.tvHideHelpScore, "myminnipls_btn_taodaysluckplushelpluck");
        
        setTextByServerKey(R.id.tvSocial, "edtprfl_txt_socialconnect");
        
        
    }

    private void initUserInfo() {
        // Copies the cached user into the form; called once from onViewCreated.
        BasicUser mBasicUser = DataManager.getInstance().getBasicCurUser();

        setText(R.id.etBio,mBasicUser.getDescription());
        setText(R.id.etJob,mBasicUser.getJob());
        setText(R.id.etUniversity,mBasicUser.getEducation());
        setText(R.id.etUserName,mBasicUser.getNick());
        // Sets both the birth snapshot and the editable birth fields, then displays them.
        initBirth(mBasicUser.getBirthDate());

        //设置性别
        if(!TextUtils.isEmpty(mBasicUser.getGender())) {
            if(mBasicUser.getGender().equals("male")) {
                setTextByServerKey(R.id.tvGender, "edtprfl_txt_man");
            } else {
                setTextByServerKey(R.id.tvGender, "edtprfl_txt_woman");
            }
        }

        // The checkboxes mean "don't show", so each is the inverse of the user's show flag. Level
        // 0 users have them all cleared, except that a certified user (value 1) keeps the real age
        // setting.
        if (mBasicUser.getMemberLevel() == 0) {
            if (mBasicUser.getCertifiedUser() == 1) {
                ((CheckBox) getView().findViewById(R.id.cbShowAge)).setChecked(!mBasicUser.isShowAge());
            } else {
                ((CheckBox) getView().findViewById(R.id.cbShowAge)).setChecked(false);
            }
            ((CheckBox) getView().findViewById(R.id.cbShowDistance)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbShowName)).setChecked(false);
            ((CheckBox) getView().findViewById(R.id.cbHideHelpScore)).setChecked(false);
        } else {
            ((CheckBox) getView().findViewById(R.id.cbShowAge)).setChecked(!mBasicUser.isShowAge());
            ((CheckBox) getView().findViewById(R.id.cbShowDistance)).setChecked(!mBasicUser.isShowDistance());
            ((CheckBox) getView().findViewById(R.id.cbShowName)).setChecked(!mBasicUser.isShowNick());
            ((CheckBox) getView().findViewById(R.id.cbHideHelpScore)).setChecked(!mBasicUser.isAddScore());
        }

        // A link made earlier in this session but not yet saved takes priority over the one stored
        // on the user.
        mTempInsInfo = TextUtils.isEmpty(mTempInsInfo) ? mBasicUser.getInsInfo() : mTempInsInfo;
        if (!TextUtils.isEmpty(mTempInsInfo)) {
            try {
                // The stored link is JSON whose "name" field is the Instagram account shown; if
                // parsing fails, the broken link is cleared on the cached user, saved, and the row
                // is shown as disconnected.
                JSONObject info = new JSONObject(mTempInsInfo);
                setText(R.id.tvInstagramAcc, info.getString("name"));
                setImage(R.id.ivInsState, R.drawable.profile_insta_on);
                setTextByServerKey(R.id.tvDisConnectIns, "pblc_btn_disconnect");
            } catch (Exception e) {
                e.printStackTrace();
                mBasicUser.setInsInfo("");
                DataManager.getInstance().saveMyUserInfo(mBasicUser);
                mTempInsInfo = "";
                setImage(R.id.ivInsState, R.drawable.profile_insta_off);
                setText(R.id.tvInstagramAcc, "");
                setText(R.id.tvDisConnectIns, "");
            }

        } else {
            setImage(R.id.ivInsState, R.drawable.profile_insta_off);
            setText(R.id.tvInstagramAcc, "");
            setText(R.id.tvDisConnectIns, "");
        }

        ((DragPictureView)getView().findViewById(R.id.dragPictureView)).resetViews(this);
    }

    private void initBirth(String curBirth) {
        // An empty or unparseable value leaves the Calendar at the current time, so the form then
        // shows today's date and time.
        Calendar c = Calendar.getInstance();
        if (!TextUtils.isEmpty(curBirth)) {
            try {
                // The stored birth format is "yyyy-MM-dd HH:mm", the same layout updateUserInfo
                // sends back.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date data = sdf.parse(curBirth);
                c.setTime(data);
            } catch (ParseException e) {
            }

        }

        // Calendar.MONTH is zero-based, hence the +1; for example "1990-05-07 08:30" gives 1990,
        // 5, 7, 8 and 30 in both the snapshot and the editable fields.
        mFirstBirthYear = mBirthYear = c.get(Calendar.YEAR);
        mFirstBirthMonth = mBirthMonth = c.get(Calendar.MONTH) + 1;
        mFirstBirthDay = mBirthDay = c.get(Calendar.DATE);
        mFirstBirthHour = mBirthHour = c.get(Calendar.HOUR_OF_DAY);
        mFirstBirthMinute = mBirthMinute = c.get(Calendar.MINUTE);
        showBirth();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Result from the job or education page: the text left in DataManager fills the matching
        // field, then the object, pending slot and mGoClass are cleared, so the picture checks
        // below do nothing on this pass.
        if (!TextUtils.isEmpty(mGoClass) && DataManager.getInstance().getObject() != null) {
            String value = (String) DataManager.getInstance().getObject();
            if (mGoClass.equals(EditEducationFragment.class.getName())) {
                ((TextView)getView().findViewById(R.id.etUniversity)).setText(value);
                
            } else if (mGoClass.equals(EditJobFragment.class.getName())) {
                ((TextView)getView().findViewById(R.id.etJob)).setText(value);
            }
            DataManager.getInstance().setObject(null);
            mPicturePosition = -1;
            mGoClass = null;
        }

        //照片编辑
        if (mPicturePosition >= 0 && mPicturePosition <= 5 && DataManager.getInstance().getObject() != null && DataManager.getInstance().getObject() instanceof String) {
            String value = (String) DataManager.getInstance().getObject();
            if (!TextUtils.isEmpty(value)) {
                ((DragPictureView)getView().findViewById(R.id.dragPictureView)).resetPicture(mPicturePosition, value);
            }
            mPicturePosition = -1;
            DataManager.getInstance().setObject(null);
        }
        
        //验证照片
        if (mPicturePosition == 6 && DataManager.getInstance().getObject() != null && DataManager.getInstance().getObject() instanceof String) {
            mVerifyPicPath = (String) DataManager.getInstance().getObject();
            mPicturePosition = -1;
            DataManager.getInstance().setObject(null);
        }
        
        // When isBindFb() is true, job and education are shown as read-only text and edited on
        // their own pages through the llJob and llEdution taps; otherwise the EditTexts are edited
        // in place.
        if (((BaseActivity)getActivity()).isBindFb()) {
            showEdit(R.id.etJob, R.id.tvJob, "edtprfl_txt_occupation", false);
            showEdit(R.id.etUniversity, R.id.tvUniversity, "edtprfl_txt_education", false);
        } else {
            showEdit(R.id.etJob, R.id.tvJob, "edtprfl_txt_occupation", true);
            showEdit(R.id.etUniversity, R.id.tvUniversity, "edtprfl_txt_education", true);
        }

    }

    /**
     * Switches a field between its EditText and a read-only TextView; in read-only mode the text
     * view mirrors the edit text, or shows the localized hint in a lighter colour when it is
     * empty.
     */
    private void showEdit(int editId, int viewId, String hintStr, boolean showEdit) {
        EditText editText = (EditText) getView().findViewById(editId);
        TextView textView = (TextView) getView().findViewById(viewId);
        if (showEdit == false) {
            editText.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            String content = editText.getText().toString();
            if (TextUtils.isEmpty(content)) {
                textView.setTextColor(getResources().getColor(R.color.color_167_167_167));
                textView.setText(getTextFromKey(hintStr));
            } else {
                textView.setTextColor(getResources().getColor(R.color.color_93_93_93));
                textView.setText(content);
            }
        } else {
            editText.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every tap first closes the birth picker overlay; the date and time rows then reopen it
        // when tapped.
        int id = v.getId();
        setViewGone(R.id.rlSelectBirth);
        if (id == R.id.btnRight) {
            updateUserInfo();
        } else if (id == R.id.llInsInfo) {
            // With no link yet, the tap runs the Instagram third-party login and stores name, user
            // id and access token as JSON in mTempInsInfo. With a link, the tap only clears it on
            // screen. Either change reaches the server only when the profile is saved.
            if (TextUtils.isEmpty(mTempInsInfo)) {
                MemberShipManager.getInstance().loginThirdParty(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_instagram, getActivity(), new ProgressSubscriber(new SubscriberOnNextListener<GBUserInfo>() {
                    @Override
                    public void onNext(GBUserInfo gbUserInfo, long requestId) {
                        try {
                            JSONObject info = new JSONObject();
                            info.put("name", gbUserInfo.getUserName());
                            info.put("thirdPartyId", gbUserInfo.getUserId());
                            info.put("token", MemberShipManager.getInstance().getInstagram(getActivity()).getAccessToken());
                            mTempInsInfo = info.toString();

                            setText(R.id.tvInstagramAcc, gbUserInfo.getUserName());
                            setImage(R.id.ivInsState, R.drawable.instagram_on);
                            setTextByServerKey(R.id.tvDisConnectIns, "pblc_btn_disconnect");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, getActivity(), (BaseActivity) getActivity()).setDataClass(GBUserInfo.class));
            } else {
                mTempInsInfo = "";
                setText(R.id.tvInstagramAcc, "");
                setText(R.id.tvDisConnectIns, "");
                setImage(R.id.ivInsState, R.drawable.instagram_off);
            }
        } else if (id == R.id.llBirth) {
            // The birth date can only be changed in the verify modes, where submitCertifiedUser
            // sends a changed date for review.
            if (mUseType == VERIFY_TYPE_INS || mUseType == VERIFY_TYPE_UPLOAD_PHOTO) {
                hideKeyBoard();
                setViewVisible(R.id.rlSelectBirth, R.id.datePicker);
                setViewGone(R.id.timePicker);
                setBirth();
            }
        } else if (id == R.id.llBirthTime) {
            // The birth time can be changed in every mode; updateUserInfo sends the chosen hour
            // and minute.
            hideKeyBoard();
            setViewVisible(R.id.rlSelectBirth, R.id.timePicker);
            setViewGone(R.id.datePicker);
            setBirth();
        } else if (id == R.id.tvLocation) {
            BasicUser mBasicUser = DataManager.getInstance().getBasicCurUser();
            // Level 0 users get a purchase dialog instead of the location page.
            if (mBasicUser.getMemberLevel() == 0) {
                ((BaseActivity)getActivity()).showBuyDialog(1, 4);
            } else {
                gotoPager(LocationFragment.class, null);
            }
        } else if (id == R.id.cbShowAge) {
            // Hiding age is refused for level 0 users unless they are certified (value 1); the box
            // is unticked and a purchase dialog is shown.
            BasicUser mBasicUser = DataManager.getInstance().getBasicCurUser();
            if (mBasicUser.getMemberLevel() == 0 && mBasicUser.getCertifiedUser() != 1) {
                ((CheckBox)v).setChecked(false);
                ((BaseActivity)getActivity()).showBuyDialog(1, 1);
            }
        } else if (id == R.id.cbShowName || id == R.id.cbShowDistance) {
            BasicUser mBasicUser = DataManager.getInstance().getBasicCurUser();
            // Hiding name or distance needs a non-zero member level; otherwise the tap is undone
            // and the purchase dialog opens.
            if (mBasicUser.getMemberLevel() == 0) {
                ((CheckBox)v).setChecked(false);
                ((BaseActivity)getActivity()).showBuyDialog(1, 1);
            }
        } else if (id == R.id.cbHideHelpScore) {
            BasicUser mBasicUser = DataManager.getInstance().getBasicCurUser();
            if (mBasicUser.getMemberLevel() == 0) {
                ((CheckBox)v).setChecked(false);
                ((BaseActivity)getActivity()).showBuyDialog(1, 6);
            }
        } else if (id == R.id.llEdution) {
            // The current text goes to the sub-page through DataManager, and mGoClass tells
            // onResume which field receives the edited value.
            if (((BaseActivity)  getActivity()).isBindFb()) {
                mGoClass = EditEducationFragment.class.getName();
                DataManager.getInstance().setObject(getTextById(R.id.etUniversity));
                gotoPager(EditEducationFragment.class, null);
            }

        } else if (id == R.id.llJob) {
            if (((BaseActivity)  getActivity()).isBindFb()) {
                mGoClass = EditJobFragment.class.getName();
                DataManager.getInstance().setObject(getTextById(R.id.etJob));
                gotoPager(EditJobFragment.class, null);
            }
        } else if (id == R.id.tvApply) {
            // In normal mode this opens the verification page; in the verify modes it saves the
            // profile, whose success then submits the request.
            if (mUseType == NOT_VERIFY) {
                gotoPager(VerifyFragment.class, null);
            } else {
                updateUserInfo();
            }
        } else if (id == R.id.tvSeePhoto) {
            if (TextUtils.isEmpty(mVerifyPicPath)) {
                return;
            }
            ((BaseActivity)getActivity()).setScreenFull(true);
            // Shows the selfie full screen; goBack or a tap on the image closes it and restores
            // the normal screen.
            final ShowPicView view = (ShowPicView) getView().findViewById(R.id.ivShowPic);
            view.setVisibility(View.VISIBLE);
            hideKeyBoard();

            final SimpleTarget<Bitmap> glideMiddle = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                    // The bitmap arrives after an asynchronous load, so it is dropped if the
                    // fragment's view is already gone.
                    if (getView() == null) {
                        return;
                    }
                    view.setImageBitmap(resource);
                }
            };

            Glide.with(BaseApplication.getAppContext())
                    .load(Uri.fromFile(new File(mVerifyPicPath)))
                    .asBitmap()
                    .into(glideMiddle);


        } else if (id == R.id.tvRetake) {
            // Marks slot 6 and clears any earlier hand-off, so onResume treats the next string in
            // DataManager as the new selfie path.
            mPicturePosition = 6;
            mGoClass = null;
            DataManager.getInstance().setObject(null);
            ((BaseActivity)getActivity()).setUserCameraType(2);
            ((BaseActivity)getActivity()).goSystemCameraPage();
            
        } else if (id == R.id.ivShowPic) {
            ((BaseActivity)getActivity()).setScreenFull(false);
            // Closing the full-screen image also drops its bitmap.
            v.setVisibility(View.GONE);
            ((ShowPicView)v).setImageBitmap(null);
        } else if (id == R.id.llUserName) {
            gotoPager(EditUsernameFragment.class,  null);
        } else if (id == R.id.tvShareMyUrlProfile) {

            String name = "";

            try {
                // The username is URL-encoded as UTF-8 before going into the localized profile URL
                // template; if the encoding is refused, the raw name is used.
                name = URLEncoder.encode(DataManager.getInstance().getBasicCurUser().getUserName(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                name = DataManager.getInstance().getBasicCurUser().getUserName();
            }
            // The template key depends on whether the application reports the China version; its
            // placeholder takes the encoded name.
            String url = String.format(getTextFromKey(
                    (((BaseApplication) getActivity().getApplication()).isChinaVersion() ? "edtprfl_txt_cnprofileurl" : "edtprfl_txt_intprofileurl")),
                    name);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent.setType("text/plain");
            //设置分享列表的标题，并且每次都显示分享列表
            startActivity(Intent.createChooser(shareIntent, getTextFromKey("sttngs_btn_shareminni")));

        } else if (id == R.id.tvSeeMyUrlProfile) {

            // Opens the same profile URL built for sharing, inside WebsiteFragment under the
            // "website" key.
            Bundle data = new Bundle();
            data.putInt("html_type", 3);

            String name = "";

            try {
                name= URLEncoder.encode(DataManager.getInstance().getBasicCurUser().getUserName(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                name = DataManager.getInstance().getBasicCurUser().getUserName();
            }

            data.putString("website", String.format(getTextFromKey(
                    (((BaseApplication) getActivity().getApplication()).isChinaVersion() ? "edtprfl_txt_cnprofileurl" : "edtprfl_txt_intprofileurl")),
                    name));
            gotoPager(WebsiteFragment.class, data);
        }
    }


    /**
     * Validates the form, sends the whole profile in one update, mirrors it into the cached user
     * on success, then takes the verification or avatar path.
     */
    private void updateUserInfo() {
        final String userName = getTextById(R.id.etUserName);
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(getActivity(), getTextFromKey("sgn_up_txt_mustfillinname"), Toast.LENGTH_SHORT).show();
            return;
        }

        final DragPictureView dragPictureView = (DragPictureView) getView().findViewById(R.id.dragPictureView);
        // At least one picture slot must be filled before saving.
        if (Utils.isPictureAllNull(dragPictureView.getTempPictures())) {
            Toast.makeText(getActivity(), getTextFromKey("edtprfl_txt_uploadonephoto"), Toast.LENGTH_SHORT).show();
            return;
        }


        // The date part comes from the loaded snapshot, but hour and minute from the editable
        // fields. Loaded as 1990-05-07 08:30 and changed to 1991-02-03 21:15, the date sent is
        // still from 1990-05-07 while the time parts come from 21:15; a changed date only goes out
        // through submitCertifiedUser.
        final String birth = mFirstBirthYear + "-" + Utils.getNewText(mFirstBirthMonth) + "-"
                + Utils.getNewText(mFirstBirthDay) + " " + Utils.getNewText(mBirthHour) + ":"
                + Utils.getNewText(mBirthMinute);

        BasicUser basicUser = DataManager.getInstance().getBasicCurUser();
        // In normal mode a ticked box sends 0 and an unticked one 1; the verify modes hide the age
        // row, so the stored value is sent unchanged.
        final int showAge = mUseType == NOT_VERIFY ? ((CheckBox) this.getView().findViewById(R.id.cbShowAge)).isChecked() ? 0 : 1 : basicUser.getShowAge();
        final int showDistance = ((CheckBox) this.getView().findViewById(R.id.cbShowDistance)).isChecked() ? 0 : 1;
        final int showName = ((CheckBox) this.getView().findViewById(R.id.cbShowName)).isChecked() ? 0 : 1;
        final int isAddScore = ((CheckBox) this.getView().findViewById(R.id.cbHideHelpScore)).isChecked() ? 0 : 1;
        MemberShipManager.getInstance().updateUserInfoByToken(getTextById(R.id.etBio),
                getTextById(R.id.etJob), getTextById(R.id.etUniversity),
                userName,
                birth,
                showAge,
                showDistance,
                showName,
                isAddScore,
                mTempInsInfo,
                dragPictureView.getTempPictures(),
                dragPictureView.getUpdateFiles(),
                new ProgressSubscriber(new SubscriberOnNextListener<BasicUser>() {
                    @Override
                    public void onNext(BasicUser basicUser, long requestId) {

                        // The cached user is updated only after the server accepts the update, so
                        // a failed request leaves the saved profile as it was.
                        BasicUser mBasicUser = DataManager.getInstance().getBasicCurUser();
                        mBasicUser.setDescription(getTextById(R.id.etBio));
                        mBasicUser.setJob(getTextById(R.id.etJob));
                        mBasicUser.setEducation(getTextById(R.id.etUniversity));
                        mBasicUser.setNick(userName);
                        mBasicUser.setBirthDate(birth);
                        mBasicUser.setShowAge(showAge);
                        // These three flags are read again from the checkboxes when the response
                        // arrives.
                        mBasicUser.setShowDistance(((CheckBox) getView().findViewById(R.id.cbShowDistance)).isChecked() ? 0 : 1);
                        mBasicUser.setShowNick(((CheckBox) getView().findViewById(R.id.cbShowName)).isChecked() ? 0 : 1);
                        mBasicUser.setIsAddScore(((CheckBox) getView().findViewById(R.id.cbHideHelpScore)).isChecked() ? 0 : 1);
                        mBasicUser.setInsInfo(mTempInsInfo);
                        mBasicUser.setPicture(dragPictureView.getTempPictures());
                        DataManager.getInstance().saveMyUserInfo(mBasicUser);

                        // In the verify modes the verification request follows the profile update,
                        // and the avatar check below is skipped.
                        if (mUseType != NOT_VERIFY) {
                            submitCertifiedUser();
                            return;
                        }

                        boolean value = false;

                        // The avatar notice is sent only when the avatar status is 3 or 4 and at
                        // least one upload file entry is non-empty; for example {"", "/a.jpg"}
                        // notifies the server, while null or all-empty entries just go back.
                        if (mBasicUser.getAvatarStatu() == 3 || mBasicUser.getAvatarStatu() == 4) {//需要更换头像
                            if (dragPictureView.getUpdateFiles() != null) {//只有更换头像才需要通知服务器
                                String[] strings = dragPictureView.getUpdateFiles();
                                for (String str : strings) {
                                    if (!TextUtils.isEmpty(str)) {
                                        value = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (value) {
                            notifyServerAvaterChange();
                        } else {
                            goBack();
                        }
                    }
                }, getActivity(), new OnHttpErrorListener() {
                    @Override
                    public void onConnectError(Throwable e) {
                        // A connection error in normal mode goes to the activity's standard
                        // handler; in the verify modes both kinds of error show the upload-failed
                        // dialog.
                        if (mUseType == NOT_VERIFY) {
                            ((BaseActivity)getActivity()).connectError(e);
                        } else {
                            ((BaseActivity)getActivity()).showOneBtnDialog(getTextFromKey("vrfy_ttl_datauploadfail"), getTextFromKey("vrfy_txt_datauploadfailcontent"), getTextFromKey("pblc_btn_ok"));
                        }
                    }

                    @Override
                    public void onServerError(String errcode, String errMsg) {
                        if (mUseType == NOT_VERIFY) {

                        } else {
                            ((BaseActivity)getActivity()).showOneBtnDialog(getTextFromKey("vrfy_ttl_datauploadfail"), getTextFromKey("vrfy_txt_datauploadfailcontent"), getTextFromKey("pblc_btn_ok"));
                        }
                    }
                }).setDataClass(BasicUser.class));

    }

    /**
     * Reports the avatar change to the server; on success, status 3 moves to 4, is saved and the
     * confirmation dialog shown, while any other status returns straight back.
     */
    private void notifyServerAvaterChange() {
        HttpMethods.getInstance().pictureChange(new ProgressSubscriber(new SubscriberOnNextListener<BaseBean>() {
            @Override
            public void onNext(BaseBean o, long responseTimeStamp) {
                BasicUser mBasicUser = DataManager.getInstance().getBasicCurUser();
                if (mBasicUser.getAvatarStatu() == 3) {
                    mBasicUser.setAvatarStatu(4);
                    DataManager.getInstance().saveMyUserInfo(mBasicUser);
                    showUploadAvaterDialog();
                } else {
                    goBack();
                }

            }
        }, getActivity(), (BaseActivity) getActivity()));
    }

    /**
     * Confirmation dialog with the new avatar; both its button and its dismissal lead back out of
     * this screen.
     */
    private void showUploadAvaterDialog() {
        MyDialogFragment myDialogFragment = new MyDialogFragment();
        myDialogFragment.setLayout(R.layout.layout_upload_avater_dialog);
        myDialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View convertView) {
                Utils.loadUserAvater(DataManager.getInstance().getBasicCurUser(), (ImageView) convertView.findViewById(R.id.ivAvater), R.drawable.default_avatar);
                ((TextView)convertView.findViewById(R.id.tv1)).setText(getTextFromKey("pblc_ttl_avataruploaded"));
                ((TextView)convertView.findViewById(R.id.tv2)).setText(getTextFromKey("pblc_txt_avataruploadeddes"));
                ((TextView)convertView.findViewById(R.id.btn)).setText(getTextFromKey("pblc_btn_igotit"));
                // The button is wired to onViewClick here, inside initView, once the dialog layout
                // exists.
                myDialogFragment.setDialogViewsOnClickListener(convertView, R.id.btn);
            }

            @Override
            public void onViewClick(int id) {
                if (id == R.id.btn) {
                    goBack();
                }
            }
        });
        myDialogFragment.setOnDismiss(new MyDialogFragment.IDismissListener() {
            @Override
            public void onDismiss() {
                goBack();
            }
        });
        myDialogFragment.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
    }

    private void submitCertifiedUser() {

        // The birth date is sent only when year, month or day differs from the loaded snapshot;
        // for example 1990-05-07 changed to 1990-05-08 sends "1990-05-08" with the chosen time,
        // while a time-only change sends null.
        String finalBirth = null;
        if (mFirstBirthYear != mBirthYear || mFirstBirthMonth != mBirthMonth || mFirstBirthDay != mBirthDay) {
            finalBirth = mBirthYear + "-" + Utils.getNewText(mBirthMonth) + "-"
                    + Utils.getNewText(mBirthDay) + " " + Utils.getNewText(mBirthHour) + ":"
                    + Utils.getNewText(mBirthMinute);
        }


        // The selfie file is only attached when a path is known; the Instagram mode sends null.
        HttpMethods.getInstance().submitCertifiedUser(mUseType,
                TextUtils.isEmpty(mVerifyPicPath) ? null : new File(mVerifyPicPath),
                finalBirth,
                new ProgressSubscriber(new SubscriberOnNextListener<Object>() {
                    @Override
                    public void onNext(Object o, long requestId) {

                        BasicUser mBasicUser = DataManager.getInstance().getBasicCurUser();
                        // 2 is the waiting-for-review state shown by updateUIText; it is set on
                        // the cached user without a saveMyUserInfo call here.
                        mBasicUser.setCertifiedUser(2);

                        // The request may finish after the view is destroyed, so the UI changes
                        // below are skipped then.
                        if (getView() == null) {
                            return;
                        }

                        ((BaseActivity)getActivity()).showOneBtnDialog(getTextFromKey("vrfy_ttl_datauploadsuccess"), getTextFromKey("vrfy_txt_datauploadsuccesscontent"), getTextFromKey("pblc_btn_ok"));
                        ((BaseActivity)getActivity()).finishOtherActivityExpectHome((BaseActivity) getActivity());

                        // From here the screen acts as the normal editor, so apply opens the
                        // verification page and birth-row taps are ignored.
                        mUseType = NOT_VERIFY;

                        TextView tvApply = (TextView) fv(R.id.tvApply);
                        TextView tvBirth = (TextView) fv(R.id.tvBirth);
                        {

                            getView().findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
                            
                            setTextByServerKey(tvApply, "edtprfl_btn_waitforreview");
                            tvApply.setBackgroundResource(R.drawable.bg_apply_cer_2);
                            tvApply.setEnabled(false);
                            tvApply.setVisibility(View.VISIBLE);

                            tvBirth.setTextColor(getResources().getColor(R.color.color_230_230_230));
                            // The birth label shows the loaded snapshot date, built from the
                            // localized year, month and day suffixes.
                            tvBirth.setText(mFirstBirthYear + getTextFromKey("pblc_txt_year") + Utils.getNewText(mFirstBirthMonth) + getTextFromKey("pblc_txt_month") + Utils.getNewText(mFirstBirthDay) + getTextFromKey("pblc_txt_day"));

                            setViewInvisible(R.id.llZipaiPhoto);

                            // Restores the sections that the verify modes hid, then reapplies the
                            // username display rule from updateUIText.
                            setViewVisible(R.id.tvBio, R.id.llBio, R.id.llUserName, R.id.tvUrlProfileIntro,
                                    R.id.llMinniPlus, R.id.llShowAge, R.id.llShowDistance, R.id.llShowName, R.id.llHideHelpScore, R.id.tvSocial, R.id.llInsInfo);

                            if (mBasicUser.getIsShareUserPage() == 0) {
                                setTextByServerKey(R.id.tvUserName_2, "edtprfl_txt_claimyours");
                                setViewGone(R.id.tvSeeMyUrlProfile, R.id.tvShareMyUrlProfile);
                            } else {
                                setText(R.id.tvUserName_2, "@" + mBasicUser.getUserName());
                                setViewVisible(R.id.tvSeeMyUrlProfile, R.id.tvShareMyUrlProfile);
                            }
                        }
                    }
                }, getActivity(), new OnHttpErrorListener() {
                    @Override
                    public void onConnectError(Throwable e) {
                        ((BaseActivity)getActivity()).showOneBtnDialog(getTextFromKey("vrfy_ttl_datauploadfail"), getTextFromKey("vrfy_txt_datauploadfailcontent"), getTextFromKey("pblc_btn_ok"));
                    }

                    @Override
                    public void onServerError(String errcode, String errMsg) {
                        ((BaseActivity)getActivity()).showOneBtnDialog(getTextFromKey("vrfy_ttl_datauploadfail"), getTextFromKey("vrfy_txt_datauploadfailcontent"), getTextFromKey("pblc_btn_ok"));
                    }
                }));
    }


    @Override
    public void goBack() {
        //处理显示全屏图片的情况
        if (fv(R.id.ivShowPic).getVisibility() == View.VISIBLE) {
            fv(R.id.ivShowPic).setVisibility(View.GONE);
            ((ShowPicView)fv(R.id.ivShowPic)).setImageBitmap(null);
            ((BaseActivity)getActivity()).setScreenFull(false);
        } else {
            super.goBack();
        }
    }
}
