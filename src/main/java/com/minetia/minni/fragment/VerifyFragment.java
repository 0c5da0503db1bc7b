/*
 * Shows the verification info page and starts one of two ways to apply. The first button opens
 * EditProfileFragment with key_base_bean 1. The second clears the shared DataManager object and
 * opens the system camera with camera type 2. When the page resumes and that shared object holds a
 * String, it is passed as a path to EditProfileFragment with key_base_bean 2 and then cleared.
 */
package com.minetia.minni.fragment;

import android.os.Bundle;
import android.view.View;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Constants;

public class VerifyFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_verify;
    }

    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_THREE;
    }

    @Override
    protected void onViewCreated(View view) {
        // Clears any leftover shared object so a value stored by another screen cannot trigger the
        // camera-return navigation in onResume.
        DataManager.getInstance().setObject(null);
        setViewsOnClickListener(new int[]{R.id.tvApply1, R.id.tvApply2});
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the object after navigating makes the hand-off fire only once; without it,
        // every later resume would reopen the edit page with the same path.
        if(DataManager.getInstance().getObject() != null && DataManager.getInstance().getObject() instanceof String) {
            String path = (String) DataManager.getInstance().getObject();
            Bundle bundle = new Bundle();
            bundle.putInt("key_base_bean", 2);
            bundle.putString("key_base_bean_1", path);
            gotoPager(EditProfileFragment.class, bundle);
            DataManager.getInstance().setObject(null);
        }
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvTitle, "vrfy_ttl_applyforverify");
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvTitle1, "vrfy_txt_whatisverifyuserttl");
        setTextByServerKey(R.id.tvContent1, "vrfy_txt_whatisverifyusercontent");
        setTextByServerKey(R.id.tvTitle2, "vrfy_ttl_whatisbenifit");
        // Texts that mix in emoji go through Constants.getEmoText, each with its own index; the
        // rest are set directly from server keys.
        setText(R.id.tvContent2, Constants.getEmoText("vrfy_txt_whatisbenifetcontent", 3));
        setText(R.id.tvTitle2_1, Constants.getEmoText("vrfy_ttl_hideage", 4));
        setText(R.id.tvContent2_2, Constants.getEmoText("vrfy_txt_hideagecontent", 5));
        setText(R.id.tvTitle3, Constants.getEmoText("vrfy_ttl_dailyfreegift", 6));
        setTextByServerKey(R.id.tvContent3, "vrfy_txt_dailyfreegiftcontent");
        setText(R.id.tvTitle3_1, Constants.getEmoText("vrfy_txt_rankttl", 7));
        setTextByServerKey(R.id.tvContent3_1, "vrfy_txt_rankcontent");
        setText(R.id.tvTitle4, Constants.getEmoText("vrfy_ttl_changeage", 8));
        setTextByServerKey(R.id.tvContent4, "vrfy_ttl_changeagecontent");
        setText(R.id.tvTitle5, Constants.getEmoText("vrfy_ttl_prior", 9));
        setTextByServerKey(R.id.tvContent5, "vrfy_txt_priorcontent");
        setText(R.id.tvTitle6, Constants.getEmoText("vrfy_txt_howtoapply", 10));
        setText(R.id.tvTitle7, Constants.getEmoText("vrfy_txt_methodone", 11));
        setText(R.id.tvContent7, Constants.getEmoText("vrfy_txt_methodonecontent", 12));
        setText(R.id.tvTitle8, Constants.getEmoText("vrfy_txt_methodtwo", 13));
        setText(R.id.tvContent8, Constants.getEmoText("vrfy_txt_methodtwocontent", 14));
        setTextByServerKey(R.id.tvApply1, "vrfy_btn_applynow");
        setTextByServerKey(R.id.tvApply2, "vrfy_btn_applynow");
        setText(R.id.tvContent9, Constants.getEmoText("vrfy_txt_notice", 15));
    }
    
    @Override
    public void onClick(View v) {
        
        int i = v.getId();
        if(i == R.id.tvApply1) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_base_bean", 1);
            gotoPager(EditProfileFragment.class, bundle);
        } else if(i == R.id.tvApply2) {
            // Cleared before the camera starts, so onResume reacts only to a value stored after
            // this tap.
            DataManager.getInstance().setObject(null);
            ((BaseActivity) getActivity()).setUserCameraType(2);
            ((BaseActivity) getActivity()).goSystemCameraPage();
        }
    
    }
}
