/*
 * Home screen for a signed-in user: a tab strip over a two-page ViewPager, with a search action
 * and a profile action. Without a token, onCreate hands off before any view is built, so pager
 * stays null. Tabs have fixed logical indices that mapTabIndex turns into pager positions,
 * reversed in right-to-left layouts. Both the adapter and showTabFor go through that mapping. The
 * starting tab comes from the intent's "intent_extra_from" extra, on first creation and on every
 * new intent.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.route.SearchActivity;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.zenmelix.shou.service.PushService;

import io.vec.util.UIUtils;
import io.vec.util.widget.PagerSlidingTabStrip;

import tv.two33.android.R;

/**
 * Launcher and home. A signed-out user is sent to LandingActivity; a signed-in one gets two tabs,
 * the games feed (AppFragment) and the broadcast screen (BroadcastFragment).
 */
public class ScreenActivity extends BaseActivity {
    /**
     * Logical indices into tabTitles, before any right-to-left reversal.
     */
    private static final int TAB_GAMES = 0;
    private static final int TAB_BROADCAST = 1;

    PagerSlidingTabStrip tabStrip;
    ViewPager pager;

    String[] tabTitles;

    UserAPI userApi;

    /**
     * The new-task flag is added only when the caller is not an activity, as starting an activity
     * from another context requires.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, ScreenActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * from is read back as the "intent_extra_from" extra, as the worker's notification sets it.
     * Callers may be services or receivers, so the activity starts in a new task.
     */
    public static void start(Context context, String from) {
        Intent intent = new Intent(context, ScreenActivity.class);
        intent.putExtra("intent_extra_from", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Reverses the tab order (games, broadcast) when UIUtils.isRtl() is true; applying it twice
    // gives back the input.
    private int mapTabIndex(int tab) {
        // With two tabs in a right-to-left layout, 0 maps to 1 and 1 maps to 0. Left to right,
        // indices pass through unchanged.
        return UIUtils.isRtl() ? tabTitles.length - 1 - tab : tab;
    }

    /**
     * Position and title both go through mapTabIndex, so the broadcast page always sits under the
     * broadcast title.
     */
    public FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            switch (mapTabIndex(position)) {
                case TAB_BROADCAST:
                    return BroadcastFragment.newInstance();
                default:
                    return AppFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // tabTitles is set in onCreate before the adapter is attached, so it is never read
            // while null.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[mapTabIndex(position)];
        }
    };

    /**
     * The worker's notification opens the broadcast tab; everything else, a push about live users
     * included, opens the games feed.
     */
    private void showTabFor(Intent intent) {
        String from = intent.getStringExtra("intent_extra_from");
        // A missing or different extra falls back to the games feed.
        int tab = "intent_extra_from_service".equals(from) ? TAB_BROADCAST : TAB_GAMES;
        // The logical tab is mapped to the pager position it has in the current layout direction.
        pager.setCurrentItem(mapTabIndex(tab));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userApi = new UserAPI(this);

        // Without a token there is no home: LandingActivity starts and this activity finishes.
        if (!userApi.hasToken()) {
            // Returning here leaves pager null, which onNewIntent checks for.
            LandingActivity.launch(this, false);
            return;
        }

        // The account's preferences are copied into the settings once per sign-in, and the live
        // notifications of followed users start here.
        Settings.initDefaults(this, false);
        if (Settings.isPushEnabled(this)) {
            PushService.start(this);
        }

        // The home is the root screen, so it has no up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getWindow().setBackgroundDrawableResource(R.color.shou_white);

        // Must be loaded before setAdapter, because getCount and getPageTitle read it.
        tabTitles = getResources().getStringArray(R.array.activity_screen_tabs);

        setContentView(R.layout.activity_screen);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);

        tabStrip.setTextColorResource(R.drawable.pager_sliding_selector);
        pager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(pager);
        // The strip itself stays left-to-right; the right-to-left order comes only from
        // mapTabIndex.
        ViewCompat.setLayoutDirection(tabStrip, ViewCompat.LAYOUT_DIRECTION_LTR);

        // Only the first creation picks a tab. After a restore the pager keeps the page it was on.
        if (savedInstanceState == null) {
            showTabFor(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent);
        if (pager != null) {
            showTabFor(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                ShouApplication.logTrackedEventFromContext(this, "User navigation", "Search viewed", "");
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.activity_screen_action_profile:
                // Reads the signed-in account for its id and username.
                User me = userApi.getAccount();
                ProfileActivity.start(this, me.id, me.username);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
