package com.zenmelix.shou;

import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.model.Cast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class VideoInfoFragment$1 implements Callback {
    final VideoInfoFragment fragment;
    
    VideoInfoFragment$1(VideoInfoFragment fragment) {
        this.fragment = fragment;
    }
    
    public void onCastLoaded(Cast cast, Response response) {
        // The unlike response can arrive after the fragment is detached; skipping then keeps it
        // from touching views or a null activity.
        if (fragment.isAdded())
            fragment.setCast(cast);
    }
    
    public void failure(RetrofitError error) {
        if (!fragment.isAdded()) {
            return;
        } else {
            CastAPI.handlerError(error, fragment.getActivity());
            // The cast is unchanged after a failure, so this hides the spinner and restores the
            // previous like count and icon.
            fragment.updateReactions();
            return;
        }
    }
    
    public void success(Object result, Response response) {
        onCastLoaded((Cast)result, response);
    }
}
