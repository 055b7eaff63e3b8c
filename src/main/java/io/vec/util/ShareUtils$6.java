package io.vec.util;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;

/**
 * Volley error callback for the Weibo image: the download failed, so the text-only message is
 * sent.
 */
final class ShareUtils$6 implements Response.ErrorListener {
    final IWeiboShareAPI api;
    final Activity activity;
    final SendMultiMessageToWeiboRequest request;

    ShareUtils$6(IWeiboShareAPI api, Activity activity, SendMultiMessageToWeiboRequest request){
        this.api = api;
        this.activity = activity;
        this.request = request;
    }
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        api.sendRequest(activity, request);
    }
}
