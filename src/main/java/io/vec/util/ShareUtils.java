/*
 * Sends a video link to QQ, Qzone, Weibo or WeChat through each platform's SDK. QQ, Qzone and
 * WeChat substitute a default image when no image URL is given. The Weibo and WeChat paths first
 * check that the app is installed and supports the API, and show a ToastUtils message if not. When
 * an image URL is given they fetch it with Volley and hand the already-built request to a nested
 * listener. That listener attaches the bitmap or a fallback and sends the request, so the send
 * happens in the fetch callback rather than in the calling method. QQ and Qzone results come back
 * through listeners that toast on success.
 */
package io.vec.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import tv.two33.android.R;

public class ShareUtils {

    /**
     * Log tag used by the QQ and Qzone error listeners.
     */
    static String TAG = "[]";

    /**
     * Returns the current time in milliseconds as a string, with the prefix in front when one is
     * given. For example, null gives the bare digits and "wechat" gives "wechat" followed by the
     * digits. shareToWeixin uses this to build the transaction id of each share.
     */
    public static String appendTimestamp(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
    }

    /**
     * Registers the app first, then makes the same two checks, in the same order, that
     * shareToWeibo makes before sharing.
     */
    public static boolean isWeiboSupported(Activity activity) {
        IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY", true);
        weiboShareAPI.registerApp();
        return weiboShareAPI.isWeiboAppInstalled() && weiboShareAPI.isWeiboAppSupportAPI();
    }

    /**
     * Same check for WeChat; unlike shareToWeixin, it does not call registerApp.
     */
    public static boolean isWeixinSupported(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
        return api.isWXAppInstalled() && api.isWXAppSupportAPI();
    }

    /**
     * Qzone takes the image as a list and QQ takes it as a single string; results go to
     * QzoneShareListener, which toasts on success and only logs errors.
     */
    public static void shareToQzone(final Activity activity, String title, String videoUrl, String imageUrl) {
        // A new Tencent instance is created on each call with the application context, and the
        // result goes to a listener that holds the activity for its toast.
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("targetUrl", videoUrl);
        params.putString("appName", activity.getString(R.string.app_name));
        ArrayList<String> imageUrls = new ArrayList<>();
        // A null or empty image URL is replaced by the default image link string, so the list
        // always holds exactly one URL.
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrls.add(activity.getString(R.string.share_default_image_link));
        }
        else{
            imageUrls.add(imageUrl);
        }

        params.putStringArrayList("imageUrl", imageUrls);
        params.putInt("cflag", 1);
        tencent.shareToQzone(activity, params, new QzoneShareListener(activity));
    }

    public static void shareToQQ(final Activity activity, String title, String videoUrl, String imageUrl) {
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("targetUrl", videoUrl);
        // Same null-or-empty fallback as shareToQzone, but stored as a single string instead of a
        // list.
        if(TextUtils.isEmpty(imageUrl)){
            params.putString("imageUrl",activity.getString(R.string.share_default_image_link));
        }
        else{
            params.putString("imageUrl", imageUrl);
        }

        params.putString("appName", activity.getString(R.string.app_name));
        params.putInt("req_type", 1);
        tencent.shareToQQ(activity, params, new QQShareListener(activity));
    }

    /**
     * Posts text built from the share format resource with the title and video URL. A bitmap is
     * added only when an image URL is given and its download succeeds with a usable bitmap.
     */
    public static void shareToWeibo(final Activity activity, String title, String videoUrl, String imageUrl) {
        final IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY", true);
        weiboShareAPI.registerApp();
        // The installed check comes first, so a missing app gets its own message rather than the
        // version message. Each toast passes icon 0, which ToastUtils treats as no icon.
        if (!weiboShareAPI.isWeiboAppInstalled()) {
            ToastUtils.showToast(activity, 0,
                    activity.getString(R.string.activity_account_toast_failed_to_weibo_no_installed),
                    Toast.LENGTH_SHORT);
        } else if (!weiboShareAPI.isWeiboAppSupportAPI()) {
            ToastUtils.showToast(activity, 0,
                    activity.getString(R.string.activity_account_toast_failed_to_weibo_version_low),
                    Toast.LENGTH_SHORT);
        } else {
            WeiboMultiMessage multiMsg = new WeiboMultiMessage();
            TextObject textObject = new TextObject();
            textObject.text = activity.getString(R.string.activity_video_player_share, title, videoUrl);
            multiMsg.textObject = textObject;

            final SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The current millisecond count serves as the transaction id.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = multiMsg;

            // With an image URL the request is not sent here but from a Volley callback:
            // WeiboImageListener may attach the bitmap, and WeiboImageErrorListener sends text
            // only. 1024 and 576 are passed to Volley as the maximum width and height, and a new
            // request queue is made for every share.
            if (!TextUtils.isEmpty(imageUrl)) {
                Volley.newRequestQueue(activity).add(
                        new ImageRequest(imageUrl,
                                new WeiboImageListener(activity, multiMsg, weiboShareAPI, request),
                                1024, 576, ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888,
                                new WeiboImageErrorListener(weiboShareAPI, activity, request)
                        ));
            } else {
                // Without an image URL the text-only request goes out at once.
                weiboShareAPI.sendRequest(activity, request);
            }

        }
    }


    /**
     * When share_to_timeline is false, the request keeps the default scene of SendMessageToWX.Req.
     */
    public static void shareToWeixin(final Context context, String title, String videoUrl, String imageUrl, boolean share_to_timeline) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
        if (!api.isWXAppInstalled()) {
            ToastUtils.showToast(context, 0,
                    context.getString(R.string.activity_account_toast_failed_to_weixin_no_installed),
                    Toast.LENGTH_SHORT);
        } else if (!api.isWXAppSupportAPI()) {
            ToastUtils.showToast(context, 0,
                    context.getString(R.string.activity_account_toast_failed_to_weixin_version_low),
                    Toast.LENGTH_SHORT);
        } else {
            // If registration returns false, nothing is sent and no toast is shown.
            if (api.registerApp("YOUR_WEIXIN_APP_ID")) {

                WXVideoObject video = new WXVideoObject();
                video.videoUrl = videoUrl;
                WXMediaMessage msg = new WXMediaMessage(video);
                msg.title = title;
                msg.description = "";
                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.message = msg;

                // Timeline and chat shares get different transaction prefixes. If the installed
                // WeChat fails the version check, the timeline request is still sent, just without
                // scene 1.
                if (share_to_timeline) {
                    req.transaction = appendTimestamp("timeline");
                    // the timeline scene needs a WeChat version that supports it
                    if (api.getWXAppSupportAPI() >= 0x21020001) {
                        req.scene = 1;
                    }
                } else {
                    req.transaction = appendTimestamp("wechat");
                }

                // With no image URL, the bundled share_image drawable becomes the thumbnail. A
                // failure while decoding or setting it is only printed, so the request is sent
                // without a thumbnail rather than dropped.
                if (TextUtils.isEmpty(imageUrl)) {
                    try {
                        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_image);
                        msg.setThumbImage(thumb);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    api.sendReq(req);
                } else {
                    // Otherwise the thumbnail is fetched at a 100 by 100 maximum, and whichever
                    // listener runs sends the request; both fall back to the bundled drawable.
                    Volley.newRequestQueue(context).add(new ImageRequest(imageUrl, new WeixinThumbnailListener(context, msg, api, req),
                            100, 100, ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888,
                            new WeixinThumbnailErrorListener(msg, context, api, req)));

                }


            }
        }
    }

    /**
     * Volley success callback for the WeChat thumbnail. It holds the message and request built in
     * shareToWeixin and sends that request once the thumbnail step is done.
     */
    static final class WeixinThumbnailListener implements Response.Listener<Bitmap> {
        final Context context;
        final WXMediaMessage message;
        final IWXAPI api;
        final SendMessageToWX.Req request;

        WeixinThumbnailListener(Context context, WXMediaMessage message, IWXAPI api, SendMessageToWX.Req request) {
            this.context = context;
            this.message = message;
            this.api = api;
            this.request = request;
        }

        @Override
        public void onResponse(Bitmap bitmap) {
            try {
                // A null or recycled bitmap is replaced by the bundled drawable, the same fallback
                // used when the fetch fails.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_image);
                }

                message.setThumbImage(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The send sits outside the try block, so an exception while setting the thumbnail
            // still lets the share go out.
            api.sendReq(request);
        }
    }

    /**
     * Volley error callback: since the fetch failed, the bundled drawable becomes the thumbnail
     * and the request is sent anyway.
     */
    static final class WeixinThumbnailErrorListener implements Response.ErrorListener {
        final WXMediaMessage message;
        final Context context;
        final IWXAPI api;
        final SendMessageToWX.Req request;

        WeixinThumbnailErrorListener(WXMediaMessage message, Context context, IWXAPI api, SendMessageToWX.Req request) {
            this.message = message;
            this.context = context;
            this.api = api;
            this.request = request;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                message.setThumbImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.share_image));
            } catch (Exception e) {
                e.printStackTrace();
            }

            api.sendReq(request);
        }
    }

    /**
     * Result listener for shareToQzone. Cancel is ignored, success toasts only while the activity
     * is non-null and not finishing, and a non-null error is logged with its code and message.
     */
    static final class QzoneShareListener implements IUiListener {
        final Activity activity;

        QzoneShareListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onComplete(Object response) {
            if(activity != null && !activity.isFinishing()){
                Toast.makeText(activity, R.string.activity_account_toast_share_qzone_success, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(UiError error) {
            if(error != null){
                LogUtils.log(ShareUtils.TAG, "shareQzone errCode:"+error.errorCode+"  errorMessage::"+error.errorMessage);
            }
        }
    }

    /**
     * Same behaviour as QzoneShareListener, with the QQ success message and the shareQQ log
     * prefix.
     */
    static final class QQShareListener implements IUiListener {
        final Activity activity;

        QQShareListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onComplete(Object response) {
            if(activity != null && !activity.isFinishing()){
                Toast.makeText(activity, R.string.activity_account_toast_share_qq_success, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(UiError error) {
            if(error != null){
                LogUtils.log(ShareUtils.TAG, "shareQQ errCode:"+error.errorCode+"  errorMessage::"+error.errorMessage);
            }


        }

    }

    /**
     * Volley success callback for the Weibo image. It fills in the image part of the message that
     * the request already refers to, then sends the request.
     */
    static final class WeiboImageListener implements Response.Listener<Bitmap> {
        final Activity activity;
        final WeiboMultiMessage message;
        final IWeiboShareAPI api;
        final SendMultiMessageToWeiboRequest request;

        WeiboImageListener(Activity activity,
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
            // The image is attached only when the bitmap is non-null and not recycled and the
            // activity is still alive. Otherwise the message keeps only its text.
            if (bitmap != null && !bitmap.isRecycled() && activity != null && !activity.isFinishing()) {
                ImageObject imageObject = new ImageObject();
                imageObject.setImageObject(bitmap);
                message.imageObject = imageObject;
            }

            // The request is sent in every case, including when the image was skipped or the
            // activity is finishing.
            api.sendRequest(activity, request);
        }
    }

    /**
     * Volley error callback for the Weibo image. It needs no message field because the request
     * already carries the text-only message, which is sent unchanged.
     */
    static final class WeiboImageErrorListener implements Response.ErrorListener {
        final IWeiboShareAPI api;
        final Activity activity;
        final SendMultiMessageToWeiboRequest request;

        WeiboImageErrorListener(IWeiboShareAPI api, Activity activity, SendMultiMessageToWeiboRequest request){
            this.api = api;
            this.activity = activity;
            this.request = request;
        }
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            api.sendRequest(activity, request);
        }
    }
}
