/*
 * Mirroring tests that run the app under Robolectric against a real LAN. Setup signs an account
 * in, fakes an active Wi-Fi network, opens ScreenActivity, binds AirPlayService, grants the
 * capture request, and steps until the mirror fragment's card list appears. Each test then finds
 * cards by name and polls over real sockets: HTTP requests to the app's own server for the browser
 * target, and the output of external receiver processes for AirPlay. Every step advances both the
 * shadow clock and real time by 20 ms, so looper tasks and network threads progress together, and
 * every wait is a bounded loop of steps.
 */
package com.zenmelix.shou.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.host.Capture;
import com.zenmelix.shou.host.SystemServices;
import com.zenmelix.shou.service.AirDevice;
import com.zenmelix.shou.service.AirPlayService;

import io.vec.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import tv.two33.android.R;

/**
 * Mirroring on the phone's Wi-Fi LAN: run only inside the namespace of stubs/with-lan.sh, where
 * the phone is 10.233.0.1 and AirPlay receivers (stubs/airplay) take 10.233.0.2 and .3.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorLanTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ScreenActivity home;
    /**
     * The mirror fragment's root view; each child is a card tagged with its AirDevice.
     */
    private ViewGroup cards;
    /**
     * A StringBuffer because a reader thread appends to it while the test thread matches against
     * it.
     */
    private final StringBuffer receiverLog = new StringBuffer();
    private Process receiver, refusingReceiver;

    /** Signs in, turns Wi-Fi on and opens the broadcast tab with capture granted. */
    @Before
    public void openTheMirrorTargets() {
        // Fails at once outside the LAN namespace, before any account or network state is made.
        assertEquals("not inside stubs/with-lan.sh", "10.233.0.1", NetworkUtils.getLocalIpAddress(context));
        new UserAPI(context).saveAccount(AccountAPITest.signUp(context, "pw"));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // ScreenActivity asks for screen capture on setup; its intent is taken from the queue so
        // the result can answer it.
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        // Registered before the result is given, so a bind the app makes once capture is granted
        // finds the binder.
        SystemServices.bindable(AirPlayService.class);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, Capture.grant());
        // Up to 100 steps for the nested fragments to appear; if they never do, cards stays null
        // and the tests fail on it.
        for (int i = 0; i < 100 && cards == null; i++) {
            step();
            Fragment live = home.getSupportFragmentManager().findFragmentById(R.id.root_frame);
            // Either fragment can still be missing in a pass, so each lookup is null-checked.
            Fragment mirror = live == null ? null : live.getChildFragmentManager().findFragmentById(R.id.live_mirror_container);
            cards = mirror == null ? null : (ViewGroup) mirror.getView();
        }
    }

    /** Stops the receivers and, as the system does at the end, the app's services. */
    @After
    public void stopReceiversAndServices() {
        // A process is null when the test didn't start it or its start failed.
        for (Process process : new Process[]{receiver, refusingReceiver}) {
            if (process != null) {
                process.destroy();
            }
        }
        // Destroys the app's services so the next test starts without them.
        SystemServices.stopAll();
    }

    @Test
    public void aBrowserGetsThePageAndAPlaylistWithSegments() throws Exception {
        View browser = card(home.getString(R.string.activity_screen_device_browser_name));
        browser.performClick();
        String playlist = "";
        // Polls up to 1000 steps until the playlist names a segment; get yields an empty string on
        // a non-200 reply, so an early miss just means another step.
        for (int i = 0; i < 1000 && !playlist.contains(".ts"); i++) {
            step();
            playlist = get("http://10.233.0.1:6778/hls/index.m3u8");
        }
        // The page at the server's root must embed a video element pointing at the same playlist.
        assertTrue(get("http://10.233.0.1:6778/").contains("<video src=\"http://10.233.0.1:6778/hls/index.m3u8\""));
        assertTrue(playlist, playlist.startsWith("#EXTM3U"));
        // Multiline mode lets ^ and $ match a playlist line that is only a segment name such as
        // 12.ts.
        Matcher segment = Pattern.compile("(?m)^(\\d+\\.ts)$").matcher(playlist);
        assertTrue(playlist, segment.find());
        // get decodes as ISO-8859-1, one char per byte, so charAt(0) is the segment's first byte
        // value.
        assertEquals(0x47, get("http://10.233.0.1:6778/hls/" + segment.group(1)).charAt(0));
    }

    /** Found, refused by one receiver, the other leaving, then validated and streaming. */
    @Test
    public void anAirPlayReceiverIsFoundValidatedAndGetsTheStream() throws Exception {
        // receiver returns only after each process has announced itself, so both run before their
        // cards are searched.
        receiver = receiver("10.233.0.2", "Living room");
        refusingReceiver = receiver("10.233.0.3", "Bedroom", "--refuse");
        View livingRoom = card("Living room");
        View bedroom = card("Bedroom");

        // The refusing receiver is tried first; the wait ends at the first toast shown.
        bedroom.performClick();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            step();
        }
        // The toast text is read from the message TextView in its view.
        assertEquals(home.getString(R.string.toast_airplay_screen_mirror_not_supported),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());

        // Ending the process makes that receiver leave; up to 1000 steps for its card to be
        // removed.
        refusingReceiver.destroy();
        for (int i = 0; i < 1000 && bedroom.getParent() != null; i++) {
            step();
        }
        assertEquals(null, bedroom.getParent());
        // The remaining card still belongs to the same card list.
        assertEquals(livingRoom.getParent(), cards);

        livingRoom.performClick();
        // Built on empty input and reset against the growing log on each pass; group 2 is the
        // packet count the receiver reports.
        Matcher stream = Pattern.compile("stream: (\\d+) bytes, (\\d+) packets").matcher("");
        for (int i = 0; i < 1000 && !stream.reset(receiverLog).find(); i++) {
            step();
        }
        // Reset again because the loop can end on its count without a match; the assertion message
        // carries the whole log.
        assertTrue(receiverLog.toString(), stream.reset(receiverLog).find());
        assertTrue(Long.parseLong(stream.group(2)) > 0);
    }

    /** One pass of the main looper and the system's part, with the clock moving in real time. */
    private void step() {
        try {
            // The interrupt is rethrown unchecked so setup and card need no throws clause;
            // otherwise this matches SystemServices.step.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        ShadowLooper.idleMainLooper();
        SystemServices.deliver();
    }

    private View card(String name) {
        // Scans the cards, stepping between scans, for up to 1500 steps; every child must carry an
        // AirDevice tag or the cast fails.
        for (int i = 0; i < 1500; i++) {
            for (int c = 0; c < cards.getChildCount(); c++) {
                if (name.equals(((AirDevice) cards.getChildAt(c).getTag()).getName())) {
                    return cards.getChildAt(c);
                }
            }
            step();
        }
        throw new AssertionError("no card for " + name);
    }

    private Process receiver(String address, String... options) throws IOException {
        // "sh", the script and the address, then the options: a name plus "--refuse" gives five
        // elements.
        String[] command = new String[3 + options.length];
        command[0] = "sh";
        command[1] = "stubs/airplay/run.sh";
        command[2] = address;
        System.arraycopy(options, 0, command, 3, options.length);
        // Errors are merged into standard output so one reader drains everything the receiver
        // prints.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The first line must start with "announced"; a process that exits first gives null and
        // startsWith throws NullPointerException.
        String first = out.readLine();
        assertTrue(first, first.startsWith("announced"));
        // Copies every later line into receiverLog until the process closes its output; a read
        // error ends the thread quietly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        receiverLog.append(line).append('\n');
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
        return process;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 reads as empty, which the callers treat as not ready yet.
        if (connection.getResponseCode() != 200) {
            return "";
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        }
    }
}
