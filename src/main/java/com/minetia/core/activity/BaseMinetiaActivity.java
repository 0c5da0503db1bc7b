/*
 * Base activity that detects when the app moves between background and foreground, and restarts
 * the app through the splash screen when needed. A static list of started activity names, filled
 * in onStart and emptied in onStop, is shared by every subclass instance. When the list becomes
 * empty, the background time is saved. The next onStart then runs onFromBackground, which starts
 * the upgrade service, may show the rate dialog, and may restart the app once the sleep interval
 * has passed. Each instance can also register a receiver that finishes it or refreshes its text on
 * app-wide broadcasts.
 */
package com.minetia.core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import com.minetia.core.R;
import com.minetia.core.util.ActivityUtil;
import com.minetia.core.util.PreferencesWrapper;
import com.minetia.core.util.RateUtil;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

/**
 * Activity基类 增加保存状态功能: {@link #isRestartApp()}, 语言状态的刷新
 */
public abstract class BaseMinetiaActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every activity. onStop clears it when the last visible activity
     * stops, and the next onStart uses that to detect a return from the background.
     */
    private static boolean isNotComeFromBG;// 是否从后台过来
    /**
     * Holds one entry per started activity; two started instances of the same class give two equal
     * entries, and each onStop removes one of them.
     */
    private static ArrayList<String> mActivityNameList;
    private boolean isAutuRunFlag;// 是否需要自动启动应用
    private int sleepHours; //休眠时间，单位hour
    private String TO_BACKGROUND_TIME = "to_background_time";// 记录退到后台的时间
    /**
     * Set only when registerGCM starts a new registration; onDestroy reads it to decide whether to
     * call GCMRegistrar.onDestroy.
     */
    private boolean mIsNeedDestroy;
    // 用于接收finish其它Activity指令,
    // 该Activity是所有的Activity的父类,关掉所有的Activity即是把该Activity finish掉.然后其它Activity会相继被finish
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity launched from the splash screen starts with the flag false, so its first
        // onStart runs onFromBackground.
        isNotComeFromBG = !isComeFromSplash();
        if (isNeedRegisterReceiver()) {
            registerBroadcastReceiver();

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // With the default isRestartApp, super is skipped, so the saved view state is never
        // restored and the app is restarted through the splash class instead.
        if (isRestartApp()) {// 重新启动应用
            // 启动SplashActivity就相当于重启本应用
            Log.v("ttt", "reset");
            ActivityUtil.restartApp(this, getSplashActivityClass());
            return;
        } else {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * 获取splash页面的activity的Class对象分别用于回到主页、重启功能需要快到splash页面
     */
    public abstract Class<?> getSplashActivityClass();

    @Override
    protected void onStart() {
        // 记录本activity名字。并监控其它 activity的用处是用来判断本activity是否是退到后台
        if (mActivityNameList == null) {
            mActivityNameList = new ArrayList<>();
        }
        // The name is added before the background check; onStop later reads the list to decide
        // whether the app went to the background.
        mActivityNameList.add(this.getClass().getName());

        // Subclasses can force the foreground handling through extraCondition even when the app
        // did not come from the background.
        if (!isNotComeFromBG || extraCondition()) {
            onFromBackground();
            isNotComeFromBG = true;
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A started activity's onStop runs after the next activity's onStart, so switching screens
        // leaves the list non-empty. Only stopping the last visible activity empties it.
        if (mActivityNameList != null) {
            mActivityNameList.remove(this.getClass().getName());
        }


        if (isBackground()) {// 判断是否是返回到后台
            isNotComeFromBG = false;
            onToBackground();
        } else {
            isNotComeFromBG = true;
        }
    }

    /**
     * 设置关闭应用后自动恢复一些信息
     */
    protected void setAutoRunAppInfo(boolean isAutuRunFlag, int sleepHours){
        this.isAutuRunFlag = isAutuRunFlag;
        this.sleepHours = sleepHours;
    }

    @Override
    protected void onDestroy() {
        if (isNeedRegisterReceiver()){
            if (receiver != null){
                // Unregisters only a receiver that was actually registered, and nulls it so a
                // second call does nothing.
                unregisterReceiver(receiver);
                receiver = null;
            }
        }
        try {
            // Any exception from the GCM cleanup is swallowed so that super.onDestroy still runs.
            if (mIsNeedDestroy) {
                GCMRegistrar.onDestroy(this);
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * 判断应用是否已退到后台(没有可见的activity)
     */
    private boolean isBackground() {

        if (mActivityNameList != null && !mActivityNameList.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 子类可以重载该方法作额外的条件触发
     */
    protected boolean extraCondition() {
        return false;
    }

    /**
     * 从后台进入前台时的操作
     */
    protected void onFromBackground() {

        startUpdateService();// 动态触发更新
        ratting();
        // Auto-restart happens only after setAutoRunAppInfo enabled it and the stored background
        // time is at least sleepHours old.
        if(isAutuRunFlag && compareSleepTime()){
            ActivityUtil.restartApp(this, getSplashActivityClass());
        }
    }

    /**
     * 比较当前系统时间与退到后台的时间，判断是否达到休眠时间间隔
     */
    protected boolean compareSleepTime(){
        final PreferencesWrapper preferences = PreferencesWrapper
                .getInstanse(getApplicationContext());
        long current = System.currentTimeMillis();
        long recode = preferences.getPreferenceLongValue(TO_BACKGROUND_TIME);
        // A value of 0 or less means no background time has been recorded, so no restart is due.
        if (recode <= 0) {
            return false;
        }
        // Whole hours, truncated: 5,400,000 ms gives 1. With sleepHours left at 0, the check is
        // always true once a time is stored.
        long timepass = (current - recode) / 1000 / 60 / 60;
        return timepass >= sleepHours;
    }

    /**
     * 退到后台时的操作
     */
    protected void onToBackground() {
        final PreferencesWrapper preferences = PreferencesWrapper
                .getInstanse(getApplicationContext());
        // This is the timestamp that compareSleepTime later measures against.
        preferences.setPreferenceLongValue(TO_BACKGROUND_TIME,
                System.currentTimeMillis());
    }

    /**
     * 判断是否是从splash页面过来
     */
    protected boolean isComeFromSplash() {
        return getIntent().getBooleanExtra("key_come_from_splash", false);
    }

    /**
     * 获取升级Service的类对象
     */
    protected abstract Class<?> getUpgradeService();

    /**
     * 启动更新服务
     */
    public void startUpdateService() {
        try {
            Intent service = new Intent(this, getUpgradeService());
            startService(service);
        } catch (Exception ex) {
        }
    }

    /**
     * 需要rate时延迟弹出评价对话框
     */
    protected void ratting() {
        if (RateUtil.isNeedRate(this)) {
            Window window = getWindow();
            // Posting on the decor view delays popupRateDialog by 200 ms and runs it on the UI
            // thread.
            window.getDecorView().postDelayed(new Runnable() {

                @Override
                public void run() {
                    popupRateDialog();
                }
            }, 200);
        }
    }

    /**
     * 弹出评价对话框
     */
    protected abstract void popupRateDialog();

    /**
     * 是否需要响应切换语言
     */
    protected boolean isNeedChangeLanguage() {
        return true;
    }

    /**
     * 切换语言后刷新界面文字，子类可重载
     */
    public void updateText() {

    }

    public void onReceive(Context context, Intent intent) {
        if ("intent_finish_all_activity".equals(intent.getAction())) {
            // The Handler is tied to the thread running onReceive, so finish is deferred to a
            // later message on that thread rather than called inside the broadcast dispatch.
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {
                    BaseMinetiaActivity.this.finish();
                }
            });

        } else if ("intent_language_change".equals(intent.getAction())) {
            updateText();
        }
    }

    /**
     * 是否需要在重启Activity时重新启动应用
     * <p>
     * 此处默认true, 子类复写可返回false销毁本activity, 比如由于内存不足时销毁activity再重建时, 选择不想start之前驻留的fragment
     * <p>
     * 应用再次重启后, 会进入splash页面--> 再建main页面
     */
    protected boolean isRestartApp() {
        return true;
    }

    protected void registerBroadcastReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                BaseMinetiaActivity.this.onReceive(context, intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Subclasses choose the actions through addReceiverAction; broadcasts from this receiver
        // are routed to this activity's onReceive.
        addReceiverAction(filter);
        registerReceiver(receiver, filter);
    }

    protected void registerGCM(String serverUrl, String senderId) {
        checkNotNull(serverUrl, "SERVER_URL");
        checkNotNull(senderId, "SENDER_ID");

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        // An empty registration id means the device is not yet registered, so registration is
        // requested with the sender id.
        String registrationID = GCMRegistrar.getRegistrationId(this);
        mIsNeedDestroy = false;
        if (registrationID.equals("")) {
            mIsNeedDestroy = true;
            GCMRegistrar.register(this, senderId);
        }

    }

    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            // The message is the error_config string formatted with the name of the missing value,
            // such as SERVER_URL.
            throw new NullPointerException(getString(R.string.error_config,
                    name));
        }
    }

    /**
     * 添加接收Receiver的Action
     *
     * @param filter
     */
    protected void addReceiverAction(IntentFilter filter) {
        filter.addAction("intent_finish_all_activity");
        // The language action is added only when the subclass wants language updates, so otherwise
        // updateText is never triggered by broadcast.
        if (isNeedChangeLanguage()) {
            filter.addAction("intent_language_change");
        }
    }

    /**
     * 是否需要注册广播 默认注册
     */
    protected boolean isNeedRegisterReceiver() {
        return true;
    }

}
