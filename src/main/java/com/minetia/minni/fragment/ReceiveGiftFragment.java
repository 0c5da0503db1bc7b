/*
 * Shows the gifts the current user has received as a paged list, under a header that shows a count
 * for each gift id in rows of three slots. getData picks one of two endpoints by mIsHelpLuckGift
 * and sends the reply to a shared callback. That callback keeps the first page in
 * mGiftHistoryBean, appends the records of later pages to it, and then redraws both the header and
 * the adapter. A first page that arrives while no view exists is held and drawn later by
 * onViewCreated. isNeedGetData loads only while nothing is held; refresh restarts from index 0 and
 * load-more continues from the adapter count.
 */
package com.minetia.minni.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minetia.core.http.BasicResponse;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.adapter.GiftAdapter;
import com.minetia.minni.beans.GiftDefine;
import com.minetia.minni.beans.GiftHistoryBean;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.RefreshSwipeMenuListView;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 礼物盒
 */
public class ReceiveGiftFragment extends BaseFragment implements RefreshSwipeMenuListView.OnRefreshListener {

    /**
     * Holds the first page of results, with the records of later pages appended to it. It stays
     * null until a first page arrives, and isNeedGetData uses that null to decide whether to load.
     */
    protected GiftHistoryBean mGiftHistoryBean;
    private GiftAdapter mGiftAdapter;
    /**
     * Chooses the endpoint in getData and the header label in updateUIText, so it must be set
     * before either of them runs.
     */
    protected boolean mIsHelpLuckGift;
    /**
     * The search time returned with the first page. Load-more sends it back so that later pages
     * continue the same query; first-page requests send -1 instead.
     */
    protected long mSearchBeginTime;
    /** Type of the held first page's request, for a view made after it arrived to show it with. */
    private int mFirstPageType;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_receive_gift;
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public ReceiveGiftFragment setHelpLuckGift(boolean isHelpLuckGift) {
        mIsHelpLuckGift = isHelpLuckGift;
        return this;
    }

    /**
     * 子类可对其复写
     * @param view
     */
    protected void onViewCreated(View view) {
        RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) fv(R.id.listView);
        listView.setListViewMode(2);
        listView.setOnRefreshListener(this);
        View giftNumLayout = LayoutInflater.from(getActivity()).inflate(R.layout.gift_top_layout, null);
        giftNumLayout.setOnClickListener(this);
        listView.addHeaderView(giftNumLayout);
        listView.setAdapter(getGiftAdapter());
        // Draws a first page that was parked by onNext while the view did not exist yet.
        if (mGiftHistoryBean != null) {
            resetGiftsNum(mGiftHistoryBean);
            resetGiftRankList(mFirstPageType);
        }
    }

    /**
     * 子类可对其复写
     */
    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvGiftInfo, mIsHelpLuckGift ? "myhlplck_txt_receivedhelpluckgifts" : "mygft_btn_receivedgiftrecord");
    }

    /**
     * 子类可对其复写
     * @return
     */
    protected GiftAdapter getGiftAdapter() {
        // Created once and kept in the fragment, so each new list view is given the same adapter
        // and the same data.
        if (mGiftAdapter == null) {
            mGiftAdapter = new GiftAdapter(getActivity());
        }
        return mGiftAdapter;
    }

    /**
     * 子类可对其复写
     */
    protected void  getData(final int startIndex, long searchBeginTime, final int type, boolean isShowDialog, Context context) {
        // Both branches pass the same start index, search time and type, and the luck-gift call
        // also sends the current user id. Both share one callback, so the replies are handled the
        // same way.
        if(mIsHelpLuckGift){
            HttpMethods.getInstance().getLuckyGifts(startIndex, searchBeginTime, type, MemberShipManager.getInstance().getUserId(),
                    getProgressSubscriber(startIndex, type, isShowDialog, context));
        } else {
            HttpMethods.getInstance().giftGiftHistory(startIndex, searchBeginTime, type,
                    getProgressSubscriber(startIndex, type, isShowDialog, context));
        }
    }

    private ProgressSubscriber<BasicResponse> getProgressSubscriber(final int startIndex,
                                                                    final int type,
                                                                    boolean isShowDialog,
                                                                    Context context) {
        return new ProgressSubscriber<>(new SubscriberOnNextListener<GiftHistoryBean>() {
            @Override
            public void onNext(GiftHistoryBean giftHistoryBean, long searchBeginTime) {
                // The response can arrive before the view is made or after it is destroyed. Nothing
                // here may touch views then; a first page is kept for the view to show.
                if (getView() == null) {
                    // Only a non-null first page is kept while there is no view. A later page that
                    // arrives then is dropped, together with its records.
                    if (startIndex == 0 && giftHistoryBean != null) {
                        mGiftHistoryBean = giftHistoryBean;
                        mSearchBeginTime = searchBeginTime;
                        mFirstPageType = type;
                    }
                    return;
                }
                // Ends the list's refresh or load-more indicator before the new data is drawn.
                stopLoad();
                // A first page always replaces the held data, even when it is null. After a null
                // reply the check below skips the redraw, and isNeedGetData will load again.
                if (startIndex == 0) {
                    mGiftHistoryBean = giftHistoryBean;
                    mFirstPageType = type;
                }
                // Example: 20 records are held and load-more asks from index 20 and gets 20 more.
                // The held list grows to 40, and both redraws run on the whole list.
                if (giftHistoryBean != null && mGiftHistoryBean != null) {
                    if (startIndex > 0) {
                        if (mGiftHistoryBean.getGiftRecords() != null && giftHistoryBean.getGiftRecords() != null) {
                            mGiftHistoryBean.getGiftRecords().addAll(giftHistoryBean.getGiftRecords());
                        }
                    } else {
                        // The search time is taken only from a first page; later pages keep the
                        // value it set.
                        mSearchBeginTime = searchBeginTime;
                    }
                    resetGiftsNum(mGiftHistoryBean);
                    resetGiftRankList(type);
                }
            }
        }, context, isShowDialog, new OnHttpErrorListener() {

            @Override
            public void onConnectError(Throwable e) {
                // Errors that arrive after the view is gone are ignored, so there is no indicator
                // to stop and no error is shown.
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

        });
    }

    /**
     * Rebuilds the header from the gift-id-to-count map of the given bean.
     */
    private void resetGiftsNum(GiftHistoryBean giftHistoryBean) {
        if (getView() == null) {
            return;
        }
        LinearLayout llGiftNum = (LinearLayout) getView().findViewById(R.id.llGiftNum);
        // Cleared first because this runs on every page load; without it, rows would stack up.
        llGiftNum.removeAllViews();
        HashMap<String, Integer> giftNums = giftHistoryBean.getGiftNums();
        ViewGroup childLayout = null;
        if (giftNums != null && !giftNums.isEmpty()) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // HashMap key order is unspecified, so the order of gifts in the header is not fixed.
            Iterator<String> iterator = giftNums.keySet().iterator();
            int i = 0;
            while (iterator.hasNext()) {
                // Each inflated row holds three slots, and a new row is added on every third id.
                // Example: five ids fill slots 0–2 of row one and slots 0–1 of row two; slot 2 of
                // row two is not touched.
                int j = i % 3;
                if (j == 0) {
                    childLayout = (ViewGroup) layoutInflater.inflate(R.layout.layout_gift_num_item, null);
                    llGiftNum.addView(childLayout);
                }
                String giftId = iterator.next();
                // In a slot, child 1 is a group whose first child is the icon, and child 2 is the
                // count text.
                ViewGroup childRelativeLayout = (ViewGroup) childLayout.getChildAt(j);
                childRelativeLayout.setVisibility(View.VISIBLE);
                GiftDefine giftDefine = DataManager.getInstance().getBasicCurUser().getGiftDefineByGiftId(giftId);
                // A gift id that has no definition for the current user gets the default avatar
                // image.
                if (giftDefine == null) {
                    ((ImageView) ((ViewGroup) childRelativeLayout.getChildAt(1)).getChildAt(0)).setImageResource(R.drawable.default_avatar);
                } else {
                    String url1;
                    String url2;
                    // isChinaVersion decides which of the two CDN bases is passed first to
                    // loadImage. netUrl always uses getCdnURL.
                    if (((BaseApplication) getActivity().getApplicationContext()).isChinaVersion()) {
                        url1 = DataManager.getInstance().getCdnURL_cn() + giftDefine.getImg();
                        url2 = DataManager.getInstance().getCdnURL() + giftDefine.getImg();
                    } else {
                        url1 = DataManager.getInstance().getCdnURL() + giftDefine.getImg();
                        url2 = DataManager.getInstance().getCdnURL_cn() + giftDefine.getImg();
                    }
                    String netUrl = DataManager.getInstance().getCdnURL() + giftDefine.getImg();
                    Utils.loadImage(BaseApplication.getAppContext(), R.drawable.default_avatar, url1, url2, netUrl, ((ImageView) ((ViewGroup) childRelativeLayout.getChildAt(1)).getChildAt(0)));
                }
                ((TextView) childRelativeLayout.getChildAt(2)).setText(String.format(getTextFromKey("mygft_txt_giftquantity"), String.valueOf(giftNums.get(giftId))));
                i++;
            }
        }
    }

    /**
     * Gives the adapter the whole held bean, not only the latest page. INVISIBLE hides the info
     * label but keeps its space while the list is empty.
     */
    private void resetGiftRankList(int type) {
        if (getView() == null) {
            return;
        }
        getGiftAdapter().setGiftHistory(mGiftHistoryBean, type);
        getView().findViewById(R.id.tvGiftInfo).setVisibility(getGiftAdapter().getCount() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Requests the first page with a progress dialog only while nothing is held. It uses type 1
     * and no search time (-1).
     */
    public void isNeedGetData(Context context){
        if(mGiftHistoryBean == null){
            getData(0, -1, 1, true, context);
        }
    }
    @Override
    public void stopLoad() {
        // Guarded because callbacks may call this after the view is gone.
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
        // Reloads from index 0 without a dialog, so the reply replaces the held data.
        getData(0, -1, 1, false, getActivity());
    }

    @Override
    public void onLoadMore() {
        // Treats 20 as the page size. A count that is a multiple of 20 may mean more data exists,
        // so the next page is requested from that index; otherwise only the indicator is stopped.
        // Example: a count of 40 requests from 40, and 37 stops. A count of 0 also passes, and
        // then asks for index 0, which replaces the held data.
        if (getGiftAdapter().getCount() % 20 == 0) {
            getData(getGiftAdapter().getCount(), mSearchBeginTime, 1, false, getActivity());
        } else {
            stopLoad();
        }
    }
}
