/*
 * Handles the success side of the user fetch started by StreamingFragment.share().
 */
package com.zenmelix.shou;

import android.text.TextUtils;

import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;

import rx.functions.Action1;

/**
 * Shares the cast link once the loaded user has a live cast, otherwise retries later.
 */
class UserLoadedAction implements Action1<User> {
    final StreamingFragment fragment;
    UserLoadedAction(StreamingFragment streamingFragment) {
        fragment = streamingFragment;
    }
    public void handleUser(User user) {
        fragment.user = user;
        Cast cast = user.cast;
        if (cast != null && cast.stage == Cast.STAGE_LIVE && !TextUtils.isEmpty(cast.token)) {
            fragment.showShareDialog(cast.token);
        } else {
            // Posts message 0 after 2000 ms so that share() runs again. A user that has a token
            // but is not yet live is already stored, so that retry opens the dialog from the
            // cached token.
            fragment.handler.sendEmptyMessageDelayed(0, 2000);
        }
    }

    @Override
    public void call(User u) {
        handleUser(u);
    }
}
