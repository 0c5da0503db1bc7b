/*
 * Previews a bitmap handed over through DataManager's shared object slot. On confirm it saves the
 * bitmap as a JPEG, puts the result back in the same slot and finishes the activity; cancel clears
 * the slot and finishes. The use_camera_type argument chooses both the button style and the save
 * routine. The fragment owns the bitmap after taking it and recycles it in onDestroy.
 */
package com.minetia.minni.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.minetia.core.util.BaseUtils;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.ShowPicView;

/**
 * 功能描述: 预览图片界面
 */

public class PhotoPreviewFragment extends BaseFragment {
    private Bitmap mBmp;
    /**
     * From use_camera_type: 0 saves with saveJpegForChat, 1 or 2 with saveJpeg, and any other
     * value saves nothing. Type 1 also gets text buttons; every other value gets icon buttons.
     */
    private int mCameraUseType;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_photo_preview;
    }

    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        // Without arguments there is no mode to work in, so the screen closes at once.
        if(arg == null) {
            goBack();
            return;
        } else {
            mCameraUseType = arg.getInt("use_camera_type");
        }
    }

    @Override
    protected void onViewCreated(View view) {
        setViewsOnClickListener(R.id.tvCancel, R.id.tvOk);

        mBmp = (Bitmap) DataManager.getInstance().getObject();
        if (mBmp == null) {
            goBack();
            return;
        }
        // Clears the slot after taking the bitmap so no other screen picks it up; the slot later
        // carries the save result instead.
        DataManager.getInstance().setObject(null);
        ShowPicView ivShowPic = (ShowPicView) view.findViewById(R.id.ivShowPic);
        if(mCameraUseType == 1) {
            ivShowPic.setImageBitmap(mBmp);
            setTextByServerKey(R.id.tvCancel, "pblc_btn_cancel");
            setTextByServerKey(R.id.tvOk, "pblc_btn_ok");
        } else {
            ivShowPic.setImageBitmap(mBmp);

            TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
            tvCancel.setText("");
            Drawable drawableRight = getResources().getDrawable(R.drawable.photo_cancel_btm);
            tvCancel.setCompoundDrawablePadding(0);
            // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
            // minimum size. The icon goes in the left slot and the text is emptied.
            drawableRight.setBounds(0,0,drawableRight.getMinimumWidth(),drawableRight.getMinimumHeight());
            tvCancel.setCompoundDrawables(drawableRight, null, null, null);

            TextView tvOk = (TextView) view.findViewById(R.id.tvOk);
            tvOk.setText("");
            Drawable drawableRight1 = getResources().getDrawable(R.drawable.photo_send_btm);
            tvOk.setCompoundDrawablePadding(0);
            drawableRight1.setBounds(0,0,drawableRight1.getMinimumWidth(),drawableRight1.getMinimumHeight());
            tvOk.setCompoundDrawables(drawableRight1, null, null, null);
        }
    }

    @Override
    public void updateUIText() {

    }

    @Override
    public void onStart() {
        // Switches the host activity to full screen on every start.
        super.onStart();

        ((BaseActivity)getActivity()).setScreenFull(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvCancel) {
            DataManager.getInstance().setObject(null);
            getActivity().finish();
        } else if (id == R.id.tvOk) {
            boolean isGranted = BaseUtils.isGrantPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without storage permission the request is made and the tap ends; the user has to tap
            // OK again after granting.
            if(!isGranted) {
                ((BaseActivity)getActivity()).requestPermission(0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }

            if(mCameraUseType == 0) {
                DataManager.getInstance().setObject(Utils.saveJpegForChat(mBmp, getActivity()));
            } else if(mCameraUseType == 1 || mCameraUseType == 2) {
                DataManager.getInstance().setObject(Utils.saveJpeg(mBmp, getActivity()));
            }

            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Guarded because the bitmap may never have been taken, and a bitmap that is already
        // recycled is not recycled again.
        if (mBmp != null && !mBmp.isRecycled()) {
            mBmp.recycle();
        }
        mBmp = null;
    }
}
