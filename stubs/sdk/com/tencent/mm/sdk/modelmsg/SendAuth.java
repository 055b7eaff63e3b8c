/*
 * Stand-in for the WeChat SDK's SendAuth, written from the app's calls. A Resp travels to
 * WXEntryActivity as the extras of the intent that starts it.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {

        public String scope;
        public String state;
    }

    public static class Resp {

        private static final String KEY_ERR_CODE = "wx_resp_err_code";
        private static final String KEY_TRANSACTION = "wx_resp_transaction";
        private static final String KEY_CODE = "wx_resp_auth_code";

        public int errCode;
        public String transaction;
        public String code;

        public Resp() {
        }

        public Resp(Bundle bundle) {
            errCode = bundle.getInt(KEY_ERR_CODE);
            transaction = bundle.getString(KEY_TRANSACTION);
            code = bundle.getString(KEY_CODE);
        }

        /**
         * Returns a new Bundle, whereas the WeChat SDK's toBundle fills one it is passed.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_ERR_CODE, errCode);
            bundle.putString(KEY_TRANSACTION, transaction);
            bundle.putString(KEY_CODE, code);
            return bundle;
        }
    }
}
