/*
 * Checks that off Wi-Fi the mirror screen offers a single card and that the app neither starts nor
 * binds AirPlayService. It signs an account in, opens ScreenActivity, answers its capture request
 * with a granted result and runs the main looper, then idles it a further 15 s of shadow time so
 * that delayed work would have run before the checks. No SystemServices helper runs, so the
 * service start requests stay queued on the shadow application for the test to read.
 */
package com.zenmelix.shou.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.host.Capture;
import com.zenmelix.shou.service.AirPlayService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.two33.android.R;

/** The mirror targets off Wi-Fi (the host's Wi-Fi is off unless a test turns it on). */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {

    @Test
    public void withoutWifiOnlyTheBrowserIsOfferedAndNoAirPlayServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        new UserAPI(app).saveAccount(AccountAPITest.signUp(app, "pw"));
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, Capture.grant());
        ShadowLooper.idleMainLooper();
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(15));

        Fragment live = home.getSupportFragmentManager().findFragmentById(R.id.root_frame);
        Fragment mirror = live.getChildFragmentManager().findFragmentById(R.id.live_mirror_container);
        assertNotNull(mirror);
        ViewGroup cards = (ViewGroup) mirror.getView();
        // One card only: the browser target.
        assertEquals(1, cards.getChildCount());
        // Drains every queued start request; one that names AirPlayService fails the test.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(AirPlayService.class.getName(), started.getComponent().getClassName());
        }
        // No bindService connection was recorded at all, not merely none to AirPlayService.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }
}
