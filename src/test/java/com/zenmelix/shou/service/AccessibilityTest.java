/*
 * Tests the privacy shield. While a recording runs, ShouAccessibilityService receives synthetic
 * accessibility events, and the test checks whether any window shows the privacy-protection text.
 * connectService, record and event reproduce the system's side, and SystemServices.step advances
 * pending work between them. Two Session keys drive the behaviour: key_app_accessibility_enable
 * switches hiding of blacklisted apps, and key_apps_blacklist holds the hidden packages as a
 * comma-joined string. AccessibilityAppsActivity's list and master switch edit both keys. Order
 * matters in the second test: the switch is turned off before recording starts and the service
 * connects.
 */
package com.zenmelix.shou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.AccessibilityAppsActivity;
import com.zenmelix.shou.host.Capture;
import com.zenmelix.shou.host.SystemServices;

import io.vec.util.kv.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.two33.android.R;

/** Privacy protection by the accessibility service, and the list of apps it hides. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The system's part: the user turned the service on in the accessibility settings. */
    private ShouAccessibilityService connectService() {
        // Building the service does not connect it, so onServiceConnected is called by hand, as
        // the system would once the user enables the service.
        ShouAccessibilityService service = Robolectric.buildService(ShouAccessibilityService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    /** A recording started, as the broadcast tab starts it. */
    private void record() throws InterruptedException {
        // Capture.grant supplies the projection result before startRecord. The loop steps until
        // getRecordingType returns 0, at most 100 times, and nothing is checked after it.
        ScreenWorkerService.initProjection(context, Capture.grant());
        ScreenWorkerService.startRecord(context);
        for (int i = 0; i < 100 && ScreenWorkerService.getRecordingType(context) != 0; i++) {
            SystemServices.step();
        }
    }

    @Test
    public void aBlacklistedAppOrAPasswordFieldIsHiddenUntilLeft() throws Exception {
        ShouAccessibilityService service = connectService();
        record();

        // With the switch at its default, the settings package is shielded, and a window change to
        // a game package removes the shield.
        service.onAccessibilityEvent(event("com.android.settings", false));
        SystemServices.step();
        assertTrue(shielded());
        service.onAccessibilityEvent(event("com.example.game", false));
        SystemServices.step();
        assertFalse(shielded());

        // A focus event on a password field shields even a package that is not blacklisted; the
        // next non-password window event lifts the shield.
        service.onAccessibilityEvent(event("com.example.game", true));
        SystemServices.step();
        assertTrue(shielded());
        service.onAccessibilityEvent(event("com.example.game", false));
        SystemServices.step();
        assertFalse(shielded());
    }

    @Test
    public void theSwitchTurnedOffBeforeTheServiceConnectsShowsBlacklistedAppsAndAStopTakesTheShieldAway() throws Exception {
        // The app list's switch is off, and the system connects the service during a recording.
        new Session(context).putBoolean("key_app_accessibility_enable", false);
        // Recording starts before the service connects, so the service connects in the middle of a
        // recording with the switch already off.
        record();
        ShouAccessibilityService service = connectService();
        service.onAccessibilityEvent(event("com.android.settings", false));
        SystemServices.step();
        assertFalse(shielded());

        // A password field is hidden all the same, until the recording stops and the bubble service with it.
        service.onAccessibilityEvent(event("com.example.game", true));
        SystemServices.step();
        assertTrue(shielded());
        // With a recording running, sendRecordAction stops it. The loop steps until SystemServices
        // no longer holds a BubbleService, at most 100 times, and the shield is expected to go
        // with it.
        ScreenWorkerService.sendRecordAction(context);
        for (int i = 0; i < 100 && SystemServices.get(BubbleService.class) != null; i++) {
            SystemServices.step();
        }
        assertFalse(shielded());
    }

    @Test
    public void theAppListTogglesAppsWhileItsSwitchIsOn() throws Exception {
        // Two launcher entries give the app list at least two rows; the loop below waits, at most
        // 100 steps, for the adapter to reach that count.
        installApp("com.example.game", "Game");
        installApp("com.example.notes", "Notes");
        connectService();
        AccessibilityAppsActivity activity = Robolectric.buildActivity(AccessibilityAppsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            SystemServices.step();
        }
        // The enable prompt is hidden because the service is connected, and the master switch
        // starts checked because the Session key is unset.
        assertEquals(View.GONE, activity.findViewById(R.id.accessibility_apps_enable).getVisibility());
        SwitchCompat master = activity.getSwitch();
        assertEquals(View.VISIBLE, master.getVisibility());
        assertTrue(master.isChecked());
        assertEquals("Game", ((TextView) row(list).findViewById(R.id.accessibility_apps_label)).getText().toString());

        // A click on row 0 adds its package to the blacklist and ticks its checkbox; a second
        // click removes it again.
        shadowOf(list).performItemClick(0);
        assertTrue(blacklist().contains(",com.example.game,"));
        assertTrue(((CheckBox) row(list).findViewById(R.id.accessibility_apps_checked)).isChecked());
        shadowOf(list).performItemClick(0);
        assertFalse(blacklist().contains(",com.example.game,"));

        master.setChecked(false);
        // The default passed here is true, so the assertion fails unless false was actually
        // written.
        assertFalse(new Session(context).getBoolean("key_app_accessibility_enable", true));
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(row(list).findViewById(R.id.accessibility_apps_checked).isEnabled());
    }

    /**
     * Builds a fresh view for position 0 with no convertView, so it reflects the adapter's current
     * state rather than a recycled view.
     */
    private static View row(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    private String blacklist() {
        // Wrapping the stored list in commas makes contains(",pkg,") match whole entries only. For
        // example, ",com.example.game," does not match a stored "com.example.gamepad", and an
        // empty list becomes ",,".
        return "," + new Session(context).getString("key_apps_blacklist", "") + ",";
    }

    /**
     * Registers a ResolveInfo for the MAIN/LAUNCHER intent; nonLocalizedLabel supplies the label
     * the list shows without a resource lookup.
     */
    private void installApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Password events are sent as TYPE_VIEW_FOCUSED and other events as TYPE_WINDOW_STATE_CHANGED,
     * each carrying only a package name and the password flag.
     */
    private static AccessibilityEvent event(String packageName, boolean password) {
        AccessibilityEvent event = AccessibilityEvent.obtain(password ? AccessibilityEvent.TYPE_VIEW_FOCUSED
                : AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setPassword(password);
        return event;
    }

    /** The privacy window is showing. */
    private boolean shielded() {
        // Matches a window root that is a ViewGroup with exactly two children whose second child
        // is a TextView showing text_privacy_protection.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() == 2 && ((ViewGroup) root).getChildAt(1) instanceof TextView
                    && context.getString(R.string.text_privacy_protection).equals(((TextView) ((ViewGroup) root).getChildAt(1)).getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
