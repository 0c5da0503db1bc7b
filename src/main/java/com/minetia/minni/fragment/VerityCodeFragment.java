/*
 * Sends a freshly generated six-digit code by SMS and then checks what the user types against it.
 * Input goes through one EditText that holds a single character at a time. Each digit is moved
 * into the next of the TextViews tvCode1 to tvCode6, and the field is then re-anchored to the
 * right of that slot. mCurrentCodeIndex tracks the next free slot. Next turns on only when all six
 * slots are filled, and it accepts the entry only if it matches mCode and the code is no more than
 * 10 minutes old by server time. Every sendCode starts a 60-second countdown on the resend button,
 * which is cancelled when it reaches zero, when sending fails, or when the view is destroyed.
 */
package com.minetia.minni.fragment;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.core.R;
import com.minetia.minni.http.OkHttpClientManager;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Constants;
import com.minetia.minni.utils.Utils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class VerityCodeFragment extends BaseFragment {
    /**
     * Read once from DataManager's shared object in onViewCreated; shown on screen and used as the
     * SMS recipient.
     */
    private String mMobile;
    /**
     * The code generated by the latest sendCode; empty until then. Each resend replaces it, so a
     * code from an earlier SMS stops matching.
     */
    private String mCode;
    /**
     * 1-based index of the next slot to fill. It ranges from 1 to 7, and 7 means all six slots
     * hold a digit.
     */
    private int mCurrentCodeIndex;

    /**
     * Server time in milliseconds when mCode was generated, used for the 10-minute expiry check.
     */
    private long mGetCodeTime;
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Seconds left on the resend countdown. It starts at 60 and drops by one per timer tick.
     */
    private int mTotalTime;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_verity_code;
    }

    @Override
    protected void onViewCreated(View view) {
        mMobile = (String) DataManager.getInstance().getObject();
        // Clearing the shared object after reading it stops a later screen from picking up the
        // same number.
        DataManager.getInstance().setObject(null);

        setViewsOnClickListener(new int[]{R.id.rlNext, R.id.tvResend});
        // Next stays disabled until the sixth digit is entered.
        fv(R.id.rlNext).setEnabled(false);

        mCurrentCodeIndex = 1;
        mCode = "";

        final EditText etCode = (EditText) fv(R.id.etCode);
        etCode.requestFocus();
        ((BaseActivity) getActivity()).getInputMethodManager().toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field only ever holds one character before it is handed to a slot. For
                // example, typing "4" while the index is 3 writes "4" into tvCode3, moves the
                // field right of tvCode3, clears it, and sets the index to 4.
                String text = etCode.getText().toString();
                if (text.length() == 1) {
                    // The slot is looked up by the name "tvCode" plus the index, so the layout
                    // must define ids tvCode1 through tvCode6.
                    int charId = getResources().getIdentifier("tvCode" + mCurrentCodeIndex, "id", getActivity().getPackageName());
                    TextView tvTemp = (TextView) fv(charId);
                    tvTemp.setText(text);

                    // After the sixth digit the field is neither moved nor cleared, so it keeps
                    // that character and any further typing gives a length other than 1, which is
                    // ignored.
                    if (mCurrentCodeIndex < 6) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) etCode.getLayoutParams();
                        params.addRule(RelativeLayout.RIGHT_OF, charId);
                        params.leftMargin = Utils.dip2px(getActivity(), 10f);
                        etCode.setLayoutParams(params);

                        // Clearing fires afterTextChanged again with length 0, which the length
                        // check above skips.
                        etCode.setText("");
                    }

                    mCurrentCodeIndex++;
                    // Clamping at 7 lets the delete handler step back to slot 6 with a single
                    // decrement.
                    if (mCurrentCodeIndex >= 7) {
                        mCurrentCodeIndex = 7;
                        setImage(R.id.ivNext, R.drawable.nextstep_on);
                        fv(R.id.rlNext).setEnabled(true);
                    } else {
                        setImage(R.id.ivNext, R.drawable.nextstep_off);
                        fv(R.id.rlNext).setEnabled(false);
                    }
                }
            }
        });

        etCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete steps back one slot. For example, index 4 becomes 3: tvCode3 is cleared,
                // Next is disabled, and the field is re-anchored right of tvCode2.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mCurrentCodeIndex > 1) {
                        mCurrentCodeIndex--;

                        int charId = getResources().getIdentifier("tvCode" + mCurrentCodeIndex, "id", getActivity().getPackageName());
                        TextView tvTemp = (TextView) fv(charId);
                        tvTemp.setText("");
                        etCode.setText("");

                        setImage(R.id.ivNext, R.drawable.nextstep_off);
                        fv(R.id.rlNext).setEnabled(false);

                        // When the index has just reached 1 this names a nonexistent "tvCode0",
                        // but that id is only used in the branch where the index is above 1.
                        int preCharId = getResources().getIdentifier("tvCode" + (mCurrentCodeIndex - 1), "id", getActivity().getPackageName());
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) etCode.getLayoutParams();

                        if (mCurrentCodeIndex > 1) {
                            params.addRule(RelativeLayout.RIGHT_OF, preCharId);
                            params.leftMargin = Utils.dip2px(getActivity(), 10f);
                        } else {
                            // A RIGHT_OF anchor of 0 removes the rule, so the field returns to the
                            // first position with no margin.
                            params.addRule(RelativeLayout.RIGHT_OF, 0);
                            params.leftMargin = 0;
                        }

                        etCode.setLayoutParams(params);
                    }
                }
                // Returning false lets the EditText still process the key itself.
                return false;
            }
        });

        setTextByServerKey(R.id.tvResend, "cdchck_btn_resendcode");

        // The first code is sent as soon as the screen opens.
        sendCode();
    }

    /**
     * A new task is built for every countdown because a TimerTask cannot be scheduled a second
     * time. Each tick hops to the UI thread, decrements mTotalTime and shows it on the resend
     * button; at zero the label is restored, the button is enabled and the timer is cancelled.
     */
    private void initTimerTask() {
        mTask = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tick can arrive after the view is gone; stopping here avoids
                        // touching views that no longer exist.
                        if (getView() == null) {
                            return;
                        }

                        mTotalTime--;

                        TextView view = (TextView) fv(R.id.tvResend);
                        if (mTotalTime <= 0) {
                            view.setText(getTextFromKey("cdchck_btn_resendcode"));

                            view.setEnabled(true);

                            mTimer.cancel();
                            mTimer = null;
                        } else {
                            view.setText(String.valueOf(mTotalTime));
                            view.setEnabled(false);
                        }
                    }
                });
            }
        };
    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvBack, "pblc_btn_back");
        setTextByServerKey(R.id.tvTitle, "cdchck_ttl_codecheck");
        setTextByServerKey(R.id.tvInputCode, "cdchck_txt_entercode");
        // The phone is displayed with a fixed prefix in front of the stored number.
        setText(R.id.tvPhone, "+86" + mMobile);
        setTextByServerKey(R.id.tvNext, "pblc_btn_next");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rlNext) {
            // The entry is rejected if no code has been generated or if the six slots joined
            // together differ from mCode.
            if (TextUtils.isEmpty(mCode) || !mCode.equals(getInputCode())) {
                ((BaseActivity) getActivity()).showOneBtnDialog("", getTextFromKey("cdchck_txt_codeincorrect"), getTextFromKey("pblc_btn_ok"));
            } else {
                // Elapsed milliseconds by server clock. Anything above 600,000 ms counts as
                // expired even when the digits match.
                long time = Utils.getCurrentServerTime() - mGetCodeTime;
                // 10分钟，即600秒
                if (time > 600 * 1000) {
                    ((BaseActivity) getActivity()).showOneBtnDialog("", getTextFromKey("cdchck_txt_codeexpired"), getTextFromKey("pblc_btn_ok"));
                } else {
                    // The prefixed number is handed back through DataManager before the hosting
                    // activity finishes.
                    DataManager.getInstance().setObject("CN-" + mMobile);
                    getActivity().finish();
                }
            }
        } else if (id == R.id.tvResend) {
            sendCode();
        }
    }

    /**
     * Joins the slot texts in order from 1 to 6. Empty slots add nothing, so partial input gives a
     * shorter string that cannot equal mCode.
     */
    private String getInputCode() {
        String code = "";
        for (int i = 1; i < 7; i++) {
            int charId = getResources().getIdentifier("tvCode" + i, "id", getActivity().getPackageName());
            TextView tvTemp = (TextView) fv(charId);
            code += tvTemp.getText().toString();
        }
        return code;
    }

    private void sendCode() {
        Random random = new SecureRandom();
        mCode = "";
        for (int i = 0; i < 6; i++) {
            // Each nextInt(10) appends one digit from 0 to 9. Building a string keeps leading
            // zeros, for example "049213".
            mCode += random.nextInt(10);
        }

        mGetCodeTime = Utils.getCurrentServerTime();
        // The "#code#" placeholder in the server-keyed message template is replaced by the code.
        String text = getTextFromKey("pblc_txt_cnsmstemplate").replace("#code#", mCode);
        FormBody formBody = new FormBody.Builder()
                .add("apikey", Constants.YUNPIAN_API_KEY)
                .add("text", text)
                .add("mobile", mMobile)
                .build();
        OkHttpClientManager.getInstance().sendVerityCode(Constants.YUNPIAN_SEND_SMS, formBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final Activity activity = getActivity();
                // The callback runs off the UI thread and may come after the fragment has
                // detached, so it returns early in that case.
                if (getView() == null || activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }
                        ((BaseActivity) activity).showOneBtnDialog("", getTextFromKey("rgbyphn_txt_sendcodefail"), getTextFromKey("pblc_btn_ok"));

                        TextView view = (TextView) fv(R.id.tvResend);
                        view.setText(getTextFromKey("cdchck_btn_resendcode"));
                        view.setEnabled(true);

                        // On failure the countdown is stopped so the user can resend at once.
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        // A non-success HTTP status goes through the same failure path; the
                        // finally block closes the response either way.
                        onFailure(call, new IOException("Unexpected code " + response.code()));
                    }
                } finally {
                    response.close();
                }
            }
        });

        mTotalTime = 60;
        mTimer = new Timer();
        initTimerTask();
        // The first tick comes after one second and then one per second, so the button unlocks
        // after 60 ticks.
        mTimer.schedule(mTask, 1000, 1000);

        // The button is disabled right away rather than waiting for the first tick.
        fv(R.id.tvResend).setEnabled(false);
    }
}
