package io.vec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Response;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;

import tv.two33.android.R;

/**
 * Volley success callback for the WeChat thumbnail. It always ends by sending the request.
 */
final class ShareUtils$1 implements Response.Listener<Bitmap> {
    final Context context;
    final WXMediaMessage message;
    final IWXAPI api;
    final SendMessageToWX.Req request;

    ShareUtils$1(Context context, WXMediaMessage message, IWXAPI api, SendMessageToWX.Req request) {
        this.context = context;
        this.message = message;
        this.api = api;
        this.request = request;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        try {
            // A null or recycled bitmap is replaced by the bundled drawable.
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_image);
            }

            message.setThumbImage(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when setting the thumbnail threw, so the share is never dropped.
        api.sendReq(request);
    }
}
