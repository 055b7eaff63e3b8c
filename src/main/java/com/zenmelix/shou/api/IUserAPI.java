/*
 * Retrofit interface for user endpoints: follow and unfollow answer through a Callback, while
 * lists of followers, followings, casts and an app's users come as Observables. following exists
 * in both an Observable and a Callback form over the same path.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;

import java.util.List;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

import rx.Observable;

public interface IUserAPI {

    /**
     * Answers the followed user with its counts updated.
     */
    @POST("/users/{id}/follow")
    void follow(@Path("id") String id, Callback<User> callback);

    /**
     * DELETE on the same path as follow undoes it.
     */
    @DELETE("/users/{id}/follow")
    void unfollow(@Path("id") String id, Callback<User> callback);

    @GET("/users/{id}/followers")
    Observable<List<User>> followers(@Path("id") String id);

    @GET("/users/{id}/following")
    Observable<List<User>> following(@Path("id") String id);

    @GET("/users/{id}/following")
    void following(@Path("id") String id, Callback<List<User>> callback);

    @GET("/users/{id}/casts")
    Observable<List<Cast>> casts(@Path("id") String id);

    /**
     * An app's users, reached under the apps path.
     */
    @GET("/apps/{appId}/users")
    Observable<List<User>> listForApp(@Path("appId") String appId);

    /**
     * Takes an id or a username. The user comes with its live cast, if any.
     */
    @GET("/users/{idOrUsername}")
    Observable<User> show(@Path("idOrUsername") String idOrUsername);
}
