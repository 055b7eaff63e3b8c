/*
 * Shows the sign-in screen and runs four ways to sign in: an identifier and password checked
 * through AccountAPI.loginByIdentify, and Weibo, QQ and Weixin authorization through their SDKs.
 * For Weibo and QQ the SDK returns a token, which is sent to AccountAPI.loginBySocial; the
 * resulting User is stored with UserAPI.saveAccount before moving on. Weixin only gets an
 * authorization request sent to the installed Weixin app. Results from the Weibo and QQ SDK
 * screens come back through onActivityResult, which forwards them to the lazily created Weibo SSO
 * handler and Tencent instance. Each login keeps its subscription in loginSubscription, which
 * onDestroy unsubscribes, while progressDialog is shared by the social flows and dismissed in
 * onStop.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.route.user.AccountActivity;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.vec.util.ContextUtils;
import io.vec.util.LogUtils;
import io.vec.util.ShareUtils;
import io.vec.util.ToastUtils;

import org.json.JSONObject;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

/**
 * Landing
 */
public class LandingActivity extends BaseActivity {

    private TextView signUpLink;
    /**
     * Assigned in onCreate from the layout; the click handler toggles its progress between 1, 100
     * and -1 to show pending, done and failed.
     */
    ActionProcessButton signInButton;
    EditText passwordInput;
    AutoCompleteTextView identifyInput;
    /**
     * Weibo
     */
    private AuthInfo weiboAuthInfo;
    /**
     * Created on the first Weibo sign-in and then reused; onActivityResult checks it so the SSO
     * result can reach the listener.
     */
    private SsoHandler weiboSsoHandler;
    /**
     * Last token parsed from the Weibo auth bundle; its token string is what loginBySocial
     * receives.
     */
    Oauth2AccessToken weiboToken;

    AccountAPI accountApi;
    UserAPI userApi;
    /**
     * Holds only the most recent login subscription, whichever flow started it; onDestroy
     * unsubscribes it.
     */
    Subscription loginSubscription;
    /**
     * Shared by the Weibo and QQ flows; showProgressDialog replaces it each time, and it is
     * dismissed on success, on failure or in onStop.
     */
    ProgressDialog progressDialog;

    /**
     * weixin
     */
    private IWXAPI weixinApi;

    /**
     * QQ
     */
    private Tencent tencentApi;

    /**
     * Show progress dialog
     */
    private void showProgressDialog(final int resID) {
        // Going through runOnUiThread lets callers on any thread show the dialog; an earlier
        // dialog is dismissed first so only one stays on screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(LandingActivity.this);
                progressDialog.setMessage(getString(resID));
                // Not cancelable, so back press cannot close it while the server login is pending;
                // it goes away only through the dismiss calls.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    /**
     * Launcher
     */
    static public void launch(final Context context, final boolean showSignInMessage) {
        // Defaults to finishing the caller, so the landing screen takes its place rather than
        // stacking on top of it.
        launch(context, showSignInMessage, true);
    }

    static public void launch(final Context context, final boolean showSignInMessage, final boolean finishCallerActivity) {

        // The toast is shown with the caller's context before the new activity starts.
        if (showSignInMessage) {
            ToastUtils.showToast(context, 0, context.getString(R.string.activity_account_toast_sign_in_required), Toast.LENGTH_LONG);
        }

        final Intent intent = new Intent(context, LandingActivity.class);
        context.startActivity(intent);

        // Finish the caller
        if (finishCallerActivity && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * sign in with weibo
     */
    final void signInWithWeibo() {

        // Built once and reused; the key, redirect URL and scope string are passed as they stand
        // to the Weibo SDK.
        if (weiboAuthInfo == null) {
            weiboAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "email,follow_app_official_microblog");
        }
        if (weiboSsoHandler == null) {
            weiboSsoHandler = new SsoHandler(this, weiboAuthInfo);
        }
        if (weiboSsoHandler != null) {
            // The listener receives the SSO outcome; onComplete acts only while this activity is
            // not finishing.
            WeiboAuthListener listener = new WeiboAuthListener() {

                @Override
                public void onComplete(Bundle bundle) {
                    if (!isFinishing()) {
                        // isSessionValid decides between going on to the server login and just
                        // logging the code the bundle returned.
                        weiboToken = Oauth2AccessToken.parseAccessToken(bundle);
                        if (weiboToken.isSessionValid()) {
                            LogUtils.debug("LandingActivity", "weibo token received");
                            showProgressDialog(R.string.activity_landing_weibo_sign_in_progress);
                            try {
                                // bindActivity ties delivery of the result to this activity, and
                                // the server gets the Weibo token with the provider name weibo;
                                // the catch covers exceptions thrown while building or
                                // subscribing, while request failures reach the error action
                                // below.
                                loginSubscription = AppObservable.bindActivity(LandingActivity.this, accountApi.loginBySocial(weiboToken.getToken(), "weibo")).subscribe(new Action1<User>() {
                                    @Override
                                    public void call(User user) {
                                        // The account is saved even if the activity is finishing;
                                        // only the UI steps below are skipped then.
                                        userApi.saveAccount(user);
                                        if (!isFinishing()) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            startActivity(new Intent(LandingActivity.this, ScreenActivity.class));
                                            // Finishing removes the landing screen so going back
                                            // from ScreenActivity does not return here.
                                            finish();
                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        LogUtils.debug("LandingActivity", "Weibo UserAPI failed " + throwable);
                                        ToastUtils.showToast(LandingActivity.this, 0, getString(R.string.activity_account_toast_failed_to_sign_in_with_weibo), Toast.LENGTH_SHORT);
                                        if (!isFinishing()) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Falls back to an empty string when no code is present, so the log
                            // line never prints null.
                            String code = bundle.getString("code", "");
                            LogUtils.error("LandingActivity", "weibo auth faild! code:" + code);
                        }
                    }
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    e.printStackTrace();
                    LogUtils.error("LandingActivity", "Weibo UserAPI failed ", e);
                    ToastUtils.showToast(LandingActivity.this, 0, getString(R.string.activity_account_toast_failed_to_sign_in_with_weibo), Toast.LENGTH_SHORT);
                }

                // Cancelling does nothing, and nothing needs undoing: the progress dialog is only
                // shown after a valid token arrives.
                @Override
                public void onCancel() {
                }
            };
            // Starts the SSO flow; its result comes back through onActivityResult, which calls
            // authorizeCallBack so this listener fires.
            weiboSsoHandler.authorize(listener);
        }
    }

    /**
     * sign in with QQ
     */
    final void signInWithQq() {
        if (tencentApi == null) {
            // Created once from the application context and reused; onActivityResult forwards
            // results to it.
            tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        }
        IUiListener uiListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // Only a JSONObject response leads to the server login; any other response falls
                // through to the failure toast at the end.
                if (response != null && response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) response;
                    if (jsonObject != null) {
                        // optString gives an empty string for a missing key, so absent fields
                        // reach loginBySocial as empty strings rather than null.
                        String openId = jsonObject.optString("openid");
                        String access_token = jsonObject.optString("access_token");
                        LogUtils.debug("LandingActivity", "openid:" + openId);
                        showProgressDialog(R.string.activity_landing_qq_sign_in_progress);
                        try {
                            // Unlike Weibo, the QQ login also sends the openid with the access
                            // token, under the provider name qq.
                            loginSubscription = AppObservable.bindActivity(LandingActivity.this, accountApi.loginBySocial(access_token, "qq", openId)).subscribe(new Action1<User>() {
                                @Override
                                public void call(User user) {
                                    userApi.saveAccount(user);
                                    if (!isFinishing()) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        startActivity(new Intent(LandingActivity.this, ScreenActivity.class));
                                        finish();
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    LogUtils.debug("LandingActivity", "QQ sing in failed " + throwable);
                                    ToastUtils.showToast(LandingActivity.this, 0, getString(R.string.activity_account_toast_failed_to_sign_in_with_qq), Toast.LENGTH_SHORT);
                                    if (!isFinishing()) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning skips the failure toast below once a server login has been
                        // started.
                        return;
                    }
                }
                ToastUtils.showToast(LandingActivity.this, 0, getString(R.string.activity_account_toast_failed_to_sign_in_with_qq), Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(UiError uiError) {
                if (uiError != null) {
                    // The error is logged only when uiError is given, but the failure toast is
                    // shown in both cases.
                    LogUtils.error("LandingActivity", "QQ sing in failed ", "errorCode:" + uiError.errorCode + " errorMessage:" + uiError.errorMessage);
                }
                ToastUtils.showToast(LandingActivity.this, 0, getString(R.string.activity_account_toast_failed_to_sign_in_with_qq), Toast.LENGTH_SHORT);
            }

            @Override
            public void onCancel() {
            }
        };
        // Asks for the get_user_info scope; the outcome reaches uiListener through the
        // onActivityResult forwarding.
        tencentApi.login(this, "get_user_info", uiListener);
    }

    /**
     * Unlike the other two flows, this needs the Weixin app installed; without it a toast is shown
     * and no request is sent.
     */
    final void signInWithWeixin() {
        if (weixinApi == null) {
            weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        }
        if (!weixinApi.isWXAppInstalled()) {
            ToastUtils.showToast(this, 0, getString(R.string.activity_account_toast_failed_to_weixin_no_installed), Toast.LENGTH_SHORT);
        } else {
            //prepare to auth Weixin API
            weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
            // The auth request asks for the snsapi_userinfo scope and carries a fixed state and a
            // transaction id built by ShareUtils.appendTimestamp from login; no response is read
            // in this method.
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "ExampleStream";
            req.transaction = ShareUtils.appendTimestamp("login");
            weixinApi.sendReq(req);
        }
    }

    /**
     * 采集渠道
     */
    private void recordChannel() {
        // A channel flag in the flurry preferences limits this report to one run: after the first
        // attempt the flag is set, even when the package lookup failed.
        final SharedPreferences sharedPreferences = getSharedPreferences("flurry", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("channel", false)) {
            try {

                // Reads the channel entry from the application's manifest meta-data, using
                // development when that key is absent.
                String channelName = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("channel", "development");
                LogUtils.debug("LandingActivity", "channelName:" + channelName);
                ShouApplication.logTrackedEvent(this, "User status", "Channels", channelName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // apply writes the flag in the background, so onStart does not wait on disk.
            sharedPreferences.edit().putBoolean("channel", true).apply();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to both SDK handlers; each is consulted only once its sign-in
        // has been started, since both are created lazily.
        if (weiboSsoHandler != null) {
            weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (tencentApi != null) {
            tencentApi.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The APIs are created before the views so every click handler and social callback can use
        // them.
        this.accountApi = new AccountAPI(this);
        this.userApi = new UserAPI(this);

        setContentView(R.layout.activity_landing);

        // Inflate views
        this.signUpLink = (TextView) findViewById(R.id.landing_sign_up);
        this.signInButton = (ActionProcessButton) findViewById(R.id.landing_sign_in);
        this.passwordInput = (EditText) findViewById(R.id.account_password);
        this.identifyInput = (AutoCompleteTextView) findViewById(R.id.account_identify);

        // Set UI binders
        this.signUpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShouApplication.logTrackedEventFromContext(LandingActivity.this, "User status", "Signup", "");
                AccountActivity.startSignUp(LandingActivity.this);
            }
        });

        // Get all accounts
        final String[] accounts = ContextUtils.getAccountEmailArray(this);
        // Prefills the first account email and offers all of them as completions; with no accounts
        // the field stays empty and gets no adapter.
        if (accounts.length > 0) {
            final ArrayAdapter accountsAdapter = new ArrayAdapter(LandingActivity.this, android.R.layout.simple_list_item_1, accounts);
            identifyInput.setText(accounts[0]);
            identifyInput.setAdapter(accountsAdapter);
        }

        // component styling
        signInButton.setMode(ActionProcessButton.Mode.ENDLESS);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Input is not trimmed, so a value of only spaces counts as filled in.
                final String identify = identifyInput.getText().toString(), password = passwordInput.getText().toString();
                if (!TextUtils.isEmpty(identify) && !TextUtils.isEmpty(password)) {

                    // Disabling the button blocks a second login while one is pending; it is
                    // enabled again only on failure, since success leaves the screen.
                    view.setEnabled(false);
                    // Update the UI to reflects loading state
                    signInButton.setProgress(1);
                    // The title-bar progress indicator is turned on here and off again only in the
                    // error path.
                    setProgressBarIndeterminateVisibility(Boolean.TRUE);

                    loginSubscription = AppObservable.bindActivity(LandingActivity.this, accountApi.loginByIdentify(identify, password)).subscribe(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            // Save the user
                            userApi.saveAccount(user);

                            // 100 marks completion on the ENDLESS process button before
                            // AccountActivity.goToScreen moves on.
                            signInButton.setProgress(100);
                            AccountActivity.goToScreen(LandingActivity.this);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            LogUtils.debug("SignInFragment", throwable);
                            if (!isFinishing()) {
                                // BaseAPI.handlerError gets the first chance to deal with the
                                // error; the generic invalid-credentials toast appears only when
                                // it returns false and the throwable is not null.
                                if (!BaseAPI.handlerError(throwable, LandingActivity.this) && throwable != null) {
                                    ToastUtils.showToast(LandingActivity.this, 0, getString(R.string.activity_account_toast_invalid_identify_or_password), Toast.LENGTH_SHORT);
                                }

                                // Update the UI to reflect the failed update action
                                signInButton.setProgress(-1);
                                // The UI reset runs only while the activity is not finishing, so a
                                // destroyed screen is left alone.
                                setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                view.setEnabled(true);
                            }
                        }
                    });

                    // The tracked event is logged when the request starts, not when it succeeds.
                    ShouApplication.logTrackedEvent(LandingActivity.this, "User status", "Sigin with", "ExampleStream");

                } else {
                    // Reached when either field is empty; no request is made.
                    ToastUtils.showToast(LandingActivity.this, 0, getString(R.string.activity_account_toast_invalid_identify_or_password), Toast.LENGTH_SHORT);
                }
            }
        });

        findViewById(R.id.landing_weibo_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShouApplication.logTrackedEvent(LandingActivity.this, "User status", "Sigin with", "Weibo");
                signInWithWeibo();
            }
        });

        findViewById(R.id.landing_weixin_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShouApplication.logTrackedEvent(LandingActivity.this, "User status", "Sigin with", "Weixin");
                signInWithWeixin();
            }
        });

        findViewById(R.id.landing_qq_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShouApplication.logTrackedEvent(LandingActivity.this, "User status", "Sigin with", "QQ");
                signInWithQq();
            }
        });

        findViewById(R.id.forgot_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShouApplication.logTrackedEventFromContext(LandingActivity.this, "User status", "Forgot password", "");
                AccountActivity.startRecoverPassword(LandingActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops login callbacks from touching views after the activity is gone.
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, but the preference flag in recordChannel keeps the report to once.
        recordChannel();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the visible screen; it is not shown
        // again on restart.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
