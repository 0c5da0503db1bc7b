/*
 * Warns the current user about the state of their avatar and shows that avatar. The texts depend
 * on the user's avatar status, read from DataManager each time updateUIText runs. One button
 * closes the warning and opens profile editing. The other button only closes the warning.
 */
package com.minetia.minni.fragment;

import android.view.View;
import android.widget.ImageView;

import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;

public class AvaterWarningFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_avater_warning;
    }

    @Override
    protected void onViewCreated(View view) {
        setViewsOnClickListener(R.id.tvChangeAvater, R.id.tvISee);
    }

    @Override
    public void updateUIText() {
        // Status 3 selects the upload-real-avatar texts. Every other status shows the
        // awaiting-review texts. The two notes and button labels below are the same in both cases.
        if(DataManager.getInstance().getBasicCurUser().getAvatarStatu() == 3){
            setTextByServerKey(R.id.tvTip1, "pblc_ttl_uploadrealavatar");
            setTextByServerKey(R.id.tvTip2, "pblc_ttl_uploadrealavatardes");
        }else{
            setTextByServerKey(R.id.tvTip1, "pblc_ttl_avatarwaitreview");
            setTextByServerKey(R.id.tvTip2, "pblc_ttl_avatarwaitreviewdes");
        }
        setTextByServerKey(R.id.tvTip3, "pblc_txt_cannotshow");
        setTextByServerKey(R.id.tvTip4, "pblc_txt_cannotlike");
        setTextByServerKey(R.id.tvChangeAvater, "pblc_btn_changephoto");
        setTextByServerKey(R.id.tvISee, "pblc_btn_igotit");
        // Loads the current user's avatar into ivAvater, passing default_avatar as the drawable
        // resource.
        Utils.loadUserAvater(DataManager.getInstance().getBasicCurUser(), (ImageView)fv(R.id.ivAvater), R.drawable.default_avatar);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tvChangeAvater) {
            // goBack runs before gotoPager, so this page is left first and EditProfileFragment is
            // then opened with no arguments.
            goBack();
            gotoPager(EditProfileFragment.class, null);
        } else if (i == R.id.tvISee) {
            goBack();
        }
    }
}
