/*
 * Works Settings' static readers and writers directly on the default SharedPreferences. Values are
 * written as strings with apply and read back through Settings to check how each one is parsed and
 * what fallback it gets. The second test covers initDefaults, which writes the XML defaults and
 * then the saved account's preferences, depending on a stored flag and its reset argument.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Preference;
import com.zenmelix.shou.api.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings' rules over the stored preferences, and the account defaults it copies once. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void preferencesAreReadWithTheirFallbacks() {
        preferences.edit().putString("pref_key_video_source_engine", "2").apply();
        // A stored "2" comes back as 4 while "1000" comes back unchanged, so some values are
        // mapped and others are parsed as given.
        assertEquals(4, Settings.getVideoSourceEngine(context));
        preferences.edit().putString("pref_key_video_source_engine", "1000").apply();
        assertEquals(1000, Settings.getVideoSourceEngine(context));

        preferences.edit().putString("pref_key_video_orientation", "x").apply();
        // The second argument stays 3 in all three cases. An unparseable "x" still yields a
        // rotation instead of throwing, and each stored value gives a different one.
        assertEquals(90, Settings.getRotationDegrees(context, 3));
        preferences.edit().putString("pref_key_video_orientation", "1").apply();
        assertEquals(270, Settings.getRotationDegrees(context, 3));
        preferences.edit().putString("pref_key_video_orientation", "3").apply();
        assertEquals(0, Settings.getRotationDegrees(context, 3));

        // Each toggle flips the stored audio source between "0" and "1", starting from the
        // default.
        Settings.toggleAudioSource(context);
        assertEquals("1", Settings.getAudioSource(context));
        Settings.toggleAudioSource(context);
        assertEquals("0", Settings.getAudioSource(context));

        preferences.edit().putString("pref_key_video_resolution", "1080 p").apply();
        String query = Settings.buildQueryString(context);
        // The resolution is URL-encoded, so its space becomes %20. Every parameter is prefixed
        // with an ampersand, so the string starts with one.
        assertTrue(query, query.startsWith("&") && query.contains("&videoResolution=1080%20p")
                && query.contains("&videoOutputFormat=2"));
    }

    @Test
    public void defaultsComeFromTheXmlThenTheAccountOnce() {
        Settings.initDefaults(context, false);
        assertEquals("720", preferences.getString("pref_key_video_resolution", null));
        assertEquals(true, Settings.isPushEnabled(context));

        User user = new User();
        user.id = "1";
        user.username = "someone";
        user.preference = new Preference();
        // The int 480 differs from the XML's "720", so a copy from the account shows up as the
        // string "480".
        user.preference.video_resolution = 480;
        new UserAPI(context).saveAccount(user);

        // The flag is set: a normal start keeps what is stored.
        Settings.initDefaults(context, false);
        assertEquals("720", preferences.getString("pref_key_video_resolution", null));
        // A reset rewrites the XML defaults and then the account's values.
        Settings.initDefaults(context, true);
        assertEquals("480", preferences.getString("pref_key_video_resolution", null));
    }
}
