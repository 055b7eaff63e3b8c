/*
 * Handles the error side of the user fetch started by StreamingFragment.share(), passing the
 * failure and the fragment's activity to UserAPI.handlerError.
 */
package com.zenmelix.shou;

import com.zenmelix.shou.api.UserAPI;

import rx.functions.Action1;

/**
 * Reports a failed user request.
 */
class UserLoadErrorAction implements Action1<Throwable> {
    final StreamingFragment fragment;

    UserLoadErrorAction(StreamingFragment streamingFragment) {
        fragment = streamingFragment;
    }
    public void handleError(Throwable t) {
        UserAPI.handlerError(t, fragment.getActivity());
    }

    @Override
    public void call(Throwable t) {
        handleError(t);
    }
}
