/*
 * Plays one cast under a header showing the caster, with the player at a 16:9 height and, below
 * it, either an info panel or, for live casts, a message list. onCreate sizes the layout, adds the
 * player and info fragments, then posts ACTION_CAST or ACTION_USER to LoadHandler. loadCast or
 * loadUser then fill user, cast and action, bind the header, and hand the cast to the player and
 * info fragments, reposting every 2 s while a live cast has no stream URL yet. onGlobalLayout
 * resizes the message area as the keyboard or emoji panel opens, and toggleInfoPanel swaps the two
 * panels with slide animations.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.Device;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseEventActivity;
import com.zenmelix.shou.event.LiveChangedEvent;
import com.zenmelix.shou.msg.MsgListFragment;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.vec.util.DeviceUtils;
import io.vec.util.WeakHandler;
import io.vec.util.widget.FollowButton;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import tv.two33.android.R;

public class VideoPlayerActivity extends BaseEventActivity
        implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * What codes for LoadHandler. ACTION_CAST loads by token; ACTION_USER loads by userId.
     */
    private final static int ACTION_CAST = 0;
    private final static int ACTION_USER = 1;

    /**
     * Cast token from the intent; when empty, loading goes by userId instead.
     */
    private String token;
    private String userId;
    /**
     * True while the message list is the visible panel and the info panel is hidden (showMsgList
     * sets it), false while the info panel shows (showInfoFragment sets it); toggleInfoPanel reads
     * and flips it.
     */
    private boolean infoShown = true;
    private MsgListFragment msgListFragment;
    private CastAPI castApi;
    /**
     * Latest load request; each retry replaces it, and onDestroy unsubscribes whichever is held.
     */
    private Subscription subscription;
    /**
     * Last count from setViewerCount, starting at 1, passed to the info fragment once a cast
     * loads.
     */
    int viewerCount = 1;
    /**
     * Gaps measured by onGlobalLayout: the last gap under 220 px, and the part of a larger gap
     * beyond it, which is handed to the message list.
     */
    private int keyboardHeight = 0;
    private int emojiHeight = 0;

    View rootView;

    View headerView;

    View progressContainer;

    FrameLayout playerLayout;

    FrameLayout infoLayout;

    FrameLayout msgLayout;

    RelativeLayout msgContainer;

    ImageButton videoInfoButton;

    ImageView avatarView;

    TextView platformView;

    TextView modelView;

    /**
     * Attached from outside through setViewersView and cleared by clearViewersView, so it can be
     * null and setViewerCount checks it.
     */
    TextView viewersView;

    /**
     * Kept so MsgListFragment receives it whether the fragment already exists or is created later
     * in showMsgList.
     */
    FrameLayout msgHolder;

    VideoInfoFragment videoInfoFragment;

    VideoPlayerFragment videoPlayerFragment;

    UserAPI userApi;

    LoadHandler loadHandler;
    Cast cast;
    User user;
    /**
     * Live or recorded action string set by loadCast or loadUser, passed to the fragments and
     * checked by onLiveChanged.
     */
    String action;

    Animation slideInAnimation;
    Animation slideOutAnimation;

    /**
     * Portrait player height, fixed once in onCreate from the display size and reused by
     * setPlayerFullScreen(false).
     */
    private int playerHeight;

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The covered panel is hidden only after the slide finishes: info sliding in hides the
            // message layout, info sliding out hides the info layout itself.
            if (animation == slideInAnimation) {
                msgLayout.setVisibility(View.GONE);
            } else if (animation == slideOutAnimation) {
                infoLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Lets loads be posted with a delay for polling; the handler reaches the activity only through
     * getReference and drops the message when that yields null.
     */
    static class LoadHandler extends WeakHandler<VideoPlayerActivity> {

        public LoadHandler(VideoPlayerActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerActivity activity = getReference();
            if (activity == null) return;

            switch (msg.what) {
                case ACTION_CAST:
                    activity.loadCast();
                    break;
                case ACTION_USER:
                    activity.loadUser();
                    break;
            }
        }
    }

    /**
     * Fetches the cast by token, bound to this activity through AppObservable.bindActivity; errors
     * go to userApi.handlerError. User comes from the cast, so the header reflects the loaded
     * caster, not only the intent extra.
     */
    final void loadCast() {
        subscription = AppObservable.bindActivity(this, castApi.show(token))
                .subscribe(new Action1<Cast>() {
                    @Override
                    public void call(Cast cast) {
                        VideoPlayerActivity.this.cast = cast;
                        user = cast.user;
                        // Action is chosen before showMsgList, because a newly created
                        // MsgListFragment is given the current action.
                        boolean isLive = cast.stage == Cast.STAGE_LIVE;
                        action = isLive
                                ? "com.ox7.shou.action.video.live"
                                : "com.zenmelix.shou.action.video.vod";

                        if (isLive) {
                            showMsgList();
                        }

                        bindUser(isLive);

                        // A live cast without a stream URL yet is polled again
                        if (TextUtils.isEmpty(cast.video_url) && cast.stage == Cast.STAGE_LIVE){
                            // ACTION_CAST makes LoadHandler run loadCast again 2000 ms later,
                            // refetching and rebinding; showMsgList creates its fragment only on
                            // the first pass.
                            loadHandler.sendEmptyMessageDelayed(ACTION_CAST, 2000);
                        } else {
                            videoPlayerFragment.loadCast(action, cast, cast.user);
                            // videoInfoFragment is created in onCreate with only the intent's
                            // user; here it receives the loaded action, user, counts and cast.
                            if (videoInfoFragment != null) {
                                videoInfoFragment.setActionAndUser(action, cast.user, viewerCount, cast.num_views);
                                videoInfoFragment.setCast(cast);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        userApi.handlerError(throwable, VideoPlayerActivity.this);
                    }
                });
    }

    /**
     * Loads by userId and reads the cast from user.cast, so the response must carry one. Action is
     * set to live before the request whatever the stage, and unlike loadCast a non-live cast
     * without a URL shows the offline state instead of retrying.
     */
    final void loadUser() {
        action = "com.ox7.shou.action.video.live";
        subscription = AppObservable.bindActivity(this, userApi.show(userId))
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        VideoPlayerActivity.this.user = user;
                        VideoPlayerActivity.this.cast = user.cast;
                        boolean isLive = user.cast.stage == Cast.STAGE_LIVE;
                        bindUser(isLive);

                        if (isLive) {
                            showMsgList();
                        }

                        if (TextUtils.isEmpty(user.cast.video_url)) {
                            if (user.cast.stage == Cast.STAGE_LIVE) {
                                loadHandler.sendEmptyMessageDelayed(ACTION_USER, 2000);
                            } else {
                                videoPlayerFragment.showOffline();
                            }
                        } else {
                            videoPlayerFragment.loadCast(action, user.cast, user);
                            if (videoInfoFragment != null) {
                                videoInfoFragment.setActionAndUser(action, user, viewerCount, user.cast.num_views);
                                videoInfoFragment.setCast(user.cast);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        userApi.handlerError(throwable, VideoPlayerActivity.this);
                    }
                });
    }

    /**
     * Token selects the cast; when a user is given, its id and parcel travel too, so the header
     * and info panel have a user before loading and onLiveChanged can match by userId.
     */
    public static final void start(Context context, User user, String token) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("token", token);
        if (user != null) {
            intent.putExtra("userId", user.id);
            intent.putExtra("user", (Parcelable) user);
        }
        context.startActivity(intent);
    }

    /**
     * Only a userId is passed, so onCreate loads through ACTION_USER; FLAG_ACTIVITY_NEW_TASK lets
     * a context that is not an activity start it.
     */
    public static final void startByUserId(Context context, String userId) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("userId", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fullscreen is applied only when created in landscape; onConfigurationChanged changes no
        // window flags.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        slideInAnimation.setAnimationListener(animationListener);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        slideOutAnimation.setAnimationListener(animationListener);

        // Example: a 1080x1920 display takes the shorter side 1080, giving 1080*9/16 = 607 after
        // integer division; in landscape, 1920x1080 gives the same 607, so the portrait height
        // survives rotation.
        int width = DeviceUtils.getDisplaySize(this).x;
        int height = DeviceUtils.getDisplaySize(this).y;

        // 16:9 player sized from the shorter screen side
        if (width < height) {
            playerHeight = width * 9 / 16;
        } else {
            playerHeight = height * 9 / 16;
        }

        setContentView(R.layout.activity_video_player);
        // Injection must come before setupLayout, initPlayer and the later view access, which
        // would otherwise meet null fields.
        ButterKnife.inject(this);

        setupLayout();

        userId = getIntent().getStringExtra("userId");
        token = getIntent().getStringExtra("token");
        user = getIntent().getParcelableExtra("user");

        loadHandler = new LoadHandler(this);
        userApi = new UserAPI(this);
        castApi = new CastAPI(this);

        // The player and info fragments are added before any load result exists, so
        // showInfoFragment gets only the intent's user, with cast and action still null.
        initPlayer();

        showInfoFragment(true);

        // An empty token, including a missing extra, means loading by userId.
        if (TextUtils.isEmpty(token)) {
            loadHandler.sendEmptyMessage(ACTION_USER);
        } else {
            loadHandler.sendEmptyMessage(ACTION_CAST);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            progressContainer.setVisibility(View.GONE);
        }
        // The listener is removed again in onBackPressed.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Sets the player to playerHeight and gives progressContainer a top margin of the same height,
     * so it fills the space below the player.
     */
    private void setupLayout() {
        ViewGroup.LayoutParams layoutParams = playerLayout.getLayoutParams();
        layoutParams.height = playerHeight;
        playerLayout.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = playerHeight;
        progressContainer.setLayoutParams(params);
    }

    /**
     * The null check keeps one player fragment per activity instance.
     */
    private void initPlayer() {
        if (videoPlayerFragment == null) {
            videoPlayerFragment = VideoPlayerFragment.newInstance(null);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.player, videoPlayerFragment).commit();
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            msgContainer.setVisibility(View.GONE);
            setPlayerFullScreen(true);
        }
    }

    /**
     * Makes the message panel the visible one and creates MsgListFragment once, with the current
     * user and action. commitAllowingStateLoss lets this run from a load callback even after state
     * has been saved.
     */
    final void showMsgList() {
        msgLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
        if (msgListFragment == null) {
            msgListFragment = MsgListFragment.newInstance(user, action);
            if (msgHolder != null) {
                msgListFragment.setMsgContainer(msgHolder);
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.msg, msgListFragment)
                    .commitAllowingStateLoss();
        }

        infoShown = true;
    }

    /**
     * Adds a new VideoInfoFragment on every call; refresh also makes the info panel the visible
     * one.
     */
    private void showInfoFragment(boolean refresh) {
        videoInfoFragment = VideoInfoFragment.newInstance(user, cast, action);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.info, videoInfoFragment)
                .commit();

        if (refresh) {
            msgLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
        }

        infoShown = false;
    }

    /**
     * When user is set, cast must be too, since bindDevice reads cast.device; both load paths
     * assign cast before calling this. The info button, and so toggleInfoPanel, is offered only
     * for live casts.
     */
    final void bindUser(boolean isLive) {
        if (user != null) {
            Picasso.with(this)
                    .load(user.avatar.small_url)
                    .placeholder(R.drawable.user_avatar)
                    .fit()
                    .into(avatarView);

            FollowButton btnProfileFollow = (FollowButton)findViewById(R.id.profile_follow_btn);

            btnProfileFollow.bindImageButton(user, new UserAPI(this), this);

            ((TextView) findViewById(R.id.profile_username)).setText(user.username);

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.start(VideoPlayerActivity.this, user.id, user.username);
                }
            });

            if (isLive) {
                videoInfoButton.setVisibility(View.VISIBLE);
                videoInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleInfoPanel();
                    }
                });
            } else {
                videoInfoButton.setVisibility(View.GONE);
            }

            bindDevice(cast.device);
        }
    }

    /**
     * A platform equal to android, ignoring case, gets Android icons; any other value, null
     * included, gets iOS icons. Example: platform iOS with model iPad Air takes the iPad icon, and
     * any model without iPad takes the iPhone icon.
     */
    private void bindDevice(Device device) {
        if (device != null) {
            if ("android".equalsIgnoreCase(device.platform)) {
                platformView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_platform_android, 0, 0, 0);
                modelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_model_android, 0, 0, 0);
            } else {
                platformView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_platform_ios, 0, 0, 0);
                if (!TextUtils.isEmpty(device.model) && device.model.indexOf("iPad") != -1) {
                    modelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_model_ipad, 0, 0, 0);
                } else {
                    modelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_model_iphone, 0, 0, 0);
                }
            }
            platformView.setText(device.platform_release);
            modelView.setText(device.model);
        }
    }

    /**
     * Keeps the header and progressContainer opposite: a VISIBLE header hides progress, and GONE
     * or INVISIBLE shows it.
     */
    public void setHeaderVisibility(int visibility) {
        progressContainer.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        headerView.setVisibility(visibility);
    }

    /**
     * The long is cast to int, so counts above Integer.MAX_VALUE wrap. The text updates only while
     * a viewers view is attached and the activity is not finishing; the stored value is used
     * either way.
     */
    public void setViewerCount(final long count) {
        viewerCount = (int)count;
        if (viewersView != null && !isFinishing()) {
            viewersView.setText(getString(R.string.activity_account_text_user_viewers, String.valueOf(viewerCount)));
        }
    }

    public void setMsgContainer(FrameLayout msgContainer) {
        this.msgHolder = msgContainer;

        if (msgListFragment != null) {
            msgListFragment.setMsgContainer(msgContainer);
        }
    }

    public void setViewersView(TextView textView) {
        viewersView = textView;
    }

    public void clearViewersView() {
        viewersView = null;
    }

    /**
     * With infoShown true, the keyboard is closed and the info panel slides in over the messages,
     * and the message layout is hidden when the animation ends. Otherwise the message layout is
     * shown first and the info panel slides out, being hidden at the end.
     */
    public void toggleInfoPanel() {
        if (infoShown) {
            videoInfoButton.setImageResource(R.drawable.ic_setbar_collapse);

            if (msgListFragment != null && msgListFragment.isAdded()) {
                msgListFragment.showKeyboard(false);
            }

            infoLayout.setVisibility(View.VISIBLE);
            infoLayout.startAnimation(slideInAnimation);
        } else {
            videoInfoButton.setImageResource(R.drawable.ic_setbar_expand);
            msgLayout.setVisibility(View.VISIBLE);
            infoLayout.startAnimation(slideOutAnimation);
        }

        infoShown = !infoShown;
    }

    @Override
    public void onBackPressed() {
        // If the message list consumes back, the activity stays open; otherwise the layout
        // listener is removed before finishing.
        if (msgListFragment != null && msgListFragment.onBackPressed()) {
            return;
        }
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (android.R.id.home == item.getItemId()) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isFinishing()) return;

        // Landscape hides the messages and progress and lets the player fill the screen. Portrait
        // restores playerHeight and shows progressContainer only when the header is gone, matching
        // setHeaderVisibility.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            msgContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            setPlayerFullScreen(true);
        } else {
            msgContainer.setVisibility(View.VISIBLE);
            if (headerView.getVisibility() == View.GONE) {
                progressContainer.setVisibility(View.VISIBLE);
            } else {
                progressContainer.setVisibility(View.GONE);
            }
            setPlayerFullScreen(false);
        }

        rootView.invalidate();
    }

    /**
     * Width always matches the parent; only the height switches between MATCH_PARENT and
     * playerHeight.
     */
    private void setPlayerFullScreen(boolean isFullScreen) {
        ViewGroup.LayoutParams layoutParams = playerLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (isFullScreen) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.height = playerHeight;
        }
        playerLayout.setLayoutParams(layoutParams);
    }

    /**
     * height is how much shorter the content is than the whole window. Example: window 1920 and
     * content 1850 give 70, stored as keyboardHeight; with the keyboard up and content 1100, the
     * gap is 820, so emojiHeight is 820 - 70 = 750. A gap of exactly 220 counts as closed.
     */
    @Override
    public void onGlobalLayout() {
        int rootHeight = rootView.getHeight();
        int height = rootView.getRootView().getHeight() - rootHeight;

        // A height difference above 220 px means the soft keyboard is open
        if (height < 220) {
            keyboardHeight = height;
        } else {
            emojiHeight = height - keyboardHeight;
        }

        int playerLayoutHeight = playerLayout.getHeight();
        float dx = playerLayout.getX();
        float dy = playerLayout.getY();

        boolean isEmojiShown = false;

        if (msgListFragment != null) {
            msgListFragment.setEmojiHeight(emojiHeight);
            isEmojiShown = msgListFragment.isEmojiShown();
        }
        // With the keyboard or emoji panel up, the message container takes the full content height
        // from the player's top, covering the player; otherwise it fills the space below it.
        // Example: rootHeight 1850 and a 607 player at y 0 give height 1243, moved down 607.
        if (height > 220 || isEmojiShown) {
            ViewGroup.LayoutParams layoutParams = msgContainer.getLayoutParams();
            layoutParams.height = rootHeight;
            msgContainer.setLayoutParams(layoutParams);
            msgContainer.setTranslationX(dx);
            msgContainer.setTranslationY(dy);
        } else {
            ViewGroup.LayoutParams layoutParams = msgContainer.getLayoutParams();
            layoutParams.height = rootHeight - playerLayoutHeight;
            msgContainer.setLayoutParams(layoutParams);
            msgContainer.setTranslationX(dx);
            msgContainer.setTranslationY(playerLayoutHeight + dy);
        }
    }

    /**
     * Only the latest load subscription is held, so that is the one cancelled here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Acts only in live mode for the channel matching userId, and only when it goes offline; a
     * return to live does nothing here.
     */
    @Subscribe
    public void onLiveChanged(LiveChangedEvent event) {
        if (TextUtils.equals(action, "com.ox7.shou.action.video.live")
                && TextUtils.equals(userId, event.channelId)) {
            if (!event.live) {
                videoPlayerFragment.showOffline();
            }
        }
    }
}
