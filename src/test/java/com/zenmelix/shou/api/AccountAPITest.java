/*
 * Exercises sign-up, sign-in, the stored session token and follows through AccountAPI and UserAPI
 * against the live backend, and checks which Retrofit errors BaseAPI.handlerError reports with a
 * toast. Each account comes from signUp with a random name, so tests never share users and need no
 * cleanup. Observable calls are read with toBlocking().first(), which throws the API's error on
 * failure. Callback calls land on the main looper, so await has to run that looper until the
 * answer arrives.
 */
package com.zenmelix.shou.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;

import io.vec.util.kv.Session;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import tv.two33.android.R;

/** Accounts and follows through the app's API classes against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountAPITest {

    /**
     * Robolectric gives each test a fresh application, so the Session and UserAPI storage start
     * empty in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    public static User signUp(Context context, String password) {
        Account account = new Account();
        account.username = "u" + UUID.randomUUID().toString().substring(0, 8);
        account.email = account.username + "@example.com";
        account.password = password;
        account.display_name = "Player " + account.username;
        return new AccountAPI(context).create(account).toBlocking().first();
    }

    /** Runs the main looper until a Retrofit callback has answered. */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Polls at most 1000 times, about 10 s of sleeps, and idles the main looper after each
        // sleep so a posted callback can run; a null result after that fails the test.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no answer", result.get());
        return result.get();
    }

    @Test
    public void signUpSignInKeepsTheAccountUntilCleared() {
        User created = signUp(context, "secret1");
        assertNotNull(created.token);
        assertNotNull(created.firebase_jwt);

        // Signs in by email although signUp also set a username; the same id shows that both calls
        // reach the same account.
        User signedIn = new AccountAPI(context).loginByIdentify(created.email, "secret1").toBlocking().first();
        assertEquals(created.id, signedIn.id);

        UserAPI userAPI = new UserAPI(context);
        // saveAccount has to run before the update below, because that call only succeeds once the
        // token is stored in the Session under "user_token".
        userAPI.saveAccount(signedIn);
        assertEquals(signedIn.token, new Session(context).getString("user_token", null));
        assertTrue(new UserAPI(context).hasToken());
        User row = userAPI.loadUserFromProvider(signedIn.username);
        assertEquals(signedIn.id, row.id);
        // The stored token now signs requests: the account can change itself.
        Account change = new Account();
        change.biography = "hello";
        assertEquals("hello", new AccountAPI(context).update(change).toBlocking().first().biography);

        // After clearing, a fresh UserAPI still sees the empty state, which shows the clear
        // reached storage and not only this instance.
        userAPI.clearAccount();
        assertFalse(new UserAPI(context).hasToken());
        assertNull(new Session(context).getString("user_token", null));
        assertNull(new UserAPI(context).getAccount().username);
    }

    @Test
    public void followingShowsInTheFollowersList() throws InterruptedException {
        User fan = signUp(context, "pw");
        User star = signUp(context, "pw");
        UserAPI userAPI = new UserAPI(context);
        userAPI.saveAccount(fan);

        // The callback sets the reference from another step of the looper; the reference stays
        // null until it does, which is what await waits on.
        final AtomicReference<User> followed = new AtomicReference<>();
        userAPI.follow(star.id, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                followed.set(user);
            }

            @Override
            public void failure(RetrofitError error) {
                fail(error.toString());
            }
        });
        // The User returned by follow is the star as the fan now sees it: one follower and
        // is_following set.
        assertEquals(1, await(followed).num_followers);
        assertTrue(followed.get().is_following);

        List<User> followers = userAPI.getFollowers(star.id).toBlocking().first();
        assertEquals(1, followers.size());
        assertEquals(fan.username, followers.get(0).username);
        assertEquals(star.id, userAPI.getFollowing(fan.id).toBlocking().first().get(0).id);
        // Following goes one way only: the fan follows the star but has no followers.
        assertEquals(0, new UserAPI(context).show(fan.username).toBlocking().first().num_followers);
    }

    @Test
    public void handlerErrorToastsOnlyTheErrorsItKnows() {
        User user = signUp(context, "right");
        try {
            // A wrong password makes toBlocking() rethrow the RetrofitError that carries the 401.
            new AccountAPI(context).loginByIdentify(user.username, "wrong").toBlocking().first();
            fail("signed in with a wrong password");
        } catch (RetrofitError error) {
            assertEquals(401, error.getResponse().getStatus());
            // The sign-in screens report bad credentials themselves.
            assertFalse(BaseAPI.handlerError(error, context));
            assertNull(ShadowToast.getLatestToast());
        }

        // A Resources copy that answers api_base_url with a loopback address on port 1, where
        // nothing listens, and leaves every other string unchanged.
        final Resources resources = context.getResources();
        final Resources closedPort = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.api_base_url ? "http://127.0.0.1:1/api" : super.getString(id);
            }
        };
        // Only this wrapped context sees the changed URL; handlerError below still gets the real
        // context, so its toast uses the normal resources.
        Context nowhere = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return closedPort;
            }
        };
        try {
            new AccountAPI(nowhere).loginByIdentify(user.username, "right").toBlocking().first();
            fail("reached a closed port");
        } catch (BaseAPI.NoConnectionException error) {
            assertTrue(BaseAPI.handlerError(error, context));
            // The toast's own view holds the text in its R.id.message TextView, which is read back
            // here.
            TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
            assertEquals(context.getString(R.string.toast_api_error_no_connection), message.getText().toString());
        }

        try {
            new UserAPI(context).show("nobody-" + UUID.randomUUID()).toBlocking().first();
            fail("found an unknown user");
        } catch (BaseAPI.NotFoundException error) {
            // A null context is enough for a not-found error: handlerError still reports it as
            // handled.
            assertTrue(BaseAPI.handlerError(error, null));
        }
    }
}
