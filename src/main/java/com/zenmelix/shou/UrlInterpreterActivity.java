/*
 * Routes deep links: it matches the intent's data URI against two hosts and opens the home screen,
 * a profile or a video player, then finishes itself; without data it only finishes. The home and
 * profile routes need a stored token and otherwise send the user to the landing screen, while the
 * matched stream route does not. URIs that match nothing fall back to manual path checks.
 */
package com.zenmelix.shou;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.route.user.AccountActivity;
import com.zenmelix.shou.route.user.ProfileActivity;

import java.util.List;

public class UrlInterpreterActivity extends BaseActivity {
    private static final int URI_HOME = 100;

    private static final int URI_PROFILE = 200;

    private static final int URI_STREAM = 300;

    private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI("intent.streamapp.example", "/", URI_HOME);
        URI_MATCHER.addURI("intent.streamapp.example", "/*", URI_PROFILE);
        URI_MATCHER.addURI("intent.streamapp.example", "/v/*", URI_STREAM);
        URI_MATCHER.addURI("streamapp.example", "/", URI_HOME);
        URI_MATCHER.addURI("streamapp.example", "/*", URI_PROFILE);
        URI_MATCHER.addURI("streamapp.example", "/v/*", URI_STREAM);
    }

    /**
     * Without a token it opens the landing screen, finishes and returns false, and the caller then
     * skips its route.
     */
    private boolean ensureLoggedIn() {
        final UserAPI userAPI = new UserAPI(this);
        if (!userAPI.hasToken()) {
            LandingActivity.launch(this, false);
            this.finish();
            return false;
        }
        return true;
    }

    private void routeUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        switch (URI_MATCHER.match(uri)) {
            case URI_HOME:
                if (ensureLoggedIn()) {
                    ScreenActivity.launch(this);
                }
                break;
            case URI_PROFILE:
                if (ensureLoggedIn()) {
                    String username = segments.get(0);
                    ProfileActivity.start(this, null, username);
                }
                break;
            case URI_STREAM:
                // Index 1 is the wildcard after "v".
                String slug = segments.get(1);
                VideoPlayerActivity.start(this, null, slug);
                break;
            default:
                // On hosts other than the two registered ones, a "/v/id" path still opens the
                // player but, unlike URI_STREAM, requires login.
                if (segments.size() == 2 && "v".equals(segments.get(0))) {
                    if (ensureLoggedIn()) {
                        String streamid = segments.get(1);
                        VideoPlayerActivity.start(this, null, streamid);
                    }
                } else if (segments.size() == 3
                        && TextUtils.equals("/account/password/edit",
                        uri.getPath())) {
                    // For the path /account/password/edit with ?reset_password_token=T, T is
                    // passed on; a missing parameter passes null.
                    AccountActivity.startResetPassword(this,
                            uri.getQueryParameter("reset_password_token"));
                } else {
                    // An empty or root path on an unmatched host opens the home screen, provided
                    // the user is logged in.
                    if ((TextUtils.equals("/", uri.getPath()) || TextUtils
                            .isEmpty(uri.getPath()))
                            && ensureLoggedIn()) {
                        ScreenActivity.launch(this);
                    }
                }
                break;
        }
        // Finishes on every route, since this activity only dispatches to others.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
        } else {
            routeUri(uri);
        }
    }

}
