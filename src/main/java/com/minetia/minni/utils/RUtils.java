/*
 * Looks up Android resource IDs by name at runtime through Resources.getIdentifier in the
 * application's own package, with shortcuts that fix the type to layout, string or id.
 */
package com.minetia.minni.utils;

import com.minetia.minni.BaseApplication;

/**
 * @Title: Minni
 * @Description: 获取R文件工具类
 */
public class RUtils {

    public static final String LAYOUT = "layout";
    public static final String STRING = "string";
    public static final String ID = "id";

    public RUtils() {
    }

    /**
     * Returns 0 when no resource of that type and name exists, so callers should check before use;
     * for example, getResource(LAYOUT, "main") gives the same value as R.layout.main.
     */
    public static int getResource(String resType, String resName) {
        return BaseApplication.getAppContext().getResources().getIdentifier(resName, resType, BaseApplication.getAppContext().getPackageName());
    }

    public static int getLayout(String resName) {
        return BaseApplication.getAppContext().getResources().getIdentifier(resName, LAYOUT, BaseApplication.getAppContext().getPackageName());
    }

    public static int getString(String resName) {
        return BaseApplication.getAppContext().getResources().getIdentifier(resName, STRING, BaseApplication.getAppContext().getPackageName());
    }


    public static int getId(String resName) {
        return BaseApplication.getAppContext().getResources().getIdentifier(resName, ID, BaseApplication.getAppContext().getPackageName());
    }
}
