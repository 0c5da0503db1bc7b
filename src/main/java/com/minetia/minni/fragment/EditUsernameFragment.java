/*
 * Screen for setting, changing or removing the current user's public username, kept in the cached
 * user from DataManager. A text watcher and updateUIText apply the same rule to enable the save
 * button. The text must pass Utils.isUserNameCorrect, have at least three characters, and not
 * equal the name already shared. Save and delete call the server through HttpMethods. Only on
 * success do they update the cached user, persist it and leave the screen.
 */
package com.minetia.minni.fragment;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.beans.BasicUser;
import com.minetia.minni.core.R;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.http.ProgressSubscriber;
import com.minetia.minni.http.SubscriberOnNextListener;
import com.minetia.minni.interfaces.OnHttpErrorListener;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;

public class EditUsernameFragment extends BaseFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_edit_user_name;
	}

	@Override
	protected void onViewCreated(View view) {
		view.findViewById(R.id.topLayout).setBackgroundColor(Color.WHITE);
		EditText et = (EditText) view.findViewById(R.id.etUserName);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = getTextById(R.id.etUserName);
				int textLen = text.length();
				// The counter shows characters left out of 20; for example "abcde" gives 15.
				setText(R.id.tvTextNum, String.valueOf(20 - textLen));
				View btn_tvOk = fv(R.id.tvOk);
				if (Utils.isUserNameCorrect(text)) {
					setViewInvisible(R.id.tvUserNameInfo);
					BasicUser basicUser = DataManager.getInstance()
							.getBasicCurUser();
					// The stored name blocks saving only while isShareUserPage is 1, so retyping
					// the currently shared name "bob" disables save, while a user with nothing
					// shared can submit any valid name of three or more characters.
					if (textLen >= 3
							&& !(basicUser.getIsShareUserPage() == 1 && text
									.equals(basicUser.getUserName()))) {
						btn_tvOk.setEnabled(true);
						btn_tvOk.setBackgroundResource(R.drawable.bg_edit_user_name_btn);
					} else {
						btn_tvOk.setEnabled(false);
						btn_tvOk.setBackgroundResource(R.drawable.bg_edit_user_name_btn2);
					}
				} else {
					// Invalid text shows the error line and disables save whatever its length.
					setViewVisible(R.id.tvUserNameInfo);
					setTextByServerKey(R.id.tvUserNameInfo,
							"crtusrnm_txt_errorusername");
					btn_tvOk.setEnabled(false);
					btn_tvOk.setBackgroundResource(R.drawable.bg_edit_user_name_btn2);
				}
			}
		});

		// The error line starts hidden; the prefill below fires the watcher, which hides it again
		// if the stored name is valid.
		setViewInvisible(R.id.tvUserNameInfo);
		setViewsOnClickListener(new int[] { R.id.tvOk, R.id.tvDelete });

		BasicUser basicUser = DataManager.getInstance().getBasicCurUser();

		// Only a user with a shared name gets the field prefilled, with the cursor at the end.
		// Setting the text fires afterTextChanged, so the counter updates and save is disabled
		// because the text equals the shared name.
		if (basicUser.getIsShareUserPage() == 1) {
			setText(et, basicUser.getUserName());
			et.setSelection(basicUser.getUserName().length());
		}

	}

	@Override
	public void updateUIText() {
		setTextByServerKey(R.id.tvBack, "pblc_btn_back");
		setTextByServerKey(R.id.tvTitle, "stusrnm_ttl_username");
		setText(R.id.tvAt, "@");
		setEditTextHintByServerKey(R.id.etUserName, "stusrnm_txt_inputusername");
		setTextByServerKey(R.id.tvTitle, "stusrnm_ttl_username");
		setTextByServerKey(R.id.tvOk, "pblc_btn_save");
		setTextByServerKey(R.id.tvDelete, "pblc_btn_delete");

		// This repeats the watcher's counter and button rule so the state is right whenever texts
		// are refreshed, even without an edit.
		int textLen = getTextById(R.id.etUserName).length();
		setText(R.id.tvTextNum, String.valueOf(20 - textLen));
		View btn_tvOk = fv(R.id.tvOk);
		BasicUser basicUser = DataManager.getInstance().getBasicCurUser();
		String text = getTextById(R.id.etUserName);
		if (Utils.isUserNameCorrect(text) && textLen >= 3
				&& !(basicUser.getIsShareUserPage() == 1 && text
						.equals(basicUser.getUserName()))) {
			btn_tvOk.setEnabled(true);
			btn_tvOk.setBackgroundResource(R.drawable.bg_edit_user_name_btn);
		} else {
			btn_tvOk.setEnabled(false);
			btn_tvOk.setBackgroundResource(R.drawable.bg_edit_user_name_btn2);
		}

		// Delete is offered only when a name is currently shared.
		fv(R.id.tvDelete).setVisibility(
				(basicUser.getIsShareUserPage() == 0) ? (View.GONE)
						: (View.VISIBLE));

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.tvOk) {
			// Kept final so the success callback stores exactly the submitted name rather than
			// re-reading the field.
			final String userName = getTextById(R.id.etUserName);
			setViewInvisible(R.id.tvUserNameInfo);
			HttpMethods.getInstance().updateUserName(
					userName,
					new ProgressSubscriber<BasicUser>(
							new SubscriberOnNextListener<BasicUser>() {
								@Override
								public void onNext(BasicUser result, long msgId) {
									BasicUser basicUser = DataManager
											.getInstance().getBasicCurUser();
									// The cache changes only after the server confirms. The
									// returned user is ignored and the submitted name is what gets
									// saved.
									basicUser.setIsShareUserPage(1);
									basicUser.setUserName(userName);
									DataManager.getInstance().saveMyUserInfo(
											basicUser);
									goBack();
								}
							}, getActivity(), new OnHttpErrorListener() {

								@Override
								public void onConnectError(Throwable t) {
									((BaseActivity) getActivity())
											.connectError(t);
								}

								@Override
								public void onServerError(String resultCode,
										String msg) {
									// The server's result code is used as the text key for the
									// message shown under the field.
									setViewVisible(R.id.tvUserNameInfo);
									setTextByServerKey(R.id.tvUserNameInfo,
											resultCode);
								}
							}));
		} else if (id == R.id.tvDelete) {
			HttpMethods.getInstance().removeUserName(
					new ProgressSubscriber<BasicUser>(
							new SubscriberOnNextListener<BasicUser>() {
								@Override
								public void onNext(BasicUser result, long msgId) {
									BasicUser basicUser = DataManager
											.getInstance().getBasicCurUser();
									// Clearing the flag to 0 makes updateUIText hide the delete
									// button next time. Errors here go to the activity, passed as
									// the listener.
									basicUser.setIsShareUserPage(0);
									basicUser.setUserName("");
									DataManager.getInstance().saveMyUserInfo(
											basicUser);
									goBack();
								}
							}, getActivity(), (BaseActivity) getActivity()));
		}
	}

}
