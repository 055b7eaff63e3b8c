/*
 * Shows three search result tabs (players, apps and videos) in a view pager with a tab strip. A
 * search intent stores the query and passes it to each fragment that already exists, but only the
 * fragment on the visible tab searches at once; the others search when their page is selected,
 * through refreshIfPending. Under right-to-left layout, mapTabIndex reverses the order, so every
 * pager position is turned into a tab index (0 players, 1 apps, 2 videos) before it is used.
 * Fragment fields are captured as the adapter instantiates each page, whether the fragment is new
 * or restored.
 */
package com.zenmelix.shou.route;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.base.BaseActivity;

import io.vec.util.UIUtils;
import io.vec.util.widget.PagerSlidingTabStrip;

import tv.two33.android.R;

public class SearchActivity extends BaseActivity {
    PagerSlidingTabStrip tabStrip;
    ViewPager pager;

    SearchPlayersFragment playersFragment;
    SearchAppFragment appFragment;
    SearchVideosFragment videosFragment;

    String[] tabTitles;
    String query;

    /**
     * Under RTL this starts at pager position 2, which mapTabIndex turns into the players tab;
     * once a page is selected, this holds the mapped tab index.
     */
    int currentTab = UIUtils.isRtl() ? 2 : 0;

    // Reverses the tab order (players, apps, videos) when UIUtils.isRtl() is true
    private int mapTabIndex(int tab) {
        // Under RTL, position 0 becomes 2 and 2 becomes 0, while 1 (apps) stays in the middle.
        if (UIUtils.isRtl()) {
            switch (tab) {
                case 0:
                    tab = 2;
                    break;
                case 2:
                    tab = 0;
                    break;
            }
        }
        return tab;
    }
    
    /**
     * Stores the selected tab and lets its fragment run a search that handleSearchIntent deferred;
     * a fragment not created yet is still null and is skipped.
     */
    private OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentTab = mapTabIndex(position);
            switch (currentTab) {
                case 0:
                    if (playersFragment != null) {
                        playersFragment.refreshIfPending();
                    }
                    break;

                case 1:
                    if (appFragment != null) {
                        appFragment.refreshIfPending();
                    }
                    break;

                case 2:
                    if (videosFragment != null) {
                        videosFragment.refreshIfPending();
                    }
                    break;
            }
        }
    };

    /**
     * Every method maps the pager position first, so items, titles and fragment fields all follow
     * the same reversed order under RTL.
     */
    public FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter calls getItem only when it has no fragment for a position, so
            // the fragment fields are set here, where restored fragments pass too.
            Object fragment = super.instantiateItem(container, position);
            // The default branch covers tab 2, the videos fragment.
            switch (mapTabIndex(position)) {
                case 0:
                    playersFragment = (SearchPlayersFragment) fragment;
                    break;
                case 1:
                    appFragment = (SearchAppFragment) fragment;
                    break;
                default:
                    videosFragment = (SearchVideosFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            SearchListFragment fragment;
            switch (mapTabIndex(position)) {
                case 0:
                    // The players and apps tabs are built with the current query, so a tab first
                    // created after a search starts with it. The videos tab gets no query here and
                    // searches only after setQuery and refreshIfPending.
                    fragment = playersFragment = SearchPlayersFragment.newInstance(query);
                    break;
                case 1:
                    fragment = appFragment = SearchAppFragment.newInstance(query);
                    break;
                default:
                    fragment = videosFragment = SearchVideosFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are indexed by tab, so the string array has to list players, apps and videos
            // in that order.
            return tabTitles[mapTabIndex(position)];
        }
    };

    /**
     * Acts only on ACTION_SEARCH: it sets the title, logs the query, saves it to recent
     * suggestions, and then gives it to each fragment that exists.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            getSupportActionBar().setTitle(query);
            ShouApplication.logTrackedEventFromContext(this, "Content saving sharing", "Search", query);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
            suggestions.saveRecentQuery(query, null);

            // setQuery flags a change only when the query differs, so repeating the same search
            // does not fetch again.
            if (videosFragment != null) {
                videosFragment.setQuery(query);
                if (currentTab == 2) {
                    videosFragment.refreshIfPending();
                }
            }
            if (appFragment != null) {
                appFragment.setQuery(query);
                if (currentTab == 1) {
                    appFragment.refreshIfPending();
                }
            }
            if (playersFragment != null) {
                playersFragment.setQuery(query);
                if (currentTab == 0) {
                    playersFragment.refreshIfPending();
                }
            }
        }
    }

    private void setupViewPager() {
        // With three tabs, a limit of 3 keeps every page and its fragment alive once created.
        pager.setOffscreenPageLimit(3);
        tabStrip.setTextColorResource(R.drawable.pager_sliding_selector);
        pager.setAdapter(pagerAdapter);
        tabStrip.setOnPageChangeListener(pageChangeListener);
        tabStrip.setViewPager(pager);
        // The strip stays left-to-right, so the reversal done by mapTabIndex is the only one
        // applied to the tabs.
        ViewCompat.setLayoutDirection(tabStrip, ViewCompat.LAYOUT_DIRECTION_LTR);

        // Here currentTab is a pager position; under RTL, position 2 is the rightmost page, which
        // holds players.
        pager.setCurrentItem(currentTab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.shou_white);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);

        // tabTitles must be loaded before setupViewPager, because the adapter's getCount reads its
        // length.
        tabTitles = getResources().getStringArray(R.array.search_tabs);
        
        setContentView(R.layout.activity_search);
        // Injection fills tabStrip and pager, which setupViewPager uses, so it has to follow
        // setContentView.
        ButterKnife.inject(this);

        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // The search view submits to the searchable configuration of this activity, and
        // setIconified(false) shows the field already expanded.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later calls to getIntent return this search; handleSearchIntent then
        // reads the query from it.
        setIntent(intent);
        handleSearchIntent(intent);
    }
}
