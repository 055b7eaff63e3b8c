/*
 * Shows one user's profile: a header with avatar, names, view count, biography and follow or edit
 * buttons above a three-tab pager of videos, following and followers. onCreate binds the views,
 * shows a cached user if one is found, then loadProfile fetches the user. Once the header has been
 * laid out, it attaches the adapter, whose fragments and tab titles read the loaded user. The list
 * fragments report scrolls and touches through the listener interface. onScroll slides the header
 * up with the list, and scrollPositions restores each page's header offset when the tab changes.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseEventActivity;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.zenmelix.shou.event.ProfileChangedEvent;
import com.zenmelix.shou.route.SearchActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;
import io.vec.util.UIUtils;
import io.vec.util.widget.FollowButton;
import io.vec.util.widget.PagerSlidingTabStrip;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import tv.two33.android.R;

public class ProfileActivity extends BaseEventActivity implements BaseHeaderListFragment.OnFragmentInteractionListener {

    PagerSlidingTabStrip tabStrip;
    ViewPager pager;
    View header;
    View loadingView;
    View errorContainer;
    TextView retryView;


    ImageView avatarView;
    TextView displayNameText;
    TextView userNameText;
    TextView viewsText;
    TextView biographyText;


    FollowButton followButton;
    TextView editProfileButton;


    /**
     * The array length sets the tab count, and entries 0 to 2 become the second line of each tab
     * title.
     */
    String[] tabTitles;
    /**
     * Stores the header translation for each page. SparseIntArray.get returns 0 for a page that
     * never scrolled, so selecting that page brings the header fully back down.
     */
    SparseIntArray scrollPositions;
    int headerHeight;
    int tabHeight;
    /**
     * Equals -headerHeight + tabHeight. For example, a 300px header with 48px tabs gives -252, so
     * scrolling can lift the header until only its last 48px stay on screen.
     */
    int headerScrollMin;
    /**
     * Only scroll reports from this page move the header or update its stored offset.
     */
    int currentPage = 0;
    int whiteColor;
    private int transparentColor;
    User user;

    /**
     * True while the header has the transparent background set during a drag. The next scroll
     * report or page change resets it to false and restores white.
     */
    volatile boolean headerBackgroundSet;

    /**
     * The userId extra, or the username when the id is empty. It is kept so that retry requests
     * the same user.
     */
    private String userIdentifier;
    /**
     * The latest profile request. onDestroy unsubscribes it.
     */
    private Subscription subscription;

    private UserAPI userApi;


    /**
     * Both extras may be null. onCreate reads them back under these same keys.
     */
    public static void start(Context context, String userId, String username) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("username", username);

        context.startActivity(intent);
    }


    /**
     * Runs for both the cached user and the fetched user, so it sets every view on each call
     * rather than relying on earlier state.
     */
    private void bindUser(User user) {
        String displayName;
        // A null or empty display_name falls back to the username for the title and the name text.
        if (android.text.TextUtils.isEmpty(user.display_name)) {
            displayName = user.username;
        } else {
            displayName = user.display_name;
        }

        getSupportActionBar().setTitle(displayName);
        displayNameText.setText(displayName);
        userNameText.setText(user.username);
        viewsText.setText(getString(R.string.activity_account_text_user_views, StringUtils.formatCount(user.num_views)));

        if (user.avatar != null) {
            Picasso.with(this).load(user.avatar.small_url)
                    .placeholder(R.drawable.profile_anonymous_user)
                    .fit().centerCrop().into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.profile_anonymous_user);
        }


        // A blank biography hides the view. Otherwise the text is parsed as HTML.
        if (StringUtils.isBlank(user.biography)) {
            biographyText.setVisibility(View.GONE);
        } else {
            biographyText.setVisibility(View.VISIBLE);
            biographyText.setText(Html.fromHtml(user.biography));
        }

        followButton.bindTextButton(user, userApi, this);

        // The edit button appears only when the user is the signed-in account, and it opens
        // account editing.
        if (userApi.isMe(user.id)) {
            editProfileButton.setVisibility(View.VISIBLE);
            editProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AccountActivity.startAccountEdit(ProfileActivity.this);
                }
            });
        } else {
            editProfileButton.setVisibility(View.GONE);
        }

    }

    /**
     * onCreate passes the username extra here. A cache miss changes nothing, and nothing here
     * attaches the pager, so the tabs stay empty until loadProfile succeeds.
     */
    private void loadUser(String userId) {
        User cachedUser = userApi.loadUserFromProvider(userId);

        if (cachedUser != null) {
            this.user = cachedUser;
            bindUser(user);
        }

    }

    /**
     * Also runs from the retry button. It hides the error view and shows progress for as long as
     * the request is pending.
     */
    final void loadProfile() {
        errorContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        subscription = AppObservable.bindActivity(this, userApi.show(userIdentifier))
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        // This must be set before the adapter is attached below, because getItem
                        // and getPageTitle dereference user.
                        ProfileActivity.this.user = user;
                        bindUser(user);

                        errorContainer.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        header.setVisibility(View.VISIBLE);

                        // wait until the header is laid out so that its height can be used for the offset calculation
                        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removing the listener makes it run once per load. Otherwise
                                // every later layout pass would re-attach the adapter and jump
                                // back to the first tab.
                                header.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                // The measured height replaces the dimension value from
                                // setupViews, and the scroll limit is recomputed from it.
                                headerHeight = header.getHeight();
                                headerScrollMin = -headerHeight + tabHeight;

                                FragmentManager fm = getSupportFragmentManager();
                                // The layout callback can arrive after the fragment manager is
                                // destroyed. In that case no fragments are attached.
                                if (fm != null && !fm.isDestroyed()) {
                                    pager.setAdapter(pagerAdapter);
                                    tabStrip.setOnPageChangeListener(pageChangeListener);
                                    tabStrip.setViewPager(pager);

                                    // In right-to-left layouts, mapPosition(2) is 0, so opening
                                    // position 2 shows the videos tab. That tab is the rightmost,
                                    // because the strip is forced left to right.
                                    pager.setCurrentItem(UIUtils.isRtl() ? 2 : 0);
                                }
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the progress view is hidden and the error container with the
                        // retry button is shown. The header is left as it was.
                        UserAPI.handlerError(throwable, ProfileActivity.this);
                        loadingView.setVisibility(View.GONE);
                        errorContainer.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void setupViews() {
        // These values hold only until the header is measured after loading.
        headerHeight = getResources().getDimensionPixelSize(R.dimen.profile_header_height);
        tabHeight = getResources().getDimensionPixelSize(R.dimen.profile_tab_height);
        headerScrollMin = -headerHeight + tabHeight;
        // A limit of 3 covers both neighbours of any of the three pages, so every list fragment
        // stays alive along with its scroll position.
        pager.setOffscreenPageLimit(3);
        tabStrip.setTextColorResource(R.drawable.pager_sliding_selector);
        retryView.setOnClickListener(retryClickListener);

        // The strip is forced to left-to-right order, and the adapter reverses the tab order
        // itself for right-to-left locales.
        ViewCompat.setLayoutDirection(tabStrip, ViewCompat.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Returns the dimension value until the header has been laid out, and the measured height
     * after that.
     */
    @Override
    public int getHeaderHeight() {
        return headerHeight;
    }

    /**
     * Estimates the scroll offset of the list from its first visible child,
     * counting the header placeholder once the first row has scrolled away.
     */
    public int computeScrollY(AbsListView absListView, View emptyViewContainer) {
        View view = absListView.getChildAt(0);
        if (view == null) return 0;

        int firstVisPos = absListView.getFirstVisiblePosition();
        int top = view.getTop();
        int offsetOfEmptyView = 0;

        // The placeholder's height is added only after row 0 has left the screen, because while
        // row 0 is visible its top already includes it.
        if (firstVisPos >= 1) {
            offsetOfEmptyView = emptyViewContainer.getHeight();
        }

        // Assumes every row is as tall as the first visible one. For example, with row height 200,
        // first position 3, top -50 and a placeholder of 300, the result is 50 + 600 + 300 = 950.
        return (-top) + firstVisPos * view.getHeight() + offsetOfEmptyView;
    }

    @Override
    public void onScroll(int page, AbsListView absListView, View emptyViewContainer) {

        int scrollY = computeScrollY(absListView, emptyViewContainer);

        int headerScroll = -scrollY;

        // The clamp stops the header once it reaches headerScrollMin. A scrollY of 120 gives -120,
        // but 950 gives -252 in the example above.
        headerScroll = Math.max(headerScroll, headerScrollMin);


        // Pages other than the selected one can also report scrolls, for example while they lay
        // out offscreen. Those reports are ignored so they cannot move the header.
        if (currentPage == page) {
            scrollPositions.put(currentPage, headerScroll);
            header.setTranslationY(headerScroll);

            if (headerBackgroundSet) {
                headerBackgroundSet = false;
                header.setBackgroundColor(whiteColor);
            }
        }
    }

    /**
     * Only the first ACTION_MOVE of a drag changes the background, because the flag skips repeat
     * calls. All other actions are ignored.
     */
    @Override
    public void onTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (!headerBackgroundSet) {
                    headerBackgroundSet = true;
                    header.setBackgroundColor(transparentColor);
                }

                break;
        }
    }

    /**
     * When a page is selected, the background goes back to white and the header animates to that
     * page's saved offset, or to 0 if the page was never scrolled.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (headerBackgroundSet) {
                headerBackgroundSet = false;
                header.setBackgroundColor(whiteColor);
            }


            currentPage = position;
            header.animate().translationY(scrollPositions.get(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // While the pager is dragging or settling, its parents are asked not to intercept
            // touches.
            pager.requestDisallowInterceptTouchEvent(state != ViewPager.SCROLL_STATE_IDLE);
        }
    };

    /**
     * The adapter is built while the activity is being constructed, but it is attached to the
     * pager only after the profile has loaded.
     */
    public FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

        // In right-to-left locales this swaps positions 0 and 2 and keeps 1. Any other position
        // passes through unchanged.
        private int mapPosition(int oldPos) {
            if (UIUtils.isRtl()) {
                switch (oldPos) {
                    case 0:
                        return 2;
                    case 1:
                        return 1;
                    case 2:
                        return 0;
                }
            }

            return oldPos;
        }

        @Override
        public Fragment getItem(int position) {
            // After mapping, 0 is videos, 1 is following and 2 is followers. Any other value
            // yields null.
            switch (mapPosition(position)) {
                case 0:

                    return VideosFragment.newInstance(user);
                case 1:

                    return FollowingFragment.newInstance(user.id);

                case 2:

                    return FollowersFragment.newInstance(user.id);
            }

            return null;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence pageTitle;
            int newPos = mapPosition(position);

            switch (newPos) {
                case 1:
                    // Each title puts the formatted count on the first line and the tab name on
                    // the second, using the mapped index for both.
                    pageTitle = StringUtils.formatCount(user.num_following) + "\n" + tabTitles[newPos];
                    break;
                case 2:
                    pageTitle = StringUtils.formatCount(user.num_followers) + "\n" + tabTitles[newPos];
                    break;
                case 0:
                default:
                    pageTitle = StringUtils.formatCount(user.num_videos) + "\n" + tabTitles[newPos];
                    break;
            }

            return pageTitle;
        }
    };


    /**
     * Retrying requests the same userIdentifier again.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadProfile();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The colours, the array and scrollPositions are set before the content view because the
        // later steps use them.
        getWindow().setBackgroundDrawableResource(R.color.shou_white);
        userApi = new UserAPI(this);
        scrollPositions = new SparseIntArray();
        tabTitles = getResources().getStringArray(R.array.profile_tabs);
        whiteColor = getResources().getColor(R.color.shou_white);
        transparentColor = getResources().getColor(android.R.color.transparent);

        setContentView(R.layout.activity_profile);
        // Injection must come before setupViews, which uses the injected pager, tab strip and
        // retry view.
        ButterKnife.inject(this);
        setupViews();

        String userId = getIntent().getStringExtra("userId");

        String username = getIntent().getStringExtra("username");
        // Loading the cached user before the request starts lets saved data show while the network
        // call runs.
        loadUser(username);


        userIdentifier = TextUtils.isEmpty(userId) ? getIntent().getStringExtra("username") : userId;

        loadProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String userId = getIntent().getStringExtra("userId");

        // The menu is chosen from the userId extra, not from the loaded user. The signed-in
        // account's own profile gets the profile_me menu.
        if (userApi.isMe(userId)) {
            getMenuInflater().inflate(R.menu.profile_me, menu);
        } else {
            getMenuInflater().inflate(R.menu.profile, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This cancels only the most recent request.
        if (subscription != null) {
            subscription.unsubscribe();
        }

    }

    /**
     * Sign-out logs the account out, Home closes the screen, and Search logs a tracking event and
     * then opens search. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;

        switch (item.getItemId()) {
            case R.id.action_sign_out:
                AccountActivity.logout(this);
                break;
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                ShouApplication.logTrackedEventFromContext(this, "User navigation", "Search viewed", "");
                startActivity(new Intent(this, SearchActivity.class));
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
        }

        return itemSelected;
    }

    @Subscribe
    public void onProfileChanged(ProfileChangedEvent profileChangedEvent) {
        // Events are ignored before a user has loaded, while the activity is finishing, or when
        // they concern another user id.
        if (profileChangedEvent != null && user != null && !isFinishing()
                && userApi != null && TextUtils.equals(user.id, profileChangedEvent.userId)) {

            String displayName = "";

            switch (profileChangedEvent.type) {
                // Types 0, 1 and 2 replace the video, following or followers count and rewrite
                // that tab's title at a fixed strip index.
                case 0:
                    user.num_videos = profileChangedEvent.count;
                    tabStrip.setTabTitle(0, StringUtils.formatCount(user.num_videos) + "\n" + tabTitles[0]);
                    break;
                case 1:
                    user.num_following = profileChangedEvent.count;
                    tabStrip.setTabTitle(1, StringUtils.formatCount(user.num_following) + "\n" + tabTitles[1]);
                    break;
                case 2:
                    user.num_followers = profileChangedEvent.count;
                    tabStrip.setTabTitle(2, StringUtils.formatCount(user.num_followers) + "\n" + tabTitles[2]);
                    break;
                case 3:
                    // Type 3 updates the name (falling back to username), the biography as plain
                    // text, the title and the avatar. The avatar changes only when the event
                    // carries one.
                    displayName = TextUtils.isEmpty(profileChangedEvent.displayName) ? profileChangedEvent.username : profileChangedEvent.displayName;
                    displayNameText.setText(displayName);
                    biographyText.setText(profileChangedEvent.biography);

                    getSupportActionBar().setTitle(displayName);

                    if (profileChangedEvent.avatar != null) {
                        Picasso.with(this).load(profileChangedEvent.avatar.small_url)
                                .placeholder(R.drawable.profile_anonymous_user)
                                .fit().centerCrop()
                                .into(avatarView);
                    }


                    break;
            }


        }
    }
}
