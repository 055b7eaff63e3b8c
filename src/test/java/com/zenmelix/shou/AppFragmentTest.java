/*
 * Checks the games feed on the home screen when the network is down and after it returns. A
 * ProxySelector that sends every connection to port 1 on the local host makes requests fail; the
 * feed must then show its error container, stay empty and toast the no-connection message.
 * Restoring the saved selector and tapping retry must hide the error at once and then fill the
 * list with games.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.host.Looping;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.two33.android.R;

/** The games feed when the network fails: the error, then a retry once it is back. */
@RunWith(RobolectricTestRunner.class)
public class AppFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before disconnect replaces it; reconnect restores
     * it after every test so later tests in the same JVM reach the backend again, even when an
     * assertion fails midway.
     */
    private final ProxySelector network = ProxySelector.getDefault();

    @After
    public void reconnect() {
        ProxySelector.setDefault(network);
    }

    /** The phone's network is down: every connection goes to a closed port. */
    private static void disconnect() {
        // Every URI gets the same HTTP proxy on local port 1, where connections are refused.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            // Left empty: failures are not recorded, so the selector keeps returning the same
            // proxy on every attempt.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Test
    public void theFeedShowsTheErrorThenRetries() throws Exception {
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        disconnect();
        // The launcher intent, so the home screen starts as it does when the app is opened from
        // the launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class, launcher).setup().get();
        AppFragment found = null;
        // The last AppFragment found wins; with none, feed is null and the next line fails.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppFragment) {
                found = (AppFragment) fragment;
            }
        }
        final AppFragment feed = found;
        final View error = feed.getView().findViewById(R.id.error_container);
        Looping.until("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, feed.getCount());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(context.getString(R.string.toast_api_error_no_connection), toast.getText().toString());

        // The network is restored before retry, so the request the retry sends can succeed.
        ProxySelector.setDefault(network);
        feed.getView().findViewById(R.id.retry_btn).performClick();
        // The error must be hidden by the click itself, before any answer arrives.
        assertEquals(View.GONE, error.getVisibility());
        Looping.until("the games", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getCount() > 0;
            }
        });
        assertEquals(View.VISIBLE, feed.mListView.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
    }
}
