/*
 * Adapts the shared login screen: the main login row is labelled for WeChat, two views are hidden,
 * and clicks start WeChat, Facebook or Sina Weibo login or open phone registration.
 */
package com.minetia.minni.fragment;

import android.view.View;

import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minni.com.R;

public class LoginFragment extends BaseLoginFragment {

    @Override
    public void updateUIText() {
        super.updateUIText();
        setTextByServerKey(R.id.tvLoginWay, "rgn_btn_loginwithwechat");

        setViewGone(R.id.tvBottomInfo, R.id.tvPhoneLogin);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llLogin:
                loginByThirdParty(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_WeChat);
                break;
            case R.id.tvPhoneLogin2:
                gotoPager(RegByPhoneFrgment.class, null);
                break;
            case R.id.tvFbLogin:
                loginByThirdParty(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook);
                break;
            case R.id.tvSinaLogin:
                loginByThirdParty(GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_SinaWB);
                break;
        }
        // The base handler runs after the switch for every click, including those handled above.
        super.onClick(v);
    }
}
