package com.zenmelix.shou;

import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.model.Cast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class VideoInfoFragment$4 implements Callback {
    final VideoInfoFragment fragment;
    
    VideoInfoFragment$4(VideoInfoFragment fragment) {
        this.fragment = fragment;
    }
    
    public void onCastLoaded(Cast cast, Response response) {
        // The hate response may land after detach; only an added fragment gets setCast, which
        // reads its views.
        if (fragment.isAdded())
            fragment.setCast(cast);
    }
    
    public void failure(RetrofitError error) {
        if (!fragment.isAdded()) {
            return;
        } else {
            CastAPI.handlerError(error, fragment.getActivity());
            // With the cast unchanged, this rollback hides the dislike spinner and shows the old
            // count again.
            fragment.updateReactions();
            return;
        }
    }
    
    public void success(Object result, Response response) {
        onCastLoaded((Cast)result, response);
    }
}
