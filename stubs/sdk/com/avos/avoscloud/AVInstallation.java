/*
 * Stand-in for the AVOS Cloud SDK's AVInstallation, written from the app's calls. The current
 * installation has an id made once on this device; saving it writes it to SharedPreferences on a
 * background thread instead of sending it to a server.
 */
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class AVInstallation {

    private static AVInstallation currentInstallation;

    private final String installationId;

    private AVInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (currentInstallation == null) {
            String id = preferences().getString("installationId", null);
            currentInstallation = new AVInstallation(id != null ? id : UUID.randomUUID().toString());
        }
        return currentInstallation;
    }

    public void saveInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                preferences().edit().putString("installationId", installationId).commit();
                if (AVOSCloud.debugLogEnabled) {
                    Log.d("AVOSCloud", "installation saved: " + installationId);
                }
            }
        }).start();
    }

    private static SharedPreferences preferences() {
        return AVOSCloud.applicationContext.getSharedPreferences("avoscloud", Context.MODE_PRIVATE);
    }
}
