/*
 * Collects the fields for a new account, including an optional avatar, and submits them to create
 * it. onCreateView binds the form views to fields, and onActivityCreated runs afterwards to
 * prefill the email and username from the device's accounts. Tapping the avatar creates a
 * temporary image file and opens a chooser. onActivityResult sends the picked or captured image to
 * a cropper and keeps the cropped drawable. The sign-up button builds an Account from the fields
 * and that drawable, sends it, saves the returned user and moves on, and onDestroy cancels a
 * request still pending.
 */
package com.zenmelix.shou.route.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;

import io.vec.util.ContextUtils;
import io.vec.util.GAUtils;
import io.vec.util.ImageCropperActivity;
import io.vec.util.ImageUtils;
import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;
import io.vec.util.UIUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public class SignUpFragment extends Fragment {

    /* Shou! API instance for Accounts */
    AccountAPI accountApi;

    /* Shou! API instance for User information */
    UserAPI userApi;

    /* Subscription for network requests */
    Subscription subscription;

    /* Avatar Image */
    private ImageView avatarView;
    /**
     * This is the file a camera capture is asked to write into. It is set on each avatar tap and
     * read back in onActivityResult when the result carries no usable Uri.
     */
    Uri avatarUri;
    /**
     * Holds the cropped avatar that is encoded into the sign-up request. It is null until a crop
     * has finished in onActivityResult.
     */
    Drawable avatarDrawable;

    /* E-mail autocomplete field */
    AutoCompleteTextView emailField;

    /* Username field */
    EditText usernameField;

    /* Password field */
    EditText passwordField;

    /* Display Name field */
    EditText nameField;

    /* Biography field */
    EditText biographyField;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GAUtils.trackScreenView(getActivity(), SignUpFragment.class.getName());

        userApi = new UserAPI(getActivity());
        accountApi = new AccountAPI(getActivity());

        // Starts with no avatar; only a completed crop (request code 2) sets it.
        avatarDrawable = null;

        // emailField and usernameField already exist here, because onCreateView runs before
        // onActivityCreated. If the device has no account emails, both fields stay empty.
        String[] emails = ContextUtils.getAccountEmailArray(getActivity());
        if (emails.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1,
                    emails);
            emailField.setAdapter(adapter);
            emailField.setText(emails[0]);
            usernameField.setText(emails[0].split("@")[0].replace(".", "").replace("+", ""));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results for either request code are ignored, so the previous avatar
        // stays in place.
        if (resultCode != Activity.RESULT_OK) return;

        Uri uri;
        switch (requestCode) {
            // Image picked or captured
            case 1:
                uri = null;
                // A gallery pick returns its Uri in data. A camera capture writes to avatarUri and
                // returns no data, an intent without data or an intent with the capture action, so
                // that case falls back to avatarUri.
                if (data != null && data.getData() != null && (data.getAction() == null ||
                        !data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                    if (data != null) {
                        uri = data.getData();
                    }
                } else {
                    uri = avatarUri;
                }
                // Gallery and camera images both go through the cropper under request code 2. Its
                // result comes back into this same method.
                if (uri != null) {
                    Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
                    intent.setData(uri);
                    startActivityForResult(intent, 2);
                } else {
                    ToastUtils.showToast(getActivity(), 0,
                            getString(R.string.activity_account_choose_avatar_failed), Toast.LENGTH_SHORT);
                }
                break;
            // Image cropped
            case 2:
                // The cropper returns the cropped image's Uri in data. The drawable is kept so the
                // sign-up click can encode it.
                avatarView.setImageURI(data.getData());
                avatarDrawable = avatarView.getDrawable();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscription != null)
            subscription.unsubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        avatarView = (ImageView) view.findViewById(R.id.account_avatar);
        emailField = (AutoCompleteTextView) view.findViewById(R.id.account_email);
        usernameField = (EditText) view.findViewById(R.id.account_username);
        passwordField = (EditText) view.findViewById(R.id.account_password);
        nameField = (EditText) view.findViewById(R.id.account_name);
        biographyField = (EditText) view.findViewById(R.id.account_biography);

        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // createTempFile inserts a unique part between this prefix and .jpg, so repeated
                // taps never reuse an earlier file name.
                String imageFileName = ".AVATAR_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                        Locale.US).format(new Date()) + "_";
                String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Shou";
                try {
                    File dir = new File(directory);
                    if(!dir.exists()) {
                        // If the directory cannot be created, createTempFile throws and the
                        // chooser never opens; a toast says so.
                        dir.mkdirs();
                    }
                    File file = File.createTempFile(imageFileName, ".jpg", new File(directory));
                    avatarUri = Uri.fromFile(file);
                    // The chooser gets the file Uri so a camera capture has a place to be written.
                    // onActivityResult falls back to avatarUri for that case.
                    AccountActivity.startImageChooser(SignUpFragment.this, avatarUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getActivity(), 0,
                            getString(R.string.activity_account_choose_avatar_failed), Toast.LENGTH_SHORT);
                }
            }
        });

        final ActionProcessButton button = (ActionProcessButton) view.findViewById(R.id.account_sign_up);
        // Same progress convention as the reset screen: 1 starts the endless animation, 100 shows
        // success and -1 shows an error.
        button.setMode(ActionProcessButton.Mode.ENDLESS);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                String email = emailField.getText().toString();
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                String name = nameField.getText().toString();
                String biography = biographyField.getText().toString();

                // Empty fields?
                if(TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(username)) {
                    ToastUtils.showToast(getActivity(), 0,
                            getString(R.string.activity_account_toast_sign_up_failed), Toast.LENGTH_SHORT);
                    return;
                }

                // The clicked button stays disabled until an error arrives, so one tap sends at
                // most one request.
                view.setEnabled(false);
                button.setProgress(1);

                // Show the progress indicator
                getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);

                // Setup object
                Account account = new Account();
                account.device = UIUtils.getDeviceInfo(getActivity());
                account.email = email;
                account.username = username;
                account.password = password;
                account.display_name = name;
                account.biography = biography;
                // If no avatar was cropped, avatarDrawable is still null when it is encoded here.
                account.avatar_base64 = ImageUtils.drawableToBase64(avatarDrawable);

                // As on the reset screen, bindFragment delivers the result on the main thread for
                // this fragment. The Subscription is kept so onDestroy can cancel it.
                subscription = AppObservable.bindFragment(SignUpFragment.this,
                                accountApi.create(account))
                        .subscribe(new Action1<User>() {

                            @Override
                            public void call(User user) {

                                // Save the signed-up account
                                userApi.saveAccount(user);

                                button.setProgress(100);

                                AccountActivity.goToScreen(getActivity());
                            }
                        }, new Action1<Throwable>() {

                            @Override
                            public void call(Throwable throwable) {

                                // Log
                                LogUtils.logError(SignUpFragment.class.getSimpleName(), throwable);

                                // Known API failures each get their own message. A
                                // NotFoundException is shown as an update-required notice with a
                                // long toast, and anything else gets the generic sign-up failure.
                                if(throwable instanceof BaseAPI.NoConnectionException)
                                    ToastUtils.showToast(getActivity(), 0,
                                            getString(R.string.toast_api_error_no_connection), Toast.LENGTH_SHORT);
                                else if(throwable instanceof BaseAPI.ConnectionTimeoutException)
                                    ToastUtils.showToast(getActivity(), 0,
                                            getString(R.string.toast_api_error_connection_timeout), Toast.LENGTH_SHORT);
                                else if(throwable instanceof BaseAPI.NotFoundException)
                                    ToastUtils.showToast(getActivity(), 0,
                                            getString(R.string.activity_screen_toast_update_required), Toast.LENGTH_LONG);
                                else if(throwable instanceof BaseAPI.ServerErrorException)
                                    ToastUtils.showToast(getActivity(), 0,
                                            getString(R.string.toast_api_error_server_5xx), Toast.LENGTH_SHORT);
                                else
                                    ToastUtils.showToast(getActivity(), 0,
                                            getString(R.string.activity_account_toast_sign_up_failed), Toast.LENGTH_SHORT);

                                // Undoes the pending state set by the click, so the form can be
                                // corrected and sent again.
                                button.setProgress(-1);
                                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);

                                view.setEnabled(true);
                            }
                        });
            }
        });

        return view;
    }
}
