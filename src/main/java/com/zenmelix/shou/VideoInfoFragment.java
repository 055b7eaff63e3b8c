/*
 * Shows a cast's viewer or view count, its like and dislike counts, the author's biography and the
 * linked app, inside a fragment whose host must be VideoPlayerActivity. newInstance stores the
 * user and cast as arguments, and onViewCreated reads them back and binds them. setCast and
 * setActionAndUser replace that data later. Tapping a count sends a request through CastAPI and
 * shows a spinner in its place. A static callback then passes the returned cast to setCast, or
 * restores the old counts through updateReactions on failure. Signed-out users are sent to
 * LandingActivity instead.
 */
package com.zenmelix.shou;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.route.app.AppActivity;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.ContextUtils;
import io.vec.util.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.two33.android.R;

public class VideoInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned by VideoInfoFragment$$ViewInjector.inject from onCreateView, so these fields stay
     * null until the view exists.
     */
    View appPanel;
    TextView viewersText;
    TextView likersView;
    View likeProgress;
    TextView hatersView;
    View hatersProgress;
    ImageView appIcon;
    TextView appName;
    TextView biographyText;
    Button appActionButton;

    /**
     * Both APIs are built in onCreate, so neither can be used before that callback.
     */
    CastAPI castAPI;
    private UserAPI userAPI;
    /**
     * Filled from the arguments in onViewCreated and replaced by setCast or setActionAndUser;
     * either may be null.
     */
    private User user;
    private Cast cast;
    private View rootView;
    private String action;
    /**
     * Set by bindApp and read by the app_action click, which uses it to choose between launching
     * the app and opening the store.
     */
    private boolean appInstalled;

    /**
     * onViewCreated reads back the "user" and "cast" entries; the "action" entry is not read back
     * by this class.
     */
    public static VideoInfoFragment newInstance(User user, Cast cast, String action) {
        VideoInfoFragment fragment = new VideoInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putParcelable("cast", cast);
        args.putString("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A like is sent only for a signed-in user with a cast. The request follows cast.is_liked_by,
     * so a cast that is already liked gets unliked. INVISIBLE keeps the count's space while the
     * spinner shows. Both callback paths end in updateReactions, which swaps the count back in.
     */
    private void toggleLike() {
        if(!userAPI.hasToken()) {
            LandingActivity.launch(getActivity(), true, false);
            return;
        }
        // Cast is null when no cast argument was given and setCast has not yet run.
        if(cast == null) {
            return;
        }

        likersView.setVisibility(View.INVISIBLE);
        likeProgress.setVisibility(View.VISIBLE);
        if(cast.is_liked_by) {
            castAPI.unlike(cast.token, new UnlikeCallback(this));
        } else {
            castAPI.like(cast.token, new LikeCallback(this));
        }
    }

    /**
     * Fills the label and icon, with a placeholder while Picasso loads it. The action button
     * appears only for android apps that have a package name. It reads Open when that package is
     * installed, Install otherwise.
     */
    private void bindApp(final App app) {
        appName.setText(app.label);
        Picasso.with(getActivity()).load(app.icon.small_url)
                .placeholder(R.drawable.app_placeholder).fit()
                .into(appIcon);

        if("android".equalsIgnoreCase(app.platform)
                && !TextUtils.isEmpty(app.package_name)) {
            // Checked at bind time only, and kept for the later app_action click.
            appInstalled = ContextUtils.isPackageInstalled(getActivity(), app.package_name);
            if(appInstalled) {
                appActionButton.setText(R.string.activity_account_btn_open);
            } else {
                appActionButton.setText(R.string.activity_account_btn_install);
            }
            appActionButton.setVisibility(View.VISIBLE);
            appActionButton.setOnClickListener(this);
        } else {
            appActionButton.setVisibility(View.GONE);
        }
        // Registered only here, and bindApp runs only with a non-null cast.app, so the app_panel
        // click can read cast.app without a check.
        appPanel.setOnClickListener(this);
    }

    /**
     * Same flow as toggleLike, using is_hated_by with the hate and unhate requests.
     */
    private void toggleHate() {
        if(!userAPI.hasToken()) {
            LandingActivity.launch(getActivity(), true, false);
            return;
        }
        if(cast == null) {
            return;
        }

        hatersView.setVisibility(View.INVISIBLE);
        hatersProgress.setVisibility(View.VISIBLE);
        if(cast.is_hated_by) {
            castAPI.unhate(cast.token, new UnhateCallback(this));
        } else {
            castAPI.hate(cast.token, new HateCallback(this));
        }
    }

    /**
     * Restores both counts from the current cast and hides the spinners. For example, num_likers
     * 12 shows "12", with the focused like icon when is_liked_by is true. The failure callbacks
     * call this with the cast unchanged, which simply undoes the spinner.
     */
    final void updateReactions() {
        if(cast == null) {
            return;
        }
        likersView.setVisibility(View.VISIBLE);
        likeProgress.setVisibility(View.GONE);
        hatersView.setVisibility(View.VISIBLE);
        hatersProgress.setVisibility(View.GONE);
        likersView.setText(String.valueOf(cast.num_likers));
        hatersView.setText(String.valueOf(cast.num_haters));
        if(cast.is_liked_by) {
            likersView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_like_focus, 0, 0, 0);
        } else {
            likersView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_like, 0, 0, 0);
        }
        if(cast.is_hated_by) {
            hatersView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_dislike_focus, 0, 0, 0);
        } else {
            hatersView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_dislike, 0, 0, 0);
        }
    }

    /**
     * Runs only when both user and cast are set. The count click listeners are registered here, so
     * taps on the counts do nothing until then.
     */
    private void bindUserInfo() {
        if (user != null && cast != null) {
            likersView.setOnClickListener(this);
            hatersView.setOnClickListener(this);

            if (StringUtils.isBlank(user.biography)) {
                biographyText.setVisibility(View.GONE);
            } else {
                biographyText.setVisibility(View.VISIBLE);
                // The biography is rendered as HTML markup rather than plain text.
                biographyText.setText(Html.fromHtml(user.biography));
            }
            // A cast with no linked app leaves the app panel unbound.
            if (cast.app != null) {
                bindApp(cast.app);
            }
        }
    }

    /**
     * A null cast is ignored, so the previous one stays. updateReactions runs before bindUserInfo,
     * which uses the user already held.
     */
    public void setCast(Cast cast) {
        if (cast != null) {
            this.cast = cast;
            updateReactions();
            bindUserInfo();
        }
    }

    /**
     * rootView must exist, so this has to be called after onCreateView. The biography is not
     * rebound here; that happens on the next setCast or onViewCreated.
     */
    public void setActionAndUser(String action, User user, int viewerCount, int viewsCount) {
        this.action = action;
        this.user = user;
        // For the live action the count is current viewers (viewerCount). Any other action shows
        // total views and makes the host's header visible. That path casts the activity to
        // VideoPlayerActivity.
        if (TextUtils.equals(this.action, "com.ox7.shou.action.video.live")) {
            viewersText.setText(getString(R.string.activity_account_text_user_viewers, String.valueOf(viewerCount)));
        } else {
            viewersText.setText(getString(R.string.activity_account_text_user_views, String.valueOf(viewsCount)));
            ((VideoPlayerActivity)getActivity()).setHeaderVisibility(View.VISIBLE);
        }
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id to the listener registered by bindUserInfo or bindApp.
        switch (v.getId()) {
            case R.id.profile_avatar:
                ProfileActivity.start(getActivity(), user.id, user.username);
                break;
            case R.id.likers:
                toggleLike();
                break;
            case R.id.haters:
                toggleHate();
                break;
            case R.id.app_action:
                // The click event is logged before choosing between launching the installed app
                // and opening its store page.
                if(cast.app != null) {
                    ShouApplication.logTrackedEventFromContext(getActivity(), "Content consumption",
                            "Game opened", cast.app.package_name);
                    if (appInstalled) {
                        ContextUtils.launchApp(getActivity(), cast.app.package_name);
                    } else {
                        ContextUtils.openAppStore(getActivity(), cast.app.package_name, cast.app.store_url);
                    }
                }
                break;
            case R.id.app_panel:
                Intent intent = new Intent(getActivity(), AppActivity.class);
                intent.putExtra("appId", cast.app.id);
                intent.putExtra("appName", cast.app.label);
                intent.putExtra("icon", cast.app.icon.medium_url);
                // The poster is optional, so the header image extra is added only when one exists.
                if(cast.app.poster != null) {
                    intent.putExtra("detail:header:image", cast.app.poster.medium_url);
                }
                startActivity(intent);
                ShouApplication.logTrackedEventFromContext(getActivity(), "Content consumption",
                        "Game viewed", cast.app.label);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castAPI = new CastAPI(getActivity());
        userAPI = new UserAPI(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view. Injection
        // happens before returning, so the fields are set when onViewCreated runs.
        rootView = inflater.inflate(R.layout.fragment_video_info, container, false);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Lets the host drop the viewersText it was given in onViewCreated.
        super.onDestroyView();
        ((VideoPlayerActivity)getActivity()).clearViewersView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires arguments, as newInstance sets, or getArguments() returns null here.
        this.user = getArguments().getParcelable("user");
        this.cast = getArguments().getParcelable("cast");
        bindUserInfo();
        // The viewer count is shown only when the arguments carry a non-negative "viewers" int.
        // newInstance stores none, so the -1 default skips this step for such fragments.
        int viewers = getArguments().getInt("viewers", -1);
        if (viewers >= 0) {
            viewersText.setText(getString(R.string.activity_account_text_user_viewers, String.valueOf(viewers)));
        }
        ((VideoPlayerActivity) getActivity()).setViewersView(viewersText);
    }


    /**
     * Static, holding the fragment explicitly. Every path checks isAdded first, so a response that
     * arrives after the fragment is detached changes nothing. On success the returned cast goes
     * through setCast. On failure the error is reported and the old counts are restored.
     */
    static class UnlikeCallback implements Callback {
        final VideoInfoFragment fragment;

        UnlikeCallback(VideoInfoFragment fragment) {
            this.fragment = fragment;
        }

        public void onCastLoaded(Cast cast, Response response) {
            if (fragment.isAdded())
                fragment.setCast(cast);
        }

        public void failure(RetrofitError error) {
            if (!fragment.isAdded()) {
                return;
            } else {
                CastAPI.handlerError(error, fragment.getActivity());
                fragment.updateReactions();
                return;
            }
        }

        /**
         * The raw Callback result is cast to Cast and passed to onCastLoaded.
         */
        public void success(Object result, Response response) {
            onCastLoaded((Cast)result, response);
        }
    }

    /**
     * Same handling as UnlikeCallback, for the like request.
     */
    static class LikeCallback implements Callback {
        final VideoInfoFragment fragment;

        LikeCallback(VideoInfoFragment fragment) {
            this.fragment = fragment;
        }

        public void onCastLoaded(Cast cast, Response response) {
            if (fragment.isAdded())
                fragment.setCast(cast);
        }

        public void failure(RetrofitError error) {
            if (!fragment.isAdded()) {
                return;
            } else {
                CastAPI.handlerError(error, fragment.getActivity());
                fragment.updateReactions();
                return;
            }
        }

        public void success(Object result, Response response) {
            onCastLoaded((Cast)result, response);
        }
    }

    /**
     * Same handling as UnlikeCallback, for the unhate request.
     */
    static class UnhateCallback implements Callback {
        final VideoInfoFragment fragment;

        UnhateCallback(VideoInfoFragment fragment) {
            this.fragment = fragment;
        }

        public void onCastLoaded(Cast cast, Response response) {
            if (fragment.isAdded())
                fragment.setCast(cast);
        }

        public void failure(RetrofitError error) {
            if (!fragment.isAdded()) {
                return;
            } else {
                CastAPI.handlerError(error, fragment.getActivity());
                fragment.updateReactions();
                return;
            }
        }

        public void success(Object result, Response response) {
            onCastLoaded((Cast)result, response);
        }
    }

    /**
     * Same handling as UnlikeCallback, for the hate request.
     */
    static class HateCallback implements Callback {
        final VideoInfoFragment fragment;

        HateCallback(VideoInfoFragment fragment) {
            this.fragment = fragment;
        }

        public void onCastLoaded(Cast cast, Response response) {
            if (fragment.isAdded())
                fragment.setCast(cast);
        }

        public void failure(RetrofitError error) {
            if (!fragment.isAdded()) {
                return;
            } else {
                CastAPI.handlerError(error, fragment.getActivity());
                fragment.updateReactions();
                return;
            }
        }

        public void success(Object result, Response response) {
            onCastLoaded((Cast)result, response);
        }
    }
}
