/*
 * Hosts the account screens. The static start helpers launch this activity with an integer type
 * extra, and onCreate reads it to place the sign-up, profile edit, password recovery or password
 * reset fragment in content_frame with a matching title. logout ends the signed-in state: it stops
 * background connections and clears the session while keeping the accessibility flag. It also
 * resets the app blacklist, empties the three APIProvider tables and the default preferences,
 * signs out of the Tencent SDK, and restarts at ScreenActivity in a fresh task. startImageChooser
 * gives fragments one picker that lists camera apps and image pickers together.
 */
package com.zenmelix.shou.route.user;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;

import com.firebase.client.Firebase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.service.PushService;
import com.tencent.tauth.Tencent;

import io.vec.util.kv.Session;
import io.vec.util.kv.SessionProvider;

import java.util.ArrayList;
import java.util.List;

import tv.two33.android.R;

/**
 * Activity that hosts the sign-up, profile editing and password
 * recovery/reset screens as fragments.
 */
public class AccountActivity extends BaseActivity {

    /**
     * The accessibility flag is read before the session rows are deleted through SessionProvider
     * and written back afterwards, so it survives logout. The blacklist is rebuilt from
     * R.array.app_accessibility_blacklist joined with commas, so {"a","b"} becomes "a,b". The
     * passing activity is finished at the end.
     */
    public static void logout(Activity activity) {
        // Disconnect from Firebase
        Firebase.goOffline();
        // Stop push notification service
        PushService.stop(activity);
        Session session = new Session(activity);
        boolean accessibility = session
                .getBoolean("key_accessibility_enable", false);
        // delete session
        activity
                .getContentResolver()
                .delete(SessionProvider.CONTENT_URI, null, null);
        // keep the accessibility setting across logout
        session.putBoolean("key_accessibility_enable", accessibility);
        // restore default apps blacklist
        session.putString("key_apps_blacklist", TextUtils.join(
                ",",
                activity
                        .getResources()
                        .getStringArray(R.array.app_accessibility_blacklist)
        ));
        // delete cached casts, following relations and users
        activity
                .getContentResolver()
                .delete(APIProvider.castsUri, null, null);
        // A null selection removes every row of each table; the following delete also notifies
        // followersUri observers.
        activity
                .getContentResolver()
                .delete(APIProvider.followingUri, null, null);
        activity
                .getContentResolver()
                .delete(APIProvider.usersUri, null, null);
        // commit writes the cleared preferences synchronously, before the next screen starts.
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().clear().commit();

        Tencent
                .createInstance("YOUR_TENCENT_APP_ID", activity.getApplicationContext())
                .logout(activity);

        // CLEAR_TASK takes effect only together with NEW_TASK, so the task is emptied and
        // ScreenActivity becomes its only activity; Back cannot return to the signed-in screens.
        Intent intent = new Intent(activity, ScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * onCreate switches on the type extra: 0 is sign-up, 2 is profile edit, 3 is password recovery
     * and 4 is password reset. Any other value leaves content_frame empty.
     */
    public static void startSignUp(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 0);
        context.startActivity(intent);
    }

    /**
     * The token travels as the reset_password_token extra and is handed to
     * ResetPasswordFragment.newInstance in onCreate.
     */
    public static void startResetPassword(Context context, String token) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("reset_password_token", token);
        context.startActivity(intent);
    }

    /**
     * Builds one explicit capture intent for each activity that answers ACTION_IMAGE_CAPTURE, each
     * told to write its photo to outputFileUri, and offers them beside the ACTION_GET_CONTENT
     * image picker. The result comes back to the fragment's onActivityResult with request code 1.
     * A camera writes to outputFileUri, while a picker returns its image URI in the result data.
     */
    protected static void startImageChooser(Fragment fragment, Uri outputFileUri) {
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = fragment.getActivity().getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(galleryIntent, fragment.getString(R.string.activity_account_choose_avatar));
        // EXTRA_INITIAL_INTENTS takes a Parcelable array; with no camera app the array is empty
        // and only the pickers appear.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
        fragment.startActivityForResult(chooserIntent, 1);
    }

    /**
     * With only CLEAR_TOP, an existing ScreenActivity in this task has the activities above it
     * closed; the current activity is finished either way.
     */
    public static void goToScreen(Activity activity) {
        Intent intent = new Intent(activity, ScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void startAccountEdit(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 2);
        context.startActivity(intent);
    }

    public static void startRecoverPassword(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        intent.putExtra("type", 3);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ShouApplication) getApplication()).getTracker(ShouApplication.GATrackerName.APP_TRACKER);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        setContentView(R.layout.activity_account);

        // replace swaps out whatever fragment is in content_frame, so when the activity is
        // recreated the restored fragment is replaced by a fresh one.
        if (getIntent().getExtras().getInt("type") == 0) {
            // User is starting authentication process
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new SignUpFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_landing_btn_sign_up);
        } else if (getIntent().getExtras().getInt("type") == 2) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new AccountEditFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_account_title_edit_profile);
        } else if (getIntent().getExtras().getInt("type") == 3) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new RecoverPasswordFragment())
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_account_btn_forgot_password);
        } else if (getIntent().getExtras().getInt("type") == 4) {
            String token = getIntent().getStringExtra("reset_password_token");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, ResetPasswordFragment.newInstance(token))
                    .commit();
            getSupportActionBar().setTitle(R.string.activity_account_btn_reset_password);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        // Up in the action bar finishes this activity and returns to whatever launched it, instead
        // of navigating to a declared parent.
        if (android.R.id.home == item.getItemId()) {
            finish();
            ok = true;
        } else {
            ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so the analytics library sees when this
        // activity starts and stops being visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
