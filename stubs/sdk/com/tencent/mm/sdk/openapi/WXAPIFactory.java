/*
 * Stand-in for the WeChat SDK's WXAPIFactory, written from the app's calls. The API it makes
 * plays the WeChat app: it is installed, supports sharing to the timeline, and answers every
 * request it is sent as WeChat does, by starting the app's <package>.wxapi.WXEntryActivity with
 * the response in the intent's extras: errCode 0 and the request's transaction, plus for a
 * sign-in (SendAuth.Req) a new one-time auth code made on this device. The WeChat account signed in
 * here is an open id made once and kept in SharedPreferences; each code carries it before its
 * first '.', so the backend stand-in, trading the code as WeChat's server would, finds the same
 * user again (another device, another open id). WXEntryActivity reads
 * every response as a SendAuth.Resp, so share responses are written as one without a code.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {

    /** The first WeChat API level that shares to the timeline. */
    private static final int TIMELINE_SUPPORTED_API = 0x21020001;

    /**
     * appId, and checkSignature in the overload below, are ignored here.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXAPI(context);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPI(context);
    }

    private static final class WXAPI implements IWXAPI {

        private final Context context;

        WXAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            return TIMELINE_SUPPORTED_API;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = 0;
            resp.transaction = req.transaction;
            if (req instanceof SendAuth.Req) {
                SharedPreferences preferences = context.getSharedPreferences("wechat_sdk", Context.MODE_PRIVATE);
                String openId = preferences.getString("openid", null);
                if (openId == null) {
                    openId = "o" + UUID.randomUUID().toString().replace("-", "");
                    preferences.edit().putString("openid", openId).apply();
                }
                resp.code = openId + "." + UUID.randomUUID().toString().replace("-", "");
            }
            Intent intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
            intent.putExtras(resp.toBundle());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity starts at once from sendReq with no WeChat screen in between, so the
            // user can neither confirm nor cancel.
            context.startActivity(intent);
            return true;
        }
    }
}
