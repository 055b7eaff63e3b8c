/*
 * Lets the signed-in user edit their profile: onActivityCreated fills the username, name and
 * biography fields and the avatar from the stored account. Tapping the avatar creates an empty
 * JPEG file and opens an image chooser, and onActivityResult sends the picked image to a cropper
 * and keeps the cropped drawable. The update button builds an Account from the fields and that
 * drawable and sends it through AccountAPI. On success it stores the returned User, posts a
 * ProfileChangedEvent on the bus and closes the activity. The pending request is held in
 * updateSubscription so onDestroy can cancel it.
 */
package com.zenmelix.shou.route.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.ProfileChangedEvent;
import com.squareup.picasso.Picasso;

import io.vec.util.GAUtils;
import io.vec.util.ImageCropperActivity;
import io.vec.util.ImageUtils;
import io.vec.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public class AccountEditFragment extends BaseFragment {
    /**
     * Bound in onCreateView and filled in onActivityCreated, so they are valid only once the view
     * exists.
     */
    EditText usernameInput, nameInput, biographyInput;
    private ImageView avatarView;

    UserAPI userApi;
    AccountAPI accountApi;
    /**
     * Replaced on each press of the update button; onDestroy unsubscribes the latest one.
     */
    Subscription updateSubscription; //subscription
    /**
     * The stored account read in onActivityCreated; its id keys the ProfileChangedEvent sent after
     * a successful update.
     */
    User account;
    /**
     * File URI of the temporary image made on each avatar tap; onActivityResult falls back to it
     * when the chooser returns no usable data URI.
     */
    Uri avatarUri;
    /**
     * Null until a crop completes; its Base64 form becomes avatar_base64 in the update.
     */
    Drawable avatarDrawable;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_account_edit, container, false);
        usernameInput = (EditText) view.findViewById(R.id.account_username);
        nameInput = (EditText) view.findViewById(R.id.account_name);
        biographyInput = (EditText) view.findViewById(R.id.account_biography);
        avatarView = (ImageView) view.findViewById(R.id.account_avatar);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed US locale keeps the digits ASCII whatever the device locale, and the
                // pattern gives the date and time to the second.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String imageFileName = ".AVATAR_" + timeStamp + "_";
                String directory = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Shou";
                try {
                    File storageDir = new File(directory);
                    if (!storageDir.exists()) {
                        // If the folder still can't be made, createTempFile below throws
                        // IOException, and the chooser is not opened; a toast says so.
                        storageDir.mkdirs();
                    }
                    // createTempFile inserts generated characters between the prefix and ".jpg"
                    // and creates the empty file, so two taps within one second still get distinct
                    // files.
                    File image = File.createTempFile(imageFileName,  /* prefix */".jpg", /* suffix */ new File(directory) /* directory */);
                    avatarUri = Uri.fromFile(image);
                    AccountActivity.startImageChooser(AccountEditFragment.this, avatarUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getActivity(), 0, getString(R.string.activity_account_choose_avatar_failed), Toast.LENGTH_SHORT);
                }
            }
        });

        final ActionProcessButton button = (ActionProcessButton) view.findViewById(R.id.account_update_btn);
        button.setMode(ActionProcessButton.Mode.ENDLESS);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String username = usernameInput.getText().toString();
                final String displayName = nameInput.getText().toString();
                final String biography = biographyInput.getText().toString();

                // Only the username is required; an empty display name or biography is sent as is,
                // while an empty username shows the failure toast and sends nothing.
                if (TextUtils.isEmpty(username)) {
                    ToastUtils.showToast(getActivity(), 0, getString(R.string.activity_account_toast_profile_update_failed), Toast.LENGTH_SHORT);
                    return;
                }
                // This local shadows the account field, which is why handleSuccess qualifies
                // AccountEditFragment.this.account.
                final Account account = new Account();
                account.username = username;
                account.display_name = displayName;
                account.biography = biography;
                account.avatar_base64 = ImageUtils.drawableToBase64(avatarDrawable);

                ShouApplication.logTrackedEventFromContext(getActivity(), "Content saving sharing", "Account edit", "");

                // Disabled until the request ends, so repeated taps cannot send duplicate updates;
                // the error path re-enables it, and the success path closes the activity.
                view.setEnabled(false);
                button.setProgress(1);
                getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
                // bindFragment ties the request to this fragment and delivers its results on the
                // main thread, so both callbacks may touch views directly.
                updateSubscription = AppObservable.bindFragment(AccountEditFragment.this, accountApi.update(account)).subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        handleSuccess(user);
                    }

                    public void handleSuccess(User response) {
                        // Stores the server's User as the local account before the event is
                        // broadcast, so listeners reading the stored account see the new values.
                        userApi.saveAccount(response);
                        // username and display name are taken from the input fields
                        BusProvider.getBus().post(
                                new ProfileChangedEvent(AccountEditFragment.this.account.id,
                                        3,
                                        username,
                                        displayName,
                                        response.biography,
                                        response.avatar));
                        // 100 switches the button to its completed state; the error path uses -1
                        // for its error state.
                        button.setProgress(100);
                        ToastUtils.showToast(getActivity(), 0, getString(R.string.activity_account_toast_profile_update_success), Toast.LENGTH_LONG);
                        getActivity().finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable error) {
                        ToastUtils.showToast(getActivity(), 0, getString(R.string.activity_account_toast_profile_update_failed), Toast.LENGTH_SHORT);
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
        if (updateSubscription != null) {
            // Stops the callbacks from running against a destroyed fragment, where getActivity()
            // would no longer be usable.
            updateSubscription.unsubscribe();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        GAUtils.trackScreenView(getActivity(), "com.zenmelix.shou.route.user.AccountEditFragment");

        userApi = new UserAPI(getActivity());
        accountApi = new AccountAPI(getActivity());

        account = userApi.getAccount();

        // Cleared so that only an image cropped after this point is encoded into the update.
        avatarDrawable = null;
        if (account.avatar != null) {
            // fit() resizes the image to the view's measured size, so Picasso waits for layout;
            // the placeholder shows meanwhile.
            Picasso.with(getActivity()).load(account.avatar.small_url).placeholder(R.drawable.profile_anonymous_user).fit().into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.profile_anonymous_user);
        }
        usernameInput.setText(account.username);
        nameInput.setText(account.display_name);
        biographyInput.setText(account.biography);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored and leave the previous avatar and avatarDrawable
        // untouched.
        if (resultCode == Activity.RESULT_OK) {
            // Request 1 is the image choice; request 2 is the crop started below.
            if (requestCode == 1) {

                // When an Image is picked
                Uri uri = null;
                // A gallery pick returns the image URI in data; a camera capture writes to
                // avatarUri and may return null data, an intent without data or an
                // ACTION_IMAGE_CAPTURE intent.
                if (data != null && data.getData() != null &&
                        (data.getAction() == null || !data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                    uri = data.getData();
                } else {
                    uri = avatarUri;
                }

                if (uri != null) {
                    // crop the chosen image
                    Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
                    intent.setData(uri);
                    // The cropped image comes back to this method with request code 2.
                    startActivityForResult(intent, 2);
                } else {
                    ToastUtils.showToast(getActivity(), 0, getString(R.string.activity_account_choose_avatar_failed), Toast.LENGTH_SHORT);
                }

            } else if (requestCode == 2) {
                // When an Image is cropped
                avatarView.setImageURI(data.getData());
                // Keeps the drawable the ImageView decoded from the cropped URI, so the update
                // sends exactly the picture now shown.
                avatarDrawable = avatarView.getDrawable();
            }
        }
    }
}
