/*
 * Hosts an HLS video player on a TextureView and drives its on-screen controls. loadCast stores
 * the cast, user, URL and action, and preparePlayer builds and prepares an ExoMediaPlayer,
 * attaching a Surface once the texture exists. Player callbacks set the shared state field and
 * call updateForState, which redraws the loading, error, cover and play/pause views. Touches, the
 * seek bar and the play/pause button go through togglePlayPause and showControls/hideControls, and
 * PlayerHandler delivers delayed auto-hide messages and timer progress ticks. onPause releases a
 * playing player unless a share is in progress, onDetach releases it, and onResume resumes or
 * rebuilds it.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.player.ExoMediaPlayer;
import com.zenmelix.shou.player.HlsRendererBuilder;

import io.vec.util.LogUtils;
import io.vec.util.TimeUtils;
import io.vec.util.WeakHandler;

import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

import tv.two33.android.R;

public class VideoPlayerFragment extends BaseFragment implements TextureView.SurfaceTextureListener, View.OnClickListener, ExoMediaPlayer.Listener {


    /**
     * OFFLINE is only set from this fragment, PAUSED also from onStateChanged when the player is
     * ready but not set to play. The other states come from onStateChanged or onError.
     */
    public enum State { IDLE, PREPARING, BUFFERING, PLAYING, PAUSED, END, ERROR, OFFLINE }

    private static final String TAG = "VideoPlayerFragment";
    private static final String EXTRA_URI = "uri";
    /**
     * Compared with the action passed to loadCast. Only this exact value makes isLiveStream true,
     * which hides seeking and skips restoring the saved position.
     */
    private static final String ACTION_VIDEO_LIVE = "com.ox7.shou.action.video.live";
    /**
     * Message codes for PlayerHandler: a progress tick refreshes the seek bar, and a hide message
     * slides the controls out.
     */
    private static final int MESSAGE_SHOW_PROGRESS = 1000;
    private static final int MESSAGE_HIDE_CONTROLS = 1001;
    /**
     * Delay in milliseconds before controls shown by a touch, a seek, a rotate or a resume slide
     * out again.
     */
    private static final long TIMEOUT_HIDE_CONTROLS = 3000L;
    /**
     * Request code for the share chooser; onActivityResult clears shareInProgress when a result
     * with this code comes back.
     */
    private static final int REQUEST_CODE_SHARE_CAST = 100;

    TextureView textureView;
    ImageView cover;
    View wholePanel;
    View controllers;
    FrameLayout msgContainer;
    View infoPanel;
    View loadingView;
    SeekBar seekBar;
    TextView titleView;
    TextView startText;
    TextView endText;
    ImageView playPauseView;
    TextView errorText;
    ImageView liveView;
    ImageButton rotateView;
    ImageButton shareView;
    ImageButton fullscreenButton;

    /**
     * Set when the share intent is launched and cleared on its result. While it is set, onPause
     * pauses a playing video instead of releasing the player, so onResume can continue it.
     */
    boolean shareInProgress = false;
    /**
     * Last size reported by onVideoSizeChanged. Both stay zero until the first report, and the
     * layout listener in onConfigurationChanged skips the refit while either is zero.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    PlayerHandler playerHandler;
    private String videoUrl;
    private String action;
    private User user;
    private Cast cast;
    ExoMediaPlayer player;
    /**
     * Set when a new player is built and when onError runs; preparePlayer calls prepare only while
     * it is set, then clears it.
     */
    private boolean needsPrepare;
    /**
     * Written by player callbacks, togglePlayPause and showOffline, and read by updateForState,
     * updatePlayPauseIcon and the touch handler to decide what to show.
     */
    State state = State.IDLE;
    private long duration;
    /**
     * Taken by releasePlayer and used to seek a newly built player to the same point, for non-live
     * streams only.
     */
    private long savedPosition;
    /**
     * Tracks the last requested slide, not a finished animation; the touch handler toggles on it.
     */
    boolean controlsVisible;
    private Timer progressTimer;
    /**
     * Extra rotation of the video in degrees, cycled through 0, 90, 180 and 270 by rotateScreen.
     */
    private int rotation = 0;
    /**
     * Configuration orientation constant, read in onCreateView and refreshed in
     * onConfigurationChanged; landscape counts as fullscreen.
     */
    private int orientation = 0;
    Animation slideInTopAnim;
    Animation slideOutTopAnim;
    Animation slideInBottomAnim;
    Animation slideOutBottomAnim;

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }

        // Visibility changes only when a slide finishes. The view to change is picked by comparing
        // the animation instance with the four animations loaded in initViews.
        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == slideInBottomAnim) {
                controllers.setVisibility(View.VISIBLE);

                // The play/pause button stays hidden while buffering, when the loading view shows,
                // and while offline, when the player has been released.
                if (state == State.BUFFERING || state == State.OFFLINE) {
                    playPauseView.setVisibility(View.GONE);
                } else {
                    playPauseView.setVisibility(View.VISIBLE);
                }
            } else if (animation == slideOutBottomAnim) {
                controllers.setVisibility(View.GONE);
                playPauseView.setVisibility(View.GONE);
            } else if (animation == slideInTopAnim) {
                infoPanel.setVisibility(View.VISIBLE);
            } else if (animation == slideOutTopAnim) {
                infoPanel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    public VideoPlayerFragment() {
    }

    public static VideoPlayerFragment newInstance(Uri uri) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        // A null uri is stored as an empty string, which onActivityCreated treats as having no
        // URL, so it shows the idle state.
        args.putString(EXTRA_URI, uri == null ? "" : uri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fits the video inside the TextureView at its height-to-width ratio, centers it, and then
     * rotates the view itself. Example: a 1080x1920 view with a 1280x720 video gives a ratio of
     * 0.5625, and 1080*0.5625 truncates to 607. That is under 1920, so the frame is 1080x607,
     * shifted 656.5 pixels down, and the matrix scales the height by 607/1920.
     */
    private void applyVideoTransform(int width, int height) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        double aspectRatio = (double) height / width;

        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }
        float xoff = (viewWidth - newWidth) / 2.0f;
        float yoff = (viewHeight - newHeight) / 2.0f;

        // setScale resets the matrix to a pure scale, so the fetched transform does not carry
        // over; postTranslate then centers the scaled frame.
        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);

        // Apply rotation transforms.
        if (rotation == 90 || rotation == 270) {
            // For a quarter turn the whole view is scaled by the fitted height over width, about
            // 0.56 for the 1080x607 example; other angles reset the scale to 1.
            float scale = (float) newHeight / newWidth;
            textureView.setScaleX(scale);
            textureView.setScaleY(scale);
        } else {
            textureView.setScaleX(1.0f);
            textureView.setScaleY(1.0f);
        }
        textureView.setRotation(rotation);
    }

    /**
     * Sets the progress, then the max, then both time labels. Values are cast to int, so the bar
     * works in the same units as the player's position.
     */
    private void updateSeekBar(long position, long duration) {
        seekBar.setProgress((int) position);
        seekBar.setMax((int) duration);
        startText.setText(TimeUtils.formatTime(position));
        endText.setText(TimeUtils.formatTime(duration));
    }

    /**
     * Runs when PlayerHandler delivers a message; a progress tick is ignored once the player has
     * been released.
     */
    private void handlePlayerMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_SHOW_PROGRESS:
                if (player != null) {
                    updateSeekBar(player.getCurrentPosition(), duration);
                }
                break;
            case MESSAGE_HIDE_CONTROLS:
                hideControls();
                break;
        }
    }

    /**
     * Redraws the overlay views for a state. It is called after state changes in player callbacks,
     * showOffline, loadCast and onActivityCreated. END and ERROR cancel any pending auto-hide
     * first, so the replay button stays on screen.
     */
    private void updateForState(State state) {
        switch (state) {
            case IDLE:
                hideControls();
                cover.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                playPauseView.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                break;

            case PREPARING:
                hideControls();
                loadingView.setVisibility(View.VISIBLE);
                playPauseView.setImageResource(R.drawable.player_pause);
                playPauseView.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                break;

            case BUFFERING:
                // Reads the duration while it is still unknown; updateDuration does nothing once
                // it is positive.
                updateDuration();
                loadingView.setVisibility(View.VISIBLE);
                playPauseView.setImageResource(R.drawable.player_pause);
                playPauseView.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                break;

            case PLAYING:
                loadingView.setVisibility(View.GONE);
                // Restarting the timer cancels any earlier one, so repeated PLAYING callbacks keep
                // a single one-second tick.
                startProgressTimer();
                break;

            case PAUSED:
                loadingView.setVisibility(View.GONE);
                playPauseView.setImageResource(R.drawable.player_play);
                break;

            case END:
                playerHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
                showControls();
                loadingView.setVisibility(View.GONE);
                playPauseView.setImageResource(R.drawable.player_replay);
                playPauseView.setVisibility(View.VISIBLE);
                break;

            case ERROR:
                playerHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
                showControls();
                loadingView.setVisibility(View.GONE);
                playPauseView.setImageResource(R.drawable.player_replay);
                playPauseView.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.VISIBLE);
                break;

            case OFFLINE:
                cover.setVisibility(View.VISIBLE);
                showControls();
                loadingView.setVisibility(View.GONE);
                playPauseView.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                // Offline stops playback by releasing the player, which also saves its position
                // and stops the progress timer.
                releasePlayer();
                break;
        }
    }

    /**
     * Requests the orientation opposite to the current fullscreen flag: portrait when in
     * fullscreen (landscape), landscape otherwise.
     */
    private void setFullscreenOrientation(boolean isFullscreen) {
        if (isFullscreen) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Only PLAYING and PAUSED change the icon; other states keep whatever updateForState set.
     */
    private void updatePlayPauseIcon(State state) {
        switch (state) {
            case PLAYING:
                playPauseView.setImageResource(R.drawable.player_pause);
                // The button is revealed only while the controls bar is shown.
                if (controllers.isShown()) {
                    playPauseView.setVisibility(View.VISIBLE);
                }
                break;
            case PAUSED:
                playPauseView.setImageResource(R.drawable.player_play);
                break;
        }
    }

    /**
     * Builds the player once per release, prepares it when needed, and attaches the current
     * SurfaceTexture if one exists; if not, onSurfaceTextureAvailable attaches it later. Calling
     * it again with an existing player re-prepares only after an error, and it wraps the texture
     * in a new Surface each time.
     */
    private void preparePlayer() {
        if (player == null) {
            player = new ExoMediaPlayer(new HlsRendererBuilder(HlsRendererBuilder.getUserAgent(), videoUrl, ""));
            player.addListener(this);
            if (!isLiveStream()) {
                // The seek is issued before prepare, so a rebuilt non-live player starts where the
                // released one stopped; live streams skip it.
                player.seekTo(savedPosition);
            }
            needsPrepare = true;
        }
        if (needsPrepare) {
            player.prepare();
            needsPrepare = false;
        }
        if (textureView.getSurfaceTexture() != null) {
            player.setSurface(new Surface(textureView.getSurfaceTexture()));
            playIfSurfaceReady();
        }
    }

    /**
     * Playback starts only on a valid surface; otherwise the player stays prepared until another
     * surface is set.
     */
    private void playIfSurfaceReady() {
        if (player.getSurface().isValid()) {
            player.play();
        }
    }

    /**
     * Does nothing when no player exists. It saves the position for preparePlayer to seek back to,
     * then drops the reference, so the next preparePlayer builds a new instance.
     */
    private void releasePlayer() {
        if (player != null) {
            savedPosition = player.getCurrentPosition();
            player.release();
            player = null;
            stopProgressTimer();
        }
    }

    private void initViews() {
        textureView.setSurfaceTextureListener(this);
        Drawable[] drawables = titleView.getCompoundDrawables();
        // The first compound drawable is the left one; auto-mirroring lets it flip in
        // right-to-left layouts.
        if (drawables != null && drawables[0] != null) {
            DrawableCompat.setAutoMirrored(drawables[0], true);
        }
        titleView.setOnClickListener(this);
        // The spinner starts hidden; updateForState shows it when a state needs it.
        loadingView.setVisibility(View.GONE);
        rotateView.setOnClickListener(this);
        hideLiveControls();
        fullscreenButton.setOnClickListener(this);
        shareView.setOnClickListener(this);

        // All four slides share one listener, which tells them apart by identity.
        slideInBottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
        slideInBottomAnim.setAnimationListener(animationListener);
        slideOutBottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        slideOutBottomAnim.setAnimationListener(animationListener);
        slideInTopAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
        slideInTopAnim.setAnimationListener(animationListener);
        slideOutTopAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
        slideOutTopAnim.setAnimationListener(animationListener);
    }

    private void updateFullscreenButton() {
        // Landscape selects the button and shows the message container; portrait unselects it and
        // hides the container.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreenButton.setSelected(true);
            msgContainer.setVisibility(View.VISIBLE);
        } else {
            fullscreenButton.setSelected(false);
            msgContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hides seeking and shows the live marker for live streams only; for other streams the views
     * are left as they are.
     */
    private void hideLiveControls() {
        if (isLiveStream()) {
            endText.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            liveView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isLiveStream() {
        return ACTION_VIDEO_LIVE.equals(action);
    }

    /**
     * Fetches the duration only while it is zero or negative. Once a positive value arrives, later
     * calls leave the label and the bar's max alone.
     */
    private void updateDuration() {
        if (player != null && duration <= 0) {
            duration = player.getDuration();
            if (duration > 0) {
                endText.setText(TimeUtils.formatTime(duration));
                seekBar.setMax((int) duration);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        wholePanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // In the idle, ended, preparing, error and offline states the touch is consumed
                // (true) and the controls are not toggled. In other states the controls toggle and
                // false is returned.
                boolean promptState = false;
                if (state == State.IDLE
                        || state == State.END
                        || state == State.PREPARING
                        || state == State.ERROR
                        || state == State.OFFLINE) {
                    promptState = true;
                } else {
                    // Any pending auto-hide is removed first. Showing the controls then starts a
                    // fresh three-second countdown, and hiding them leaves none behind.
                    playerHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
                    if (controlsVisible) {
                        hideControls();
                    } else {
                        showControls();
                        Message message = playerHandler
                                .obtainMessage(MESSAGE_HIDE_CONTROLS);
                        playerHandler.sendMessageDelayed(message,
                                TIMEOUT_HIDE_CONTROLS);
                    }
                }
                return promptState;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                startText.setText(TimeUtils.formatTime(progress));
                // The buffered percentage is scaled to the bar's max: 40 percent of a max of
                // 600000 gives 240000.
                int secondaryProgress = player.getBufferedPercentage();
                seekBar.setSecondaryProgress(secondaryProgress * seekBar.getMax() / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stopping the timer keeps progress ticks from moving the thumb during the drag,
                // and auto-hide is cancelled until the drag ends.
                stopProgressTimer();
                playerHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is applied when the finger lifts, and auto-hide is scheduled again.
                player.seekTo(seekBar.getProgress());
                Message message = playerHandler
                        .obtainMessage(MESSAGE_HIDE_CONTROLS);
                playerHandler.sendMessageDelayed(message,
                        TIMEOUT_HIDE_CONTROLS);
            }

        });
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });
    }

    /**
     * Acts on the current state and ends by syncing the play/pause icon. Any state not listed,
     * such as idle, preparing, buffering or offline, releases the player.
     */
    final void togglePlayPause() {
        switch (state) {
            case PLAYING: /* ... and play back will pause playback */
                player.pause();
                state = State.PAUSED;
                stopProgressTimer();
                playerHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
                break;

            case PAUSED: /* ... and play back will resume playback */
                player.play();
                state = State.PLAYING;
                startProgressTimer();
                Message message = playerHandler.obtainMessage(
                        MESSAGE_HIDE_CONTROLS);
                playerHandler.sendMessageDelayed(message, TIMEOUT_HIDE_CONTROLS);
                break;

            case END: /* ... and play back will replay */
                restartPlayback();
                startProgressTimer();
                message = playerHandler.obtainMessage(
                        MESSAGE_HIDE_CONTROLS);
                playerHandler.sendMessageDelayed(message, TIMEOUT_HIDE_CONTROLS);
                break;

            case ERROR: /* ... and player will reload media source. */
                // onError left needsPrepare set, so reloading the same cast makes preparePlayer
                // call prepare again on the existing player.
                loadCast(action, cast, user);
                break;

            default:
                releasePlayer();
                break;
        }
        updatePlayPauseIcon(state);
    }

    /**
     * Plays, then seeks to the start, and sets PLAYING directly without waiting for
     * onStateChanged.
     */
    private void restartPlayback() {
        player.play();
        player.seekTo(0L);
        state = State.PLAYING;
        updatePlayPauseIcon(state);
    }

    /**
     * controlsVisible changes at once; the views' visibility follows when the slide animations
     * end.
     */
    final void showControls() {
        controlsVisible = true;
        controllers.startAnimation(slideInBottomAnim);
        infoPanel.startAnimation(slideInTopAnim);
    }

    final void hideControls() {
        controlsVisible = false;
        controllers.startAnimation(slideOutBottomAnim);
        infoPanel.startAnimation(slideOutTopAnim);
    }

    /**
     * A cancelled Timer cannot schedule again, so startProgressTimer makes a new one after calling
     * this.
     */
    final void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    private void startProgressTimer() {
        stopProgressTimer();
        progressTimer = new Timer();
        // First tick after 100 ms, then one every 1000 ms.
        progressTimer.scheduleAtFixedRate(new UpdateSeekBarTask(this), 100, 1000);
    }

    /**
     * Runs on the Timer's own thread, so it only posts a message and leaves the view updates to
     * the handler.
     */
    static class UpdateSeekBarTask extends TimerTask {
        final VideoPlayerFragment fragment;

        UpdateSeekBarTask(VideoPlayerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.playerHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        }
    }

    /**
     * Does nothing until a cast has been loaded. The dialog hands back a title and url, which are
     * sent as text with ACTION_SEND. The share is marked in progress so onPause keeps the player.
     */
    private void shareCast() {
        if (cast == null) {
            return;
        }
        final ShareDialogFragment dialog = ShareDialogFragment.newInstance(cast.title,
                getString(R.string.cast_link, cast.token), cast.snapshot.medium_url);
        dialog.setOnFragmentInteractionListener(new ShareDialogFragment.OnFragmentInteractionListener() {
            @Override
            public void onFragmentInteraction(String title, String url) {
                shareInProgress = true;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.activity_video_player_share, title, url));
                sendIntent.setType("text/plain");
                startActivityForResult(sendIntent, REQUEST_CODE_SHARE_CAST);
            }
        });
        dialog.show(getActivity().getFragmentManager(), null);
    }

    /**
     * Advances a quarter turn; a value outside the four cases stays unchanged. It then refits the
     * video with the last reported size.
     */
    private void rotateScreen() {
        switch (rotation) {
            case 0:
                rotation = 90;
                break;
            case 90:
                rotation = 180;
                break;
            case 180:
                rotation = 270;
                break;
            case 270:
                rotation = 0;
                break;
        }
        applyVideoTransform(videoWidth, videoHeight);
    }

    /**
     * Public entry to switch to the offline cover; updateForState then releases the player.
     */
    public void showOffline() {
        state = State.OFFLINE;
        updateForState(state);
    }

    /**
     * Stores the size so rotation and configuration changes can refit the video later.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        videoWidth = width;
        videoHeight = height;
        applyVideoTransform(width, height);
    }

    @Override
    public void onError(Exception e) {
        // Mark the player for re-preparation when playback resumes.
        LogUtils.error(TAG, e);
        needsPrepare = true;
        // Only the direct cause is inspected. InvalidResponseCodeException is a subclass of
        // HttpDataSourceException, so it is checked first to get its own message.
        if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            errorText.setText(R.string.toast_api_error_not_found);

        } else if (e.getCause() instanceof HttpDataSource.HttpDataSourceException
                || e.getCause() instanceof SocketTimeoutException) {
            errorText.setText(R.string.toast_api_error_connection_timeout);

        } else {
            errorText.setText(R.string.toast_worker_error_occurred);
        }
        state = State.ERROR;
        updateForState(state);
    }

    /**
     * Both cast and user are dereferenced, so neither may be null. action is stored before
     * hideLiveControls and preparePlayer read it to decide whether the stream is live.
     */
    public void loadCast(String action, Cast cast, User user) {
        this.cast = cast;
        this.user = user;
        this.videoUrl = cast.video_url;
        this.action = action;

        // Show the video title bar.
        // The title is the video title; fall back to username when cast
        // has no title.
        String caption = user.username;
        if (!TextUtils.isEmpty(cast.title)) {
            caption = cast.title;
        }
        titleView.setText(caption);
        hideLiveControls();

        preparePlayer();
        // Redraws for the state the fragment holds at this moment; later states arrive through
        // onStateChanged.
        updateForState(state);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // The text is only used for the debug log.
        String stateString = "playWhenReady=" + playWhenReady + ", " + "playbackState=";
        switch(playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                stateString += "buffering";
                state = State.BUFFERING;
                break;
            case ExoPlayer.STATE_ENDED:
                stateString += "ended";
                state = State.END;
                break;
            case ExoPlayer.STATE_IDLE:
                stateString += "idle";
                state = State.IDLE;
                break;
            case ExoPlayer.STATE_PREPARING:
                stateString += "preparing";
                state = State.PREPARING;
                break;
            case ExoPlayer.STATE_READY:
                stateString += "ready";
                // Ready but not set to play is a pause, whether the user paused or it waits for
                // the surface.
                state = playWhenReady ? State.PLAYING : State.PAUSED;
                break;
            // An unknown code leaves state unchanged, but the views are still redrawn.
            default:
                stateString += "unknown";
                break;
        }
        LogUtils.debug(TAG, "%s", stateString);
        updateForState(state);
    }

    /**
     * In landscape the current UI flags are kept, and navigation hiding, status bar hiding and
     * sticky immersive mode are added as the SDK level allows. In other orientations the flags are
     * reset to visible and the window's fullscreen flag is cleared.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void applySystemUiFlags() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            int newUiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();

            // Navigation bar hiding: Backwards compatible to ICS.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            // Status bar hiding: Backwards compatible to Jellybean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // With no URL from the arguments, the loading view shows until a cast is loaded.
        if (TextUtils.isEmpty(videoUrl)) {
            state = State.IDLE;
            updateForState(state);
        }
        updatePlayPauseIcon(state);
        // Listeners are bound here, after onCreateView has injected the views.
        bindListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Other request codes pass through untouched.
            case REQUEST_CODE_SHARE_CAST:
                // Sharing has finished.
                shareInProgress = false;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                getActivity().onBackPressed();
                break;
            case R.id.share:
                shareCast();
                break;
            case R.id.rotate: {
                // Rotating restarts the auto-hide countdown, so the controls stay up for three
                // seconds after each tap.
                playerHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
                Message msg = playerHandler.obtainMessage(MESSAGE_HIDE_CONTROLS);
                playerHandler.sendMessageDelayed(msg, TIMEOUT_HIDE_CONTROLS);
                rotateScreen();
                break;
            }
            case R.id.fullscreen:
                // Fullscreen is taken to mean landscape, so the button requests the opposite
                // orientation.
                boolean isFullscreen = orientation == Configuration.ORIENTATION_LANDSCAPE;
                setFullscreenOrientation(isFullscreen);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // orientation is updated first because applySystemUiFlags and updateFullscreenButton both
        // read it.
        orientation = newConfig.orientation;
        applySystemUiFlags();
        updateFullscreenButton();

        // Wait for the activity layout to complete before enforcing aspect ratio.
        textureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Registered after the 50 ms delay. It refits on the next layout pass, using the
                // view's new size, and removes itself so it fires once per change.
                textureView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (videoWidth != 0 && videoHeight != 0) {
                                    applyVideoTransform(videoWidth, videoHeight);
                                }
                                textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });

            }
        }, 50);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created before any view listener or timer can send to it.
        playerHandler = new PlayerHandler(this);
        if (getArguments() != null) {
            videoUrl = getArguments().getString(EXTRA_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_player, container, false);
        // The views are injected before initViews and updateFullscreenButton touch them.
        ButterKnife.inject(this, rootView);
        // The host activity must be a VideoPlayerActivity, or this cast throws; the message
        // container is handed to it.
        VideoPlayerActivity activity = (VideoPlayerActivity) getActivity();
        activity.setMsgContainer(msgContainer);
        orientation = getResources().getConfiguration().orientation;
        initViews();
        updateFullscreenButton();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Pending auto-hide is dropped before the player is released.
        playerHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
        // A paused player is not released on pause, so it is released here.
        releasePlayer();
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a playing player is touched. During a share, togglePlayPause pauses it when the
        // state is PLAYING; otherwise it is released with its position saved.
        if (player != null && player.isPlaying()) {
            if (shareInProgress) {
                togglePlayPause();
            } else {
                releasePlayer();
            }
        }
    }

    /**
     * A paused player resumes playing. Otherwise, the cast is loaded again only if both the URL
     * and the action are set; a player still preparing is kept and plays once it has a surface.
     */
    @Override
    public void onResume() {
        super.onResume();
        // If onPause released the player, player is null and the second branch rebuilds it through
        // loadCast; non-live streams then seek to the saved position.
        if (player != null && !player.isPlaying() && state == State.PAUSED) {
            togglePlayPause();
        } else if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(action)) {
            loadCast(action, cast, user);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without a player there is nothing to attach; preparePlayer uses the texture when it runs
        // later.
        if (player != null) {
            player.setSurface(new Surface(surface));
            playIfSurfaceReady();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            player.clearSurface();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Forwards messages only while getReference returns a fragment that is still added, so
     * progress ticks or auto-hide messages that arrive late are dropped.
     */
    static class PlayerHandler extends WeakHandler<VideoPlayerFragment> {
        public PlayerHandler(VideoPlayerFragment reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerFragment fragment = getReference();
            if (fragment != null && fragment.isAdded()) {
                fragment.handlePlayerMessage(msg);
            }
        }
    }
}
