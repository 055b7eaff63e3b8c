/*
 * Retrofit interface for the cast endpoints, most keyed by the cast token in the path. Methods
 * returning Observable are handed out by CastAPI unchanged, while the void methods run the request
 * asynchronously and answer through their trailing Callback. Like and hate each share one path
 * between setting and undoing, told apart only by POST versus DELETE.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.Cast;

import java.util.List;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

import rx.Observable;

public interface ICastAPI {

    /**
     * Each call counts one more view.
     */
    @GET("/casts/{token}")
    Observable<Cast> show(@Path("token") String token);

    @DELETE("/casts/{token}")
    Observable<Cast> delete(@Path("token") String token);

    /**
     * The new title goes as a form field; the Void callback receives no body.
     */
    @FormUrlEncoded
    @PUT("/casts/{token}")
    void updateTitle(@Path("token") String token, @Field("title") String title, Callback<Void> callback);

    @POST("/casts/{token}/like")
    void like(@Path("token") String token, Callback<Cast> callback);

    @DELETE("/casts/{token}/like")
    void unlike(@Path("token") String token, Callback<Cast> callback);

    @POST("/casts/{token}/hate")
    void hate(@Path("token") String token, Callback<Cast> callback);

    @DELETE("/casts/{token}/hate")
    void unhate(@Path("token") String token, Callback<Cast> callback);

    /**
     * Sits under the apps path but returns casts.
     */
    @GET("/apps/{appId}/casts")
    Observable<List<Cast>> listForApp(@Path("appId") String appId);

    /**
     * Tells the server which app the caller's live cast shows, and since when (seconds into the
     * cast).
     */
    @FormUrlEncoded
    @POST("/casts/info")
    void postInfo(@Field("package_name") String packageName, @Field("label") String label,
                  @Field("seconds") double seconds, Callback<Void> callback);
}
