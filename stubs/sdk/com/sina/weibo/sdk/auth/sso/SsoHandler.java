/*
 * Stand-in for the Weibo SDK's SsoHandler, written from the app's calls. There is no Weibo app on
 * this device, so authorize answers as Weibo does for the account signed in here: the same uid
 * every time, and the same access token until it expires, all made on this device and kept in
 * SharedPreferences per app key. The answer comes through the listener on the main thread.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

    /** How long a token granted here stays valid: 30 days. */
    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000;

    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    /**
     * onCancel and onWeiboException are never called here, so authorization can neither be refused
     * nor fail.
     */
    public void authorize(final WeiboAuthListener listener) {
        SharedPreferences preferences = activity.getSharedPreferences(
                "weibo_sdk_" + authInfo.getAppKey(), Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        }
        String token = preferences.getString("access_token", null);
        long expiresAt = preferences.getLong("expires_at", 0);
        if (token == null || expiresAt <= now) {
            token = UUID.randomUUID().toString().replace("-", "");
            expiresAt = now + TOKEN_LIFETIME_MS;
        }
        preferences.edit().putString("uid", uid).putString("access_token", token)
                .putLong("expires_at", expiresAt).apply();

        final Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", token);
        values.putString("expires_in", String.valueOf((expiresAt - now) / 1000));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /**
     * authorize starts no activity, so no activity result belongs to this handler.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
