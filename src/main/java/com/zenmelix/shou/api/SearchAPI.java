/*
 * Forwards each search to an ISearchAPI proxy built on BaseAPI's adapter, so results arrive as
 * Observables and failures arrive as BaseAPI's converted exceptions.
 */
package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;

import java.util.List;

import rx.Observable;

/**
 * Case-insensitive substring search over players, videos and apps.
 */
public class SearchAPI extends BaseAPI {

    private ISearchAPI mSearchAPI;

    public SearchAPI(Context context) {
        super(context);
        mSearchAPI = getRestAdapter().create(ISearchAPI.class);
    }

    /**
     * The query is passed unchanged; encoding it into the URL is left to Retrofit.
     */
    public Observable<List<App>> searchApps(String query) {
        return mSearchAPI.apps(query);
    }

    public Observable<List<User>> searchPlayers(String query) {
        return mSearchAPI.players(query);
    }

    public Observable<List<Cast>> searchVideos(String query) {
        return mSearchAPI.videos(query);
    }
}
