/*
 * Handles the result a WeChat SDK request delivers to this activity: it shows a share-success
 * toast, starts a social login with the returned auth code, or closes. handleIntent runs from both
 * onCreate and onNewIntent, parses the intent extras into a SendAuth.Resp and dispatches on the
 * transaction prefix. A login subscribes to accountApi.loginBySocial bound to this activity. The
 * success and failure actions hold the activity, dismiss the shared progressDialog and finish it,
 * while onDestroy cancels the subscription and onStop dismisses the dialog.
 */
package tv.two33.android.wxapi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public class WXEntryActivity extends BaseActivity {
    /**
     * Both API objects are built in onCreate before handleIntent runs, so the login path can use
     * them.
     */
    private AccountAPI accountApi;
    UserAPI userApi;
    /**
     * Null until the first showProgress. ShowProgressTask replaces it, and the login callbacks and
     * onStop dismiss it.
     */
    ProgressDialog progressDialog;

    /**
     * Stays null unless a login subscription was created; onDestroy checks for that.
     */
    private Subscription loginSubscription;

    private void showProgress(final int messageResId) {
        // Posting through runOnUiThread builds the dialog on the main thread, and it runs at once
        // when already there.
        runOnUiThread(new ShowProgressTask(this, messageResId));
    }

    /**
     * Returns true only when a non-empty auth code exists and the login has started. The caller
     * then leaves finishing the activity to the login callbacks.
     */
    private boolean loginWithWeixin(SendAuth.Resp resp) {
        boolean loginHappened = false;
        String weixinToken = resp.code;
        // A null or empty code shows nothing and returns false, so handleIntent finishes the
        // activity.
        if (!TextUtils.isEmpty(weixinToken)) {
            LogUtils.log("WXEntryActivity", "weixin token received");
            showProgress(R.string.activity_landing_weixin_sign_in_progress);
            try {
                loginSubscription = AppObservable.bindActivity(this,
                        accountApi.loginBySocial(weixinToken, "wechat"))
                        .subscribe(new LoginSuccessAction(this), new LoginFailureAction(this));
                // Set only after subscribe returns; any exception leaves it false, and
                // handleIntent then finishes the activity.
                loginHappened = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loginHappened;
    }

    private void handleIntent(Intent intent) {
        SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
        LogUtils.log("WXEntryActivity", "weixin errCode:" + resp.errCode
                + " transaction:" + resp.transaction);
        // A non-zero errCode or an empty transaction skips every branch and goes straight to
        // finish.
        if (resp.errCode == 0
                && !TextUtils.isEmpty(resp.transaction)) {
            // Prefixes are tried in order, so "timeline1" matches only the first branch. A
            // transaction matching none of them also finishes.
            if (resp.transaction.startsWith("timeline")) {
                Toast.makeText(WXEntryActivity.this, R.string.activity_account_toast_share_weixin_timeline_success, Toast.LENGTH_SHORT).show();
            } else if(resp.transaction.startsWith("wechat")) {
                Toast.makeText(WXEntryActivity.this, R.string.activity_account_toast_share_weixin_success, Toast.LENGTH_SHORT).show();
            } else if(resp.transaction.startsWith("login")) {
                boolean loginHappened = loginWithWeixin(resp);
                if(loginHappened) {
                    // login started; the login callbacks finish this activity
                    return;
                }
            }
        }
        // Reached for share results, errors, unknown prefixes and logins that did not start.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountApi = new AccountAPI(this);
        userApi = new UserAPI(this);

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance handles each new response the same way as the first.
        handleIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from showing while the activity is stopped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Static class holding an explicit activity reference. Action1 is raw, so call casts its
     * argument.
     */
    static class LoginSuccessAction implements Action1 {
        final WXEntryActivity activity;

        LoginSuccessAction(WXEntryActivity activity) {
            this.activity = activity;
        }

        public void onLoginSuccess(User user) {
            // The account is saved even when the activity is already finishing; only the
            // navigation is skipped.
            activity.userApi.saveAccount(user);
            if (!activity.isFinishing()) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                Intent intent = new Intent(activity, ScreenActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }

        @Override
        public void call(Object obj) {
            onLoginSuccess((User) obj);
        }
    }

    static class LoginFailureAction implements Action1 {
        final WXEntryActivity activity;

        LoginFailureAction(WXEntryActivity activity) {
            this.activity = activity;
        }

        public void onLoginFailure(Throwable throwable) {
            LogUtils.log("WXEntryActivity", "Weixin UserAPI failed " + throwable);
            // The toast is shown whether or not the activity is finishing.
            ToastUtils.showToast(activity, 0, activity.getString(R.string.activity_account_toast_failed_to_sign_in_with_weixin), Toast.LENGTH_SHORT);
            if (!activity.isFinishing()) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                activity.finish();
            }
        }

        @Override
        public void call(Object obj) {
            onLoginFailure((Throwable) obj);
        }
    }

    static class ShowProgressTask implements Runnable {
        final WXEntryActivity activity;

        final int messageResId;

        ShowProgressTask(WXEntryActivity activity, int messageResId) {
            this.activity = activity;
            this.messageResId = messageResId;
        }

        @Override
        public void run() {
            // Dismissing the earlier dialog leaves at most one on screen.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setMessage(activity.getString(messageResId));
            // Not cancelable, so only the login callbacks or onStop close it.
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }
    }
}
