package io.vec.util;

import android.app.Activity;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;

/**
 * Volley success callback for the Weibo image. It always sends, with or without the image.
 */
final class ShareUtils$5 implements Response.Listener<Bitmap> {
    final Activity activity;
    final WeiboMultiMessage message;
    final IWeiboShareAPI api;
    final SendMultiMessageToWeiboRequest request;

    ShareUtils$5(Activity activity,
                 WeiboMultiMessage message,
                 IWeiboShareAPI api,
                 SendMultiMessageToWeiboRequest request){
        this.activity = activity;
        this.message = message;
        this.api = api;
        this.request = request;
    }
    @Override
    public void onResponse(Bitmap bitmap) {
        // The image is attached only if it is usable and the activity is still alive; otherwise
        // the text-only message goes out.
        if (bitmap != null && !bitmap.isRecycled() && activity != null && !activity.isFinishing()) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(bitmap);
            message.imageObject = imageObject;
        }

        api.sendRequest(activity, request);
    }
}
