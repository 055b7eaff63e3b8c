/*
 * Sends a new virtual cast to the server through a Retrofit interface, attaching this device's
 * information from DeviceUtils to each create request.
 */
package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.VirtualCast;

import io.vec.util.DeviceUtils;

import retrofit.Callback;

public class VirtualCastAPI extends BaseAPI {

    private IVirtualCastAPI mVirtualCastAPI;

    public VirtualCastAPI(Context context) {
        super(context);
        mVirtualCastAPI = getRestAdapter().create(IVirtualCastAPI.class);
    }

    public void create(VirtualCast cast, Callback<VirtualCast> callback) {
        mVirtualCastAPI.create(cast, DeviceUtils.getDeviceInfo(mContext), callback);
    }
}
