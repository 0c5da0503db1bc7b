/*
 * Shows a prompt to connect the phone's contacts and, when its button is tapped, checks the
 * contacts read permission on API 23 and above, opening a permission page if it is missing.
 * Otherwise it reads the contacts through the hosting activity, sends them to the server, and
 * shows the returned users in the list inherited from FacebookFriendsFragment. With no contacts,
 * it shows an empty list without making a request.
 */
package com.minetia.minni.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.minetia.core.util.BaseUtils;
import com.minetia.core.util.LanguagePreferences;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;

import java.util.ArrayList;

public class ContactsFragment extends FacebookFriendsFragment {
	private static final int EXTERNAL_STORAGE_REQ_CODE = 10;

	@Override
	protected void onViewCreated(View view) {
		super.onViewCreated(view);
		LanguagePreferences.getInstanse(getActivity()).getAllCountries(
				getActivity());
	}

	@Override
	public void updateUIText() {
		setImage(R.id.iv, R.drawable.add_round_phonebook);
		setTextByServerKey(R.id.tv1, "addfrnd_txt_connecttocontacts");
		setTextByServerKey(R.id.tv2, "addfrnd_txt_connecttocontactsdes");
		setTextByServerKey(R.id.tv3, "addfrnd_btn_connecttocontacts");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv3) {
			boolean isGo2 = false;
			// Runtime permissions exist only from API 23; below that the check is skipped and the
			// fetch starts at once.
			if (Build.VERSION.SDK_INT >= 23) {
				String permission = "android.permission.READ_CONTACTS";
				isGo2 = !BaseUtils.isGrantPermission(getActivity(), permission);
				if (isGo2) {
					Bundle bundle = new Bundle();
					bundle.putString("permission", permission);
					// The permission page receives the permission name under the key "permission".
					gotoPager(AskPermissionFragment.class, bundle);
					// Returning here keeps the fetch from starting without the permission.
					return;
				}
			}
			getFriendsFromServer(true);
		}
	}

	@Override
	protected void getFriendsFromServer(boolean showDialog) {
		if (showDialog) {
			((BaseActivity) getActivity())
					.showLoadingDialog("", null, true);// 加载框
		}
		ArrayList<String> list = ((BaseActivity) getActivity()).readContacts();
		// With no contacts no request is made, so this branch hides the loading dialog itself,
		// since no subscriber exists to do it.
		if (list.isEmpty()) {
			setViewGone(R.id.ll);
			setViewVisible(R.id.listView);
			stopLoad();
			getAdapter().setDataList(null);
			((BaseActivity) getActivity()).hideLoadingDialog();
		} else {
			// The subscriber gets showDialog so it handles the dialog opened above; on success it
			// swaps the prompt for the list filled with the returned users.
			HttpMethods.getInstance().mobileContact(
					list,
					new ProgressSubscriber<ArrayList<BasicUser>>(
							new SubscriberOnNextListener<ArrayList<BasicUser>>() {
								@Override
								public void onNext(
										ArrayList<BasicUser> list1,
										long updateElapsedTime) {
									setViewGone(R.id.ll);
									setViewVisible(R.id.listView);
									stopLoad();
									getAdapter().setDataList(list1);
								}

							}, getActivity(), showDialog,
							(BaseActivity) getActivity()));
		}
	}

}
