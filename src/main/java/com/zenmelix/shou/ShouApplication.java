/*
 * Runs process-wide setup when the app starts: Bugsnag crash reporting with logcat attached, a
 * Google Analytics exception reporter placed in front of the existing default uncaught-exception
 * handler, AVOS Cloud installation registration, the Firebase context, and a first-run copy of the
 * accessibility app blacklist into the Session store. Analytics trackers are cached per name in a
 * map, and every read goes through the synchronized getTracker. Both static logging helpers reach
 * that cache through the application object, so the context they receive must belong to this
 * class. They send each event to Google Analytics and to Flurry.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.bugsnag.android.Bugsnag;
import com.firebase.client.Firebase;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import io.vec.util.LogcatUtils;
import io.vec.util.kv.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tv.two33.android.R;

public class ShouApplication extends MultiDexApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files so that classes outside the main dex can be resolved; the
        // base context has to be attached first, which is why this follows super.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Bugsnag.init(this);
        Bugsnag.addToTab("Logcat", "Logcat", LogcatUtils.getLogcat());

        // The tracker is created before the current default handler is read, so the reporter wraps it
        Thread.UncaughtExceptionHandler myExceptionReporter = new ExceptionReporter(getTracker(GATrackerName.APP_TRACKER),
                Thread.getDefaultUncaughtExceptionHandler(), this);
        // From here on, an uncaught exception reaches the reporter first, which then forwards it
        // to the handler that was the default before this line, so that earlier chain still runs.
        Thread.setDefaultUncaughtExceptionHandler(myExceptionReporter);

        AVOSCloud.initialize(this, "YOUR_AVOS_APP_ID", "YOUR_AVOS_APP_KEY");
        // Registers this device's installation record in the background so that startup does not
        // wait on the network.
        AVInstallation.getCurrentInstallation().saveInBackground();
        AVOSCloud.setDebugLogEnabled(true);

        Firebase.setAndroidContext(this);
        initAccessibilityBlacklist();
    }

    /**
     * Runs only while the Session holds no non-empty blacklist. It prefers the string set in the
     * private "accessibility" preferences and otherwise falls back to the bundled resource array.
     * Either way it stores a single comma-joined string; for example, the array ["x","y"] becomes
     * "x,y". If the result is empty, the check runs again on the next launch.
     */
    private void initAccessibilityBlacklist() {
        Session session = new Session(this);
        String blacklist = session.getString("key_apps_blacklist", null);
        if (TextUtils.isEmpty(blacklist)) {
            SharedPreferences preferences = getSharedPreferences("accessibility", Context.MODE_PRIVATE);
            Set<String> savedBlacklist = preferences.getStringSet("key_apps_blacklist", null);
            String result;
            if (savedBlacklist == null || savedBlacklist.isEmpty()) {
                String[] blacklistArray = getResources().getStringArray(R.array.app_accessibility_blacklist);
                result = TextUtils.join(",", blacklistArray);
            } else {
                result = TextUtils.join(",", savedBlacklist);
            }
            session.putString("key_apps_blacklist", result);
        }
    }

    /**
     * Tracker cache keyed by name; it is filled lazily and read only inside the synchronized
     * getTracker.
     */
    HashMap<GATrackerName, Tracker> trackers = new HashMap<>();

    /**
     * Sends to Google Analytics only when the tracker exists and both category and action are
     * non-empty. Flurry always gets the action, with a non-empty label passed as the "type"
     * parameter, so label "game" gives {"type": "game"}.
     */
    public static void logTrackedEvent(Activity activity, String category, String action, String label) {
        Tracker tracker = ((ShouApplication) activity.getApplication()).getTracker(GATrackerName.APP_TRACKER);
        if (tracker != null && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(action)) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category).setAction(action).setLabel(label)
                    .build());
        }
        if (TextUtils.isEmpty(label)) {
            FlurryAgent.logEvent(action);
        } else {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("type", label);
            FlurryAgent.logEvent(action, parameters);
        }
    }

    /**
     * Uses the same Google Analytics rule as logTrackedEvent, but Flurry receives only the action
     * and the label is dropped.
     */
    public static void logTrackedEventFromContext(Context context, String category, String action, String label) {
        Tracker tracker = ((ShouApplication) context.getApplicationContext()).getTracker(GATrackerName.APP_TRACKER);
        if (tracker != null && !TextUtils.isEmpty(category) && !TextUtils.isEmpty(action)) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category).setAction(action).setLabel(label)
                    .build());
        }
        FlurryAgent.logEvent(action);
    }

    /**
     * Gets the {@link Tracker} for the given name, creating it on first use.
     *
     * @return tracker
     */
    synchronized public Tracker getTracker(GATrackerName trackerName) {
        // The tracker is built only on the first request for a name; a name other than APP_TRACKER
        // is never stored, so the final get would return null for it.
        if (!trackers.containsKey(trackerName)) {

            GoogleAnalytics instance = GoogleAnalytics.getInstance(this);
            instance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker t;
            if (trackerName == GATrackerName.APP_TRACKER) {
                t = instance.newTracker("YOUR_GA_TRACKING_ID");
                t.enableAutoActivityTracking(true);
                t.enableExceptionReporting(true);
                trackers.put(trackerName, t);
            }

        }
        // Returns the cached instance, so the auto-activity and exception-reporting settings are
        // applied once.
        return trackers.get(trackerName);
    }

    /**
     * Identifies the analytics tracker to use.
     */
    public enum GATrackerName {
        APP_TRACKER
    }
}
