/*
 * Sends screen views through the APP_TRACKER tracker held by the application object. The screen
 * name is set on the tracker before the hit is built, so it stays set for later hits as well.
 */
package io.vec.util;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenmelix.shou.ShouApplication;

/**
 * Google Analytics hits through the app's tracker.
 */
public final class GAUtils {

    private GAUtils() {
    }

    /**
     * Sends a screen view under the name. The context's application must be a ShouApplication.
     */
    public static void trackScreenView(Context context, String screenName) {
        Tracker tracker = ((ShouApplication) context.getApplicationContext())
                .getTracker(ShouApplication.GATrackerName.APP_TRACKER);
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
