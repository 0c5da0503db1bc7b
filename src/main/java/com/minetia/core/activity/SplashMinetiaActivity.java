/*
 * Abstract splash screen that first requests missing runtime permissions, then runs startup work
 * on a background thread and moves to the next screen. The thread compares the stored version code
 * with the installed one to tell a first launch from an upgrade. It calls onAppCreate or
 * onAppUpgrade accordingly, then saves the new version and runs doInThread. It keeps the splash
 * visible for at least getShowTime milliseconds. Results come back to the main thread as Handler
 * messages. On success, the callback initializes TaskManager and launches the intent given by
 * getToNextIntent.
 */
package com.minetia.core.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.minetia.core.task.TaskManager;
import com.minetia.core.util.PreferencesWrapper;
import com.minetia.core.util.RateUtil;
import com.minetia.core.util.VersionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * splash界面 抽象类
 */
public abstract class SplashMinetiaActivity extends AppCompatActivity {

    public static final int CALLBACK_SUCCESS = 0;

    public static final int CALLBACK_ERROR_ONCREATE = 1;

    public static final int CALLBACK_ERROR_ONUPGRADE = 2;

    public static final String KEY_OLD_VERSION_CODE = "key_old_version_code";

    public static final String KEY_COME_FROM_SPLASH = "key_come_from_splash";

    private static final int EXTERNAL_STORAGE_REQ_CODE = 10 ;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // The callback field is set by its initializer before onCreate runs, so it is already
        // non-null here. The Handler is created on the main thread, so every message below is
        // handled there.
        handler = new Handler(callback);
        // Runtime permissions are requested only on Android M and newer; older versions grant them
        // at install time and go straight to the thread.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermission();
        } else {
            startThread();
        }
    }

    public void requestPermission(){
        // 判断是否需要动态申请权限
        String[] permission = getAppNeedPermissions();
        // A null array means no permission needs checking, so startup proceeds at once.
        if(permission == null){
            afterRequestPermission();
            return;
        }
        List<String> permissionList = null;
        for(int i = 0, length = permission.length; i < length; i++){
            String per = permission[i];
            if(ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED){
                if(permissionList == null){
                    permissionList = new ArrayList<>();
                }
                permissionList.add(per);
            }
        }
        // Only permissions not yet granted are requested. If all are granted, the request is
        // skipped and startup continues directly.
        if(permissionList != null && !permissionList.isEmpty()){
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), EXTERNAL_STORAGE_REQ_CODE);
        } else {
            afterRequestPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Startup continues whatever grantResults holds; a denied permission does not stop the
        // splash flow.
        if(requestCode == EXTERNAL_STORAGE_REQ_CODE){
            afterRequestPermission();
        }
    }

    /**
     * 当权限申请完毕后执行的方法
     */
    protected void afterRequestPermission(){
        startThread();
    }

    private void startThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                final long currentTime = System.currentTimeMillis();
                final PreferencesWrapper sp = PreferencesWrapper.getInstanse(getApplicationContext());
                // A stored value of 0 is treated as a first launch. A lower stored value than the
                // installed one, for example 3 against 5, is treated as an upgrade.
                int oldVersionCode = sp.getPreferenceIntValue(KEY_OLD_VERSION_CODE);
                final int newVersionCode = VersionUtil.getVersionCode(SplashMinetiaActivity.this);

                /** 判断是否需要进行处理 */
                if (oldVersionCode == 0) {
                    // 表示app第一次启动 重新计算rate所需的信息
                    RateUtil.reSetRateData(SplashMinetiaActivity.this);
                    if (!onAppCreate()) {
                        Log.v(getClass().getSimpleName(), "onAppCreate出错");
                        // The thread does not stop after this error message: it still saves the
                        // version, runs doInThread and finally sends CALLBACK_SUCCESS as well.
                        handler.sendEmptyMessage(CALLBACK_ERROR_ONCREATE);
                    }
                } else if (oldVersionCode < newVersionCode) {
                    // 表示app有更新
                    RateUtil.reSetRateData(SplashMinetiaActivity.this);
                    if (!onAppUpgrade(oldVersionCode, newVersionCode)) {
                        Log.v(getClass().getSimpleName(), "onAppUpgrade oldVersion=" + oldVersionCode
                                + ",newVersion=" + newVersionCode + "时出错");
                        handler.sendEmptyMessage(CALLBACK_ERROR_ONUPGRADE);
                    }

                }


                /** 存储版本号 */
                sp.setPreferenceIntValue(KEY_OLD_VERSION_CODE, newVersionCode);
                doInThread();
                long lastTime = System.currentTimeMillis() - currentTime;
                long showTime = getShowTime();
                // This pads the splash to the minimum show time: if the work took 200 ms and
                // getShowTime is 500, the thread sleeps 300 ms more.
                if (lastTime < showTime) {
                    try {
                        sleep(showTime - lastTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessage(CALLBACK_SUCCESS);
            }
        };
        t.start();
    }

    private Callback callback = new Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CALLBACK_SUCCESS:
                    // TaskManager is initialized on the main thread before the subclass's
                    // doBeforeGoNext and the move to the next screen.
                    TaskManager.init(getApplicationContext());
                    doBeforeGoNext();
                    toNextAty();
                    break;
                case CALLBACK_ERROR_ONCREATE:
                    errorOnCreate();
                    break;

                case CALLBACK_ERROR_ONUPGRADE:
                    errorOnUpgrade();
                    break;
            }
            // Returning false leaves the message unmarked as handled, so the Handler may also pass
            // it to its own handleMessage.
            return false;
        }
    };

    /**
     * 在启动app过程中于后台线程执行其他比较耗时的操作
     * 子类必须重载
     */
    protected abstract void doInThread();

    /**
     * 返回presplash的时间
     */
    protected int getShowTime(){
        // The minimum time in milliseconds the splash stays visible, including the startup work.
        return 500;
    }

    protected void toNextAty() {
        final Intent intent = getToNextIntent();
        // Makes BaseMinetiaActivity run onFromBackground on the next screen's first onStart.
        intent.putExtra(KEY_COME_FROM_SPLASH, true);
        startActivity(intent);
        // The splash finishes itself, so back navigation from the next screen does not return
        // here.
        finish();
    }

    /**
     * 返回splash界面的布局资源id
     * 子类必须重载
     */
    protected abstract int getLayoutId();

    /**
     * app第一次安装 时调用
     * 子类必须重载
     * @return true 表示调用成功，false表示调用失败
     */
    protected abstract boolean onAppCreate();

    /**
     * app upgrade时调用
     * @param oldVersion 旧的版本【0不表示可用版本】
     * @param newVersion 当前版本
     * @return true表示升级成功
     */
    protected abstract boolean onAppUpgrade(int oldVersion, int newVersion);

    /**
     * 跳转到下一界面之前调用
     */
    protected abstract void doBeforeGoNext();

    /**
     * 获取要跳转界面的intent
     */
    protected abstract Intent getToNextIntent();

    /**
     * oncreat发生错误的处理
     * 子类必须重载
     */
    protected abstract void errorOnCreate();

    /**
     * onUpgrade 时 出错的处理 可以强制更新或者其他处理
     * 子类必须重载
     */
    protected abstract void errorOnUpgrade();

    /**
     * @return 需要校验权限的string[]
     */
    protected abstract String[] getAppNeedPermissions();

}
