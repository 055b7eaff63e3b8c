/*
 * Opens ScreenActivity through the package's launch intent in three account states and checks
 * where the user ends up. The signed-in state comes from signing up a fresh account and saving it
 * with UserAPI. The feed test compares the AppFragment's items with the list AppAPI returns, and
 * the logout test inspects the session keys and users table that logout should reset.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.GridView;
import android.widget.TextView;

import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.route.user.APIProvider;
import com.zenmelix.shou.route.user.AccountActivity;

import io.vec.util.kv.Session;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.two33.android.R;

/** The launcher as a user meets it, signed out and signed in, and signing out again. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Intent launcher() {
        // Uses the manifest's launcher entry, so the tests follow the same path as a user tapping
        // the icon.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void aSignedOutUserLandsOnTheSignInScreen() {
        assertEquals(ScreenActivity.class.getName(), launcher().getComponent().getClassName());
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class, launcher()).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        // After handing off to the landing screen, the launcher finishes itself.
        assertTrue(home.isFinishing());
    }

    @Test
    public void aSignedInUserGetsTheGamesFeed() throws InterruptedException {
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        // The expected list is fetched blocking before the screen starts its own load.
        List<App> apps = new AppAPI(context).getApps().toBlocking().first();

        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class, launcher()).setup().get();
        AppFragment feed = null;
        // If several AppFragments exist, the last one found is kept. If none were added, feed
        // stays null and the wait below throws.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppFragment) {
                feed = (AppFragment) fragment;
            }
        }
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper so the
        // feed's load can be delivered.
        for (int i = 0; i < 500 && feed.getCount() < apps.size(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(apps.size(), feed.getCount());
        GridView grid = (GridView) feed.mListView;
        // Passing 0 for both specs measures with no limit; the layout then gives the grid a 480 by
        // 800 area so it creates its first child views.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        TextView title = (TextView) grid.getChildAt(0).findViewById(R.id.title);
        assertEquals(apps.get(0).label, title.getText().toString());
    }

    @Test
    public void logoutClearsTheSessionAndTheCache() {
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountActivity.logout(activity);

        assertNull(new Session(context).getString("user_token", null));
        // Logout resets the blacklist to the resource array joined with commas rather than just
        // removing the key.
        assertEquals(TextUtils.join(",", context.getResources().getStringArray(R.array.app_accessibility_blacklist)),
                new Session(context).getString("key_apps_blacklist", null));
        Cursor users = context.getContentResolver().query(APIProvider.usersUri, null, null, null, null);
        assertEquals(0, users.getCount());
        users.close();
        // After logout, the user is sent back to the launcher screen.
        assertEquals(ScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
