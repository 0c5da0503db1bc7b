/*
 * Login landing screen. When its view is built it clears session state (the pending shared object,
 * stored user info, public-channel fetching, the badge count) and sets up a three-page image pager
 * with a dot indicator. Third-party login runs through loginByThirdParty: on success the user is
 * stored, the Facebook type first pushes profile fields through updateFacebookInfo, and
 * goHomeActivity then opens the home activity and finishes this one. A need-register server error
 * opens ThirdPartyRegisterFragment with the stored third-party profile. On resume, a JSON string
 * left in DataManager's shared object is handed to the activity's login and then cleared.
 */
package com.minetia.minni.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.common.platforms.GBUserInfo;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.chat.manager.CRabbitMQChat;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.BadgeUtil;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.PagerDotView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BaseLoginFragment extends BaseFragment {
    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void onViewCreated(View view) {
        // Clears any pending shared object so onResume does not treat a stale value as login JSON.
        DataManager.getInstance().setObject(null);
        Utils.cancelFortuneNotification(getActivity());
        // Every listed view reaches onClick, where all but tvOtherLogin hide the other-login
        // panel.
        setViewsOnClickListener(R.id.llLogin, R.id.tvOtherLogin, R.id.tvPhoneLogin, R.id.llOtherLoginWay, R.id.tvPhoneLogin2,
                                R.id.tvSinaLogin, R.id.tvFbLogin);

        DataManager.getInstance().clearMyUserInfo();
        // 停掉获取公共频道的消息
        ((CRabbitMQChat) CRabbitMQChat.getInstance()).getRabbitMQManager().stopGetPublicNoMsg();
        // Along with the cleared user info, the badge count is reset to zero so nothing from an
        // earlier session remains on this screen.
        BadgeUtil.setBadgeCount(getActivity(), 0);

        final ArrayList<View> viewList = new ArrayList<View>();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // All three pages inflate the same item layout; instantiateItem fills each one by
        // position.
        for (int i = 0; i < 3; i++) {
            View aboutView = inflater.inflate(R.layout.login_view_pager_item, null);
            viewList.add(aboutView);
        }

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The dot indicator is looked up in the activity rather than in this fragment's view, so
        // the host layout must contain pagerDotView.
        final PagerDotView pagerDotView = (PagerDotView)getActivity().findViewById(R.id.pagerDotView);
        pagerDotView.setTotalPage(viewList.size());
        pagerDotView.setCurrentPageIndex(0, 0);
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages come from the fixed list by position, so a page scrolled back into range
                // reuses its existing view instead of being inflated again.
                container.removeView(viewList.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = viewList.get(position);
                TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
                ImageView iv = (ImageView)view.findViewById(R.id.iv);

                // e.g. position 0 under zh_CN gives landing1_zh, and position 2 under any other
                // language gives landing3_zh_tw; getIdentifier returns 0 when no drawable has that
                // name.
                String key = "landing" + (position + 1);
                key += Utils.getLanguage().equals("zh_CN") ? "_zh" : "_zh_tw";
                int iconId = getResources().getIdentifier(key, "drawable",
                        getActivity().getPackageName()) ;
                iv.setImageResource(iconId);
                // Titles are always cleared, so each page shows only its image.
                tvTitle.setText("");
                container.addView(view);
                return view;
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i) {
                // The second argument is the 0 to 1 offset toward the next page, so the indicator
                // follows a swipe in progress.
                pagerDotView.setCurrentPageIndex(position, v);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(0);
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvOtherLogin, "rgn_btn_loginwithother");
        setTextByServerKey(R.id.tvPhoneLogin, "rgn_btn_loginwithphonenumber");
        setTextByServerKey(R.id.tvBottomInfo, "rgn_txt_nothingonfb");
        setTextByServerKey(R.id.tvBottomInfo2, "rgn_txt_nothingonfbandwb");
        setTextByServerKey(R.id.tvPhoneLogin2, "rgn_txt_phonenumber");
        setTextByServerKey(R.id.tvSinaLogin, "rgn_txt_sinaweibo");
        setTextByServerKey(R.id.tvFbLogin, "rgn_txt_facebook");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvOtherLogin) {
            setViewVisible(R.id.llOtherLoginWay);
        } else {
            setViewGone(R.id.llOtherLoginWay);
        }
    }

    @Override
    public void onStop() {
        // Hides any loading dialog, such as the one loginByThirdParty shows for WeChat, once this
        // screen leaves the foreground.
        super.onStop();
        ((BaseActivity)getActivity()).hideLoadingDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a String is treated as login JSON; the object is cleared afterwards whatever its
        // type, so a pending login runs at most once.
        if (DataManager.getInstance().getObject() != null && DataManager.getInstance().getObject() instanceof String) {
            String json = (String)DataManager.getInstance().getObject();
            ((BaseActivity)getActivity()).login(json);
        }
        DataManager.getInstance().setObject(null);
    }

    /**
     * 第三方登录授权接口
     * @param thirdPartyType
     */
    protected void loginByThirdParty(GBMemberShip_V2.MemberShipThirdPartyType thirdPartyType) {
        if (thirdPartyType == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_WeChat) {
            // WeChat must be installed; otherwise a localised toast is shown and no request is
            // made. Only this type shows a loading dialog before the request.
            if (!Utils.isWeixinAvilible(getActivity())) {//判断是否安装微信，若安装则下一步
                Toast.makeText(getActivity(), getTextFromKey("rgn_txt_pleaseintallwechat"), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (thirdPartyType == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_WeChat) {
            ((BaseActivity)getActivity()).showLoadingDialog("", null, true);
        }
        MemberShipManager.getInstance().loginMemberByThirdParty(thirdPartyType,
                getActivity(), new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
                    @Override
                    public void onNext(BasicUser user, long time) {
                        // A null user is ignored. Otherwise the user is saved, and only the
                        // Facebook type goes through updateFacebookInfo, while all others go
                        // straight home.
                        if (user != null) {
                            DataManager.getInstance().saveMyUserInfo(user, true);
                            if (thirdPartyType == GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook) {
                                updateFacebookInfo(user);
                            }else {
                                goHomeActivity(user.getUserId());
                            }
                        }

                    }
                }, getActivity(),new OnHttpErrorListener() {
                    @Override
                    public void onConnectError(Throwable throwable) {
                        ((BaseActivity)getActivity()).connectError(throwable);
                    }

                    @Override
                    public void onServerError(String errorCode, String errorMsg) {
                        // Server errors go to errorCode, which may open third-party registration
                        // instead of reporting the error.
                        errorCode(errorCode, errorMsg);
                    }
                }).setDataClass(BasicUser.class));
    }

    private void updateFacebookInfo(BasicUser user) {
        GBUserInfo gbUserInfo = DataManager.getInstance().getThirdPartUser();
        // With no stored third-party profile nothing further happens and no navigation occurs.
        if(gbUserInfo != null){
            // The update is skipped only when gender and email are both empty and a birthday
            // exists; every other case, including all three empty, sends an update.
            if (TextUtils.isEmpty(gbUserInfo.getGender()) && TextUtils.isEmpty(gbUserInfo.getEmail()) &&
                    !TextUtils.isEmpty(gbUserInfo.getBirthday())) {
                goHomeActivity(user.getUserId());
            }else {
                String birthDate = "";
                // An empty profile birthday is sent as an empty string.
                if(!TextUtils.isEmpty(gbUserInfo.getBirthday())){
                    try {
                        // facebook的生日格式是这样的 '11/26/1988'
                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(formatter.parse(gbUserInfo.getBirthday()));
                        // 转换成 'yyyy-MM-dd' 样式
                        birthDate = String.valueOf(calendar.get(Calendar.YEAR)) + "-";
                        birthDate += Utils.getNewText(calendar.get(Calendar.MONTH) + 1) + "-";
                        birthDate += Utils.getNewText(calendar.get(Calendar.DATE));
                        // 追加原生日里的时间部分，失败时使用原生日
                        String[] time = user.getBirthDate().split(" ");
                        birthDate += " "+time[1];
                    }catch (Exception e){
                        // Any failure, such as an unparseable profile date or a stored birth date
                        // with no space or null, falls back to the stored birth date unchanged.
                        birthDate = user.getBirthDate();
                    }
                }

                MemberShipManager.getInstance().updateUserInfoByToken(gbUserInfo.getEmail(),
                        gbUserInfo.getGender(),
                        birthDate, new ProgressSubscriber<BasicUser>(new SubscriberOnNextListener<BasicUser>() {
                            @Override
                            public void onNext(BasicUser user1, long time) {
                                // Only gender and birth date are copied from the reply, and
                                // navigation home happens even when the reply is null.
                                if(user1 !=null){
                                    user.setGender(user1.getGender());
                                    user.setBirthDate(user1.getBirthDate());
                                    DataManager.getInstance().saveMyUserInfo(user);
                                }
                                goHomeActivity(user.getUserId());
                            }
                        }, getActivity(),new OnHttpErrorListener() {
                            @Override
                            public void onConnectError(Throwable throwable) {
                                // 如果这里连接出错了 也不让用户停留到这个界面
                                goHomeActivity(user.getUserId());
                            }

                            @Override
                            public void onServerError(String errorCode, String errorMsg) {
                                // 同上
                                goHomeActivity(user.getUserId());
                            }
                        }).setDataClass(BasicUser.class));
            }
        }

    }

    private void goHomeActivity(long userId){
        // The login analytics event, carrying the user id as a string, is sent only when
        // isChinaVersion() is true.
        if (((BaseApplication)(getActivity().getApplication())).isChinaVersion()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("userid", String.valueOf(userId));
            MobclickAgent.onEvent(getActivity(), "__login", map);
        }

        Intent intent = new Intent();
        intent.putExtra("key_come_from_splash", true);
        // The home activity is addressed by class-name string within this package, with
        // key_come_from_splash set to true; finishing afterwards removes the login screen from the
        // back stack.
        intent.setComponent(new ComponentName(getActivity().getPackageName(), "com.minetia.minni.activity.HomeActivity"));
        startActivity(intent);
        getActivity().finish();
    }

    public void errorCode(String errorCode, String errorMsg) {
        // Only the need-register code, together with a stored third-party profile, opens
        // ThirdPartyRegisterFragment with that profile under third_party_user; without a profile
        // the error is dropped. Every other code, including an empty or null one, goes to the
        // activity's serverError.
        if (!TextUtils.isEmpty(errorCode) && errorCode.equals(Constants.ERROR_CODE_NEED_REGISTER)) {
            GBUserInfo gbUserInfo = DataManager.getInstance().getThirdPartUser();
            if (gbUserInfo != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("third_party_user", gbUserInfo);
                gotoPager(ThirdPartyRegisterFragment.class, bundle);
            }
        } else {
            ((BaseActivity)getActivity()).serverError(errorCode, errorMsg);
        }

    }
}
