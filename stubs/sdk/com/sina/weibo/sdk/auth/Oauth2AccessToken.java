/*
 * Stand-in for the Weibo SDK's Oauth2AccessToken, written from the app's calls: the token read
 * from the values an authorization answers with.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    private final String token;
    private final long expiresTime;

    private Oauth2AccessToken(String token, long expiresTime) {
        this.token = token;
        this.expiresTime = expiresTime;
    }

    /**
     * "expires_in" counts seconds from now; without it the token never counts as valid.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        String expiresIn = bundle.getString("expires_in");
        long expiresTime = TextUtils.isEmpty(expiresIn) ? 0
                : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        // uid and refresh_token are not read, unlike in the Weibo SDK's token.
        return new Oauth2AccessToken(bundle.getString("access_token"), expiresTime);
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }

    public String getToken() {
        return token;
    }
}
