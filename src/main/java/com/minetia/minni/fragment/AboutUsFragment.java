package com.minetia.minni.fragment;

import android.view.View;

import com.minetia.core.util.VersionUtil;
import com.minetia.minni.core.R;

/**
 * 关于我们页
 */
public class AboutUsFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_about_us;
	}

	@Override
	protected void onViewCreated(View view) {

	}

	@Override
	public void updateUIText() {
		setTextByServerKey(R.id.tvTitle, "abtus_ttl_aboutus");
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		// The keyed text is the format string for String.format, so the app's version name appears
		// only if that text holds a matching placeholder.
		setText(R.id.tvVersion, String.format(getTextFromKey("abtus_txt_version"), VersionUtil.getVersionName(getActivity())));
		setTextByServerKey(R.id.tvCopyRight, "abtus_txt_copyright");
	}

	@Override
	public void onClick(View v) {
		// 不处理事件
	}
}
