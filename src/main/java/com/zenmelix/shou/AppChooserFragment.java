/*
 * Presents a dialog list of launchable apps from which a game to broadcast is picked. loadApps
 * runs on the io scheduler: it queries launcher activities, keeps one entry per package, marks
 * games from a resource array, and sorts games first and then by label. It also pins the package
 * saved in the "games" preferences at the top. getView binds each row and loads its icon on a
 * two-thread pool, using the view tag to drop stale results. A click reports the package and label
 * to the listener and logs an event. onDestroy shuts the pool down, after which loadIcon does
 * nothing.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.base.DialogListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.vec.util.ContextUtils;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import tv.two33.android.R;

public class AppChooserFragment extends DialogListFragment<AppChooserFragment.AppInfo> implements AdapterView.OnItemClickListener {
    PackageManager packageManager;
    private SharedPreferences prefs;
    private List<String> gamePackages;
    private OnFragmentInteractionListener listener;
    /**
     * Icon decoding happens here, off the UI thread, at most two at a time.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    private void loadIcon(final ImageView imageView, final String packageName, final String sourcePath) {
        // Submitting to a shut-down executor throws RejectedExecutionException, so requests after
        // onDestroy are ignored.
        if (executor.isShutdown()) return;
        // A recycled row whose tag names another APK, or that has no image yet, is cleared and
        // retagged. A row already showing this APK's icon is left alone.
        if (!sourcePath.equals(imageView.getTag()) || imageView.getDrawable() == null) {
            imageView.setImageDrawable(null);
            imageView.setTag(sourcePath);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached while the task waited in the queue.
                    if (!isAdded() || getActivity() == null) return;
                    final Drawable drawable = ContextUtils.loadApkIcon(packageManager, packageName, sourcePath);
                    // The view may have been recycled for another app while the icon was loading
                    if (sourcePath.equals(imageView.getTag()) && isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageDrawable(drawable);
                                // The icon fades in from invisible over 150 ms.
                                imageView.setAlpha(0f);
                                imageView.animate().alpha(1f).setDuration(150);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Entries are matched exactly or as a prefix. For example, an entry "a.b" also matches
     * "a.b.c", and also "a.bx". The contains check is a quick path for exact hits.
     */
    private boolean isGamePackage(String packageName) {
        if (gamePackages.contains(packageName)) return true;
        for (int i = 0, size = gamePackages.size(); i < size; i++) {
            if (packageName.startsWith(gamePackages.get(i))) return true;
        }
        return false;
    }

    final ArrayList<AppInfo> loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each launcher activity yields one ResolveInfo, so a package with several launcher
        // activities appears more than once and is deduplicated below.
        final List<ResolveInfo> allApps = packageManager.queryIntentActivities(mainIntent, 0);
        final ArrayList<AppInfo> apps = new ArrayList<AppInfo>(allApps.size());
        final HashSet<String> set = new HashSet<String>(allApps.size());
        AppInfo selected = null;
        // The default is empty, so no app is pinned when nothing was saved.
        String packageNameSelected = prefs.getString("preference_key_package_name", "");
        boolean hasSelected = !TextUtils.isEmpty(packageNameSelected);

        for (ResolveInfo info : allApps) {
            String packageName = info.activityInfo.packageName;
            if (set.contains(packageName)) continue;
            set.add(packageName);
            AppInfo app = new AppInfo();
            app.packageName = packageName;
            app.label = packageManager.getApplicationLabel(info.activityInfo.applicationInfo).toString().trim();
            app.sourcePath = info.activityInfo.applicationInfo.sourceDir;
            app.game = isGamePackage(packageName);
            // Only the first match is pinned. It is kept out of the list being sorted so the sort
            // cannot move it.
            if (hasSelected && selected == null && TextUtils.equals(packageName, packageNameSelected)) {
                app.selected = true;
                selected = app;
            } else {
                apps.add(app);
            }
        }

        // Games first, each group sorted by label
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                // Two games, or two non-games, compare by label. A game always precedes a
                // non-game, so game "Zed" sorts before non-game "Alpha".
                if (lhs.game && rhs.game) {
                    return lhs.label.compareTo(rhs.label);
                } else if (rhs.game) {
                    return 1;
                } else if (lhs.game) {
                    return -1;
                } else {
                    return lhs.label.compareTo(rhs.label);
                }
            }
        });

        if (selected != null) {
            // Inserted after sorting so the saved choice sits at index 0.
            apps.add(0, selected);
        }

        return apps;
    }

    public void setOnFragmentInteractionListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_list_item, parent, false);
        }

        ImageView image = findView(convertView, R.id.icon);
        TextView name = findView(convertView, R.id.name);
        CheckedTextView checked = findView(convertView, R.id.checked);
        final AppInfo app = getItem(position);

        name.setText(app.label);
        loadIcon(image, app.packageName, app.sourcePath);
        // Only the pinned saved app shows a checkmark.
        checked.setChecked(app.selected);

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getActivity().getPackageManager();
        prefs = getActivity().getSharedPreferences("games", Context.MODE_PRIVATE);
        // Arrays.asList returns a fixed-size list backed by the array, used here only for lookups.
        gamePackages = Arrays.asList(getResources().getStringArray(R.array.games));

        if (getShowsDialog()) {
            setStyle(STYLE_NORMAL, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppChooserFragment.AppInfo app = getItem(position);
        // setOnFragmentInteractionListener must have been called before any item is clicked.
        listener.onAppSelected(app.packageName, app.label);
        ShouApplication.logTrackedEventFromContext(getActivity(),
                "Content saving sharing", "Broadcast game selected", app.label);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle(R.string.activity_screen_live_game_hint);
        getDialog().setCanceledOnTouchOutside(true);
        listView.setOnItemClickListener(this);

        // The package query runs on the io scheduler rather than the main thread.
        load(Observable.create(new Observable.OnSubscribe<List<AppInfo>>() {
            @Override
            public void call(Subscriber<? super List<AppInfo>> subscriber) {
                subscriber.onNext(loadApps());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()));
        showFooter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts icon loads in progress and makes later loadIcon calls return
        // early.
        executor.shutdownNow();
    }

    public static class AppInfo {
        public String packageName;
        public String label;
        public String sourcePath;
        public boolean game;
        public boolean selected;

        @Override
        public String toString() {
            return label;
        }
    }

    public interface OnFragmentInteractionListener {
        public void onAppSelected(String packageName, String label);
    }
}
