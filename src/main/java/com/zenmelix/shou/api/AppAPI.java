/*
 * Forwards the app list, one app by id and the influx list to a Retrofit proxy of IAppAPI built on
 * BaseAPI's adapter, returning each Observable unchanged.
 */
package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.App;

import java.util.List;

import rx.Observable;

public class AppAPI extends BaseAPI {

    private IAppAPI mAppAPI;

    public AppAPI(Context context) {
        super(context);
        mAppAPI = getRestAdapter().create(IAppAPI.class);
    }

    public Observable<List<App>> getApps() {
        return mAppAPI.list();
    }

    public Observable<List<App>> getInfluxApps(String appId) {
        return mAppAPI.influx(appId);
    }

    public Observable<App> show(String appId) {
        return mAppAPI.show(appId);
    }
}
