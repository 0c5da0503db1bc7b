/*
 * Runs the launch screen through SplashMinetiaActivity's hooks. onCreate may wipe saved user and
 * config data, sets up the window and language, starts two background requests for the app config
 * URL and reads a user id from the launch data. doInThread prepares the chat database.
 * getToNextIntent uses the login state to send the id to HomeActivity or to have EmptyTwoActivity
 * host the login fragment.
 */
package com.minetia.minni.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.minetia.core.activity.SplashMinetiaActivity;
import com.minetia.core.http.HttpUtil;
import com.minetia.core.util.FileUtil;
import com.minetia.core.util.LanguagePreferences;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.beans.UrlConfigBean;
import com.minetia.minni.core.R;
import com.minetia.minni.database.DatabaseFactory;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.managers.MemberShipManager;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class BaseSplashActivity extends SplashMinetiaActivity {

    /**
     * User id read from the launch data in onCreate and passed to HomeActivity as the "User"
     * extra; 0 means none was found.
     */
    private long mUserId = 0L;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected boolean onAppCreate() {
        return true;
    }

    @Override
    protected boolean onAppUpgrade(int oldVersionCode, int newVersionCode) {
        return false;
    }

    @Override
    protected void doInThread() {
        //拷贝数据库
        initdatabase();
        // Called after initdatabase, so chat.db has already been prepared when initDBData runs.
        DatabaseFactory.getDBOper().initDBData();
    }

    @Override
    protected void doBeforeGoNext() {

    }

    @Override
    protected void errorOnCreate() {

    }

    @Override
    protected void errorOnUpgrade() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When debug_mode is set, the stored user, membership and config URL data are cleared; the
        // flag is reset just below, so the wipe happens once each time the flag is set.
        if (Preferences.getInstacne().getValues("debug_mode", false)) {
            DataManager.getInstance().clearMyUserInfo();
            MemberShipManager.getInstance().clearMembershipData(BaseSplashActivity.this);
            DataManager.getInstance().saveAppConfigUrl(null);

        }
        Preferences.getInstacne().setValues("debug_mode", false);

        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            // 透明状态栏
            WindowManager.LayoutParams localLayoutParams = window.getAttributes();
            // ORs the translucent status flag into the current flags so the other flags already
            // set are kept.
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        }

        LanguagePreferences.setLanguage(getApplicationContext(), Utils.getLanguage(), Utils.getLanguageFlag());

        //获取URL
        getAppConfigURL("http://config-a.example:9090/message/ws/rest/messages/url.json");

        // Both requests run on their own threads at once; each success calls saveAppConfigUrl, so
        // the order in which they finish decides which call comes last.
        getAppConfigURL("http://config-b.example:9090/message/ws/rest/messages/url.json");

        mUserId = 0;
        String dataString = getIntent().getDataString();
        if(!TextUtils.isEmpty(dataString)&&dataString.contains("userid=")){
            String[] split = dataString.split("userid=");
            if(split.length > 1){
                try {
                    mUserId = Long.parseLong(split[1]);
                }catch (Exception e){
                    mUserId = 0;
                }
            }
        }
    }

    /**
     * 获取appconfig链接
     */
    private void getAppConfigURL(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil httpUtil = new HttpUtil();
                // Only a result of 0 goes on to read the response; any other result saves nothing.
                int connect = httpUtil.httpPost(url, Utils.getUrlData(BaseSplashActivity.this), "application/json", 30, null);
                if (connect == 0) {
                    try {
                        String responseStr = httpUtil.getResponseStr();
                        // Any exception here, such as a null data or error code field, is caught
                        // and ignored, so the saved config URL stays as it was.
                        UrlConfigBean urlConfigBean = new Gson().fromJson(responseStr, UrlConfigBean.class);
                        if (urlConfigBean.getData().getErrorCode().equals("success")) {
                            DataManager.getInstance().saveAppConfigUrl(urlConfigBean.getData().getUrlMessage());
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Analytics are reported only for the China version, and onPause uses the same check, so
        // the resume and pause calls stay paired.
        if (((BaseApplication) getApplication()).isChinaVersion()) {
            MobclickAgent.onResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (((BaseApplication) getApplication()).isChinaVersion()) {
            MobclickAgent.onPause(this);
        }
    }

    @Override
    public void toNextAty() {
        super.toNextAty();
    }

    @Override
    protected Intent getToNextIntent() {
        // With a stored user, the next screen is HomeActivity, named by class, with mUserId as
        // "User". Otherwise EmptyTwoActivity gets FRAGMENT_NAME, which EmptyActivity.onNewIntent
        // turns into the login fragment.
        if (!MemberShipManager.getInstance().needToLogin()) {//本地有用户信息，进入首页
            Intent intent = new Intent();
            intent.putExtra("User",mUserId);
            intent.setComponent(new ComponentName(getPackageName(), "com.minetia.minni.activity.HomeActivity"));
            return intent;
        } else {//本地无用户信息，跳转到登录页面
            Intent intent = new Intent(this, EmptyTwoActivity.class);
            intent.putExtra("FRAGMENT_NAME", "com.minetia.minni.fragment.LoginFragment");
            return intent;
        }
    }


    private static final String[] APP_NEED_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    protected String[] getAppNeedPermissions() {
        return APP_NEED_PERMISSIONS;
    }

    /**
     * 初始化数据库
     */
    private void initdatabase() {
        // A return of 5 is the only result logged as failure; any other result copies chat.db out
        // under original/<package name>.
        if (FileUtil.initDatabaseFile(this.getApplicationContext(), false, "chat.db", R.raw.chat, 200000L) == 5) {
            Log.e("SplashActivity", "DB init failed");
        } else {
            //数据库拷贝至SDCard
            FileUtil.databaseToSD(this.getApplicationContext(), "chat.db", "original" + File.separator + getApplicationContext().getPackageName());
        }
    }

}
