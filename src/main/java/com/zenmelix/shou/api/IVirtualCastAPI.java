/*
 * Retrofit interface that posts a VirtualCast as the JSON body, with the device string as a
 * header, and answers the created VirtualCast through the callback.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.Device;
import com.zenmelix.shou.api.model.VirtualCast;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public interface IVirtualCastAPI {

    /**
     * The device travels as Device.toString() in the X-Device header.
     */
    @POST("/virtual_casts")
    void create(@Body VirtualCast cast, @Header("X-Device") Device device, Callback<VirtualCast> callback);
}
