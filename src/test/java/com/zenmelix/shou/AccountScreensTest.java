/*
 * Drives the account screens end to end under Robolectric against a running backend: password
 * sign-in, sign-in through the social buttons, sign-up, editing the own profile with a picked and
 * cropped avatar, password recovery by mailed link, and routing of opened links. Each test builds
 * real activities, sets field text, clicks, and then polls the main looper until the screen
 * answers with a toast, a started activity or a shown view, since backend answers arrive on other
 * threads. Sign-in state is read back from the Session keys "user_id" and "user_token" and
 * cross-checked against the backend through UserAPI and AccountAPI. The open helper turns an
 * intent that one screen started into the next fully set-up activity, so a flow is followed screen
 * by screen.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.host.MediaStoreProvider;
import com.zenmelix.shou.route.user.AccountActivity;
import com.zenmelix.shou.route.user.ProfileActivity;

import io.vec.util.ImageCropperActivity;
import io.vec.util.kv.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import retrofit.RetrofitError;
import tv.two33.android.R;
import tv.two33.android.wxapi.WXEntryActivity;

/** The account jobs as a user runs them, from the landing screen, the own profile and links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {

    /**
     * The application Robolectric creates for the test; Session, string lookups and the package
     * manager are all reached through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity named by the intent's component and runs it through setup(), so it is
     * created, started and resumed with that intent. The intent must be explicit: with no
     * component, getComponent() returns null and the call throws NullPointerException. The cast to
     * T is unchecked, so a caller expecting the wrong class fails with ClassCastException at its
     * own assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A class named in the intent but missing from the classpath fails the test instead of
            // becoming a checked exception for every caller.
            throw new AssertionError(e);
        }
    }

    /** The next activity that the given one starts, waiting for the backend's answer. */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Polls at most 1000 rounds of 10 ms, roughly ten seconds, then fails.
        // getNextStartedActivity consumes the intent it returns, so a later call sees only
        // activities started after it.
        for (int i = 0; i < 1000; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The sleep gives the backend call's thread time to post its result, and draining the
            // main looper then runs that callback, which is what starts the next activity.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("nothing started by " + activity);
    }

    /** The text of the next toast, waiting for the backend's answer. */
    private static String awaitToast(int shownBefore) throws InterruptedException {
        // The loop stops as soon as the toast count moves past shownBefore, or after about ten
        // seconds.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == shownBefore; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one new toast is required: with two or more new toasts in the same round the
        // count check fails.
        assertEquals("no toast", shownBefore + 1, ShadowToast.shownToastCount());
        // The text is read from the view with id message inside the toast, so it works only for
        // toasts whose view holds a TextView with that id; getLatestToast is the one just counted.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so this
     * also waits for a hidden parent to appear; returns the view so the caller can click it in the
     * same expression.
     */
    private static View awaitShown(View view) throws InterruptedException {
        for (int i = 0; i < 1000 && !view.isShown(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("not shown: " + view, view.isShown());
        return view;
    }

    /**
     * Sets the text directly rather than sending key events; the id must name a TextView, or a
     * subclass such as EditText, on that activity or the cast fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks and returns the text of the toast that the click brings. */
    private static String clickForToast(Activity activity, int id) throws InterruptedException {
        // The count is taken before the click so that a toast shown synchronously by the click,
        // such as a validation message, is still seen as new.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        return awaitToast(shown);
    }

    private String string(int id) {
        return context.getString(id);
    }

    private LandingActivity landing() {
        return Robolectric.buildActivity(LandingActivity.class).setup().get();
    }

    /**
     * Null when no user id is stored, which the tests use to prove a failed attempt did not sign
     * in.
     */
    private String signedInId() {
        return new Session(context).getString("user_id", null);
    }

    /**
     * Three attempts from one landing screen: username with an empty password, then a wrong
     * password, both answered by the same toast; then the right password, which opens the home
     * screen and stores the backend's id and token.
     */
    @Test
    public void signInByPasswordOnTheLandingScreen() throws InterruptedException {
        User user = AccountAPITest.signUp(context, "right-pw");
        LandingActivity landing = landing();

        type(landing, R.id.account_identify, user.username);
        // The password field is still empty here, yet the message is the same as for a wrong
        // password.
        assertEquals(string(R.string.activity_account_toast_invalid_identify_or_password), clickForToast(landing, R.id.landing_sign_in));

        type(landing, R.id.account_password, "wrong-pw");
        assertEquals(string(R.string.activity_account_toast_invalid_identify_or_password), clickForToast(landing, R.id.landing_sign_in));
        assertNull(signedInId());
        // After a failed attempt the button must be enabled again, or the user could not retry.
        assertTrue(landing.findViewById(R.id.landing_sign_in).isEnabled());

        type(landing, R.id.account_password, "right-pw");
        landing.findViewById(R.id.landing_sign_in).performClick();
        assertEquals(ScreenActivity.class.getName(), awaitStarted(landing).getComponent().getClassName());
        assertEquals(user.id, signedInId());
        assertEquals(user.token, new Session(context).getString("user_token", null));
    }

    /** Signs in with the provider's button on a new landing screen; the account's id. */
    private String signInWith(int button) throws InterruptedException {
        LandingActivity landing = landing();
        landing.findViewById(button).performClick();
        Activity from = landing;
        Intent next = awaitStarted(landing);
        if (WXEntryActivity.class.getName().equals(next.getComponent().getClassName())) {
            // The WeChat app answers through the app's WXEntryActivity.
            from = open(next);
            next = awaitStarted(from);
        }
        assertEquals(ScreenActivity.class.getName(), next.getComponent().getClassName());
        // The screen that started the home screen must finish, so Back does not return to the
        // sign-in flow.
        assertTrue(from.isFinishing());
        assertTrue(new UserAPI(context).hasToken());
        String id = signedInId();
        AccountActivity.logout(from);
        assertNotNull(shadowOf(from).getNextStartedActivity());
        return id;
    }

    /**
     * For each provider button, signing in twice must give the same account, and the three buttons
     * must give three different accounts: HashSet.add returns false for an id already seen. weChat
     * ends holding the id of the last button in the array.
     */
    @Test
    public void socialSignInKeepsOneAccountPerDevice() throws InterruptedException {
        Set<String> accounts = new HashSet<>();
        String weChat = null;
        for (int button : new int[] {R.id.landing_weibo_sign_in, R.id.landing_qq_sign_in, R.id.landing_weixin_sign_in}) {
            String first = signInWith(button);
            assertEquals(first, signInWith(button));
            assertTrue(accounts.add(first));
            weChat = first;
        }
        // Another device: the providers' apps there hold another account.
        File prefs = new File(context.getDataDir(), "shared_prefs");
        // deleteSharedPreferences takes the name without the .xml suffix, so a file a.xml is
        // removed as a; every preference file of the app goes.
        for (String name : prefs.list()) {
            context.deleteSharedPreferences(name.replace(".xml", ""));
        }
        // With all stored state gone, the same button must now create a different account.
        assertNotEquals(weChat, signInWith(R.id.landing_weixin_sign_in));
    }

    /** Picks a 200x100 green image in the chooser that the avatar opens, and crops it. */
    private static void pickAndCropAvatar(Activity activity) throws IOException {
        // Clicking the avatar must start a chooser; the test answers it with a file Uri, the
        // screen then starts the cropper, and the cropper's own result is handed back as the
        // system would return it.
        activity.findViewById(R.id.account_avatar).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A 200 by 100 image, so that only a real crop yields the square that
        // assertGreenSquareAvatar requires; the uncropped picture would fail its width equals
        // height check.
        Bitmap picked = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.GREEN);
        // Written as PNG into the activity's cache folder; Uri.fromFile gives a file: Uri for the
        // picked data.
        File file = File.createTempFile("picked", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Intent crop = shadowOf(activity).getNextStartedActivity();
        // visible() attaches the cropper's window and draining the looper runs posted layout work
        // before Done is chosen from its menu.
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(cropper).clickMenuItem(R.id.image_cropper_activity_done));
        // The cropper's result code and data are passed back unchanged, so the screen receives
        // exactly what the cropper set.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The avatar that the backend serves for the user: the cropped green square. */
    private static void assertGreenSquareAvatar(User user) throws IOException {
        // Downloads the large avatar the backend serves and decodes it; a body that is not an
        // image decodes to null and the next line fails with NullPointerException.
        Bitmap avatar;
        try (InputStream in = new URL(user.avatar.large_url).openStream()) {
            avatar = BitmapFactory.decodeStream(in);
        }
        assertEquals(avatar.getWidth(), avatar.getHeight());
        // At least 100 pixels, the shorter side of the picked 200 by 100 image.
        assertTrue(avatar.getWidth() >= 100);
        int pixel = avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
        // The centre pixel must be clearly green, green above 200 with red and blue below 50,
        // allowing for colour shifts from re-encoding; the pixel's hex value is the failure
        // message.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 50 && Color.blue(pixel) < 50);
    }

    /**
     * The first attempt reuses a username already taken and must fail without signing in; the
     * retry with a fresh username must sign in and leave a backend account with the given display
     * name and the cropped avatar.
     */
    @Test
    public void signUpWithAPickedAndCroppedAvatar() throws Exception {
        User taken = AccountAPITest.signUp(context, "pw");
        LandingActivity landing = landing();
        landing.findViewById(R.id.landing_sign_up).performClick();
        AccountActivity signUp = open(shadowOf(landing).getNextStartedActivity());

        // "u" followed by the first eight hex digits of a random UUID, so repeated runs against
        // the same backend do not collide; the email below is built from it for the same reason.
        String username = "u" + UUID.randomUUID().toString().substring(0, 8);
        type(signUp, R.id.account_email, username + "@example.com");
        type(signUp, R.id.account_username, taken.username);
        type(signUp, R.id.account_password, "pw");
        type(signUp, R.id.account_name, "New Player");
        // The avatar is chosen once, before the failed attempt, so the successful retry also shows
        // that the choice survives a failed sign-up.
        pickAndCropAvatar(signUp);

        assertEquals(string(R.string.activity_account_toast_sign_up_failed), clickForToast(signUp, R.id.account_sign_up));
        assertNull(signedInId());

        type(signUp, R.id.account_username, username);
        signUp.findViewById(R.id.account_sign_up).performClick();
        assertEquals(ScreenActivity.class.getName(), awaitStarted(signUp).getComponent().getClassName());
        // Blocks for the first value the show call emits, reading the account as the backend now
        // holds it.
        User created = new UserAPI(context).show(username).toBlocking().first();
        assertEquals(created.id, signedInId());
        assertEquals("New Player", created.display_name);
        assertGreenSquareAvatar(created);
    }

    /**
     * Starts signed in, goes from the home menu to the own profile and its edit button, and checks
     * that the edit screen is filled with the account before changing name, biography and avatar.
     * On success the edit screen closes and both the profile on screen and the backend hold the
     * new values.
     */
    @Test
    public void editNameBiographyAndAvatarFromTheOwnProfile() throws Exception {
        User user = AccountAPITest.signUp(context, "pw");
        // Storing the account makes every screen built afterwards start signed in.
        new UserAPI(context).saveAccount(user);
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.activity_screen_action_profile));
        ProfileActivity profile = open(shadowOf(home).getNextStartedActivity());
        // Waits up to about ten seconds for the edit button to be shown before clicking it.
        awaitShown(profile.findViewById(R.id.edit_profile_btn)).performClick();
        AccountActivity edit = open(shadowOf(profile).getNextStartedActivity());
        assertEquals(user.username, ((TextView) edit.findViewById(R.id.account_username)).getText().toString());

        type(edit, R.id.account_name, "Renamed");
        type(edit, R.id.account_biography, "Plays at night");
        pickAndCropAvatar(edit);
        assertEquals(string(R.string.activity_account_toast_profile_update_success), clickForToast(edit, R.id.account_update_btn));
        // Finishing returns the user to the profile screen that started the edit screen.
        assertTrue(edit.isFinishing());
        // Back on the profile, which shows the change.
        assertEquals("Renamed", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Plays at night", ((TextView) profile.findViewById(R.id.profile_biography)).getText().toString());

        User changed = new UserAPI(context).show(user.username).toBlocking().first();
        assertEquals("Renamed", changed.display_name);
        assertEquals("Plays at night", changed.biography);
        assertGreenSquareAvatar(changed);
    }

    /**
     * Opens the edit screen from a plain Activity through startAccountEdit and answers the avatar
     * chooser as a camera app would. The file the app named for the photo is the first path
     * scanned into the registered media store, and the screen must then start the cropper with
     * that file.
     */
    @Test
    public void aPhotoTakenForTheAvatarGoesToTheCropper() {
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        // The phone has a camera app, which the chooser offers beside the gallery.
        ResolveInfo camera = new ResolveInfo();
        // The package manager reports an entry only with an activityInfo naming both package and
        // class.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MediaStoreProvider mediaStore = MediaStoreProvider.register();
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        AccountActivity.startAccountEdit(profile);
        AccountActivity edit = open(shadowOf(profile).getNextStartedActivity());
        edit.findViewById(R.id.account_avatar).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        // The camera app writes the photo to the file the app named and answers with an empty intent.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // The cropper's intent data must be the file: Uri of the first path the app handed to the
        // media store.
        assertEquals(Uri.fromFile(new File(mediaStore.scanned.get(0))), shadowOf(edit).getNextStartedActivity().getData());
    }

    /** The reset link that the backend mailed to the address (its log stands for the mail). */
    private static String mailedResetLink(String email) throws IOException {
        // Reads the backend log as UTF-8 from target/backend.log relative to the working folder
        // and keeps the last matching line, so the newest mail to the address wins. The link is
        // the text between the first "(" and the last ")": a line ending in "(L)" yields L.
        String link = null;
        List<String> lines = Files.readAllLines(new File("target/backend.log").toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith("password reset for " + email + ":")) {
                link = line.substring(line.indexOf("(") + 1, line.lastIndexOf(")"));
            }
        }
        assertNotNull("no mail to " + email, link);
        return link;
    }

    /** Opens the link as the system would, through the app's UrlInterpreterActivity. */
    private Intent follow(String link) {
        // ACTION_VIEW with CATEGORY_BROWSABLE is how a browser hands a link to apps, so the
        // manifest must resolve it to UrlInterpreterActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(UrlInterpreterActivity.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        view.setClassName(context, UrlInterpreterActivity.class.getName());
        // Only create() runs, so the routing must happen in onCreate: the interpreter has to
        // finish and start its target before returning, and the started intent is what this
        // returns.
        Activity interpreter = Robolectric.buildActivity(UrlInterpreterActivity.class, view).create().get();
        assertTrue(interpreter.isFinishing());
        return shadowOf(interpreter).getNextStartedActivity();
    }

    /**
     * Opens the reset screen from the link, enters the new password and submits. Returns null when
     * the screen finishes, the success path, and otherwise the text of the toast it showed. The
     * poll ends on whichever comes first, within about ten seconds.
     */
    private String resetBy(String link, String password) throws InterruptedException {
        AccountActivity reset = open(follow(link));
        type(reset, R.id.account_password, password);
        int shown = ShadowToast.shownToastCount();
        reset.findViewById(R.id.account_reset_password).performClick();
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == shown && !reset.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return reset.isFinishing() ? null : awaitToast(shown);
    }

    @Test
    public void recoverThenResetByTheMailedLink() throws Exception {
        User user = AccountAPITest.signUp(context, "old-pw");
        LandingActivity landing = landing();
        landing.findViewById(R.id.forgot_pwd).performClick();
        AccountActivity recover = open(shadowOf(landing).getNextStartedActivity());
        assertEquals(string(R.string.activity_account_toast_invalid_email), clickForToast(recover, R.id.account_reset_password));

        type(recover, R.id.account_email, user.email);
        recover.findViewById(R.id.account_reset_password).performClick();
        awaitShown(recover.findViewById(R.id.account_recover_password_view));

        String link = mailedResetLink(user.email);
        assertNull(resetBy(link, "new-pw"));
        AccountAPI accounts = new AccountAPI(context);
        // Sign-in is checked against the backend directly, not through a screen.
        assertEquals(user.id, accounts.loginByIdentify(user.username, "new-pw").toBlocking().first().id);
        try {
            // A rejected sign-in surfaces as RetrofitError from the blocking call, and its
            // response carries the HTTP status.
            accounts.loginByIdentify(user.username, "old-pw").toBlocking().first();
            fail("the old password still signs in");
        } catch (RetrofitError error) {
            assertEquals(401, error.getResponse().getStatus());
        }

        // The link works once.
        assertEquals(string(R.string.activity_account_toast_invalid_password_or_token), resetBy(link, "newer-pw"));
        // The refused second reset must leave the password from the first one in place.
        assertEquals(user.id, accounts.loginByIdentify(user.username, "new-pw").toBlocking().first().id);
    }

    @Test
    public void linksOpenTheirScreens() {
        Intent home = follow("http://streamapp.example/");
        assertEquals(LandingActivity.class.getName(), home.getComponent().getClassName());

        User user = AccountAPITest.signUp(context, "pw");
        new UserAPI(context).saveAccount(user);
        assertEquals(ScreenActivity.class.getName(), follow("https://streamapp.example/").getComponent().getClassName());

        Intent profile = follow("http://streamapp.example/" + user.username);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(user.username, profile.getStringExtra("username"));

        Intent player = follow("http://streamapp.example/v/abc123");
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("abc123", player.getStringExtra("token"));
    }
}
