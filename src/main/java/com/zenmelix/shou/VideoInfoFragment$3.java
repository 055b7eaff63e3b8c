package com.zenmelix.shou;

import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.model.Cast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class VideoInfoFragment$3 implements Callback {
    final VideoInfoFragment fragment;
    
    VideoInfoFragment$3(VideoInfoFragment fragment) {
        this.fragment = fragment;
    }
    
    public void onCastLoaded(Cast cast, Response response) {
        // Guards against an unhate response that lands after the fragment was detached, when views
        // and activity are gone.
        if (fragment.isAdded())
            fragment.setCast(cast);
    }
    
    public void failure(RetrofitError error) {
        if (!fragment.isAdded()) {
            return;
        } else {
            CastAPI.handlerError(error, fragment.getActivity());
            // Failure leaves the cast as it was, so the dislike count and icon return to their
            // state before the request.
            fragment.updateReactions();
            return;
        }
    }
    
    public void success(Object result, Response response) {
        onCastLoaded((Cast)result, response);
    }
}
