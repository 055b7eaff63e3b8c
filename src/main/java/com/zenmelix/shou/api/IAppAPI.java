/*
 * Retrofit interface for all apps, one app by id and an app's influx list; AppAPI makes the proxy.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.App;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

public interface IAppAPI {

    @GET("/apps")
    Observable<List<App>> list();

    /**
     * The id is filled into the path, URL-encoded by Retrofit.
     */
    @GET("/apps/{id}")
    Observable<App> show(@Path("id") String id);

    /**
     * Other apps cast by the users who cast this one, most shared users first.
     */
    @GET("/apps/{id}/influx")
    Observable<List<App>> influx(@Path("id") String id);
}
