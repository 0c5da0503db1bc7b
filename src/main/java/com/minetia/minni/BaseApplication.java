/*
 * Sets up process-wide state when the app process starts. It keeps the application as a static
 * context, gives Glide a view tag id, names HttpMethods as the class RetrofitHttpMethods should
 * use, stores the current language and clears the running flag. It also holds, statically for the
 * whole app, the fragment last registered through setCurFragment.
 */
package com.minetia.minni;

import android.app.Application;
import android.content.Context;

import com.bumptech.glide.request.target.ViewTarget;
import com.minetia.core.http.RetrofitHttpMethods;
import com.minetia.core.util.LanguagePreferences;
import com.minetia.minni.core.R;
import com.minetia.minni.fragment.BaseFragment;
import com.minetia.minni.http.HttpMethods;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;

public class BaseApplication extends Application {

    /**
     * Null until onCreate runs; it is set to the application itself, so it lives as long as the
     * process.
     */
    private static Context mContext;

    /**
     * Only changed through setCurFragment; nothing here clears it, so it holds whatever fragment
     * was last set.
     */
    private static BaseFragment mCurFragment;

    /**
     * Static so that the tag id is set at most once per process, since Glide accepts it only once.
     */
    private static boolean mGlideTagIdSet;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        if (!mGlideTagIdSet) {
            // Glide then keeps its request on a view under this id rather than in the view's plain
            // tag.
            ViewTarget.setTagId(R.id.glide_request);
            mGlideTagIdSet = true;
        }
        // GBMemberShip_V2 gets its Retrofit through RetrofitHttpMethods.getInstance()
        RetrofitHttpMethods.setSonClassNme(HttpMethods.class.getName());
        // the text store needs the language also when the process is started without the splash
        LanguagePreferences.setLanguage(this, Utils.getLanguage(), Utils.getLanguageFlag());
        // a new process has no activity in front
        Preferences.getInstacne().setIsRunning(false);
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Always false here; a subclass may override it.
     */
    public boolean isChinaVersion() {
        return false;
    }

    public static BaseFragment getCurFragment() {
        return mCurFragment;
    }

    public static void setCurFragment(BaseFragment curFragment) {
        mCurFragment = curFragment;
    }
}
