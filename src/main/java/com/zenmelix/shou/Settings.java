/*
 * Reads and writes the video, audio and misc options kept as strings and booleans in the app's
 * default SharedPreferences, turning numeric ones into ints with a fallback default. initDefaults
 * seeds those preferences from the bundled preference XML files and then from the account's stored
 * preference values, skipping the account step once a Session flag is set unless reset is
 * requested. The getters feed two consumers: getConfigMap and buildQueryString turn the raw
 * strings into query pairs, while createProfileForMode combines the parsed values, the engine
 * override and the rotation into a MediaProfile. All calls share the same preference store, so
 * values written by initDefaults or toggleAudioSource are seen by later reads.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;

import io.vec.ngl.media.MediaProfile;
import io.vec.util.kv.Session;

import java.util.HashMap;
import java.util.Map;

import tv.two33.android.R;

public class Settings {

    /**
     * Parses a preference stored as a string. A missing key yields String.valueOf(defaultValue),
     * which parses back to the default. A non-numeric value such as "abc" leaves defaultValue
     * untouched because the exception skips the assignment. A value stored under the key as a
     * non-string type makes getString throw ClassCastException, which is not caught here.
     */
    private static final int getIntPreference(SharedPreferences sharedPreferences, String key, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException ignored) {
        }

        return defaultValue;
    }

    /**
     * The default is 2. For example, a stored "3" on API 21 or later becomes 4, while "1000" is
     * returned unchanged on any version.
     */
    public static int getVideoSourceEngine(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int engine = getIntPreference(sharedPreferences, "pref_key_video_source_engine", 2);

        // From Lollipop on, every engine except 1000 is replaced by engine 4
        if ((engine != 1000) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            engine = 4;
        }

        return engine;
    }

    public static int getOrientation(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return getIntPreference(sharedPreferences, "pref_key_video_orientation", 2);
    }

    /**
     * Turns the orientation preference into degrees. A value of 3 gives 0, and 1 gives 90 times
     * oemOrientation, so oemOrientation 2 gives 180. A value of 2, or any unknown value, gives 90.
     * The result is not reduced modulo 360, so oemOrientation 4 yields 360.
     */
    public static int getRotationDegrees(Context context, int oemOrientation) {
        int rotationDegrees;

        switch (Settings.getOrientation(context)) {
            case 3:
                rotationDegrees = 0;
                break;
            case 1:
                rotationDegrees = 90 * oemOrientation;
                break;
            case 2:
            default:
                rotationDegrees = 90;
                break;
        }

        return rotationDegrees;
    }

    /**
     * Returns raw stored strings, so an unparsable value passes through unchanged, unlike
     * createProfileForMode, which falls back to defaults. videoOutputFormat is always "2",
     * whatever pref_key_video_output_format holds. videoSourceEngine is the stored value without
     * the API 21 override that getVideoSourceEngine applies.
     */
    public static Map<String, String> getConfigMap(Context context) {
        Map<String, String> configMap = new HashMap<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        configMap.put("videoOutputFormat", String.valueOf(2));

        configMap.put("videoSourceEngine", sharedPreferences.getString("pref_key_video_source_engine", String.valueOf(2)));
        configMap.put("videoEncodingEngine", sharedPreferences.getString("pref_key_video_encoding_engine", String.valueOf(1)));
        configMap.put("videoOrientation", sharedPreferences.getString("pref_key_video_orientation", String.valueOf(2)));
        configMap.put("videoResolution", sharedPreferences.getString("pref_key_video_resolution", "720"));
        configMap.put("videoBitrate", sharedPreferences.getString("pref_key_video_bitrate", "8192"));
        configMap.put("videoSwapUV", String.valueOf(sharedPreferences.getBoolean("pref_key_video_swap_uv", false)));
        configMap.put("videoShowTouches", String.valueOf(sharedPreferences.getBoolean("pref_key_video_show_touches", false)));

        configMap.put("audioSource", sharedPreferences.getString("pref_key_audio_source", String.valueOf(0)));

        configMap.put("networkType", sharedPreferences.getString("pref_key_misc_network_type", String.valueOf(0)));

        return configMap;
    }


    /**
     * Evaluated once when the class loads. It is the public Movies directory plus a "/233"
     * subfolder, used as the fallback by getRecordingDir; only the path string is built, and no
     * directory is created here.
     */
    public static final String defaultRecordingDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/233";


    /**
     * Clearing first also removes the marker that setDefaultValues uses to skip repeat runs, and
     * readAgain=reset makes it reapply every XML default. Without reset, only keys that are still
     * missing get their XML defaults.
     */
    public static void initDefaults(Context context, boolean reset) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        
        if (reset) {
            sharedPreferences.edit().clear().apply();    
        }

        PreferenceManager.setDefaultValues(context.getApplicationContext(), R.xml.preference_video, reset);
        PreferenceManager.setDefaultValues(context.getApplicationContext(), R.xml.preference_audio, reset);
        PreferenceManager.setDefaultValues(context.getApplicationContext(), R.xml.preference_broadcast, reset);
        PreferenceManager.setDefaultValues(context.getApplicationContext(), R.xml.preference_misc, reset);

        Session session = new Session(context);

        // Without reset, the account values are written only once, on the first call that reaches
        // this point. With reset, they are always written after the XML defaults, so account
        // values win over XML ones.
        if (!reset && session.getBoolean("_has_set_default_values", false)) {
            return;
        }

        UserAPI userAPI = new UserAPI(context);
        User user = userAPI.getAccount();

        // Numeric account values are stored as strings because the getters read them back with
        // getString and parse them.
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putString("pref_key_video_source_engine", String.valueOf(user.preference.video_source_engine));
        prefsEditor.putString("pref_key_video_encoding_engine", String.valueOf(user.preference.video_encoding_engine));
        prefsEditor.putString("pref_key_video_resolution", String.valueOf(user.preference.video_resolution));
        prefsEditor.putBoolean("pref_key_video_swap_uv", user.preference.video_swap_uv);
        prefsEditor.putString("pref_key_audio_source", String.valueOf(user.preference.audio_source));
        prefsEditor.apply();

        // The flag is set only after the account values are applied, so if reading the account
        // throws, the flag stays unset and the next call tries again.
        session.putBoolean("_has_set_default_values", true);
    }

    /**
     * Every pair gets a leading "&", including the first, so the result can follow an existing
     * query string with no extra separator; for example, {networkType=0} gives "&networkType=0".
     * Pair order follows HashMap iteration and is unspecified. Only values pass through
     * Uri.encode; the keys are fixed ASCII names.
     */
    public static String buildQueryString(Context context) {
        Map<String, String> configMap = getConfigMap(context);

        StringBuilder stringBuilder = new StringBuilder();

        for (String key : configMap.keySet()) {
            stringBuilder.append("&" + key + "=" + Uri.encode(configMap.get(key)));
        }

        return stringBuilder.toString();
    }
    
    public static boolean shouldShowTouches(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("pref_key_video_show_touches", false);
    }

    public static boolean isAutoRestartEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("pref_key_misc_auto_restart", false);
    }

    public static boolean isPushEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("pref_key_misc_push", true);
    }

    public static boolean isMessagePopupEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("pref_key_misc_msg_pop", true);
    }

    public static boolean isBubbleEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("pref_key_misc_bubble", true);
    }

    public static int getNetworkType(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return getIntPreference(sharedPreferences, "pref_key_misc_network_type", 0);
    }

    /**
     * Switches between "0" and "1". A missing key counts as "0" and becomes "1". Any other value,
     * whether "1" or an unexpected "5", becomes "0".
     */
    public static void toggleAudioSource(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPreferences.getString("pref_key_audio_source", String.valueOf(0)).equals(String.valueOf(0))) {
            sharedPreferences.edit().putString("pref_key_audio_source", String.valueOf(1)).apply();
        } else {
            sharedPreferences.edit().putString("pref_key_audio_source", String.valueOf(0)).apply();
        }
    }

    public static String getAudioSource(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getString("pref_key_audio_source", String.valueOf(0));
    }

    /**
     * Returns the stored path, or defaultRecordingDir when none is stored.
     */
    public static String getRecordingDir(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getString("pref_key_misc_recording_dir", defaultRecordingDir);
    }

    /**
     * Returns an empty string when no region is stored.
     */
    public static String getServerRegion(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getString("pref_key_misc_server_region", "");
    }

    /**
     * Returns an empty string when no label is stored.
     */
    public static String getServerLabel(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getString("pref_key_misc_server_label", "");
    }


    /**
     * Reads the output format from its own preference with default 2, unlike getConfigMap, which
     * always reports 2.
     */
    public static MediaProfile createProfileForOutputFormat(Context context, int oemOrientation) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int outputFormat = getIntPreference(sharedPreferences, "pref_key_video_output_format", 2);

        return (createProfileForMode(context, outputFormat, oemOrientation));
    }


    /**
     * Shortcuts for fixed formats. Of these, only 104 turns on data and flipping in
     * createProfileForMode.
     */
    public static MediaProfile createProfile100(Context context, int oemOrientation) {
        return (createProfileForMode(context, 100, oemOrientation));
    }

    public static MediaProfile createProfile102(Context context, int oemOrientation) {
        return (createProfileForMode(context, 102, oemOrientation));
    }

    public static MediaProfile createProfile104(Context context, int oemOrientation) {
        return (createProfileForMode(context, 104, oemOrientation));
    }

    public static MediaProfile createProfile(Context context, int oemOrientation) {
        return (createProfileForMode(context, 1, oemOrientation));
    }

    /**
     * Reads the typed preferences with the same defaults that getConfigMap uses for the raw
     * strings. The engine comes from getVideoSourceEngine, so the override for API 21 and later is
     * already applied. The first argument of setVideoParams is false only for engine 1000; on API
     * 21 or later it is true for every other stored engine.
     */
    private static MediaProfile createProfileForMode(Context context, int outputFormat, int oemOrientation) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int videoSourceEngine = Settings.getVideoSourceEngine(context);

        int videoResolution = getIntPreference(sharedPreferences, "pref_key_video_resolution", 720);
        int videoBitrate = getIntPreference(sharedPreferences, "pref_key_video_bitrate", 8192);
        int videoEncodingEngine = getIntPreference(sharedPreferences, "pref_key_video_encoding_engine", 1);
        boolean videoSwapUV = sharedPreferences.getBoolean("pref_key_video_swap_uv", false);

        int audioSource = getIntPreference(sharedPreferences, "pref_key_audio_source", 0);

        MediaProfile mediaProfile = MediaProfile.create(outputFormat);
        mediaProfile.setVideoParams(videoSourceEngine != 1000, videoEncodingEngine, videoResolution, videoBitrate, videoSwapUV);
        mediaProfile.setAudioSource(audioSource);
        // Format 104 is the only one that passes true to both setDataEnabled and setFlipped; every
        // other format passes false to both.
        mediaProfile.setDataEnabled(outputFormat == 104);
        mediaProfile.setRotation(Settings.getRotationDegrees(context, oemOrientation));
        mediaProfile.setFlipped(outputFormat == 104);

        return mediaProfile;
    }
}
