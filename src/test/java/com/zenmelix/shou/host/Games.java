/*
 * Registers a fake installed game with Robolectric's package manager: a PackageInfo with a label,
 * a Main activity and a launcher intent filter, so queries for launchable apps list it.
 */
package com.zenmelix.shou.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/** A game installed on the host's phone, with a launcher activity and a label. */
public final class Games {
    private Games() {
    }

    public static void install(Context context, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The sourceDir only has to look like an installed APK path; it names no file on disk.
        info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // The activity has to be registered before an intent filter can be added to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        } catch (Exception e) {
            // The checked exception from adding the filter is rethrown unchecked, so callers need
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
