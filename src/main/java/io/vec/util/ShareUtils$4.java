package io.vec.util;

import android.app.Activity;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import tv.two33.android.R;

/**
 * QQ result listener. A cancel is ignored and an error is only logged.
 */
final class ShareUtils$4 implements IUiListener {
    final Activity activity;

    ShareUtils$4(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onComplete(Object arg0) {
        // Toasts only while the activity is still alive.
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
