/*
 * Checks, under Robolectric with a plain Application, the order in which LanguagePreferences finds
 * text for a key once a language and its key suffix are set. A value under the key plus the suffix
 * comes first, then one under the bare key, then the app's string resource, and otherwise an empty
 * string. It also checks that values stored while one language is set are not read once another is
 * set.
 */
package com.minetia.core.util;

import android.app.Application;

import com.minetia.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguagePreferencesTest {

    @Test
    public void lookupGoesFlaggedKeyThenBareKeyThenStringResource() {
        Application app = RuntimeEnvironment.getApplication();
        LanguagePreferences.setLanguage(app, "zh_CN", "_zh_CN");
        LanguagePreferences store = LanguagePreferences.getInstanse(app);

        assertEquals(app.getString(R.string.retry), store.getPreferenceStringValue("retry"));
        assertEquals("", store.getPreferenceStringValue("no_such_text_key"));

        // A value under a suffix other than the one set is not read, so the resource still
        // answers.
        store.setPreferenceStringValue("retry_en", "Try again");
        assertEquals(app.getString(R.string.retry), store.getPreferenceStringValue("retry"));

        store.setPreferenceStringValue("retry", "Once more");
        assertEquals("Once more", store.getPreferenceStringValue("retry"));

        store.setPreferenceStringValue("retry_zh_CN", "\u91cd\u8bd5");
        assertEquals("\u91cd\u8bd5", store.getPreferenceStringValue("retry"));
    }

    @Test
    public void aLanguageSetLaterReadsItsOwnStore() {
        Application app = RuntimeEnvironment.getApplication();
        LanguagePreferences.setLanguage(app, "zh_CN", "_zh_CN");
        LanguagePreferences.getInstanse(app).setPreferenceStringValue("retry", "Once more");

        // The bare-key value written while zh_CN was set is no longer seen once zh_TW is set.
        LanguagePreferences.setLanguage(app, "zh_TW", "_zh_TW");
        assertEquals(app.getString(R.string.retry), LanguagePreferences.getInstanse(app).getPreferenceStringValue("retry"));
    }
}
