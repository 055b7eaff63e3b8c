/*
 * Forwards cast requests to a Retrofit proxy of ICastAPI built on BaseAPI's adapter. Reads, lists
 * and deletion return Observables, while like, hate, their undoing and title changes take a
 * Callback that the caller supplies. postCastInfo supplies its own callback, which ignores success
 * and only logs failures.
 */
package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.Cast;

import io.vec.util.ContextUtils;
import io.vec.util.LogUtils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;

public class CastAPI extends BaseAPI {

    /**
     * Tag for the logged postCastInfo failures.
     */
    private static final String LOG_TAG = "CastAPI";
    private ICastAPI mCastAPI;

    public CastAPI(Context context) {
        super(context);
        mCastAPI = getRestAdapter().create(ICastAPI.class);
    }

    public Observable<Cast> delete(String token) {
        return mCastAPI.delete(token);
    }

    public void hate(String token, Callback<Cast> callback) {
        mCastAPI.hate(token, callback);
    }

    public void like(String token, Callback<Cast> callback) {
        mCastAPI.like(token, callback);
    }

    public Observable<List<Cast>> listForApp(String appId) {
        return mCastAPI.listForApp(appId);
    }

    /**
     * Fire and forget: a failure is only logged, the next report tries again.
     */
    public void postCastInfo(ContextUtils.AppInfo appInfo, double seconds) {
        // Only the package name and label of appInfo are sent, with seconds as given; a null
        // appInfo throws here before any request.
        mCastAPI.postInfo(appInfo.packageName, appInfo.label, seconds, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                // Logs the RetrofitError; its cause may be one of BaseAPI's converted exception
                // types.
                LogUtils.error(LOG_TAG, error);
            }
        });
    }

    public Observable<Cast> show(String token) {
        return mCastAPI.show(token);
    }

    public void unhate(String token, Callback<Cast> callback) {
        mCastAPI.unhate(token, callback);
    }

    public void unlike(String token, Callback<Cast> callback) {
        mCastAPI.unlike(token, callback);
    }

    public void updateCastTitle(String token, String title, Callback<Void> callback) {
        mCastAPI.updateTitle(token, title, callback);
    }
}
