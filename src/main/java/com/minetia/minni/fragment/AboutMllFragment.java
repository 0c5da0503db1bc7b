/*
 * Shows a static about page whose title, back label and body text are filled in from text keys; it
 * does no setup when its view is created and ignores clicks.
 */
package com.minetia.minni.fragment;

import android.view.View;

import com.minetia.minni.core.R;

/**
 * 关于页
 */
public class AboutMllFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_about_mll;
	}

	@Override
	protected void onViewCreated(View view) {

	}

	@Override
	public void updateUIText() {
		setTextByServerKey(R.id.tvTitle, "abtmll_ttl_aboutmaklingling");
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		setText(R.id.tvAboutMll, getTextFromKey("abtmll_txt_aboutmlltxt"));
	}

	@Override
	public void onClick(View v) {
	}
}
