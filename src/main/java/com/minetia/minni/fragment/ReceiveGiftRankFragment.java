/*
 * Shows the gift ranking, with the first three users in fixed podium slots in a header and the
 * remaining users in the list adapter. getData calls getGiftRank with start index 1 and 50. On
 * success, onNext stores the reply and resetGiftRankList redraws it: initRanking fills or blanks
 * each of the three slots, and a copy of the rest goes to the adapter. isNeedGetData loads only
 * while no ranking is held, and refresh always reloads from index 1.
 */
package com.minetia.minni.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.adapter.GiftRankAdapter;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.GiftRankBean;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.RefreshSwipeMenuListView;

import java.util.ArrayList;

public class ReceiveGiftRankFragment extends BaseFragment implements RefreshSwipeMenuListView.OnRefreshListener {
    /**
     * Latest ranking reply; isNeedGetData loads only while this is null. onNext stores even a null
     * reply, so the next isNeedGetData call will request again.
     */
    protected GiftRankBean mGiftRankBean;
    private GiftRankAdapter mGiftRankAdapter;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_receive_gift_rank;
    }

    @Override
    protected void onViewCreated(View view) {
        RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) fv(R.id.listView);
        listView.setListViewMode(0);
        listView.setOnRefreshListener(this);
        // The podium header with the three rank slots is inflated here and added above the list.
        View topView = LayoutInflater.from(getActivity()).inflate(R.layout.top_gift_ranking_layout, null);
        topView.setOnClickListener(this);
        listView.addHeaderView(topView);
        listView.setAdapter(getGiftRankAdapter());
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvRank, "gftrnkng_txt_ranking");
        setTextByServerKey(R.id.tvTotal, "gftrnkng_txt_amount");
    }

    /**
     * Created once and kept in the fragment, so recreated list views reuse the same adapter.
     */
    private GiftRankAdapter getGiftRankAdapter() {
        if (mGiftRankAdapter == null) {
            mGiftRankAdapter = new GiftRankAdapter(getActivity());
        }
        return mGiftRankAdapter;
    }


    protected void getData(final int startIndex, boolean isShowDialog, Context context) {
        HttpMethods.getInstance().getGiftRank(startIndex, 50,
                new ProgressSubscriber<>(new SubscriberOnNextListener<GiftRankBean>() {
            @Override
            public void onNext(GiftRankBean giftRankBean, long searchBeginTime) {
                // A reply that arrives after the view is gone is dropped without being stored, so
                // mGiftRankBean keeps its old value.
                if (getView() == null) {
                    return;
                }
                stopLoad();
                // Stored before the null check, so a null reply clears any ranking held from an
                // earlier load.
                mGiftRankBean = giftRankBean;
                if (giftRankBean != null) {
                    resetGiftRankList(giftRankBean);
                }
            }
        }, context, isShowDialog, new OnHttpErrorListener() {
            @Override
            public void onConnectError(Throwable e) {
                if (getView() == null) {
                    return;
                }
                stopLoad();
                ((BaseActivity) getActivity()).connectError(e);
            }

            @Override
            public void onServerError(String errorKey, String errorMessage) {
                if (getView() == null) {
                    return;
                }
                stopLoad();
                ((BaseActivity) getActivity()).serverError(errorKey, errorMessage);
            }

        }));
    }

    private void resetGiftRankList(GiftRankBean giftRankBean) {
        if (getView() == null) {
            return;
        }
        ArrayList<BasicUser> rankings = giftRankBean.getRanking();

        // Example: with five users, slots 1–3 get users 0–2 and the adapter gets users 3 and 4.
        // With two users, slots 1 and 2 are filled, slot 3 is blanked, and the adapter list is
        // cleared.
        if (rankings != null && rankings.size() > 0) {
            int length = rankings.size();
            initRanking(rankings.get(0), 1);
            if (length > 1) {
                initRanking(rankings.get(1), 2);
            } else {
                initRanking(null, 2);
            }
            if (length > 2) {
                initRanking(rankings.get(2), 3);
            } else {
                initRanking(null, 3);
            }
            if (length > 3) {
                // Copies from index 3 onward so the list does not repeat the users shown in the
                // podium.
                ArrayList<BasicUser> arrayList = new ArrayList<>();
                for (int i = 3; i < length; i++) {
                    arrayList.add(rankings.get(i));
                }
                getGiftRankAdapter().setDataList(arrayList);
            } else {
                getGiftRankAdapter().setDataList(null);
            }
        } else {
            // An empty or missing ranking blanks all three slots and clears the list, so no data
            // from an earlier load stays on screen.
            initRanking(null, 1);
            initRanking(null, 2);
            initRanking(null, 3);
            getGiftRankAdapter().setDataList(null);
        }

        // The rank and amount headings show only when at least three users are ranked; otherwise
        // they are made invisible.
        if (rankings != null && rankings.size() >= 3) {
            setViewVisible(R.id.tvRank, R.id.tvTotal);
        } else {
            setViewInvisible(R.id.tvRank, R.id.tvTotal);
        }
    }

    private void initRanking(BasicUser basicUser, int i) {
        // Looks up the slot's view ids by name, adding the slot number to each name. For slot 2
        // this resolves rlRanking2, ivAvater2, tvNoName2, tvNoGiftNum2 and llLevel2, so the layout
        // must define these names for slots 1 to 3.
        int rlRanking = getResources().getIdentifier("rlRanking" + i, "id", getActivity().getPackageName());
        int ivAvater = getResources().getIdentifier("ivAvater" + i, "id", getActivity().getPackageName());
        int tvNoName = getResources().getIdentifier("tvNoName" + i, "id", getActivity().getPackageName());
        int tvNoGiftNum = getResources().getIdentifier("tvNoGiftNum" + i, "id", getActivity().getPackageName());
        int llLevel = getResources().getIdentifier("llLevel" + i, "id", getActivity().getPackageName());
        View view = fv(rlRanking);
        ImageView ivAvater1 = (ImageView) fv(ivAvater);
        TextView name = (TextView) fv(tvNoName);
        TextView tvNoGiftNum1 = (TextView) fv(tvNoGiftNum);
        LinearLayout llLevel1 = (LinearLayout) fv(llLevel);
        // An empty slot hides its container and avatar and clears its texts. This way an earlier
        // ranking doesn't stay visible after a shorter reply.
        if (basicUser == null) {
            view.setVisibility(View.INVISIBLE);
            ivAvater1.setVisibility(View.INVISIBLE);
            name.setText("");
            tvNoGiftNum1.setText("");
        } else {
            view.setVisibility(View.VISIBLE);
            ivAvater1.setVisibility(View.VISIBLE);
            Utils.loadUserAvater(basicUser, ivAvater1, R.drawable.default_avatar);
            name.setText(Utils.getUserNick(basicUser));
            // Called after setText with the same nickname, so it can mark certified users in the
            // name view and the level layout.
            Utils.setCertifiedUser(basicUser, name, Utils.getUserNick(basicUser), llLevel1);
            tvNoGiftNum1.setText(Utils.getNewCoinStr(basicUser.getGiftNum()));
            // The user is kept as the avatar's tag, so the click handler reads the user shown now.
            // Each redraw overwrites the tag.
            ivAvater1.setTag(R.id.tag, basicUser);
            ivAvater1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the profile page with the tagged user in a Bundle under the key
                    // "User".
                    if (null != v.getTag(R.id.tag)) {
                        BasicUser user = (BasicUser) v.getTag(R.id.tag);
                        Bundle b = new Bundle();
                        b.putSerializable("User", user);
                        gotoPager(UserProfileFragment.class, b);
                    }
                }
            });
        }
    }

    public void isNeedGetData(Context context){
        if(mGiftRankBean == null){
            // The first load shows a progress dialog and starts at index 1, the same index refresh
            // uses.
            getData(1, true, context);
        }
    }

    @Override
    public void stopLoad() {
        // Guarded because callbacks may reach this after the view is gone.
        if (getView() != null) {
            ((RefreshSwipeMenuListView) fv(R.id.listView)).complete();
        }
    }
    /* ******************************************************************************************
     *
     * Event Handler
     *
     * ******************************************************************************************/
    @Override
    public void onClick(View view) {

    }

    @Override
    public void onRefresh() {
        // Reloads from index 1 without a dialog; the reply replaces the whole ranking.
        getData(1, false, getActivity());
    }

    @Override
    public void onLoadMore() {
    }
}
