/*
 * Reuses the received-gift ranking page for the sent ranking, overriding only the first-load and
 * refresh requests.
 */
package com.minetia.minni.fragment;

import android.content.Context;
import android.view.View;

public class SentGiftRankFragment extends ReceiveGiftRankFragment {
    @Override
    protected void onViewCreated(final View rootView) {
        super.onViewCreated(rootView);
    }

    @Override
    public void isNeedGetData(Context mContext) {
        // Loads only while mGiftRankBean is still null; refresh always requests again.
        if (mGiftRankBean == null) {
            getData(0, true, mContext);
        }
    }

    @Override
    public void onRefresh() {
        getData(0, false, getActivity());
    }

    @Override
    public void onClick(View v) {

    }
}
