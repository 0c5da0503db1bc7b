/*
 * Small static helpers: pinyin transliteration, a hyphen-free random UUID, a permission check, a
 * null-or-empty collection test and dp-to-pixel conversion.
 */
package com.minetia.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.icu.text.Transliterator;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.Collection;
import java.util.UUID;

public class BaseUtils {

    /**
     * Created on first use and reused afterwards, guarded by the class lock.
     */
    private static Transliterator sPinyinTransliterator;

    /**
     * Chinese characters become toneless pinyin syllables, other text stays as it is.
     */
    public static String getPinYin(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // The ICU Transliterator is only used from Android Q (API 29) up; older devices get the
        // text back unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return text;
        }
        synchronized (BaseUtils.class) {
            if (sPinyinTransliterator == null) {
                // Han-Latin gives pinyin with tone marks, and Latin-ASCII then strips them to
                // plain letters.
                sPinyinTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            // trim drops leading and trailing spaces left around the converted syllables.
            return sPinyinTransliterator.transliterate(text).trim();
        }
    }

    public static String getUUID() {
        // Removing the four hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean isGrantPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static float dp2px(float dp) {
        // Uses the system display density rather than a context's; for example, 10dp at density
        // 2.0 gives 20px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
