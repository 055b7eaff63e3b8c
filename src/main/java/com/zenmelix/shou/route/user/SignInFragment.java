/*
 * Handles sign-in with an identifier and password. The identifier field is filled in from the
 * device's account names. On a click, both fields are checked for text, the button is locked, and
 * the login request is bound to this fragment's lifecycle. On success the returned user is saved
 * and the account screen opens. On failure a toast is shown and the controls are unlocked again.
 * The API objects are created in onActivityCreated and used only from click handlers. The
 * subscription field holds the latest request, so that onDestroy can cancel it.
 */
package com.zenmelix.shou.route.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;

import io.vec.util.ContextUtils;
import io.vec.util.GAUtils;
import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

import tv.two33.android.R;

public class SignInFragment extends BaseFragment {
    /**
     * Null until onActivityCreated runs; only read inside the success callback.
     */
    UserAPI userApi;

    AccountAPI accountApi;

    /**
     * Starts as an empty subscription, so onDestroy has something to unsubscribe even when no
     * sign-in was attempted. Each click replaces it, so only the most recent request is cancelled.
     */
    Subscription subscription = Subscriptions.empty();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GAUtils.trackScreenView(getActivity(), SignInFragment.class.getName());

        userApi = new UserAPI(getActivity());
        accountApi = new AccountAPI(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        final AutoCompleteTextView identifyView = (AutoCompleteTextView) view.findViewById(R.id.account_identify);
        String[] identifies = ContextUtils.getAccountNames(getActivity());
        // When there are no account names, the field gets no suggestions and stays blank;
        // otherwise the first name is filled in.
        if (identifies.length > 0) {
            identifyView.setAdapter(
                    new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, identifies));
            identifyView.setText(identifies[0]);
        }
        final EditText passwordView = (EditText) view.findViewById(R.id.account_password);
        final ActionProcessButton button = (ActionProcessButton) view.findViewById(R.id.account_sign_in);
        // This handler uses progress 1 to start the endless animation, 100 to mark success and -1
        // to mark failure.
        button.setMode(ActionProcessButton.Mode.ENDLESS);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clicked) {
                final String identify = identifyView.getText().toString();
                final String password = passwordView.getText().toString();
                // Both fields must be non-empty; otherwise a toast is shown and no request is
                // sent.
                if (TextUtils.isEmpty(identify) || TextUtils.isEmpty(password)) {
                    ToastUtils.showToast(
                            getActivity(), 0,
                            getString(R.string.activity_account_toast_invalid_identify_or_password), Toast.LENGTH_SHORT);
                    return;
                }

                // Disabling the button stops a second request from starting while one is in
                // flight. Only the error path turns it back on, because success leaves the screen.
                clicked.setEnabled(false);
                button.setProgress(1);
                getActivity().setProgressBarIndeterminateVisibility(true);

                // Results are delivered through the fragment binding. Only the next-value and
                // error actions are given, so completion is ignored.
                subscription = AppObservable.bindFragment(SignInFragment.this, accountApi.loginByIdentify(identify, password))
                        .subscribe(
                                new Action1<User>() {
                                    @Override
                                    public void call(final User result) {
                                        onSignInSuccess(result);
                                    }

                                    public void onSignInSuccess(final User result) {
                                        // The account is saved before navigating, so the next
                                        // screen can see it.
                                        userApi.saveAccount(result);

                                        button.setProgress(100);
                                        AccountActivity.goToScreen(getActivity());
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(final Throwable throwable) {
                                        onSignInError(throwable);
                                    }

                                    public void onSignInError(final Throwable throwable) {
                                        LogUtils.error("SignInFragment", throwable);
                                        ToastUtils.showToast(
                                                getActivity(), 0,
                                                getString(R.string.activity_account_toast_invalid_identify_or_password),
                                                Toast.LENGTH_SHORT);

                                        // Puts the UI back so the user can try again: the button
                                        // shows the error state, the activity spinner is hidden
                                        // and clicks are accepted.
                                        button.setProgress(-1);
                                        getActivity().setProgressBarIndeterminateVisibility(false);
                                        clicked.setEnabled(true);
                                    }
                                });
            }
        });

        TextView forgotPwd = (TextView) view.findViewById(R.id.forgot_pwd);
        forgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs a tracking event with an empty label before the password-recovery screen
                // opens.
                ShouApplication.logTrackedEvent(getActivity(), "User status", "Forgot password", "");
                AccountActivity.startRecoverPassword(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing first keeps a late result from touching this fragment's views after it is
        // destroyed.
        subscription.unsubscribe();
        super.onDestroy();
    }
}
