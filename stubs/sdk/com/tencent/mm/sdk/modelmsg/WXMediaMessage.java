/*
 * Stand-in for the WeChat SDK's WXMediaMessage, written from the app's calls.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

    public final WXVideoObject mediaObject;
    public String title;
    public String description;
    private Bitmap thumb;

    public WXMediaMessage(WXVideoObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Keeps the Bitmap itself, whereas the WeChat SDK compresses it into thumbData.
     */
    public void setThumbImage(Bitmap bitmap) {
        thumb = bitmap;
    }
}
