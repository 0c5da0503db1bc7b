/*
 * Runs the linked-accounts settings screen, which shows four entries (Facebook, Sina Weibo, WeChat
 * and a mobile number) and lets the user link or unlink each. updateStatus rebuilds the two
 * parallel arrays from the current user cached in DataManager, and updateButtons paints the rows
 * from those arrays. Every successful server call saves the returned user and then runs both
 * methods, in that order. Mobile binding is left to the subclass's bindMobile. Its result comes
 * back through DataManager's shared object slot, which onResume reads as a dial-code String and
 * passes to membershipBindMobile. The slot is cleared when the view is created and after each
 * resume, so an old value is not reused.
 */
package com.minetia.minni.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.core.util.Country;
import com.minetia.core.util.LanguagePreferences;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.MyDialogFragment;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Subclasses supply only bindMobile. Loading, display, third-party linking and unlinking are
 * shared here.
 */
public abstract class BaseBindFragment extends BaseFragment {

    /**
     * Index 0 is Facebook, 1 is Sina Weibo, 2 is WeChat and 3 is mobile, where 1 means linked and
     * 0 means not. It stays null until updateStatus runs with a view present. onClick and
     * isShowUnbindDialog read it without a null check, so they depend on updateUIText having
     * filled it first.
     */
    private int[] mBindStatus;
    /**
     * Display names parallel to mBindStatus, with an empty string for any unlinked entry. Index 3
     * holds the formatted phone number "+" + phoneZip + number rather than an account name.
     */
    private String[] mBindAccountUserName;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind;
    }

    @Override
    protected void onViewCreated(View v) {
        // Clears the shared DataManager object so that a value left by another screen is not taken
        // as a dial code in onResume.
        DataManager.getInstance().setObject(null);
        int[] views = new int[]{R.id.rlBindFacebook, R.id.rlBindSinaWB, R.id.rlBindWeChat, R.id.rlBindMobile};
        setViewsOnClickListener(views);
        // Outside the China version the Weibo and WeChat rows and their divider lines are hidden,
        // but their slots still exist in the status arrays.
        if (!((BaseApplication) getActivity().getApplication()).isChinaVersion()) {
            setViewGone(R.id.rlBindSinaWB, R.id.lineSina, R.id.rlBindWeChat, R.id.lineWeChat);
        }
        LanguagePreferences preferences = LanguagePreferences.getInstanse(getActivity());
        // The returned country list is unused here. updateStatus fetches it again when it formats
        // a bound mobile number.
        preferences.getAllCountries(getActivity());
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvTitle, "likd_sttngs_ttl_linkedsettings");
        setTextByServerKey(R.id.tvFacebook, "likd_sttngs_txt_facebook");
        setTextByServerKey(R.id.tvSinaWB, "likd_sttngs_txt_sinaweibo");
        setTextByServerKey(R.id.tvWeChat, "likd_sttngs_txt_wechat");
        setTextByServerKey(R.id.tvMobile, "likd_sttngs_txt_phone");
        // Status must come before buttons, because updateButtons reads the arrays and returns
        // early while mBindStatus is null.
        updateStatus();
        updateButtons();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // For each third-party row, a linked account opens the unlink dialog and an unlinked one
        // starts a login followed by a bind.
        if (id == R.id.rlBindFacebook) {
            if (mBindStatus[0] == 1) {
                isShowUnbindDialog(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook);
            } else {
                loginThirdPartyAndBind(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook);
            }
        } else if (id == R.id.rlBindSinaWB) {
            if (mBindStatus[1] == 1) {
                isShowUnbindDialog(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_SinaWB);
            } else {
                loginThirdPartyAndBind(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_SinaWB);
            }
        } else if (id == R.id.rlBindWeChat) {
            if (mBindStatus[2] == 1) {
                isShowUnbindDialog(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_WeChat);
            } else {
                loginThirdPartyAndBind(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_WeChat);
            }
        } else if (id == R.id.rlBindMobile) {
            // The mobile row acts only while no number is bound, and no unlink path for the mobile
            // number is offered from this screen.
            if (mBindStatus[3] != 1) {
               bindMobile();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DataManager.getInstance().getObject() != null) {
            if (DataManager.getInstance().getObject() instanceof String) {
                String dial_code = (String) DataManager.getInstance().getObject();
                membershipBindMobile(dial_code);
            }
        }
        DataManager.getInstance().setObject(null);
    }

    @Override
    public void onStop() {
        // After the super call the activity's loading dialog is hidden, so the one shown before a
        // WeChat login does not stay up once the screen is stopped.
        super.onStop();
        ((BaseActivity) getActivity()).hideLoadingDialog();
    }

    private void isShowUnbindDialog(final GBMemberShip_V2.MemberShipThirdPartyType type) {
        // Counts linked entries across all four slots, the mobile number included. With Facebook
        // and mobile linked, count is 2 and the unlink dialog opens. With only Facebook linked,
        // count is 1 and the cannot-unlink notice is shown instead.
        int count = 0;
        for (int i = 0; i < mBindStatus.length; i++) {
            if (mBindStatus[i] == 1) count++;
        }
        if (count <= 1) {
            showCannotUnBindDialog();
            return;
        }

        // Reuses a four-button layout, labelling btn1 as unlink and btn2 as cancel and hiding the
        // other two. Only btn1 triggers an action.
        final MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setLayout(R.layout.layout_user_more_info);
        dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View view) {
                ((TextView) view.findViewById(R.id.btn1)).setText(Utils.getTextFromKey("likd_sttngs_btn_unlink"));
                ((TextView) view.findViewById(R.id.btn2)).setText(Utils.getTextFromKey("pblc_btn_cancel"));
                view.findViewById(R.id.btn3).setVisibility(View.GONE);
                view.findViewById(R.id.btn4).setVisibility(View.GONE);
                dialogFragment.setDialogViewsOnClickListener(view, R.id.btn1, R.id.btn2);
            }

            @Override
            public void onViewClick(int id) {
                if (id == R.id.btn1) {
                    unbindThirdParty(type);
                }
            }
        });
        dialogFragment.show(getFragmentManager(), "MyDialogFragment");
    }

    private void showCannotUnBindDialog() {
        final MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setLayout(R.layout.layout_one_btn_dialog);
        dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View view) {
                view.findViewById(R.id.tv1).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.tv2)).setText(getTextFromKey("likd_sttngs_txt_cannotunlink"));
                ((TextView) view.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_ok"));
                dialogFragment.setDialogViewsOnClickListener(view, R.id.btn2);
            }

            // The OK button is wired to this listener, but no action is taken for it here.
            @Override
            public void onViewClick(int id) {
            }
        });
        dialogFragment.show(getFragmentManager(), "MyDialogFragment");
    }

    private void loginThirdPartyAndBind(final GBMemberShip_V2.MemberShipThirdPartyType t) {
        // Checks that WeChat is installed before any login attempt. If it is missing, a toast is
        // shown and nothing else happens.
        if ((t == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_WeChat) && !Utils.isWeixinAvilible(getActivity())) {
            Toast.makeText(getActivity(), getTextFromKey("rgn_txt_pleaseintallwechat"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog is shown only for WeChat and is hidden again in onStop.
        if (t == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_WeChat) {
            ((BaseActivity) getActivity()).showLoadingDialog("", null, true);
        }
        // Logs in with the chosen third party first, and only from its onNext goes on to
        // bindThirdParty. The returned GBUserInfo itself is not read.
        MemberShipManager.getInstance().loginThirdParty(t, getActivity(), new ProgressSubscriber<>(new SubscriberOnNextListener<GBUserInfo>() {
            @Override
            public void onNext(GBUserInfo gbUserInfo, long timeStamp) {
                bindThirdParty(t);
            }
        }, getActivity(), (BaseActivity) getActivity()));
    }

    private void bindThirdParty(final GBMemberShip_V2.MemberShipThirdPartyType t) {
        // Binds the account just logged in. setDataClass(BasicUser.class) tells the subscriber
        // what type to produce, and a non-null result is saved before the status arrays and rows
        // are refreshed.
        MemberShipManager.getInstance().bindThirdParty(getActivity(), t, new ProgressSubscriber<>(new SubscriberOnNextListener<BasicUser>() {
            @Override
            public void onNext(BasicUser basicUser, long timeStamp) {
                if (basicUser != null) {
                    DataManager.getInstance().saveMyUserInfo(basicUser);
                    updateStatus();
                    updateButtons();
                }
            }
        }, getActivity(), (BaseActivity) getActivity()).setDataClass(BasicUser.class));
    }

    private void unbindThirdParty(final GBMemberShip_V2.MemberShipThirdPartyType t) {
        // Recounts linked entries, in the same way as isShowUnbindDialog, to choose between a
        // direct unlink and changing the password first.
        int count = 0;
        for (int i = 0; i < mBindStatus.length; i++) {
            if (mBindStatus[i] == 1) count++;
        }
        if (count > 1) {
            // With more than one linked entry the account is unlinked directly, and the returned
            // user replaces the cached one.
            MemberShipManager.getInstance().unbindThirdParty(t, new ProgressSubscriber<>(new SubscriberOnNextListener<BasicUser>() {
                @Override
                public void onNext(BasicUser basicUser, long timeStamp) {
                    if (basicUser != null) {
                        DataManager.getInstance().saveMyUserInfo(basicUser);
                        updateStatus();
                        updateButtons();
                    }
                }
            }, getActivity(), (BaseActivity) getActivity()).setDataClass(BasicUser.class));
        } else {
            // Last linked account: set a random password first, then unlink
            MemberShipManager.getInstance().thirdPartyChangePassWord(getActivity(), t, UUID.randomUUID().toString(),
                    new ProgressSubscriber<>(new SubscriberOnNextListener<BasicUser>() {
                        @Override
                        public void onNext(BasicUser basicUser, long timeStamp) {
                            if (basicUser != null) {
                                DataManager.getInstance().saveMyUserInfo(basicUser);
                            }
                            // The unlink is issued only inside the password change's onNext, so it
                            // starts after that call has delivered a result. Its own non-null user
                            // then overwrites the one saved just above.
                            MemberShipManager.getInstance().unbindThirdParty(t, new ProgressSubscriber<>(new SubscriberOnNextListener<BasicUser>() {
                                @Override
                                public void onNext(BasicUser basicUser, long timeStamp) {
                                    if (basicUser != null) {
                                        DataManager.getInstance().saveMyUserInfo(basicUser);
                                        updateStatus();
                                        updateButtons();
                                    }
                                }
                            }, getActivity(), (BaseActivity) getActivity()).setDataClass(BasicUser.class));
                        }
                    }, getActivity(), (BaseActivity) getActivity()).setDataClass(BasicUser.class));

        }

    }

    private void updateStatus() {
        // Without a view there are no rows to update, so the arrays are left as they were.
        if (getView() == null) return;
        BasicUser basicUser = DataManager.getInstance().getBasicCurUser();
        // Both arrays are rebuilt from scratch on each call, so an account no longer on the cached
        // user drops back to 0 and an empty string.
        mBindStatus = new int[]{0, 0, 0, 0};//facebook,sina,wechat,mobile
        mBindAccountUserName = new String[]{"", "", "", ""};
        ArrayList<BasicUser.AuthUser> users = basicUser.getAuthUsers();
        if (users != null && !users.isEmpty()) {
            for (BasicUser.AuthUser authUser : users) {
                // Auth users whose party type maps to none of the three third parties are skipped.
                GBMemberShip_V2.MemberShipThirdPartyType t = GBMemberShip_V2.MemberShipThirdPartyType.GetObject(authUser.getPartyType());
                if (t == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook) {
                    mBindStatus[0] = 1;
                    mBindAccountUserName[0] = authUser.getAuthUserName();
                } else if (t == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_SinaWB) {
                    mBindStatus[1] = 1;
                    mBindAccountUserName[1] = authUser.getAuthUserName();
                } else if (t == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_WeChat) {
                    mBindStatus[2] = 1;
                    mBindAccountUserName[2] = authUser.getAuthUserName();
                }
            }
        }
        if (!TextUtils.isEmpty(basicUser.getMobile())) {
            mBindStatus[3] = 1;
            LanguagePreferences preferences = LanguagePreferences.getInstanse(getActivity());
            ArrayList<Country> countries = preferences.getAllCountries(getActivity());
            // The stored mobile number is split on "-" into a country key and a number. For
            // example, "AB-5551234" gives zip "AB" and number "5551234", and a country with that
            // countryZip and phoneZip "1" yields "+15551234". If no country matches, slot 3 stays
            // linked with an empty name.
            String zip = basicUser.getMobile().split("-")[0];
            String phoneNumber = basicUser.getMobile().split("-")[1];
            for (Country country : countries) {
                if (country.countryZip.equals(zip)) {
                    mBindAccountUserName[3] = "+" + country.phoneZip + phoneNumber;
                    break;
                }
            }
        }
    }


    /**
     * 根据绑定状态设置按钮样式
     */
    private void updateButtons() {
        // Returns while there is no view or before updateStatus has filled the arrays.
        if (getView() == null || mBindStatus == null) return;
        // A linked row gets the "on" icon, the account name and its own label colour. An unlinked
        // row gets the "off" icon, an empty name and the grey colour.
        if (mBindStatus[0] == 1) {//facebook
            ((ImageView) getView().findViewById(R.id.ivFacebook)).setImageResource(R.drawable.facebook_on);
            setText(R.id.tvFacebookName, mBindAccountUserName[0]);
            ((TextView) getView().findViewById(R.id.tvFacebook)).setTextColor(getResources().getColor(R.color.color_71_89_147));
        } else {
            ((ImageView) getView().findViewById(R.id.ivFacebook)).setImageResource(R.drawable.facebook_off);
            setText(R.id.tvFacebookName, "");
            ((TextView) getView().findViewById(R.id.tvFacebook)).setTextColor(getResources().getColor(R.color.color_204_204_204));
        }
        if (mBindStatus[1] == 1) {//sina weibo
            ((ImageView) getView().findViewById(R.id.ivSinaWB)).setImageResource(R.drawable.weibo_on);
            setText(R.id.tvSinaWBName, mBindAccountUserName[1]);
            ((TextView) getView().findViewById(R.id.tvSinaWB)).setTextColor(getResources().getColor(R.color.color_230_22_45));
        } else {
            ((ImageView) getView().findViewById(R.id.ivSinaWB)).setImageResource(R.drawable.weibo_off);
            setText(R.id.tvSinaWBName, "");
            ((TextView) getView().findViewById(R.id.tvSinaWB)).setTextColor(getResources().getColor(R.color.color_204_204_204));
        }
        if (mBindStatus[2] == 1) {//wechat
            ((ImageView) getView().findViewById(R.id.ivWeChat)).setImageResource(R.drawable.wechat_on);
            setText(R.id.tvWeChatName, mBindAccountUserName[2]);
            ((TextView) getView().findViewById(R.id.tvWeChat)).setTextColor(getResources().getColor(R.color.color_45_93_0));
        } else {
            ((ImageView) getView().findViewById(R.id.ivWeChat)).setImageResource(R.drawable.wechat_off);
            setText(R.id.tvWeChatName, "");
            ((TextView) getView().findViewById(R.id.tvWeChat)).setTextColor(getResources().getColor(R.color.color_204_204_204));
        }
        if (mBindStatus[3] == 1) {//mobile
            ((ImageView) getView().findViewById(R.id.ivMobile)).setImageResource(R.drawable.smartphone_on);
            setText(R.id.tvMobileName, mBindAccountUserName[3]);
            ((TextView) getView().findViewById(R.id.tvMobile)).setTextColor(getResources().getColor(R.color.color_255_93_114));
        } else {
            ((ImageView) getView().findViewById(R.id.ivMobile)).setImageResource(R.drawable.smartphone_off);
            setText(R.id.tvMobileName, "");
            ((TextView) getView().findViewById(R.id.tvMobile)).setTextColor(getResources().getColor(R.color.color_204_204_204));
        }
    }

    /**
     * 绑定手机号
     */
    public void membershipBindMobile(String newPhone) {
        // Sends the dial code that onResume received. A non-null user in the reply is saved, and
        // the status and rows are refreshed.
        MemberShipManager.getInstance().bindBobile(newPhone, new ProgressSubscriber<>(new SubscriberOnNextListener<BasicUser>() {
            @Override
            public void onNext(BasicUser basicUser, long timeStamp) {
                if (basicUser != null) {
                    DataManager.getInstance().saveMyUserInfo(basicUser);
                    updateStatus();
                    updateButtons();
                }
            }
        }, getActivity(), (BaseActivity) getActivity()).setDataClass(BasicUser.class));

    }

    /**
     * onResume binds any String found in DataManager's shared object, so an implementation that
     * leaves the chosen number there has it bound when this screen resumes.
     */
    public abstract void bindMobile();

    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
    }
}
