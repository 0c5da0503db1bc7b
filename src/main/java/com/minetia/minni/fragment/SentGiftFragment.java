/*
 * Reuses the received-gifts page for sent gifts, changing only the title text, the refresh and
 * first-load requests, and paging.
 */
package com.minetia.minni.fragment;

import android.content.Context;
import android.view.View;

import com.minetia.minni.core.R;

public class SentGiftFragment extends ReceiveGiftFragment{
    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
    }

    @Override
    public void updateUIText() {
        // The title key depends on the inherited mIsHelpLuckGift flag.
        setTextByServerKey(R.id.tvGiftInfo, mIsHelpLuckGift ? "myhlplck_txt_senthelpluckgifts" : "mygft_btn_sentgiftrecord");
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        getData(0, -1L, 0, false, getActivity());
    }

    @Override
    public void isNeedGetData(Context mContext) {
        // Fetches only while no gift history is loaded, so repeated calls do not reload.
        if (mGiftHistoryBean == null) {
            getData(0, -1L, 0, true, mContext);
        }
    }

    @Override
    public void onLoadMore() {
        // Another page is requested only when the count is a non-zero multiple of 20, at an offset
        // equal to the count. So 40 items request from offset 40, while 0 or 35 items stop
        // loading.
        if (getGiftAdapter().getCount() == 0 || getGiftAdapter().getCount() % 20 != 0) {
            stopLoad();
        } else {
            getData(getGiftAdapter().getCount(), mSearchBeginTime, 0, false, getActivity());
        }
    }
}
