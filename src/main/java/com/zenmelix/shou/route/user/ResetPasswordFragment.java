/*
 * Lets a user set a new password using a reset token passed in through the fragment arguments.
 * newInstance stores the token in a Bundle, onCreate reads it back, onActivityCreated builds the
 * account API, and the button's click handler sends the password and token to the server. The
 * resulting Subscription is kept in a field so onDestroy can cancel a request still in flight. On
 * success the user moves on to the next screen; on failure the form is unlocked for another try.
 */
package com.zenmelix.shou.route.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;

import io.vec.util.GAUtils;
import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public class ResetPasswordFragment extends BaseFragment {

    /* Shou! API instance for Accounts */
    AccountAPI accountApi;

    /* Reset password token */
    String token;

    /* Subscription */
    Subscription subscription;

    /**
     * Passing the token through the arguments Bundle, not a plain field, lets the fragment
     * framework hand it back when it recreates the fragment.
     */
    public static ResetPasswordFragment newInstance(String token) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("reset_password_token", token);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GAUtils.trackScreenView(getActivity(), ResetPasswordFragment.class.getName());
        accountApi = new AccountAPI(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the token under the same key newInstance wrote it. onCreate runs before
        // onCreateView, so the click handler always sees a value read from the arguments.
        token = this.getArguments().getString("reset_password_token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
        final EditText text = (EditText) view.findViewById(R.id.account_password);
        final ActionProcessButton button = (ActionProcessButton) view.findViewById(R.id.account_reset_password);
        // In endless mode the button plays a looping animation while its progress is between 1 and
        // 99, instead of showing a fraction.
        button.setMode(ActionProcessButton.Mode.ENDLESS);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                String password = text.getText().toString();
                // An empty password never reaches the server, and it gets the same message as a
                // rejected password or token.
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.showToast(getActivity(), 0,
                            getString(R.string.activity_account_toast_invalid_password_or_token), Toast.LENGTH_SHORT);
                    return;
                }

                // Disabling the clicked button blocks a second request while one is pending. Only
                // the error path enables it again, because success leaves this screen.
                view.setEnabled(false);
                button.setProgress(1);

                getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

                // bindFragment ties the request to this fragment, so the callbacks run on the main
                // thread, where they may touch the button and views.
                subscription = AppObservable.bindFragment(ResetPasswordFragment.this,
                                accountApi.resetPassword(password, token))
                        .subscribe(new Action1<User>() {

                            @Override
                            public void call(User user) {
                                button.setProgress(100);
                                AccountActivity.goToScreen(getActivity());
                            }
                        }, new Action1<Throwable>() {

                            @Override
                            public void call(Throwable throwable) {
                                // Log
                                LogUtils.logError(ResetPasswordFragment.class.getName(), throwable);

                                ToastUtils.showToast(getActivity(), 0,
                                        getString(R.string.activity_account_toast_invalid_password_or_token), Toast.LENGTH_SHORT);
                                // A progress of -1 puts the button into its error look, next to
                                // the toast above.
                                button.setProgress(-1);
                                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                view.setEnabled(true);
                            }
                        });
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null)
            subscription.unsubscribe();
    }
}
