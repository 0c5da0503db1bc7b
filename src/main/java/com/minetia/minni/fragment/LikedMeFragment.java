/*
 * Lists users who liked the current user, loaded from the server in pages it assumes hold 20 rows,
 * and opens a profile when a row is tapped. For the first page, getData replaces the list and
 * records the server time. Later pages send that time, with the current count as the start index,
 * so paging stays anchored to the first fetch. While its view exists the fragment is registered as
 * an IDataChangeListener, and it drops a user whenever a chat session is deleted elsewhere.
 */
package com.minetia.minni.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.adapter.LikedAdapter;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.IDataChangeListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.widget.RefreshSwipeMenuListView;

import java.util.ArrayList;

public class LikedMeFragment extends BaseFragment implements RefreshSwipeMenuListView.OnRefreshListener,
		IDataChangeListener {

	/** 记录搜索的起始时间, 给分页用的 **/
	protected long mSearchBeginTime;
	private LikedAdapter mAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_liked_me;
	}

	@Override
	protected void onViewCreated(View view) {
		RefreshSwipeMenuListView mListView = (RefreshSwipeMenuListView) fv(R.id.listView);
		mListView.setOnRefreshListener(this);
		mListView.setListViewMode(2);
		mListView.setAdapter(getAdapter());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is a header row, so position 1 opens adapter item 0.
				if (position < 1) return;// 点包括header
				BasicUser user = getAdapter().getItem(position - 1);// -1被header占用了
				Bundle bundle = new Bundle();
				bundle.putSerializable("User", user);
				gotoPager(UserProfileFragment.class, bundle);
			}
		});
		// The first load starts at index 0 with -1 as the create time and shows progress;
		// pull-to-refresh repeats it without progress.
		getData(0, -1, true);
		// This registration is undone in onDestroyView.
		DataManager.getInstance().addDataChangeListener(this);
	}

	public void getData(final int startIndex, long createTime, boolean showProgress) {
		getAdapter().setShowTime(true);
		HttpMethods.getInstance().getLikeMe(startIndex, createTime, new ProgressSubscriber<ArrayList
				<BasicUser>>(new SubscriberOnNextListener<ArrayList<BasicUser>>() {
			@Override
			public void onNext(ArrayList<BasicUser> data, long serverTime) {
				if (getView() == null) return;
				// A start index above 0 means a later page, which is appended; index 0 replaces
				// the list and makes serverTime the new paging anchor.
				if (startIndex > 0) {
					getAdapter().addDatas(data);
				} else {
					getAdapter().setDataList(data);
					mSearchBeginTime = serverTime;
				}
				stopLoad();
			}
		}, getActivity(), showProgress, (BaseActivity) getActivity()));
	}

	protected LikedAdapter getAdapter() {
		if (mAdapter == null) {
			mAdapter = new LikedAdapter(getActivity());
		}
		return mAdapter;
	}

	@Override
	public void updateUIText() {
		setTextByServerKey(R.id.tvTitle, "lkm_txt_likedme");
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		setViewVisible(R.id.tvBottom);
		setTextByServerKey(R.id.tvBottom, "pblc_txt_onlythreemonthsdata");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DataManager.getInstance().removeDataChangeListener(this);
	}

	@Override
	public void stopLoad() {
		if (getView() != null) {
			((RefreshSwipeMenuListView) fv(R.id.listView)).complete();
		}
	}

	@Override
	public void onRefresh() {
		getData(0, -1, false);
	}

	@Override
	public void onLoadMore() {
		// Only a count that is a positive multiple of 20 requests another page: with 40 rows the
		// next request starts at 40, while 37 rows or none just end loading.
		if (getAdapter().getCount() == 0 || getAdapter().getCount() % 20 != 0) {
			stopLoad();// 说明没有分页了
		} else {
			getData(getAdapter().getCount(), mSearchBeginTime, false);
		}
	}

	@Override
	public void needResearchMatchingUsers(long createTime) {

	}

	@Override
	public void operatorChatSession(ChatSessionBean chatSession, int type) {
		// Type 1 is sent by FriendListFragment after a successful delete; the adapter drops the
		// matching target user.
		if (type == 1) {//删除用户 从列表删除
			getAdapter().removeUser(chatSession.getTargetUser());
		}
	}

	@Override
	public void onClick(View v) {

	}

}
