/*
 * Forwards every account request to a Retrofit proxy of IAccountAPI built from BaseAPI's adapter,
 * so each call carries the stored token header and goes through BaseAPI's error conversion. Each
 * method hands back the proxy's Observable as it is, adding no threading, caching or saving of its
 * own.
 */
package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;

import rx.Observable;

/**
 * Sign-up, sign-in and account changes. Each answers the account's user; saving it is left to
 * the caller (UserAPI.saveAccount).
 */
public class AccountAPI extends BaseAPI {

    /**
     * Created once in the constructor; the token header is still read on each request, not when
     * this proxy is made.
     */
    private IAccountAPI mAccountAPI;

    public AccountAPI(Context context) {
        super(context);
        mAccountAPI = getRestAdapter().create(IAccountAPI.class);
    }

    public Observable<User> create(Account account) {
        return mAccountAPI.create(account);
    }

    public Observable<User> loginByIdentify(String identify, String password) {
        return mAccountAPI.loginByIdentify(identify, password);
    }

    /**
     * Without an open id the provider's token alone names the account.
     */
    public Observable<User> loginBySocial(String token, String provider) {
        // The null openId travels on to the interface, where it drops out of the form, so only
        // token and provider are sent.
        return mAccountAPI.loginBySocial(token, provider, null);
    }

    public Observable<User> loginBySocial(String token, String provider, String openId) {
        return mAccountAPI.loginBySocial(token, provider, openId);
    }

    public Observable<User> recoverPassword(String email) {
        return mAccountAPI.recoverPassword(email);
    }

    public Observable<User> resetPassword(String password, String token) {
        return mAccountAPI.resetPassword(password, token);
    }

    /**
     * Only the non-null fields of the account change.
     */
    public Observable<User> update(Account account) {
        return mAccountAPI.update(account);
    }
}
