/*
 * Lets a user request password recovery by email. The submit button checks that the field is not
 * empty, disables itself, shows endless progress and calls recoverPassword, bound to this
 * fragment. On success the email field is hidden and the result text is shown. On failure a toast
 * appears and the button is re-enabled for another try. accountApi is created in
 * onActivityCreated, and the click handler depends on it.
 */
package com.zenmelix.shou.route.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;

import io.vec.util.GAUtils;
import io.vec.util.ToastUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public class RecoverPasswordFragment extends BaseFragment {
    /**
     * The latest recovery request. onDestroy unsubscribes it.
     */
    Subscription subscription;
    AccountAPI accountApi;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GAUtils.trackScreenView(getActivity(), "com.zenmelix.shou.route.user.RecoverPasswordFragment");
        accountApi = new AccountAPI(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recover_password, container, false);
        final EditText emailField = (EditText) view.findViewById(R.id.account_email);

        final TextView resultView = (TextView) view.findViewById(R.id.account_recover_password_view);
        final ActionProcessButton submitButton = (ActionProcessButton) view.findViewById(R.id.account_reset_password);
        // In endless mode, the progress values used below switch the button between working (1),
        // complete (100) and error (-1).
        submitButton.setMode(ActionProcessButton.Mode.ENDLESS);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String emailText = emailField.getText().toString();

                // Only emptiness is checked, so whitespace or a malformed address is still sent.
                if (TextUtils.isEmpty(emailText)) {
                    ToastUtils.showToast(getActivity(), 0, getString(R.string.activity_account_toast_invalid_email), Toast.LENGTH_SHORT);
                } else {
                    // Disabling the button keeps a second request from starting while one is
                    // pending.
                    view.setEnabled(false);
                    submitButton.setProgress(1);

                    getActivity().setProgressBarIndeterminateVisibility(true);
                    subscription = AppObservable.bindFragment(RecoverPasswordFragment.this, accountApi.recoverPassword(emailText))
                            .subscribe(new Action1<User>() {
                                @Override
                                public void call(User user) {
                                    // On success the button stays disabled, which prevents a
                                    // repeat submission.
                                    resultView.setVisibility(View.VISIBLE);
                                    emailField.setVisibility(View.GONE);

                                    submitButton.setProgress(100);
                                    getActivity().setProgressBarIndeterminateVisibility(false);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    // Every failure shows the same invalid-email toast whatever
                                    // its cause. Re-enabling the button lets the user try again.
                                    ToastUtils.showToast(getActivity(), 0, getString(R.string.activity_account_toast_invalid_email), Toast.LENGTH_SHORT);
                                    submitButton.setProgress(-1);
                                    getActivity().setProgressBarIndeterminateVisibility(false);
                                    view.setEnabled(true);
                                }
                            });

                }

            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribing stops a late result from reaching views that no longer exist.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
