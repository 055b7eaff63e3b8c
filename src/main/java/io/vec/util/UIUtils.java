/*
 * Gathers small helpers that each wrap one platform call: the locale check, a share chooser, the
 * status-bar dimension and intents for closing the shade or opening a link. No state is shared
 * between them; each reads from or sends through the context it is given.
 */
package io.vec.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.zenmelix.shou.api.model.Device;

import java.util.Locale;

import tv.two33.android.R;

/**
 * Small UI helpers: layout direction, the status bar, and handing text or links to other apps.
 */
public final class UIUtils {

    private UIUtils() {
    }

    /**
     * Whether the default locale is written right to left (always false before API 17, which
     * has no RTL layout).
     */
    public static boolean isRtl() {
        // The SDK check comes first and short-circuits, so getLayoutDirectionFromLocale, which
        // exists only from API 17, is never called on older systems.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Lets the user pick an app to send the text to.
     */
    public static void share(Activity activity, String mimeType, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser appears even when a default app for this MIME type is set.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.util_share_chooser_title)));
    }

    /**
     * Same as DeviceUtils.getDeviceInfo.
     */
    public static Device getDeviceInfo(Activity activity) {
        return DeviceUtils.getDeviceInfo(activity);
    }

    /**
     * The system's status bar height in pixels, 0 if the system names none.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the system has no such resource, and the check makes 0 the
        // answer in that case.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Closes the notification shade (after a tap on a notification action).
     */
    public static void collapseStatusBar(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Opens the URL in the app that views it (the browser).
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An activity started from a non-activity context must start a new task, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // If no installed app can view the URI, startActivity throws ActivityNotFoundException.
        context.startActivity(intent);
    }
}
