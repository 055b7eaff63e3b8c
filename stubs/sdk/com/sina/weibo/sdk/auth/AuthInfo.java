/*
 * Stand-in for the Weibo SDK's AuthInfo, written from the app's calls: it names the app that asks
 * for authorization.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String appKey;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        // Only appKey is kept; context, redirectUrl and scope are dropped.
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
