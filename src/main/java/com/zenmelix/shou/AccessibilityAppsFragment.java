/*
 * Shows every launchable app except this one as a row with a check box, and stores the checked
 * package names in the Session as one comma-joined string. The app list is built once on an io
 * thread after the view exists. onResume rereads the stored set and the service flag, then
 * redraws. Rows are enabled only while the host's switch is visible and on. A click flips one
 * package in the set, writes the whole set back and redraws.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.base.BaseListFragment;

import io.vec.util.kv.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import tv.two33.android.R;

/**
 * Lists the launchable apps with a check box each; a checked app is in the accessibility
 * blacklist (Session "key_apps_blacklist", comma-joined), whose screen ShouAccessibilityService
 * hides from the broadcast. The boxes can be changed only while the host's switch is on, and a
 * header leads to the system settings while the accessibility service is off.
 */
public class AccessibilityAppsFragment extends BaseListFragment<AccessibilityAppsFragment.AppItem>
        implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreate; it holds both the blacklist string and the "key_accessibility_enable"
     * flag.
     */
    private Session session;
    /**
     * Set in onAttach by casting the activity, so any host must implement OnSwitchChangeLisener or
     * the cast throws ClassCastException.
     */
    private OnSwitchChangeLisener switchHost;
    private View enableView;
    /**
     * Null until the first onResume, which getView allows for. A LinkedHashSet keeps the stored
     * order when the set is joined back, and appends new packages at the end.
     */
    private Set<String> blacklist;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host owns the per-app switch; AccessibilityAppsActivity is the one host.
        switchHost = (OnSwitchChangeLisener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new Session(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accessibility_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        enableView = view.findViewById(R.id.accessibility_apps_enable);
        enableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });
        // Row clicks go to onItemClick. They fire only for rows that isEnabled reports as enabled.
        mListView.setOnItemClickListener(this);
        setEmptyText(R.string.fragment_accessibility_apps_empty);

        // Both values are read here on the main thread, so the work that runs on the io thread
        // never calls getActivity().
        final PackageManager packageManager = getActivity().getPackageManager();
        final String ownPackage = getActivity().getPackageName();
        // loadApps runs on Schedulers.io() once the observable is subscribed. It emits the whole
        // sorted list in one onNext.
        fetchList(Observable.create(new Observable.OnSubscribe<List<AppItem>>() {
            @Override
            public void call(Subscriber<? super List<AppItem>> subscriber) {
                subscriber.onNext(loadApps(packageManager, ownPackage));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()));
    }

    /**
     * The service may have been turned on or off in the system settings meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        blacklist = readBlacklist();
        // With the flag false or absent, the header stays visible as the way into the system
        // settings.
        enableView.setVisibility(session.getBoolean("key_accessibility_enable", false) ? View.GONE : View.VISIBLE);
        // Redraws so the check boxes follow the reread set and the enabled state follows the
        // switch as it is now.
        notifyDataSetChanged();
    }

    /**
     * One entry per package, sorted by label, without this app itself.
     */
    static List<AppItem> loadApps(PackageManager packageManager, String ownPackage) {
        // Launcher activities are queried, not installed packages, so apps with no launcher entry
        // never appear.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = packageManager.queryIntentActivities(mainIntent, 0);
        Set<String> seen = new HashSet<>();
        List<AppItem> apps = new ArrayList<>(infos.size());
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            // A package with several launcher activities shows up once per activity in the query.
            // seen.add returns false from the second one on, so each package is listed once.
            if (packageName.equals(ownPackage) || !seen.add(packageName)) continue;
            AppItem app = new AppItem();
            app.packageName = packageName;
            // This is the application label, not the activity label, so every entry of one package
            // gets the same name. Trimming keeps leading spaces from changing the sort order.
            app.label = packageManager.getApplicationLabel(info.activityInfo.applicationInfo).toString().trim();
            app.icon = info.activityInfo.applicationInfo.loadIcon(packageManager);
            apps.add(app);
        }
        Collections.sort(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem lhs, AppItem rhs) {
                // The comparison ignores case, so "apple" sorts before "Banana" even though 'B' <
                // 'a' in plain String order.
                return lhs.label.compareToIgnoreCase(rhs.label);
            }
        });
        return apps;
    }

    private Set<String> readBlacklist() {
        // split drops trailing empty pieces but keeps the rest. "a,,b" gives {a, "", b}, and a
        // stored "" gives {""}.
        Set<String> set = new LinkedHashSet<>(Arrays.asList(session.getString("key_apps_blacklist", "").split(",")));
        // Removing "" turns both of those cases into clean sets, {a, b} and the empty set.
        set.remove("");
        return set;
    }

    /**
     * Rows follow the switch: off (or hidden while the service is off) leaves the boxes greyed.
     */
    private boolean isEditable() {
        SwitchCompat appSwitch = switchHost.getSwitch();
        // Gives false when the host has no switch, hides it, or leaves it unchecked. All three
        // grey out every row.
        return appSwitch != null && appSwitch.getVisibility() == View.VISIBLE && appSwitch.isChecked();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row follows the same switch state, so the position is not used.
        return isEditable();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Rows can be disabled, so this must be false. Otherwise the list would not ask isEnabled
        // and would let clicks through.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_accessibility_apps_item, parent, false);
        }
        ImageView icon = findAdapterViewById(convertView, R.id.accessibility_apps_icon);
        TextView label = findAdapterViewById(convertView, R.id.accessibility_apps_label);
        CheckBox checked = findAdapterViewById(convertView, R.id.accessibility_apps_checked);

        AppItem app = getItem(position);
        boolean editable = isEditable();
        icon.setImageDrawable(app.icon);
        label.setText(app.label);
        label.setEnabled(editable);
        checked.setEnabled(editable);
        // Before the first onResume the set is null, and every box shows unchecked.
        checked.setChecked(blacklist != null && blacklist.contains(app.packageName));
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppItem app = getItem(position);
        // remove returns true only when the package was in the set. Otherwise it is added. With
        // "a,b" stored, clicking a stores "b".
        if (!blacklist.remove(app.packageName)) {
            blacklist.add(app.packageName);
        }
        // ShouAccessibilityService reads the list again on every event.
        session.putString("key_apps_blacklist", TextUtils.join(",", blacklist));
        // Redraws so the clicked row's box shows its new state.
        notifyDataSetChanged();
    }

    /**
     * One row: the package name is the key used in the blacklist, and the label is also the sort
     * key.
     */
    public static class AppItem {
        public String packageName;
        public String label;
        public Drawable icon;
    }

    public interface OnSwitchChangeLisener {
        /**
         * May return null. isEditable then treats every row as not editable.
         */
        SwitchCompat getSwitch();
    }
}
