/*
 * Explains why the app needs one permission, named by the "permission" argument, and asks for it.
 * The screen closes when the argument is empty or when the matching permission result comes back.
 * updateUIText picks the title, text and image by permission. Both buttons forward the request to
 * the host BaseActivity with request code 0, and onAfterPremission closes the screen when the
 * result for that permission arrives.
 */
package com.minetia.minni.fragment;

import android.Manifest;
import android.text.TextUtils;
import android.view.View;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.core.R;
import com.minetia.minni.utils.Constants;

/**
 * 询问权限Fragment
 */
public class AskPermissionFragment extends BaseFragment {

    /**
     * An empty value means there is nothing to ask, and the fragment closes itself.
     */
    private String mAskPermission;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ask_permission;
    }

    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
    }

    @Override
    protected void onViewCreated(View view) {
        mAskPermission = getArguments().getString("permission", "");
        if(TextUtils.isEmpty(mAskPermission)) {
            goBack();
            return;
        }

        setViewsOnClickListener(R.id.tvAllowed, R.id.tvNotAllowed);
    }

    @Override
    public void updateUIText() {
        // Checked again here, so no text is set for an empty permission if this runs without a
        // valid argument.
        if(TextUtils.isEmpty(mAskPermission)) {
            goBack();
            return;
        }

        // Only coarse location and read contacts get their own title, description and image. Any
        // other permission gets just the two button labels.
        if(mAskPermission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
            setTextByServerKey(R.id.tvPremision, "askprmssn_ttl_whereareyou");
            setTextByServerKey(R.id.tvContent, "askprmssn_txt_locationdes");
            setImage(R.id.iv, R.drawable.ask_location_main);
        }else if(mAskPermission.equals(Manifest.permission.READ_CONTACTS)){
            setTextByServerKey(R.id.tvPremision, "askprmssn_ttl_enablecontacts");
            setTextByServerKey(R.id.tvContent, "askprmssn_txt_contactsdes");
            setImage(R.id.iv, R.drawable.ask_address_book_main);
        }
        setTextByServerKey(R.id.tvAllowed, "pblc_btn_allow");
        setTextByServerKey(R.id.tvNotAllowed, "pblc_btn_notallow");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons make the same requestPermission call with code 0; they differ in nothing
        // they pass.
        if(id == R.id.tvAllowed || id == R.id.tvNotAllowed){
            ((BaseActivity)getActivity()).requestPermission(0, mAskPermission);
        }
    }

    @Override
    public void onAfterPremission(int requestCode, String[] permissions, int[] grantResults){
        // Closes for request code 0 when the first returned permission matches this one, whatever
        // grantResults say; any other result is ignored.
        if(requestCode == 0 && null!=permissions && permissions.length > 0){
            if(permissions[0].equals(mAskPermission)){
                goBack();
            }
        }
    }

}
