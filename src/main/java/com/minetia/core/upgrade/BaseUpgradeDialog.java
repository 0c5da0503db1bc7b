/*
 * Shows an update prompt as a dialog-themed Activity, configured by Intent extras under the
 * DIALOG_* keys. A type of 1 gives an optional prompt with cancel and update buttons. Other types
 * give a forced prompt that cannot be closed by touching outside. Type 0 also cannot be closed
 * with back, and its OK button opens the store page without closing. Subclasses can supply their
 * own layout and view ids through the protected getters. When a getter returns 0, a layout is
 * built in code instead, and that builder fills the view fields before onCreate looks them up.
 */
package com.minetia.core.upgrade;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.minetia.core.R;
import com.minetia.core.util.ApplicationUtil;

/**
 * 更新提示框
 * 可强制更新，不可强制更新
 */
public class BaseUpgradeDialog extends Activity {
    /**
     * Intent extra keys read in onCreate; callers put the title, message, button labels, type and
     * optional target package under these.
     */
    public static final String DIALOG_TYPE = "type";
    public static final String DIALOG_TITLE = "title";
    public static final String DIALOG_MESSAGE = "message";
    public static final String DIALOG_BTNOK = "btnOK";
    public static final String DIALOG_BTNCANCEL = "btnCancel";
    public static final String DIALOG_NEWPACKAGENAME = "newPackageName";
    /**
     * 1 optional update, other values use the forced layout
     */
    private int type = 0;
    private TextView tvTitle;
    private TextView tvMessage;
    private TextView btnCancel;
    private TextView btnOK;

    /**
     * Back is ignored only for type 0, so the forced prompt cannot be dismissed this way.
     */
    @Override
    public void onBackPressed() {
        if (type != 0)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // requestFeature must be called before setContentView, so it comes before any layout is
        // set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        type = intent.getIntExtra(DIALOG_TYPE, 0);
        String message = intent.getStringExtra(DIALOG_MESSAGE);
        String btnOKStr = intent.getStringExtra(DIALOG_BTNOK);
        String btnCancelStr = intent.getStringExtra(DIALOG_BTNCANCEL);
        String title = intent.getStringExtra(DIALOG_TITLE);
        final String newPackageName = intent.getStringExtra(DIALOG_NEWPACKAGENAME);

        setTheme(android.R.style.Theme_Dialog);

        // A layout id of 0 selects the code-built layout. A custom layout gets a transparent
        // window background so its own background shows.
        if (type == 1) {
            int layoutId = getNormalLayoutId();
            if (layoutId == 0) {
                setContentView(getDefaultNormalLayout());
            } else {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                setContentView(layoutId);
            }
        } else {
            setFinishOnTouchOutside(false);
            int layoutId = getForcedLayoutId();
            if (layoutId == 0) {
                setContentView(getDefaultForcedLayout());
            } else {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                setContentView(layoutId);
            }
        }

        WindowManager.LayoutParams params = window.getAttributes();
        // Example: a 1080-pixel-wide screen at density 3 gives 1080 - 60 = 1020 pixels, leaving a
        // 10dp margin on each side.
        params.width = (int) (getResources().getDisplayMetrics().widthPixels - 20 * getResources()
                .getDisplayMetrics().density);
        window.setAttributes(params);

        // The code-built layouts have already set these fields, so findViewById runs only for a
        // custom layout. That layout must then return real ids from the getters.
        if (tvTitle == null) {
            tvTitle = (TextView) findViewById(getTitleId());
        }
        tvTitle.setText(title);

        if (tvMessage == null) {
            tvMessage = (TextView) findViewById(getTextViewId());
        }
        tvMessage.setText(message);

        if (btnOK == null) {
            btnOK = (TextView) findViewById(getOkId());
        }
        btnOK.setText(btnOKStr);

        // Type 0 leaves the dialog open after starting the store, so the user returns to the same
        // prompt.
        if (type == 0) {
            btnOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    downloadFile(newPackageName);
                }
            });
        } else if (type == 1) {
            // Type 1 opens the store and closes the prompt. Its cancel button only closes it.
            btnOK.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    downloadFile(newPackageName);
                    BaseUpgradeDialog.this.finish();
                }
            });
            if (btnCancel == null) {
                btnCancel = (TextView) findViewById(getCancelId());
            }
            btnCancel.setText(btnCancelStr);

            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    BaseUpgradeDialog.this.finish();
                }
            });

        } else {
            // Any other type, such as 2, shows an OK that only closes the dialog.
            btnOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    BaseUpgradeDialog.this.finish();
                }
            });
        }
    }

    /**
     * An empty or null package name sends the user to the store page of this app, otherwise of the
     * given package. If no app can open the store link, nothing happens.
     */
    protected void downloadFile(String newPackageName) {
        if (TextUtils.isEmpty(newPackageName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app available to open the store page
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + newPackageName));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app available to open the store page
            }
        }
    }

    /**
     * 默认强制更新提示框
     */
    private View getDefaultForcedLayout() {
        // 使用代码的方式来添加

        // 线性布局
        LinearLayout rootLayout = new LinearLayout(this);
        // Builds a vertical column: title, a 1dp gray divider, the message, and a single
        // 100dp-wide button. Vertical padding is 10dp; the message has 10 pixels of horizontal
        // padding.
        rootLayout.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        float density = getResources().getDisplayMetrics().density;
        int padding10dp = (int) (10 * density);
        rootLayout.setPadding(0, padding10dp, 0, padding10dp);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvTitle = new TextView(this);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(18);
        // Type 2 titles the dialog with the app name. onCreate later replaces this text, and the
        // button label, with the intent extras.
        if (type == 2) {
            tvTitle.setText(ApplicationUtil.getAppName(this));
        } else {
            tvTitle.setText(R.string.better_version);
        }

        tvTitle.setLayoutParams(layoutParams);

        rootLayout.addView(tvTitle);

        View view = new View(this);
        LayoutParams viewLayoutParam = new LayoutParams(
                LayoutParams.MATCH_PARENT, (int) (1 * density));
        viewLayoutParam.bottomMargin = padding10dp;
        viewLayoutParam.topMargin = padding10dp;
        view.setBackgroundColor(Color.GRAY);
        view.setLayoutParams(viewLayoutParam);
        rootLayout.addView(view);

        tvMessage = new TextView(this);
        tvMessage.setPadding(10, padding10dp, 10, padding10dp);
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setTextSize(16);
        tvMessage.setLayoutParams(layoutParams);

        rootLayout.addView(tvMessage);

        layoutParams = new LayoutParams((int) (100 * density),
                LayoutParams.WRAP_CONTENT);

        // The forced layout creates no cancel button, so btnCancel stays null for these types.
        btnOK = new Button(this);
        btnOK.setAllCaps(false);
        if (type == 2) {
            btnOK.setText(R.string.ok);
        } else {
            btnOK.setText(R.string.update_now);
        }
        btnOK.setLayoutParams(layoutParams);

        rootLayout.addView(btnOK);

        return rootLayout;
    }

    /**
     * 默认可选更新提示框
     */
    private View getDefaultNormalLayout() {
        // Same column as the forced layout, but the message has 20dp vertical padding and ends in
        // a horizontal row of cancel and update buttons.
        LinearLayout rootLayout = new LinearLayout(this);

        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (10 * density);
        rootLayout.setPadding(0, padding, 0, padding);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        tvTitle = new TextView(this);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(18);
        tvTitle.setText(R.string.better_version);
        tvTitle.setLayoutParams(params);

        rootLayout.addView(tvTitle);

        View view = new View(this);
        LayoutParams dimension = new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (1 * density));

        dimension.bottomMargin = padding;
        dimension.topMargin = padding;

        view.setBackgroundColor(Color.GRAY);
        view.setLayoutParams(dimension);

        rootLayout.addView(view);

        tvMessage = new TextView(this);
        tvMessage.setPadding(0, (int) (20 * density), 0, (int) (20 * density));
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setTextSize(16);
        tvMessage.setLayoutParams(params);

        rootLayout.addView(tvMessage);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setLayoutParams(params);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Each button is 120dp wide. Example: at density 2 that is 240 pixels, and the 40dp gap
        // before OK is 80 pixels.
        final int ButtonWidth = (int) (120 * density);
        params.width = ButtonWidth;

        btnCancel = new Button(this);
        btnCancel.setAllCaps(false);
        btnCancel.setText(R.string.later);
        btnCancel.setLayoutParams(params);

        buttonLayout.addView(btnCancel);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.width = ButtonWidth;

        btnOK = new Button(this);
        btnOK.setAllCaps(false);
        btnOK.setText(R.string.update_now);
        params.setMargins((int) (density * 40), 0, 0, 0);
        btnOK.setLayoutParams(params);
        buttonLayout.addView(btnOK);

        rootLayout.addView(buttonLayout);

        return rootLayout;
    }

    /**
     * 确定按钮资源ID
     */
    protected int getOkId() {
        // Each id getter returns 0 by default, which works only with the code-built layouts. A
        // subclass that returns a custom layout id overrides these too.
        return 0;
    }

    /**
     * 提示文字资源ID
     */
    protected int getTextViewId() {
        return 0;
    }

    /**
     * 取消按钮资源ID
     */
    protected int getCancelId() {
        return 0;
    }

    /**
     * 普通更新提示框资源ID
     */
    protected int getNormalLayoutId() {
        return 0;
    }

    /**
     * 强制更新提示框资源ID
     */
    protected int getForcedLayoutId() {
        return 0;
    }

    /**
     * TitleId
     */
    protected int getTitleId() {
        return 0;
    }
}
