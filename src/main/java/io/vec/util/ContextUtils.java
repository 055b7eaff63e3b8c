/*
 * Static helpers that take a Context: lookups through AccountManager, PackageManager and
 * ActivityManager, and starting other apps with intents. AppInfo is the shared result type.
 * getAppInfo builds one from PackageManager. getForegroundAppInfo either hands back the caller's
 * previous AppInfo object or builds a new one through getAppInfo, so a caller passing its last
 * result gets the same object while the top app is unchanged. A missing package yields null, false
 * or 0 instead of an exception.
 */
package io.vec.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import org.msgpack.annotation.Message;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lookups of the device's accounts and installed apps, and starting other apps.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * An app by package name and label. Written with msgpack to the live stream.
     */
    @Message
    public static class AppInfo {
        public String packageName;
        public String label;
    }

    /**
     * The names of the device's accounts, each once, in the order AccountManager gives them.
     */
    public static String[] getAccountNames(Context context) {
        // LinkedHashSet drops a name that two accounts share while keeping first-seen order.
        Set<String> names = new LinkedHashSet<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            names.add(account.name);
        }
        // An empty set gives an empty array, never null.
        return names.toArray(new String[names.size()]);
    }

    /**
     * The account names that are e-mail addresses.
     */
    public static String[] getAccountEmailArray(Context context) {
        Set<String> emails = new LinkedHashSet<>();
        // Builds on getAccountNames, so its order carries over. Names that fail
        // Patterns.EMAIL_ADDRESS, such as plain usernames, are dropped.
        for (String name : getAccountNames(context)) {
            if (Patterns.EMAIL_ADDRESS.matcher(name).matches()) {
                emails.add(name);
            }
        }
        return emails.toArray(new String[emails.size()]);
    }

    /**
     * This app's versionCode, 0 if it can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 asks for no extra package data; only versionCode is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The installed app's label, or null when the package is not installed.
     */
    public static AppInfo getAppInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Throws NameNotFoundException for a package that is not installed, which becomes the
            // null result.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = packageName;
            // toString because the label comes back as a CharSequence.
            appInfo.label = packageManager.getApplicationLabel(applicationInfo).toString();
            return appInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app of the top task (getRunningTasks, which shows other apps' tasks only before
     * Lollipop). When it is the app of lastAppInfo, lastAppInfo itself is returned; null when no
     * task is found.
     */
    @SuppressWarnings("deprecation")
    public static AppInfo getForegroundAppInfo(Context context, AppInfo lastAppInfo) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for a single task, the most recent one.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // No task, or a task without a top activity, is treated as unknown and gives null.
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        String packageName = tasks.get(0).topActivity.getPackageName();
        // Reusing lastAppInfo skips a PackageManager lookup while the top app stays the same.
        // TextUtils.equals also tolerates a null packageName.
        if (lastAppInfo != null && TextUtils.equals(packageName, lastAppInfo.packageName)) {
            return lastAppInfo;
        }
        return getAppInfo(context, packageName);
    }

    /**
     * True when PackageManager knows the package; otherwise getPackageInfo throws
     * NameNotFoundException and the result is false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the app's launcher activity; does nothing if it has none.
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start
            // the activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Opens the package's page in the store app; without a store app, opens storeUrl if given.
     */
    public static void openAppStore(Context context, String packageName, String storeUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            if (!TextUtils.isEmpty(storeUrl)) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Loads the icon from the APK file at apkPath; if that can't be read, the installed package's
     * icon, else the default activity icon.
     */
    public static Drawable loadApkIcon(PackageManager packageManager, String packageName, String apkPath) {
        // Reads the archive's manifest without installing it; gives null when the file is not a
        // readable package.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            // Resources of an archive are found through these two paths.
            packageInfo.applicationInfo.sourceDir = apkPath;
            packageInfo.applicationInfo.publicSourceDir = apkPath;
            return packageInfo.applicationInfo.loadIcon(packageManager);
        }
        try {
            // Fallback to the installed copy's icon. NameNotFoundException, when it isn't
            // installed, leads to the generic icon.
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return packageManager.getDefaultActivityIcon();
        }
    }
}
