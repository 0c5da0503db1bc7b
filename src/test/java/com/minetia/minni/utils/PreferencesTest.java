/*
 * Tests Preferences together with LanguagePreferences and UpgradeAppService. Texts that the
 * service fetches are stored under the key plus a language suffix. getTextFromKey then reads the
 * entry for the language in use, which is _en in these tests, falls back to the bare key, and
 * otherwise gives an empty string. Typed setters and getters must round-trip and return the given
 * default for missing keys.
 */
package com.minetia.minni.utils;

import android.os.Looper;

import com.minetia.core.util.LanguagePreferences;
import com.minetia.minni.BaseApplication;
import com.minetia.minni.service.UpgradeAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void getTextFromKeyFindsTheTextTheUpgradeServiceStored() throws Exception {
        String key = "founda_txt_storedbyservice";
        String text = "Stored by the upgrade service " + System.nanoTime();
        // Texts are put for two languages, so the check below shows that the en_US text, not the
        // zh_CN one, ends up under the _en key.
        StubServer.start().putText("en_US", key, text);
        StubServer.start().putText("zh_CN", key, "不是这个语言");

        ServiceController<UpgradeAppService> service = Robolectric.buildService(UpgradeAppService.class);
        // Starting the service makes it fetch the texts; the loop below idles the main looper
        // until the text appears or 30 seconds pass.
        service.create().startCommand(0, 1);

        long end = System.currentTimeMillis() + 30000;
        while (!text.equals(Preferences.getInstacne().getTextFromKey(key)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(text, Preferences.getInstacne().getTextFromKey(key));
        assertEquals(text, LanguagePreferences.getInstanse(BaseApplication.getAppContext()).getPreferenceStringValue(key + "_en"));
    }

    @Test
    public void getTextFromKeyReadsTheEntryOfTheLanguageFlag() {
        LanguagePreferences store = LanguagePreferences.getInstanse(BaseApplication.getAppContext());
        store.setPreferenceStringValue("founda_txt_flagged_en", "english text");
        store.setPreferenceStringValue("founda_txt_flagged_zh_CN", "中文");
        store.setPreferenceStringValue("founda_txt_plain", "plain text");

        assertEquals("english text", Preferences.getInstacne().getTextFromKey("founda_txt_flagged"));
        assertEquals("plain text", Preferences.getInstacne().getTextFromKey("founda_txt_plain"));
        // A key with nothing stored gives an empty string, not null.
        assertEquals("", Preferences.getInstacne().getTextFromKey("founda_txt_nothing_stored"));
    }

    @Test
    public void typedValuesKeepTheirType() {
        Preferences preferences = Preferences.getInstacne();
        preferences.setValues("founda_long", 1234567890123L);
        preferences.setValues("founda_int", 7);
        preferences.setValues("founda_bool", true);
        preferences.setValues("founda_string", "12.5");

        assertEquals(1234567890123L, preferences.getLongByKey("founda_long"));
        assertEquals(7, preferences.getValues("founda_int", 0));
        // An int that was stored can also be read as a long when the default passed is a long.
        assertEquals(7L, preferences.getValues("founda_int", 0L));
        assertEquals(true, preferences.getBoolByKey("founda_bool"));
        assertEquals("12.5", preferences.getStringByKey("founda_string"));
        // Missing keys give the passed default for numbers and an empty string for strings.
        assertEquals(3, preferences.getValues("founda_missing", 3));
        assertEquals("", preferences.getStringByKey("founda_missing"));
    }
}
