package com.minetia.minni.fragment;

import android.view.View;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.core.R;

/**
 * Takes a photo with the system camera; the picture goes on to the photo preview through the
 * activity's result, and this page closes when the camera returns.
 */
public class CameraFragment extends BaseFragment {

    /**
     * Set once the camera has covered this page, so the next resume is the camera's return.
     */
    private boolean mIsCameraShown;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_camera;
    }

    @Override
    protected void onViewCreated(View view) {
        ((BaseActivity) getActivity()).goSystemCameraPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsCameraShown = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsCameraShown) {
            goBack();
        }
    }

    @Override
    public void updateUIText() {
    }

    @Override
    public void onClick(View v) {
    }
}
