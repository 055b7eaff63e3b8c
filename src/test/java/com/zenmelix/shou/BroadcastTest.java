/*
 * Exercises the broadcast tab through the host fakes Capture, Games, SystemServices, Clock and
 * MediaStoreProvider, against the running backend. broadcastTab signs up a new user, opens the
 * home screen, taps the second tab and answers the screen-capture prompt; tests then use the live
 * screen's controls and wait with Clock.waitFor on backend state, the root fragment or the files
 * written. Going live is judged by the cast's stage and its HLS playlist; recording by files in
 * the recordings folder and the recordings list. SystemServices.stopAll runs after each test so
 * services started by one test do not carry into the next.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.zenmelix.shou.api.AccountAPITest;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.host.Capture;
import com.zenmelix.shou.host.Clock;
import com.zenmelix.shou.host.Games;
import com.zenmelix.shou.host.MediaStoreProvider;
import com.zenmelix.shou.host.SystemServices;
import com.zenmelix.shou.service.ScreenWorkerService;
import com.zenmelix.shou.service.ShouAccessibilityService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tv.two33.android.R;

/** The broadcast tab: screen capture, the game and server, going live, recording, recordings. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by broadcastTab; shown() reads it, so it must run after broadcastTab.
     */
    private User me;

    @After
    public void stopServices() {
        SystemServices.stopAll();
    }

    /** Signs in, opens the home screen, taps the Broadcast tab and answers the capture prompt. */
    private ScreenActivity broadcastTab(boolean grant) {
        me = AccountAPITest.signUp(context, "pw");
        new UserAPI(context).saveAccount(me);
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // The tab asks for capture permission with startActivityForResult; the prompt must be the
        // system's own screen-capture intent.
        ShadowActivity.IntentForResult prompt = shadowOf(home).getNextStartedActivityForResult();
        MediaProjectionManager projections = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertEquals(projections.createScreenCaptureIntent().getComponent(), prompt.intent.getComponent());
        // Granting passes RESULT_OK with the data from Capture.grant(); refusing passes
        // RESULT_CANCELED with no data.
        shadowOf(home).receiveResult(prompt.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                grant ? Capture.grant() : null);
        ShadowLooper.idleMainLooper();
        // The looper is drained first so the screen has handled the result before
        // SystemServices.deliver runs.
        SystemServices.deliver();
        return home;
    }

    private static Fragment screen(ScreenActivity home) {
        // The fragment currently in the root frame; tests poll its type to follow the switch
        // between live, streaming and no-root screens.
        return home.getSupportFragmentManager().findFragmentById(R.id.root_frame);
    }

    private static <T extends DialogFragment> T dialog(Activity activity, Class<T> type) {
        // Returns the first framework, not support, fragment of the given type, or null when that
        // dialog is not open.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static String fetch(String url) throws Exception {
        // The delimiter \A matches only at the start of input, so one next() returns the whole
        // body; an empty body gives "".
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    private User shown() {
        return new UserAPI(context).show(me.id).toBlocking().first();
    }

    @Test
    public void theBroadcastTabShowsTheLiveScreenWhenCaptureIsGrantedAndNoRootWhenRefused() {
        // Two sign-ups and two home screens in one test; the second call replaces me.
        assertTrue(screen(broadcastTab(true)) instanceof LiveFragment);
        assertTrue(screen(broadcastTab(false)) instanceof NoRootFragment);
    }

    @Test
    public void theChosenGameAndServerShowOnTheLiveScreen() throws Exception {
        Games.install(context, "com.example.racer", "Racer");
        ScreenActivity home = broadcastTab(true);

        screen(home).getView().findViewById(R.id.live_game).performClick();
        ShadowLooper.idleMainLooper();
        AppChooserFragment games = dialog(home, AppChooserFragment.class);
        assertTrue(Clock.waitFor(() -> games.getCount() > 0, 5000));
        int racer = 0;
        // Linear search for the installed game's row; if it is absent the index runs past the list
        // and getItem fails.
        while (!"Racer".equals(games.getItem(racer).label)) {
            racer++;
        }
        games.getListView().performItemClick(null, racer, 0);
        assertEquals("Racer", ((TextView) screen(home).getView().findViewById(R.id.live_game_name)).getText().toString());

        screen(home).getView().findViewById(R.id.live_server).performClick();
        ShadowLooper.idleMainLooper();
        ServerChooserFragment servers = dialog(home, ServerChooserFragment.class);
        // The backend's one server, after the automatic choice that the list puts first.
        assertTrue(Clock.waitFor(() -> servers.getCount() == 2, 5000));
        assertEquals("", servers.getItem(0).region);
        assertEquals("auto", servers.getItem(1).region);
        // Clicking position 1, id 1, must show that row's label and store "auto" as the server
        // region.
        servers.getListView().performItemClick(null, 1, 1);
        assertEquals(servers.getItem(1).label,
                ((TextView) screen(home).getView().findViewById(R.id.live_server_name)).getText().toString());
        assertEquals("auto", Settings.getServerRegion(context));
    }

    /** The live threads of thread pools, which Executors' default factory names "pool-N-thread-M". */
    private static Set<Thread> pools() {
        Set<Thread> pools = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-")) {
                pools.add(thread);
            }
        }
        return pools;
    }

    @Test
    public void theGameChooserStopsItsIconThreadsWhenClosed() throws Exception {
        Games.install(context, "com.example.racer", "Racer");
        ScreenActivity home = broadcastTab(true);
        // Pool threads alive before the chooser opens, so that only threads started while it loads
        // count.
        Set<Thread> before = pools();
        screen(home).getView().findViewById(R.id.live_game).performClick();
        ShadowLooper.idleMainLooper();
        AppChooserFragment games = dialog(home, AppChooserFragment.class);
        assertTrue(Clock.waitFor(() -> games.getCount() > 0, 5000));
        Set<Thread> icons = pools();
        icons.removeAll(before);
        // The chooser must have started at least one new pool thread, or the check below would
        // pass trivially.
        assertFalse(icons.isEmpty());

        games.getView().findViewById(R.id.btnCancel).performClick();
        // Cancelling must end every such thread within two seconds.
        assertTrue(Clock.waitFor(() -> icons.stream().noneMatch(Thread::isAlive), 2000));
    }

    /**
     * With the network-type preference at "1" and no Wi-Fi, the broadcast screen must finish at
     * once with the Wi-Fi toast and start no service. At "0" it starts the service, the user's
     * cast must reach stage 1 with a playlist holding at least one #EXTINF segment, and the screen
     * switches to streaming. Stopping must take the cast to stage 3 and end its playlist with
     * #EXT-X-ENDLIST.
     */
    @Test
    public void goingLiveFillsTheBackendsPlaylistUntilStoppedButNotWifiOnlyWithoutWifi() throws Exception {
        ScreenActivity home = broadcastTab(true);

        // Wi-Fi only, and the host's Wi-Fi is off: going live is refused.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_misc_network_type", "1").commit();
        screen(home).getView().findViewById(R.id.live_start).performClick();
        BroadcastActivity refused = Robolectric.buildActivity(BroadcastActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals(context.getString(R.string.toast_network_only_wifi),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(context).peekNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_misc_network_type", "0").commit();
        screen(home).getView().findViewById(R.id.live_start).performClick();
        Robolectric.buildActivity(BroadcastActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertTrue(Clock.waitFor(() -> shadowOf(context).peekNextStartedService() != null, 5000));
        SystemServices.deliver();

        AtomicReference<Cast> live = new AtomicReference<>();
        // fetch throws checked exceptions, which a lambda here cannot, so they are rethrown
        // unchecked.
        assertTrue(Clock.waitFor(() -> {
            Cast cast = shown().cast;
            try {
                // The && chain fetches only once a playlist URL exists, and compareAndSet runs
                // last so live keeps the first cast that met every condition.
                return cast.stage == 1 && cast.video_url != null && fetch(cast.video_url).contains("#EXTINF") && live.compareAndSet(null, cast);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20000));
        assertTrue(Clock.waitFor(() -> screen(home) instanceof StreamingFragment, 5000));

        screen(home).getView().findViewById(R.id.stop).performClick();
        assertTrue(Clock.waitFor(() -> shown().cast.stage != 1, 10000));
        // Looked up by the cast's own token, so the stage read is that cast's even after the
        // user's current cast changes.
        assertEquals(3, new CastAPI(context).show(live.get().token).toBlocking().first().stage);
        assertTrue(fetch(live.get().video_url).contains("#EXT-X-ENDLIST"));
    }

    @Test
    public void goingLiveWithoutAPictureSendsTheAppInFrontInTheStream() throws Exception {
        Games.install(context, "com.example.racer", "Racer");
        ScreenActivity home = broadcastTab(true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_video_source_engine", "1000")
                .putString("pref_key_audio_source", "1").commit();
        screen(home).getView().findViewById(R.id.live_start).performClick();
        Robolectric.buildActivity(BroadcastActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        assertTrue(Clock.waitFor(() -> shadowOf(context).peekNextStartedService() != null, 5000));
        SystemServices.deliver();
        assertTrue(Clock.waitFor(() -> screen(home) instanceof StreamingFragment && shown().cast.video_url != null, 10000));
        String playlist = shown().cast.video_url;

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.racer");
        SystemServices.connect(ShouAccessibilityService.class).onAccessibilityEvent(event);
        ShadowLooper.idleMainLooper();
        screen(home).getView().findViewById(R.id.stop).performClick();
        assertTrue(Clock.waitFor(() -> shown().cast.stage != 1, 10000));
        StringBuilder stream = new StringBuilder();
        // Lines starting with http are segment URLs; tags and other lines are skipped.
        for (String segment : fetch(playlist).split("\n")) {
            if (segment.startsWith("http")) {
                try (InputStream in = new URL(segment).openStream()) {
                    // ISO-8859-1 maps each byte to one char, so any binary segment survives intact
                    // and an ASCII package name in it is found by contains.
                    stream.append(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                }
            }
        }
        assertTrue(stream.toString().contains("com.example.racer"));
    }

    @Test
    public void theRecordingsScreenKeepsOneListWhenRecreated() {
        ActivityController<RecordingsActivity> recordings = Robolectric.buildActivity(RecordingsActivity.class).setup();
        recordings.recreate();
        int lists = 0;
        for (Fragment fragment : recordings.get().getSupportFragmentManager().getFragments()) {
            lists += fragment instanceof MediaFragment ? 1 : 0;
        }
        assertEquals(1, lists);
    }

    @Test
    public void aRecordingIsNamedAfterTheAppInFrontAndListedUntilDeleted() throws Exception {
        Games.install(context, "com.example.racer", "Racer");
        MediaStoreProvider mediaStore = MediaStoreProvider.register();
        // The recordings folder is fixed once per sandbox, so earlier tests' recordings may be there.
        File[] earlier = new File(Settings.getRecordingDir(context)).listFiles();
        // listFiles returns null when the folder does not exist yet, which counts as nothing to
        // delete.
        for (File file : earlier == null ? new File[0] : earlier) {
            file.delete();
        }
        ScreenActivity home = broadcastTab(true);

        screen(home).getView().findViewById(R.id.live_record).performClick();
        SystemServices.deliver();
        assertTrue(Clock.waitFor(() -> screen(home) instanceof StreamingFragment, 10000));
        // The accessibility service, which the system runs, reports the game coming to the front.
        ShouAccessibilityService watcher = SystemServices.connect(ShouAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.racer");
        watcher.onAccessibilityEvent(event);
        ShadowLooper.idleMainLooper();
        // The game, another app, sends the notification's quit to this package: the recording goes on.
        context.createPackageContext("com.example.racer", 0).sendBroadcast(
                new Intent("com.zenmelix.shou.action.quit").setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        SystemServices.deliver();
        assertNotNull(SystemServices.get(ScreenWorkerService.class));

        screen(home).getView().findViewById(R.id.stop).performClick();
        assertTrue(Clock.waitFor(() -> screen(home) instanceof LiveFragment, 10000));
        // Only plain files count; subfolders are filtered out.
        File[] saved = new File(Settings.getRecordingDir(context)).listFiles(File::isFile);
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("Racer-"));

        screen(home).getView().findViewById(R.id.live_recordings).performClick();
        RecordingsActivity recordings = Robolectric.buildActivity(RecordingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        MediaFragment list = (MediaFragment) recordings.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(Clock.waitFor(() -> list.getCount() == 1, 5000));
        assertEquals(saved[0], list.getItem(0));
        // Measure and layout make the ListView create its row views; without them getChildAt(0)
        // returns null.
        list.mListView.measure(0, 0);
        list.mListView.layout(0, 0, 480, 800);
        // The listener is called directly for position 0, as a long press on the first row would.
        list.mListView.getOnItemLongClickListener().onItemLongClick(list.mListView, list.mListView.getChildAt(0), 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(saved[0].exists());
        assertEquals(0, list.getCount());
        assertEquals(saved[0].getAbsolutePath(), mediaStore.deleted.get(0));
    }
}
