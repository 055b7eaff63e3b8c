/*
 * Shows the detail screen for one app: a header with poster, icon and name, a toolbar that fades
 * in, and three tabs of list fragments in a pager. onCreate builds an image loader, binds views,
 * fills the toolbar and header from the launching intent's extras, then fetches the full App in
 * the background to set the install or open button. Each page fragment reports list scrolls
 * through onScroll. Only the current page's scroll moves the header and is stored per page in
 * scrollOffsets, and it also drives the toolbar alpha and status bar color. Selecting another page
 * animates the header to that page's stored offset.
 */
package com.zenmelix.shou.route.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.base.BaseEventActivity;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.squareup.picasso.Picasso;

import io.vec.util.ContextUtils;
import io.vec.util.ImageMemoryCache;
import io.vec.util.UIUtils;
import io.vec.util.widget.PagerSlidingTabStrip;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public class AppActivity extends BaseEventActivity implements View.OnClickListener, BaseHeaderListFragment.OnFragmentInteractionListener {

    /**
     * Header banner height plus tab strip height, in pixels. It is set in setupHeader and returned
     * to the fragments by getHeaderHeight.
     */
    private int headerHeight;
    private int tabHeight;

    /**
     * The two ends of the status bar blend, black and dark red, read in onCreate.
     */
    private int statusBarStartColor;
    private int statusBarEndColor;
    /**
     * The toolbar's own background drawable. It is captured once in setupToolbar and faded by
     * changing its alpha.
     */
    private Drawable toolbarBackground;

    /**
     * Package-private so AppActivity$$ViewInjector can assign them during ButterKnife.inject.
     */
    PagerSlidingTabStrip tabStrip;
    ViewPager pager;
    View headerView;
    Toolbar toolbar;
    NetworkImageView thumbnailView;
    ImageView iconView;
    TextView appNameView;
    Button actionButton;

    /**
     * Set only by updateAppAction; onClick uses it to choose between launching the app and opening
     * the store.
     */
    private boolean isInstalled;
    /**
     * Stays null until appApi.show delivers a result, so taps on the action button before then do
     * nothing.
     */
    App app;

    String[] tabTitles;

    String appId;
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    AppAPI appApi;

    /**
     * Header translation last recorded for each page index. A page that has never scrolled reads
     * 0, which puts the header back fully in view.
     */
    SparseIntArray scrollOffsets;

    int currentPage = 0;

    private Subscription subscription;

    /**
     * Passes the extras that setupToolbar and setupHeader read. app.icon is dereferenced, so it
     * must be non-null; a missing poster just leaves the header image extra out.
     */
    public static void start(Activity activity, App app) {
        Intent intent = new Intent(activity, AppActivity.class);
        intent.putExtra("appId", app.id);
        intent.putExtra("appName", app.label);
        intent.putExtra("icon", app.icon.medium_url);
        if(app.poster != null) {
            intent.putExtra("detail:header:image", app.poster.medium_url);
        }
        activity.startActivity(intent);
    }

    /**
     * Returns srcVal*p + distVal*(1-p). For example, src 0, dist 200, p 0.25 gives 0 + 150 = 150;
     * p 1 gives src and p 0 gives dist.
     */
    private int interpolate(int srcVal, int distVal, float p) {
        float ip = 1.0f - p;
        return (int)(srcVal * p + distVal * ip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.shou_white);

        appApi = new AppAPI(this);
        scrollOffsets = new SparseIntArray();

        // The activity has its own Volley queue, which onDestroy stops.
        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(
                requestQueue,
                ImageMemoryCache.INSTANCE
        );

        // The number of titles sets the pager's page count through pagerAdapter.getCount.
        tabTitles = getResources().getStringArray(R.array.app_tabs);
        statusBarStartColor = getResources().getColor(android.R.color.black);
        statusBarEndColor = getResources().getColor(R.color.shou_red_dark);

        setContentView(R.layout.activity_app);
        // Must follow setContentView, because the views are found in the content view;
        // setupToolbar and setupHeader then use the bound fields.
        ButterKnife.inject(this);
        setupToolbar();
        setupHeader();

        appId = getIntent().getStringExtra("appId");
        // bindActivity ties delivery to this activity. The subscription is kept so onDestroy can
        // unsubscribe, and errors go to AppAPI.handlerError.
        subscription = AppObservable.bindActivity(this, appApi.show(appId))
                .subscribe(new Action1<App>() {
                    @Override
                    public void call(App app) {
                        AppActivity.this.app = app;
                        updateAppAction(app);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AppAPI.handlerError(throwable, AppActivity.this);
                    }
                });

        // The strip is forced left-to-right so its tab order always follows pager index;
        // right-to-left order comes from the adapter's mapPosition instead.
        ViewCompat.setLayoutDirection(tabStrip, ViewCompat.LAYOUT_DIRECTION_LTR);
        pager.setAdapter(pagerAdapter);
        tabStrip.setOnPageChangeListener(pageChangeListener);
        tabStrip.setViewPager(pager);
        // In right-to-left mode the videos page sits at position 2, so the pager opens there.
        pager.setCurrentItem(UIUtils.isRtl() ? 2 : 0);
    }

    /**
     * Shows the button only for an "android" app (case ignored) with a package name. The label
     * reflects whether that package is installed at the moment the App arrives.
     */
    private void updateAppAction(App app) {
        if("android".equalsIgnoreCase(app.platform) && !TextUtils.isEmpty(app.package_name)) {
            isInstalled = ContextUtils.isPackageInstalled(this, app.package_name);
            if(isInstalled) {
                actionButton.setText(R.string.activity_account_btn_open);
            } else {
                actionButton.setText(R.string.activity_account_btn_install);
            }
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            // Moves the header to the selected page's recorded offset, or to 0 if that page has
            // not scrolled yet.
            headerView.animate().translationY(scrollOffsets.get(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // While a swipe is dragging or settling, parents are asked not to take over the touch
            // stream.
            pager.requestDisallowInterceptTouchEvent(state != ViewPager.SCROLL_STATE_IDLE);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(subscription != null) subscription.unsubscribe();
        // Stopping the image queue ends its dispatcher threads.
        requestQueue.stop();
    }

    /**
     * Maps percent 0..1 to alpha 0..255; for example, 0.5 gives 127. The background is set again
     * and the title's white text gets the same alpha.
     */
    private void setToolbarAlpha(float percent) {
        int alpha = (int) (255 * percent);
        toolbarBackground.setAlpha(alpha);
        toolbar.setBackground(toolbarBackground);
        toolbar.setTitleTextColor(Color.argb(alpha, 255, 255, 255));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateStatusBarColor(float p) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int red = interpolate(Color.red(statusBarStartColor), Color.red(statusBarEndColor), 1.0f - p);
            int green = interpolate(Color.green(statusBarStartColor), Color.green(statusBarEndColor), 1.0f - p);
            int blue = interpolate(Color.blue(statusBarStartColor), Color.blue(statusBarEndColor), 1.0f - p);
            getWindow().setStatusBarColor(Color.rgb(red, green, blue));
        }
    }

    private void setupToolbar() {
        toolbar.setTitle(getIntent().getStringExtra("appName"));
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow ends the activity with any shared-element exit transition.
                finishAfterTransition();
            }
        });
        // Captured before setToolbarAlpha(0), which needs this drawable.
        toolbarBackground = toolbar.getBackground();
        setSupportActionBar(toolbar);
        setToolbarAlpha(0);
    }

    private void setupHeader() {
        tabHeight = getResources().getDimensionPixelSize(R.dimen.app_tab_height);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.app_header_height) + tabHeight;

        // Used only if the theme's actionBarSize attribute does not resolve.
        int actionBarHeight = toolbar.getHeight();
        TypedValue tv = new TypedValue();

        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        // The lowest translation the header may reach. For example, action bar 56, banner 200,
        // tabs 48 give headerHeight 248 and an offset of 56-248+48 = -144. The header can rise by
        // the banner height minus the toolbar height, leaving the tabs under the toolbar.
        contentOffset = actionBarHeight - headerHeight + tabHeight;
        // With three pages, a limit of 3 keeps every page alive, so their list positions survive
        // switching.
        pager.setOffscreenPageLimit(3);

        Intent intent = getIntent();

        tabStrip.setTextColorResource(R.drawable.pager_sliding_selector);

        actionButton.setOnClickListener(this);
        appNameView.setText(intent.getStringExtra("appName"));

        // The same name as the extra key, so the shared poster image can transition into this
        // view.
        ViewCompat.setTransitionName(thumbnailView, "detail:header:image");

        String headerImage = intent.getStringExtra("detail:header:image");
        if(!TextUtils.isEmpty(headerImage)) {
            // A poster already in the memory cache is shown at once. setImageUrl is still called
            // so the view is tied to that URL.
            Bitmap bitmap = ImageMemoryCache.INSTANCE.getBitmap(headerImage);
            if(bitmap != null) {
                thumbnailView.setImageBitmap(bitmap);
                thumbnailView.setImageUrl(headerImage, imageLoader);
            } else {
                thumbnailView.setImageUrl(headerImage, imageLoader);
                thumbnailView.setDefaultImageResId(R.drawable.cast_placeholder_black);
            }
        }

        Picasso.with(this)
                .load(intent.getStringExtra("icon"))
                .placeholder(R.drawable.app_placeholder)
                .fit()
                .centerCrop()
                .into(iconView);
    }

    /**
     * Pages are created by position. Each fragment reads appId when getItem runs, after onCreate
     * has set it.
     */
    public FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        // Tabs are shown in reverse order when UIUtils.isRtl() is true
        private int mapPosition(int position) {
            // Swaps positions 0 and 2 in right-to-left mode; any other position is returned
            // unchanged.
            if(UIUtils.isRtl()) {
                switch (position) {
                    case 0:
                        position = 2;
                        break;
                    case 1:
                        position = 1;
                        break;
                    case 2:
                        position = 0;
                        break;
                }
            }
            return position;
        }

        @Override
        public Fragment getItem(int position) {
            BaseHeaderListFragment page = null;
            // A position outside 0..2 yields a null page.
            switch(mapPosition(position)) {
                case 0:
                    page = AppVideosFragment.newInstance(appId);
                    break;
                case 1:
                    page = PeopleFragment.newInstance(appId);
                    break;
                case 2:
                    page = AppRecommendedFragment.newInstance(appId);
                    break;
            }
            return page;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[mapPosition(position)];
        }
    };

    private int contentOffset;

    @Override
    public int getHeaderHeight() {
        return this.headerHeight;
    }

    /**
     * Estimates how far the list has scrolled: rows above times the first row's height, minus that
     * row's top, plus the header view's height once row 0 is off screen. For example, index 3, top
     * -20, row 100 and header 300 give 300+20+300 = 620. An empty list gives 0. Rows are assumed
     * to share one height.
     */
    public int computeScrollY(AbsListView listView, View view) {
        int newScrollOffset = 0;
        View first = listView.getChildAt(0);
        if(first != null) {
            int scrollIndex = listView.getFirstVisiblePosition();
            int scrollTop = first.getTop();
            int headerHeight = (scrollIndex < 1) ? 0 : view.getHeight();
            int itemHeight = first.getHeight();
            newScrollOffset = headerHeight - scrollTop + itemHeight * scrollIndex;
        }
        return newScrollOffset;
    }

    /**
     * page is the index of the page that scrolled. Only the current page moves the header and records
     * its offset.
     */
    @Override
    public void onScroll(int page, AbsListView absListView, View view) {
        int scrollY = computeScrollY(absListView, view);
        // The header follows the scroll upward but stops at contentOffset. With -144, scrollY 100
        // gives -100 and scrollY 500 gives -144.
        int offset = Math.max(-scrollY, contentOffset);
        // The scroll distance over which the toolbar fades in: the banner height minus the toolbar
        // height.
        final int headerScrollHeight = getResources().getDimensionPixelSize(R.dimen.app_header_banner_height) - toolbar.getHeight();

        float percent = 0;
        // Scrolls from pages not shown are ignored, so an offscreen list never moves the header or
        // the colors.
        if (currentPage == page) {
            scrollOffsets.put(currentPage, offset);
            headerView.setTranslationY(offset);
            // scrollY is clamped to 0..headerScrollHeight and becomes a fraction. For example,
            // 200-56 = 144 and scrollY 72 give percent 0.5; scrolling further stays at 1.
            if(scrollY > 0 && headerHeight > 0) {
                scrollY = Math.max(scrollY, 0);
                scrollY = Math.min(scrollY, headerScrollHeight);
                percent = (float)scrollY / (float)headerScrollHeight;
            }
            setToolbarAlpha(percent);
            updateStatusBarColor(percent);
        }
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
    }

    /**
     * Logs a tracked event, then launches the installed package or opens its store page; nothing
     * happens before the App has loaded.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_action:
                if(app != null) {
                    ShouApplication.logTrackedEventFromContext(this, "Content consumption", "Game opened", app.package_name);
                    if(isInstalled) {
                        ContextUtils.launchApp(this, app.package_name);
                    } else {
                        ContextUtils.openAppStore(this, app.package_name, app.store_url);
                    }
                }
                break;
        }
    }
}
