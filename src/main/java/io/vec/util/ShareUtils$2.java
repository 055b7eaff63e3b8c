package io.vec.util;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;

import tv.two33.android.R;

/**
 * Volley error callback for the WeChat thumbnail: uses the bundled drawable instead, then sends
 * anyway.
 */
final class ShareUtils$2 implements Response.ErrorListener {
    final WXMediaMessage message;
    final Context context;
    final IWXAPI api;
    final SendMessageToWX.Req request;

    ShareUtils$2(WXMediaMessage message, Context context, IWXAPI api, SendMessageToWX.Req request) {
        this.message = message;
        this.context = context;
        this.api = api;
        this.request = request;
    }

    @Override
    public void onErrorResponse(VolleyError arg0) {
        try {
            message.setThumbImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.share_image));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent whether or not the fallback thumbnail could be set.
        api.sendReq(request);
    }
}
