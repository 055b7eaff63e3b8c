package com.zenmelix.shou;

import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.model.Cast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class VideoInfoFragment$2 implements Callback {
    final VideoInfoFragment fragment;
    
    VideoInfoFragment$2(VideoInfoFragment fragment) {
        this.fragment = fragment;
    }
    
    public void onCastLoaded(Cast cast, Response response) {
        // The like response may come after detach; views and activity are only used while the
        // fragment is still added.
        if (fragment.isAdded())
            fragment.setCast(cast);
    }
    
    public void failure(RetrofitError error) {
        if (!fragment.isAdded()) {
            return;
        } else {
            CastAPI.handlerError(error, fragment.getActivity());
            // On failure the cast keeps its old values, so this brings back the pre-request count
            // and hides the spinner.
            fragment.updateReactions();
            return;
        }
    }
    
    public void success(Object result, Response response) {
        onCastLoaded((Cast)result, response);
    }
}
