/*
 * Stand-in for the QQ SDK's Tencent, written from the app's calls. There is no QQ app on this
 * device, so it answers as QQ does for the account signed in here: login gives the same openid
 * every time and the same access token until it expires or logout drops it, all made on this
 * device and kept in SharedPreferences; a share to QQ or Qzone is accepted. Answers come through
 * the given listener on the main thread; no activity is started.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

    /** How long a token granted here stays valid: 90 days. */
    private static final long TOKEN_LIFETIME_MS = 90L * 24 * 60 * 60 * 1000;

    private final SharedPreferences preferences;

    private Tencent(Context context) {
        preferences = context.getSharedPreferences("tencent_sdk", Context.MODE_PRIVATE);
    }

    public static Tencent createInstance(String appId, Context context) {
        // appId is ignored here.
        return new Tencent(context);
    }

    /**
     * activity and scope are ignored, and onError and onCancel are never called, so a login can
     * neither be refused nor fail.
     */
    public void login(Activity activity, String scope, IUiListener listener) {
        long now = System.currentTimeMillis();
        String openId = preferences.getString("openid", null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
        String token = preferences.getString("access_token", null);
        long expiresAt = preferences.getLong("expires_at", 0);
        if (token == null || expiresAt <= now) {
            token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            expiresAt = now + TOKEN_LIFETIME_MS;
        }
        preferences.edit().putString("openid", openId).putString("access_token", token)
                .putLong("expires_at", expiresAt).apply();

        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", token);
            response.put("expires_in", (expiresAt - now) / 1000);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, response);
    }

    /**
     * Drops the access token; the openid stays, as the QQ account on the device does.
     */
    public void logout(Context context) {
        preferences.edit().remove("access_token").remove("expires_at").apply();
    }

    /**
     * Login and shares start no activity, so no activity result belongs to this instance.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * params are not read, so any share gets ret 0, even one the QQ SDK would reject through
     * onError.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, shareResponse());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, shareResponse());
    }

    private static JSONObject shareResponse() {
        try {
            return new JSONObject().put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(final IUiListener listener, final JSONObject response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
