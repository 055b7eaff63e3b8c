/*
 * Retrofit interface for live servers: the whole list as an Observable, or one server by region
 * through a Callback.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.Server;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

public interface IServerAPI {

    @GET("/servers")
    Observable<List<Server>> list();

    /**
     * 404 for an unknown region.
     */
    @GET("/servers/{region}")
    void show(@Path("region") String region, Callback<Server> callback);
}
