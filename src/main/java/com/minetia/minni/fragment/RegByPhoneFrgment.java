/*
 * Phone-number step of sign-up. The Next button is enabled only while the field holds exactly 11
 * characters. On click the number is checked with Utils.isMobileNumber; a valid number is stored
 * in DataManager and the page moves to VerityCodeFragment, while an invalid one shows a one-button
 * dialog. The keyboard is toggled open 500 ms after the view is set up.
 */
package com.minetia.minni.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Utils;

/**
 * 通过手机注册素在
 */
public class RegByPhoneFrgment extends BaseFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_reg_by_phone;
    }

    protected void onViewCreated(final View view) {
        final View rlNext = fv(R.id.rlNext);
        rlNext.setOnClickListener(this);
        // Starts disabled, and the text watcher enables it once the length reaches 11.
        rlNext.setEnabled(false);
        final ImageView ivNext = (ImageView) fv(R.id.ivNext);
        final EditText etPhone = (EditText) fv(R.id.etPhone);
        etPhone.requestFocus();
        // Delayed by 500 ms and guarded by getView, because the fragment may have lost its view
        // before the delay runs. toggleSoftInput flips the keyboard's current state; it does not
        // force the keyboard to show.
        etPhone.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                ((BaseActivity) getActivity()).getInputMethodManager().toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked here, so any 11 characters enable Next. The real
                // format check runs on click through isMobileNumber.
                if (etPhone.getText().toString().length() == 11) {
                    ivNext.setImageResource(R.drawable.nextstep_on);
                    rlNext.setEnabled(true);
                } else {
                    ivNext.setImageResource(R.drawable.nextstep_off);
                    rlNext.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 子类可对其复写
     */
    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvTitle, "rgbyphn_ttl_logintominni");
        setTextByServerKey(R.id.tvInputPhone, "rgbyphn_txt_inputphonenumber");
        setTextByServerKey(R.id.tvNext, "pblc_btn_next");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rlNext) {
            String strPhone = ((EditText) fv(R.id.etPhone)).getText().toString();
            // A number that is 11 characters long but rejected here shows the invalid-number
            // dialog and stays on this page.
            if (Utils.isMobileNumber(strPhone)) {
                hideKeyBoard();
                // The number goes to the next page through DataManager's shared object, because
                // gotoPager is given no Bundle.
                DataManager.getInstance().setObject(strPhone);
                gotoPager(VerityCodeFragment.class, null);
            } else {
                ((BaseActivity) getActivity()).showOneBtnDialog("", getTextFromKey("rgbyphn_txt_invalidphonenumber"), getTextFromKey("pblc_btn_ok"));
            }
        }
    }

}
