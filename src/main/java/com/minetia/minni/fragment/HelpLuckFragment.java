/*
 * Reuses MyGiftFragment's screen but relabels the title and both gift buttons with help-luck
 * server text keys and hides the right button.
 */
package com.minetia.minni.fragment;

import com.minetia.minni.core.R;

public class HelpLuckFragment extends MyGiftFragment {

	@Override
	public void updateUIText() {
		// toptitle
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		setTextByServerKey(R.id.tvTitle, "myhlplck_ttl_myhelpluck");
		setViewGone(R.id.btnRight);
		// 按鈕文本
		setTextByServerKey(R.id.btnReceiveGift, "myhlplck_btn_receivedhelpluckgifts");
		setTextByServerKey(R.id.btnSentGift, "myhlplck_btn_senthelpluckgifts");
	}

}
