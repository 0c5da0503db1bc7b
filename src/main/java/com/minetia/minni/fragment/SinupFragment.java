/*
 * Creates a new account and, when the server returns a user, moves straight to the home screen.
 * The request goes through MemberShipManager with the mobile number from mUserInfo and the avatar
 * path from mSelectAvaterPath. A ProgressSubscriber tied to the host activity delivers the
 * BasicUser result. That result is logged to analytics on the China build, saved as the current
 * user, and then the back stack is cleared before HomeActivity starts.
 */
package com.minetia.minni.fragment;

import android.content.ComponentName;
import android.content.Intent;

import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.Picture;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 注册
 */
public class SinupFragment extends ThirdPartyRegisterFragment {

    @Override
    public void register(String username, String imgURL, String pwd, ArrayList<Picture> pictures, GBMemberShip_V2.MemberShipThirdPartyType type) {
        MemberShipManager.getInstance().register(username,mUserInfo.getMobile(),pwd,imgURL,pictures,mSelectAvaterPath, new ProgressSubscriber<>(new SubscriberOnNextListener<BasicUser>() {
            @Override
            public void onNext(BasicUser userBean, long requestId) {
                // A null user leaves the screen as it is, so no user is saved and there is no
                // navigation.
                if(userBean != null){
                    // The analytics event is sent only when the application reports the China
                    // version, and it carries the new user id.
                    boolean isChina = ((BaseApplication) getActivity().getApplication()).isChinaVersion();
                    if(isChina){
                        HashMap<String,String> hashMap = new HashMap<>();
                        hashMap.put("userid", String.valueOf(userBean.getUserId()));
                        MobclickAgent.onEvent(getActivity(),"__register",hashMap);
                    }

                    // The user is stored before HomeActivity starts, so the home screen can read
                    // it on launch.
                    DataManager.getInstance().saveMyUserInfo(userBean);

                    ((BaseActivity) getActivity()).finishOtherActivity(((BaseActivity) getActivity()));
                    //跳转到主界面
                    Intent intent = new Intent();
                    intent.putExtra("key_come_from_splash", true);
                    intent.putExtra("key_base_bean",2);
                    // The target is given by class-name string in this app's package rather than
                    // by a class reference.
                    intent.setComponent(new ComponentName(getActivity().getPackageName(),"com.minetia.minni.activity.HomeActivity"));
                    startActivity(intent);
                    // Other activities are finished above and this one here, leaving HomeActivity
                    // alone on the stack.
                    getActivity().finish();
                }
            }
        },getActivity()
                , (BaseActivity) getActivity()
        ).setDataClass(BasicUser.class));
    }
}
