/*
 * Stand-in for the AVOS Cloud SDK's AVOSCloud, written from the app's calls. It keeps the
 * application context for AVInstallation and the debug-log switch; it talks to no server.
 */
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {

    static Context applicationContext;
    static volatile boolean debugLogEnabled;

    public static void initialize(Context context, String applicationId, String clientKey) {
        // The application id and client key are ignored here, while the real SDK authenticates
        // with them.
        applicationContext = context.getApplicationContext();
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }
}
