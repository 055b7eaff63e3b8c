/*
 * Stand-in for the WeChat SDK's SendMessageToWX, written from the app's calls.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {

        public WXMediaMessage message;
        /** 0 is a chat, 1 the timeline. */
        public int scene;
    }
}
