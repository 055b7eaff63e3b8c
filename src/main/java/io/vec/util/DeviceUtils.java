/*
 * Reads the default display's size and rotation, the screen power state, and the build's model and
 * release, all through a Context. getDeviceInfo fills the API model Device. buildQueryString
 * serializes the same three fields for URLs, so the two always agree.
 */
package io.vec.util;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import com.zenmelix.shou.api.model.Device;

/**
 * The display and device facts the app sends or lays out by.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Each call fetches the default display again, so sizes and rotation follow the current
     * orientation.
     */
    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * The size apps can draw in (without the system bars), in pixels, for the current rotation.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size;
    }

    /**
     * The whole screen in pixels, system bars included, for the current rotation (before API 17:
     * the same as getDisplaySize).
     */
    public static Point getRealDisplaySize(Context context) {
        Point size = new Point();
        // getRealSize exists only from API 17; older devices fall back to the size without the
        // system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getDisplay(context).getRealSize(size);
        } else {
            getDisplay(context).getSize(size);
        }
        return size;
    }

    /**
     * Surface.ROTATION_0 to ROTATION_270 (0 to 3: quarter turns).
     */
    public static int getDisplayRotation(Context context) {
        return getDisplay(context).getRotation();
    }

    /**
     * True while the screen is on. It uses the deprecated PowerManager.isScreenOn, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    public static Device getDeviceInfo(Context context) {
        Device device = new Device();
        // The platform is fixed; model and release come from android.os.Build and may contain
        // spaces.
        device.platform = "android";
        device.model = Build.MODEL;
        device.platform_release = Build.VERSION.RELEASE;
        return device;
    }

    /**
     * The device info as query pairs to append to a URL: "&platform=android&model=...
     * &platform_release=...", values URI-encoded.
     */
    public static String buildQueryString(Context context) {
        Device device = getDeviceInfo(context);
        // Each pair starts with &, so the string appends to a URL that already has a query.
        // Uri.encode escapes spaces as %20, so a model named "Nexus 5" becomes Nexus%205.
        return "&platform=" + Uri.encode(device.platform)
                + "&model=" + Uri.encode(device.model)
                + "&platform_release=" + Uri.encode(device.platform_release);
    }
}
