/*
 * Lists the users who viewed the current user, reusing the liked-me screen's adapter, paging and
 * stopLoad handling but with item times hidden. A positive start appends the fetched page. A start
 * of 0 replaces the list and stores the response time in mSearchBeginTime.
 */
package com.minetia.minni.fragment;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;

import java.util.ArrayList;

public class ViewedMeFragment extends LikedMeFragment {

    @Override
    public void getData(int start, long time, boolean isShowProgress) {
        getAdapter().setShowTime(false);

        SubscriberOnNextListener<ArrayList<BasicUser>> listener = new SubscriberOnNextListener<ArrayList<BasicUser>>() {
            @Override
            public void onNext(ArrayList<BasicUser> list, long time) {
                if (getView() == null) {
                    return;
                }

                // Later pages carry a positive start and are appended. The first page resets both
                // the list and the stored search time.
                if (start > 0) {
                    getAdapter().addDatas(list);
                } else {
                    getAdapter().setDataList(list);
                    mSearchBeginTime = time;
                }
                stopLoad();
            }
        };
        // The ProgressSubscriber shows a progress indicator only when isShowProgress is true and
        // passes results to the listener above.
        HttpMethods.getInstance().getViewMe(start, time, new ProgressSubscriber<>(listener, getActivity(), isShowProgress, (BaseActivity) getActivity()));
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvTitle, "vwdm_txt_whoviewdme");
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
    }
}
