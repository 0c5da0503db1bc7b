/*
 * Shows the friend list: chat sessions come from the home activity's cache or from an HTTP fetch,
 * are copied and filtered, and are handed to a FriendListAdapter inside a pull-to-refresh swipe
 * list. onViewCreated wires up the header, row clicks, swipe-to-delete and sort controls. It then
 * fetches if the cache is empty and otherwise filters the cache. resetChatSession turns the full
 * list mAllFriends into the displayed list mChatSessions, and getData calls it after writing the
 * response back to the activity cache. The chosen sort (0 name, 1 luck, 2 today's fortune) is
 * saved in DataManager and read back by both the adapter and the sort buttons.
 */
package com.minetia.minni.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.activity.BaseHomeActivity;
import com.minetia.minni.adapter.FriendListAdapter;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.IDataChangeListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.CustomViewPager;
import com.minetia.minni.widget.MyDialogFragment;
import com.minetia.minni.widget.RefreshSwipeMenuListView;
import com.minetia.minni.widget.library.SwipeMenu;
import com.minetia.minni.widget.library.SwipeMenuCreator;
import com.minetia.minni.widget.library.SwipeMenuItem;

import java.util.ArrayList;

/**
 * 朋友列表
 */
public class FriendListFragment extends BaseFragment implements RefreshSwipeMenuListView.OnRefreshListener {

	/**
	 * Created lazily by getFriendAdapter; always reach it through that method so the saved sort
	 * type is applied before first use.
	 */
	private FriendListAdapter mAdapter;
	/**
	 * 全部会话
	 */
	private ArrayList<ChatSessionBean> mAllFriends;
	/**
	 * Filtered shallow copy of mAllFriends that the adapter shows and the search page receives;
	 * null when there are no sessions.
	 */
	private ArrayList<ChatSessionBean> mChatSessions;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_friend_list;
	}

	@Override
	protected void onViewCreated(View view) {
		RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) fv(R.id.listView);
		// 添加顶部布局 (搜索框, 添加好友等)
		initTopLayout();
		listView.setAdapter(getFriendAdapter());
		listView.setOnRefreshListener(this);
		listView.setListViewMode(0);

		if (getActivity() instanceof BaseHomeActivity) {
			listView.setCustomViewPager((CustomViewPager) getActivity().findViewById(R.id.viewPager));// 侧滑切换tab需要
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 1 are header rows, so a tap on position 5 opens the chat for
				// adapter item 3.
				if (position < 2) return;// 点包括header
				ChatSessionBean user = getFriendAdapter().getItem(position - 2);// 前两项是header
				Bundle bundle = new Bundle();
				bundle.putSerializable("User", user);
				gotoPager(ChatFragment.class, bundle);
			}
		});
		listView.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// Builds a single red delete button 68 dp wide; being the only item, it has index
				// 0, which the menu click listener checks.
				SwipeMenuItem item = new SwipeMenuItem(getActivity());
				item.setBackground(new ColorDrawable(getResources().getColor(R.color.color_253_116_146)));
				item.setWidth(Utils.dip2px(getActivity(), 68.0F));
				item.setTitle(getTextFromKey("pblc_btn_delete"));
				item.setTitleSize(17);
				item.setTitleColor(Color.WHITE);
				menu.addMenuItem(item);
			}
		});
		listView.setOnMenuItemClickListener(new RefreshSwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				if (index == 0) {
					// The position is passed on unchanged, and the dialog uses it directly as the
					// adapter index.
					showDeleteFriendDialog(position);
				}
			}
		});
		if (getActivity() instanceof BaseHomeActivity) {
			//获取到所有的好友, 如果没有获取到缓存数据要重新请求
			mAllFriends = ((BaseHomeActivity) getActivity()).getChatSessions();
		}
		// A null or empty cache triggers a network fetch; otherwise the cached sessions are
		// filtered locally without a request.
		if (mAllFriends == null || mAllFriends.isEmpty()) {
			getData();
		} else {
			resetChatSession();
		}
		setViewsOnClickListener(new int[]{R.id.llCenter, R.id.ivRight, R.id.llSearch, R.id.tvAddFriend, R.id.rlSort,
				R.id.tvSortByName, R.id.tvSortByLuck, R.id.tvSortByTodayFortune});
		// Highlights the button for the saved sort; any value other than 1 or 2 falls back to
		// sorting by name.
		int sort = DataManager.getInstance().getFriendListSort();
		if (sort == 1) {
			resetSortBtn(fv(R.id.tvSortByLuck), fv(R.id.tvSortByTodayFortune), fv(R.id.tvSortByName));
		} else if (sort == 2) {
			resetSortBtn(fv(R.id.tvSortByTodayFortune), fv(R.id.tvSortByLuck), fv(R.id.tvSortByName));
		} else {
			resetSortBtn(fv(R.id.tvSortByName), fv(R.id.tvSortByLuck), fv(R.id.tvSortByTodayFortune));
		}
		initUIText();
	}

	private void initTopLayout() {
		View topView = LayoutInflater.from(getActivity()).inflate(R.layout.top_friend_list_layout, null);
		RefreshSwipeMenuListView listView = (RefreshSwipeMenuListView) fv(R.id.listView);
		listView.addHeaderView(topView);
	}

	/**
	 * 重新筛选好友列表并刷新
	 */
	public void resetChatSession() {
		// Returns early when the view is gone, so callbacks may call this at any time without
		// touching a destroyed list.
		if (getView() == null) return;
		if (getActivity() instanceof BaseHomeActivity) {
			//获取到所有的好友
			mAllFriends = ((BaseHomeActivity) getActivity()).getChatSessions();
		}
		if (mAllFriends != null && !mAllFriends.isEmpty()) {
			// The shallow clone keeps the removals below from changing the activity's cached list,
			// but the beans are shared, so setTodayScore also changes the cached objects.
			mChatSessions = (ArrayList<ChatSessionBean>) mAllFriends.clone();
		} else {
			mChatSessions = null;
		}
		if (mChatSessions != null && !mChatSessions.isEmpty()) {
			// The index only advances when nothing is removed, because remove shifts the next item
			// into slot i; for types [5, 1, 2] the list ends as [1].
			for (int i = 0; i < mChatSessions.size(); ) {
				ChatSessionBean chatSessionBean = mChatSessions.get(i);
				// 好友列表不显示类型为5、2的会话和需要喜欢的会话
				if (chatSessionBean.getSesseionType() == 5 || chatSessionBean
						.getSesseionType() == 2 || chatSessionBean
						.getNeedLike() == 1) {
					mChatSessions.remove(i);
				} else {
					// Each kept user gets a today score from Utils.getTodayFortune before the
					// adapter receives the list.
					chatSessionBean.getUserInfo().setTodayScore(Utils.getTodayFortune(chatSessionBean.getUserInfo()));
					i++;
				}
			}
		}
		// Null is passed through as is when no sessions remain.
		getFriendAdapter().setDataList(mChatSessions);
	}

	protected void getData() {
		HttpMethods.getInstance().getChatSession(new ProgressSubscriber<ArrayList<ChatSessionBean>>(
				new SubscriberOnNextListener<ArrayList<ChatSessionBean>>() {
					@Override
					public void onNext(ArrayList<ChatSessionBean> data, long serverTime) {
						// The cache is updated before the view check, so a response that arrives
						// after the view is destroyed still refreshes the activity's stored
						// sessions.
						mAllFriends = data;
						if (getActivity() instanceof BaseHomeActivity) {
							((BaseHomeActivity) getActivity()).setChatSessions(data);// 把所有会话保存起来
						}
						if (getView() == null) return;
						resetChatSession();
						stopLoad();
					}
				}, getActivity(), false, new OnHttpErrorListener() {
			@Override
			public void onConnectError(Throwable e) {
				// Once the view is gone, both error callbacks skip the activity's error handling
				// as well as stopping the refresh.
				if (getView() == null) return;
				stopLoad();
				((BaseActivity) getActivity()).connectError(e);
			}

			@Override
			public void onServerError(String errOr, String errorCode) {
				if (getView() == null) return;
				stopLoad();
				((BaseActivity) getActivity()).serverError(errOr, errorCode);
			}
		}));
	}

	@Override
	public void stopLoad() {
		// complete() ends the refresh indicator; when there is no view there is nothing to stop.
		if (getView() != null) {
			((RefreshSwipeMenuListView) getView().findViewById(R.id.listView)).complete();
		}
	}

	/**
	 * Paging is not used here, so a load-more request does nothing.
	 */
	@Override
	public void onLoadMore() {
	}

	@Override
	public void onRefresh() {
		getData();
	}

	@Override
	public void updateUIText() {

	}

	public FriendListAdapter getFriendAdapter() {
		if (mAdapter == null) {
			mAdapter = new FriendListAdapter(getActivity());
			// The adapter starts with the sort saved in DataManager, matching the button
			// highlighted in onViewCreated.
			mAdapter.setSortType(DataManager.getInstance().getFriendListSort());
		}
		return mAdapter;
	}

	public void showOrHideRedDot(int count) {
		// The red dot is shown only for a positive count and only when the host is a
		// BaseHomeActivity.
		if (getView() == null || !(getActivity() instanceof BaseHomeActivity)) return;
		View viewById = getView().findViewById(R.id.ivRedDot);
		viewById.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	private void initUIText() {
		setTextByServerKey(R.id.tvSearch, "cntcts_txt_searchfriend");
		setTextByServerKey(R.id.tvAddFriend, "pblc_btn_add");
		setTextByServerKey(R.id.tvSortBy, "cntcts_txt_sortby");
		setTextByServerKey(R.id.tvSortByName, "cntcts_txt_sortbyname");
		setTextByServerKey(R.id.tvSortByLuck, "cntcts_txt_sortbyluck");
		setTextByServerKey(R.id.tvSortByTodayFortune, "cntcts_txt_sortbytodayluck");
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.ivRight) {
			if (getActivity() instanceof BaseHomeActivity) {
				((BaseHomeActivity) getActivity()).toNextFragment();
			}
		} else if (id == R.id.llCenter || id == R.id.rlSort) {
			View rlSort = fv(R.id.rlSort);
			ImageView ivPullDown = (ImageView) fv(R.id.ivPullDown);
			// Toggles the sort panel; the pull-down arrow is rotated 180 degrees while the panel
			// is open and back to 0 when it closes.
			if (rlSort.getVisibility() == View.VISIBLE) {
				rlSort.setVisibility(View.GONE);
				ivPullDown.setRotation(0);
			} else {
				rlSort.setVisibility(View.VISIBLE);
				ivPullDown.setRotation(180);
			}
		} else if (id == R.id.llSearch) {
			Bundle bundle = new Bundle();
			// Search receives the filtered list, not mAllFriends, so hidden session types never
			// appear there; the value can be null.
			bundle.putSerializable("User", mChatSessions);
			gotoPager(SearchFriendFragment.class, bundle);
		} else if (id == R.id.tvAddFriend) {
			gotoPager(AddFriendFragment.class, null);
		} else if (id == R.id.tvSortByName) {
			// Each sort button saves its value, applies it to the adapter, then passes itself to
			// resetSortBtn as the highlighted view.
			DataManager.getInstance().saveFriendListSort(0);
			getFriendAdapter().setSortType(0);
			resetSortBtn(view, fv(R.id.tvSortByLuck), fv(R.id.tvSortByTodayFortune));
		} else if (id == R.id.tvSortByLuck) {
			DataManager.getInstance().saveFriendListSort(1);
			getFriendAdapter().setSortType(1);
			resetSortBtn(view, fv(R.id.tvSortByName), fv(R.id.tvSortByTodayFortune));
		} else if (id == R.id.tvSortByTodayFortune) {
			DataManager.getInstance().saveFriendListSort(2);
			getFriendAdapter().setSortType(2);
			resetSortBtn(view, fv(R.id.tvSortByName), fv(R.id.tvSortByLuck));
		}
	}

	/**
	 * Gives back the rounded background and white text, clears the background of each view in
	 * fronts and greys its text, then closes the sort panel; the casts require every argument to
	 * be a TextView.
	 */
	private void resetSortBtn(View back, View... fronts) {
		back.setBackgroundResource(R.drawable.round_rect_corner_radius_15);
		for (View front : fronts) {
			front.setBackgroundResource(0);
			((TextView) back).setTextColor(Color.WHITE);
			((TextView) front).setTextColor(getResources().getColor(R.color.color_167_167_167));
		}
		fv(R.id.rlSort).setVisibility(View.GONE);
		fv(R.id.ivPullDown).setRotation(0);

	}

	private void showDeleteFriendDialog(final int position) {
		// 删除好友
		final MyDialogFragment dialogFragment = new MyDialogFragment();
		dialogFragment.setLayout(R.layout.layout_two_btn_dialog);
		dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
			@Override
			public void initView(View view) {
				view.findViewById(R.id.tv1).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.tv2)).setText(getTextFromKey("pblc_btn_deletefriend"));
				((TextView) view.findViewById(R.id.btn1)).setText(getTextFromKey("pblc_btn_cancel"));
				((TextView) view.findViewById(R.id.btn2)).setText(getTextFromKey("pblc_btn_ok"));
				dialogFragment.setDialogViewsOnClickListener(view, R.id.btn1, R.id.btn2);
			}
			@Override
			public void onViewClick(int id) {
				if (id == R.id.btn2) {
					// The item is read before the request so listeners still get the deleted
					// session after its row is removed.
					final ChatSessionBean item = getFriendAdapter().getItem(position);
					HttpMethods.getInstance().deleteChatSession(item.getTargetUser(), new ProgressSubscriber<>(
							new SubscriberOnNextListener() {
								@Override
								public void onNext(Object data, long serverTime) {
									// 更新UI并通知监听者
									if (getView() != null) {
										// Removes the row at the position captured when the swipe
										// menu was used, then calls reset() on the list view.
										getFriendAdapter().deleteFriend(position);
										((RefreshSwipeMenuListView) getView().findViewById(R.id.listView)).reset();
									}
									ArrayList<IDataChangeListener> dataChangeListener = DataManager.getInstance()
											.getDataChangeListener();
									// Every non-null registered listener is called with type 1,
									// which LikedMeFragment handles by removing the target user;
									// this runs even when this view is gone.
									if (dataChangeListener != null && !dataChangeListener.isEmpty()) {
										for (IDataChangeListener listener : dataChangeListener) {
											if (listener != null) {
												listener.operatorChatSession(item, 1);
											}
										}
									}
								}
							}, getActivity(), (BaseActivity) getActivity()));
				}
			}
		});
		// Uses the activity's support fragment manager, so the fragment must still be attached
		// when the delete button is tapped.
		dialogFragment.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
	}

}
