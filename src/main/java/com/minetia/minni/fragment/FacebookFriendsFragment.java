/*
 * Shows the user's Facebook friends in a pull-to-refresh list fetched through MemberShipManager. A
 * fetch starts when the view is created, if setNeedGetData(true) was called beforehand. It also
 * starts on a tap of tv3 or on pull-to-refresh. Each result hides the ll placeholder, reveals the
 * list, ends the list's refresh state and replaces the adapter's data. The adapter is created
 * lazily by getAdapter, and every path uses that one instance.
 */
package com.minetia.minni.fragment;

import android.view.View;
import android.widget.ListView;

import com.minetia.common.membership_v2.GBMemberShip_V2;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.adapter.FacebookFriendAdapter;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.widget.RefreshSwipeMenuListView;

import java.util.ArrayList;

public class FacebookFriendsFragment extends BaseFragment implements RefreshSwipeMenuListView.OnRefreshListener{

    /**
     * Read only in onViewCreated, so it has to be set before the view is built to trigger the
     * first fetch; setting it later changes nothing until the view is created again.
     */
    protected boolean mIsNeedGetData = false;
    private FacebookFriendAdapter mFacebookFriendAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_facebook_friends;
    }

    @Override
    protected void onViewCreated(View view) {
        setViewsOnClickListener(R.id.tv3);

        RefreshSwipeMenuListView listView = fv(R.id.listView);
        listView.setAdapter(getAdapter());
        listView.setOnRefreshListener(this);
        listView.setListViewMode(0);

        if (mIsNeedGetData) {
            getFriendsFromServer(true);
        }
    }

    public void setNeedGetData(boolean needGetData) {
        mIsNeedGetData = needGetData;
    }

    /**
     * showProgress is handed to ProgressSubscriber: onRefresh passes false, while the initial load
     * and the tv3 tap pass true.
     */
    protected void getFriendsFromServer(boolean showProgress) {
        MemberShipManager.getInstance().getFriend(getActivity(), GBMemberShip_V2.MemberShipThirdPartyType.MemberShip_ThirdParty_Facebook,
                false, new ProgressSubscriber<ArrayList<BasicUser>>(new SubscriberOnNextListener<ArrayList<BasicUser>>() {
            @Override
            public void onNext(ArrayList<BasicUser> users, long count) {
                // The reply can arrive after the fragment's view is gone, and the view lookups
                // below would then fail, so the result is dropped.
                if (getView() == null) {
                    return;
                }

                setViewGone(R.id.ll);
                setViewVisible(R.id.listView);
                stopLoad();
                getAdapter().setDataList(users);
            }
        }, getActivity(), showProgress, (BaseActivity) getActivity()));
    }

    /**
     * Creates the adapter once, binds it to the listView found in the fragment's current view and
     * returns the same instance on later calls; the first call therefore needs getView() to be
     * non-null.
     */
    protected FacebookFriendAdapter getAdapter() {
        if (mFacebookFriendAdapter == null) {
            mFacebookFriendAdapter = new FacebookFriendAdapter(getActivity());
            ListView listView = (ListView) getView().findViewById(R.id.listView);
            listView.setAdapter(mFacebookFriendAdapter);
        }

        return mFacebookFriendAdapter;
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void updateUIText() {
        setImage(R.id.iv, R.drawable.add_round_facebook);
        setTextByServerKey(R.id.tv1, "addfrnd_txt_searchfbfriend");
        setTextByServerKey(R.id.tv2, "addfrnd_txt_searchfbfrienddes");
        setTextByServerKey(R.id.tv3, "addfrnd_btn_connecttofb");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv3) {
            getFriendsFromServer(true);
        }
    }

    @Override
    public void stopLoad() {
        if (getView() != null) {
            RefreshSwipeMenuListView listView = fv(R.id.listView);
            listView.complete();
        }
    }

    @Override
    public void onRefresh() {
        getFriendsFromServer(false);
    }
}
