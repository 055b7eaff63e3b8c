/*
 * Retrofit interface for search: each endpoint takes the text as the q query parameter and answers
 * a list of users, casts or apps.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface ISearchAPI {

    /**
     * A null query leaves q out of the URL altogether.
     */
    @GET("/search/players")
    Observable<List<User>> players(@Query("q") String query);

    @GET("/search/videos")
    Observable<List<Cast>> videos(@Query("q") String query);

    @GET("/search/apps")
    Observable<List<App>> apps(@Query("q") String query);
}
