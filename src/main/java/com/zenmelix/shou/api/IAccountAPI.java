/*
 * Retrofit interface for the account endpoints: create and update send an Account as a JSON body,
 * while sign-in and the password calls send form fields. Paths are relative to the endpoint
 * BaseAPI sets, and AccountAPI makes the proxy.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.PUT;

import rx.Observable;

/**
 * Every call answers the account's user, with its token and firebase_jwt.
 */
public interface IAccountAPI {

    /**
     * The Account is serialized as the JSON request body.
     */
    @POST("/accounts")
    Observable<User> create(@Body Account account);

    /**
     * identify is an email or a username.
     */
    @FormUrlEncoded
    @POST("/accounts/login")
    Observable<User> loginByIdentify(@Field("identify") String identify, @Field("password") String password);

    /**
     * A null openId is left out of the form.
     */
    @FormUrlEncoded
    @POST("/accounts/social")
    Observable<User> loginBySocial(@Field("token") String token, @Field("provider") String provider, @Field("open_id") String openId);

    /**
     * No id in the path; only the Authorization header BaseAPI adds tells which account.
     */
    @PUT("/accounts/me")
    Observable<User> update(@Body Account account);

    @FormUrlEncoded
    @POST("/accounts/password/recover")
    Observable<User> recoverPassword(@Field("email") String email);

    /**
     * The reset token goes as a form field, not as a header.
     */
    @FormUrlEncoded
    @POST("/accounts/password/reset")
    Observable<User> resetPassword(@Field("password") String password, @Field("token") String token);
}
