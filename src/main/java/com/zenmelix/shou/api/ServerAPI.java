/*
 * Looks up live servers through an IServerAPI proxy built on BaseAPI's adapter: getServerAddress
 * asks for one region through a Callback, and servers lists them all as an Observable.
 */
package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.Server;

import java.util.List;

import retrofit.Callback;

import rx.Observable;

public class ServerAPI extends BaseAPI {

    private IServerAPI mServerAPI;

    public ServerAPI(Context context) {
        super(context);
        mServerAPI = getRestAdapter().create(IServerAPI.class);
    }

    /**
     * The server's address is the live URL prefix that a video id is appended to.
     */
    public void getServerAddress(String region, Callback<Server> callback) {
        // An unknown region reaches the callback's failure as a RetrofitError whose cause is
        // BaseAPI.NotFoundException.
        mServerAPI.show(region, callback);
    }

    public Observable<List<Server>> servers() {
        return mServerAPI.list();
    }
}
