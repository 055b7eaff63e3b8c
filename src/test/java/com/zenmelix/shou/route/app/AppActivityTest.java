/*
 * Drives a game page end to end under Robolectric. A new account records broadcasts under two
 * package names, and the matching App records are read from AppAPI. AppActivity is then launched
 * from a bare activity, so the page receives exactly the intent AppActivity.start builds. The
 * helpers chain: page finds a list fragment by class, position polls that fragment until the
 * wanted item appears, and tap clicks that row and returns the intent the click started. A second
 * test counts Volley dispatcher threads before and after the page's lifetime to show that
 * destroying the page ends the threads it started.
 */
package com.zenmelix.shou.route.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseListFragment;
import com.zenmelix.shou.host.Broadcaster;
import com.zenmelix.shou.host.Looping;
import com.zenmelix.shou.host.Screen;
import com.zenmelix.shou.route.user.ProfileActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.two33.android.R;

/** A game's page: its videos, players and recommended games, and the taps that leave it. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * The Robolectric application; every API object and resource lookup here shares it, so they
     * all see the same app state.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Searches the first emission of AppAPI.getApps, taken blocking, for a matching package_name,
     * and the first match wins. A package that is absent fails the test with the package name as
     * its message instead of returning null, so callers never need a null check.
     */
    private App app(String packageName) {
        for (App app : new AppAPI(context).getApps().toBlocking().first()) {
            if (packageName.equals(app.package_name)) {
                return app;
            }
        }
        throw new AssertionError(packageName);
    }

    /**
     * The unchecked cast cannot fail because type.isInstance guards it; a missing fragment fails
     * the test with the class name, and the first fragment of that class is returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends BaseListFragment<?>> T page(AppActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError(type.getName());
    }

    /** Waits for a page's list and returns the list position (header counted) of the wanted item. */
    private static int position(final BaseListFragment<?> page, final Object wanted) throws Exception {
        // A one-element array lets the anonymous Callable write its result, because captured
        // locals must be effectively final; -1 means not found yet.
        final int[] found = {-1};
        Looping.until(String.valueOf(wanted), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll rescans the whole list, so a later duplicate overwrites an earlier
                // one. Cast items match on title, User items on id, and anything else is cast to
                // App and matched on id, so an item of another type throws ClassCastException.
                for (int i = 0; i < page.getCount(); i++) {
                    Object item = page.getItem(i);
                    String key = item instanceof Cast ? ((Cast) item).title
                            : item instanceof User ? ((User) item).id : ((App) item).id;
                    if (wanted.equals(key)) {
                        // One is added because the returned position counts the list header; an
                        // item at adapter index 0 becomes row 1. Since the smallest stored value
                        // is therefore 1, found[0] > 0 means a match.
                        found[0] = i + 1;
                    }
                }
                return found[0] > 0;
            }
        });
        return found[0];
    }

    /**
     * getNextStartedActivity consumes the shadow's queue, so each tap reads only the intent its
     * own click started; if the click started nothing the result is null.
     */
    private static Intent tap(AppActivity activity, BaseListFragment<?> page, Object wanted) throws Exception {
        Screen.tapRow(page.mListView, position(page, wanted));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theGamePageListsItsVideosPlayersAndRecommendationsAndLeavesThroughThem() throws Exception {
        User star = AccountAPITest.signUp(context, "pw");
        // The title embeds the new account's username, so matching on it in the videos list cannot
        // hit another account's broadcast.
        String title = "tanks by " + star.username;
        Broadcaster.record(context, star, "com.example.games.tankarena", title, 300);
        Broadcaster.record(context, star, "com.example.games.puzzlegarden", "garden", 300);
        App tanks = app("com.example.games.tankarena");
        App garden = app("com.example.games.puzzlegarden");

        // A bare Activity launches the page so the intent AppActivity.start builds can be read
        // back from its shadow and handed to buildActivity.
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        AppActivity.start(feed, tanks);
        final AppActivity activity = Robolectric.buildActivity(AppActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        assertEquals(tanks.label, activity.appNameView.getText().toString());

        // The tabs switch the pages.
        ViewGroup tabs = (ViewGroup) activity.tabStrip.getChildAt(0);
        String[] titles = context.getResources().getStringArray(R.array.app_tabs);
        // Counting down from tab 2 to tab 0 makes every click move the pager, including the last
        // one back to 0; clicking tab 0 first would pass even if the click did nothing, since the
        // pager already starts there.
        for (int i = 2; i >= 0; i--) {
            assertEquals(titles[i], ((android.widget.TextView) tabs.getChildAt(i)).getText().toString());
            tabs.getChildAt(i).performClick();
            assertEquals(i, activity.pager.getCurrentItem());
        }

        // Each tab leaves by its own intent: a video opens the player with the broadcaster's id
        // under userId, a player opens ProfileActivity, and a recommended game opens another
        // AppActivity with its label under appName.
        Intent video = tap(activity, page(activity, AppVideosFragment.class), title);
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(star.id, video.getStringExtra("userId"));
        Intent player = tap(activity, page(activity, PeopleFragment.class), star.id);
        assertEquals(ProfileActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(star.id, player.getStringExtra("userId"));
        Intent game = tap(activity, page(activity, AppRecommendedFragment.class), garden.id);
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(garden.label, game.getStringExtra("appName"));

        // The game isn't installed: its button opens the store.
        Looping.until("the game's details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The action button is only polled for visibility, because the game's details
                // arrive after setup returns.
                return activity.actionButton.getVisibility() == View.VISIBLE;
            }
        });
        // The package is not registered in Robolectric's package manager, so the button offers
        // install and its click builds an ACTION_VIEW intent for the market URI of
        // tanks.package_name.
        assertEquals(context.getString(R.string.activity_account_btn_install), activity.actionButton.getText().toString());
        activity.actionButton.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + tanks.package_name, store.getDataString());

        // The toolbar's back arrow closes the page.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            // Every ImageButton child of the toolbar is clicked; the back arrow is the one
            // expected to call finish.
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Counts live Volley NetworkDispatcher and CacheDispatcher threads anywhere in the JVM, so
     * threads left over from other tests are included. The test therefore only compares this count
     * against its own baseline.
     */
    private static int imageThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void closingTheGamePageEndsItsImageThreads() throws Exception {
        final int before = imageThreads();
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        AppActivity.start(feed, app("com.example.games.tankarena"));
        ActivityController<AppActivity> page = Robolectric.buildActivity(AppActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup();
        // setup must start at least one new dispatcher thread beyond the baseline.
        assertTrue(imageThreads() > before);
        // Driving the lifecycle down to destroy should end the dispatchers; the threads stop
        // asynchronously, so the count is polled until it returns to the baseline.
        page.pause().stop().destroy();
        Looping.until("the image threads to end", () -> imageThreads() == before);
    }
}
