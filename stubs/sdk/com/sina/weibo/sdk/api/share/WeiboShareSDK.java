/*
 * Stand-in for the Weibo SDK's WeiboShareSDK, written from the app's calls. The API it makes
 * plays the Weibo app: it is installed and takes shares once the app has registered. The app
 * registers no handler for Weibo's answer, so a share is only accepted.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey, boolean needDownloadWeibo) {
        // context, appKey and needDownloadWeibo are ignored here.
        return new WeiboShareAPI();
    }

    private static final class WeiboShareAPI implements IWeiboShareAPI {

        private boolean registered;

        @Override
        public boolean registerApp() {
            registered = true;
            return true;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            return true;
        }

        @Override
        public boolean isWeiboAppSupportAPI() {
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            return registered;
        }
    }
}
