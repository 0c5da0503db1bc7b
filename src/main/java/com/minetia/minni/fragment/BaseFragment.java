/*
 * Abstract base for the app's support-library fragments. Subclasses supply a layout id and a
 * view-setup hook; this class inflates the layout and forwards onViewCreated to that hook. On each
 * resume or un-hide it registers itself as the application's current fragment and refreshes its
 * texts. Many helpers look views up by id under getView(), so they only work while a view exists.
 * Localised strings come from a key lookup in Preferences, and navigation, error handling and
 * hideKeyBoard are delegated to the hosting BaseActivity.
 */
package com.minetia.minni.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.minetia.minni.BaseApplication;
import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.core.R;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.minetia.minni.widget.MyDialogFragment;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Subclasses override this to report another placement constant; BaseLoginFragment returns the
     * _TWO variant.
     */
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION;
    }
    public void onAfterPremission(int requestCode, String[] permissions, int[] grantResults) {
    }
    /**
     * Runs on every resume and every time the fragment is shown again, so implementations re-apply
     * all server-keyed texts and must be safe to repeat.
     */
    public abstract void updateUIText();
    public void onBackKeyClick() {
    };
    public void stopLoad() {
    }
    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    //设置元素文字
    protected void setTextByServerKey(int resId, String key) {
        TextView tv = (TextView)getView().findViewById(resId);
        // An id missing from the layout is ignored here, whereas the hint setter and setText(int,
        // String) require the id to exist.
        if (tv == null) {
            return;
        }
        String text = getTextFromKey(key);
        // A key with no stored text gives null, shown as an empty string so any earlier text is
        // cleared rather than kept.
        if (text == null) {
            text = "";
        }
        tv.setText(text);
    }

    //EditText设置 hint
    protected void setEditTextHintByServerKey(int resID,String key){
        // The cast to TextView also accepts an EditText, since EditText extends TextView.
        TextView tv = (TextView)getView().findViewById(resID);
        String text = getTextFromKey(key);
        if (text == null) {
            text = "";
        }
        tv.setHint(text);
    }

    /**
     * Takes the TextView directly, so it also works for views that are not under this fragment's
     * root.
     */
    protected void setTextByServerKey(TextView tv, String key) {
        String text = getTextFromKey(key);

        if (text == null) {
            text = "";
        }
        tv.setText(text);
    }

    protected void setText(TextView tv, String text) {
        if (text == null) {
            text = "";
        }
        tv.setText(text);
    }

    protected void setText(int resId, String text) {
        TextView tv = (TextView)getView().findViewById(resId);

        if (text == null) {
            text = "";
        }
        tv.setText(text);
    }

    protected void setImage(int imageViewId, int resId) {
        ImageView iv = (ImageView)getView().findViewById(imageViewId);

        iv.setImageResource(resId);
    }

    /**
     * Returns trimmed text, e.g. a field holding "  abc " yields "abc"; the id must exist and be a
     * TextView or subclass.
     */
    protected String getTextById(int resId) {
        TextView tv = (TextView)getView().findViewById(resId);
        return tv.getText().toString().trim();
    }


    protected void setViewVisible(int... ids) {
        // Ids not found are skipped, and a call with no ids or before the view exists does
        // nothing; setViewGone and setViewInvisible follow the same rules.
        if (ids == null || getView() == null)
            return;
        for (int id : ids) {
            View v = getView().findViewById(id);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setViewGone( int... ids) {
        if (ids == null || getView() == null)
            return;
        for (int id : ids) {
            View v = getView().findViewById(id);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    protected void setViewInvisible( int... ids) {
        if (ids == null || getView() == null)
            return;
        for (int id : ids) {
            View v = getView().findViewById(id);
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }


    protected void setEditTextMaxLength(int resId, int iMaxLength) {
        EditText editText = (EditText) getView().findViewById(resId);
        InputFilter[] filter = {
                new InputFilter.LengthFilter(iMaxLength)
        };
        // setFilters replaces any existing filters with this single length limit, e.g. 20 caps
        // typed or pasted input at 20 characters.
        editText.setFilters(filter);
    }

    public void hideKeyBoard() {
        ((BaseActivity)getActivity()).hideKeyBoard();
    }

    /**
     * The return type is inferred from the assignment target, so callers need no cast; a
     * mismatched target type fails with ClassCastException at the assignment.
     */
    protected <VT extends View> VT fv(View parent, int id) {
        return parent.findViewById(id);
    }

    protected <VT extends View> VT fv(int id) {
        return getView().findViewById(id);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Showing a hidden fragment through a transaction does not trigger onResume, so the same
        // registration and text refresh are repeated here.
        if (!hidden) {
            // Comparison is by class name, so an already registered instance of the same class is
            // left in place.
            if (BaseApplication.getCurFragment() == null ||
                    !BaseApplication.getCurFragment().getClass().getName().equals(this.getClass().getName())){
                BaseApplication.setCurFragment(this);
            }
            updateUIText();
        }

    }

    public void closeKeyBoard() {
        if (getContext() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses this fragment's window token, so getView() must be non-null; a detached
            // fragment with no context is skipped.
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public int[] getInScreen(View v) {
        // Index 0 receives the screen x and index 1 the screen y, e.g. [0, 240] for a view at the
        // left edge 240 px down.
        int location[] = new int[2];
        v.getLocationOnScreen(location);

        return location;
    }

    public void gotoPager(Class<?> classFragment, Bundle bundle) {
        // Does nothing when the host is not a BaseActivity, whereas goBack only checks that an
        // activity is attached.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).gotoPager(classFragment, bundle);
        }
    }

    public void goBack() {
        if (getActivity() != null) {
            ((BaseActivity)getActivity()).goBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is inflated without being attached; the fragment manager adds the returned
        // view to the container itself.
        return inflater.inflate(getLayoutId(), null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() already returns this view at this point, so subclass hooks can use the
        // id-based helpers.
        onViewCreated(view);
    }

    protected abstract int getLayoutId();

    protected abstract void onViewCreated(View view);

    /**
     * Registers this fragment as the listener, so clicks reach the subclass's onClick; missing ids
     * are skipped.
     */
    public void setViewsOnClickListener(int... ids) {
        if (ids == null || getView() == null)
            return;
        for (int id : ids) {
            View v = getView().findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * Same rules, but the search starts from the given view instead of getView().
     */
    public void setViewsOnClickListener(View view, int... ids) {
        if (ids == null || view == null)
            return;
        for (int id : ids) {
            View v = view.findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BaseApplication.getCurFragment() == null ||
                !BaseApplication.getCurFragment().getClass().getName().equals(this.getClass().getName())){
            BaseApplication.setCurFragment(this);
        }
        updateUIText();

        // A fragment left hidden is shown again; commitAllowingStateLoss avoids an exception when
        // state is already saved, at the cost that the change may not survive a restore.
        if (!isVisible()) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.show(this);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every server-keyed helper goes through this lookup, and each of them treats a null result as
     * empty text.
     */
    public String getTextFromKey(String key) {
        return Preferences.getInstacne().getTextFromKey(key);
    }
    public void errorCodeDo(String errorCode) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).errorCodeDo(errorCode, "");
        }
    }

    private DisplayMetrics mDisplaymetrics;
    public DisplayMetrics getDisplaymetrics() {
        // Cached on first use, so later size or orientation changes are not seen by this instance;
        // the first call needs an attached activity.
        if (mDisplaymetrics == null) {
            mDisplaymetrics = new DisplayMetrics();//实例化DisplayMetrics对象
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(mDisplaymetrics);
        }
        return mDisplaymetrics;
    }

    //拦截方向键的按下事件
    public void onEditKeyListener(EditText edtText) {
        edtText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN is consumed for the four arrow keys, so the EditText neither
                // moves its cursor nor passes focus; key-up events and all other keys fall through
                // to default handling.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case 19: //KEY UP
                        case 20: //KEY DOWN
                        case 21: //KEY LEFT
                        case 22: //KEY RIGHT
                            return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public  void showIntroductionDialog(final int type) {
        final MyDialogFragment dialogFragment = new MyDialogFragment();
        dialogFragment.setLayout(R.layout.layout_introduction_dialog);
        dialogFragment.setOnMyDialogListener(new MyDialogFragment.OnMyDialogListener() {
            @Override
            public void initView(View view) {
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                ImageView iv = (ImageView) view.findViewById(R.id.ivBg);
                // Types 1 and 2 choose a title key and an image; zh_CN and zh_TW each get their
                // own image and any other language the English one, while any other type leaves
                // the layout's defaults.
                if (type == 1) {
                    tvTitle.setText(getTextFromKey("hm_txt_starintrottl"));
                    if (Utils.getLanguage().equals("zh_CN")) {
                        iv.setImageResource(R.drawable.pop_up_zh);
                    } else if (Utils.getLanguage().equals("zh_TW")) {
                        iv.setImageResource(R.drawable.pop_up_zh_tw);
                    } else {
                        iv.setImageResource(R.drawable.pop_up_en);
                    }

                } else if (type == 2) {
                    tvTitle.setText(getTextFromKey("usrprfl_txt_matchindexttl"));
                    if (Utils.getLanguage().equals("zh_CN")) {
                        iv.setImageResource(R.drawable.match_index_zh);
                    } else if (Utils.getLanguage().equals("zh_TW")) {
                        iv.setImageResource(R.drawable.match_index_zh_tw);
                    } else {
                        iv.setImageResource(R.drawable.match_index_en);
                    }
                }

                // onViewClick below is empty, so this fragment takes no action of its own when
                // ivClose is clicked.
                dialogFragment.setDialogViewsOnClickListener(view, R.id.ivClose);
            }

            @Override
            public void onViewClick(int viewId) {

            }
        });
        // Requires an attached activity, since the dialog is shown through its fragment manager.
        dialogFragment.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
    }
}
