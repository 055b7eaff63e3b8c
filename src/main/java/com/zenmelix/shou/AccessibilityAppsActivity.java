/*
 * Shows an app-list fragment with an on/off switch placed in the action bar as a custom view. The
 * switch writes the per-app accessibility flag "key_app_accessibility_enable" into a Session
 * store. It is visible only while the global flag "key_accessibility_enable" is true, and that
 * flag is re-checked on every resume. Each toggle stores the new value, re-syncs the switch and
 * asks the fragment to rebind its rows. The fragment can reach the switch through getSwitch.
 */
package com.zenmelix.shou;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.zenmelix.shou.base.BaseActivity;

import io.vec.util.ConvertUtils;
import io.vec.util.kv.Session;

import tv.two33.android.R;

public class AccessibilityAppsActivity extends BaseActivity implements AccessibilityAppsFragment.OnSwitchChangeLisener {

    /**
     * Created in onCreate before any switch callback or resume can read the flags from it.
     */
    Session session;

    SwitchCompat appSwitch;
    AccessibilityAppsFragment appsFragment;

    private void setupSwitch() {
        appSwitch = new SwitchCompat(this);
        appSwitch.setThumbResource(R.drawable.accessibility_switch_selector);
        appSwitch.setTrackResource(R.drawable.ic_accessibility_bg);
        appSwitch.setSwitchTextAppearance(this, R.style.AccessibilitySwitchTextAppearance);
        appSwitch.setPadding(0, 0, ConvertUtils.dpToPx(this, 6.0F), 0);
        appSwitch.setChecked(true);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        // setMarginEnd exists only from API 17, so older devices get no end margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.setMarginEnd(10);
        }
        getSupportActionBar().setCustomView(appSwitch, lp);

        appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in updateSwitchState then receives the value just stored, so it
                // changes nothing and does not fire this listener again.
                session.putBoolean("key_app_accessibility_enable", appSwitch.isChecked());
                updateSwitchState();
                // The fragment is rebuilt so its rows reflect the new flag.
                appsFragment.notifyDataSetChanged();
            }
        });
    }

    /**
     * When the global flag is false or absent, the switch is hidden. Otherwise it is shown and set
     * from the stored per-app flag, which defaults to true when it was never written.
     */
    final void updateSwitchState() {
        if (session.getBoolean("key_accessibility_enable", false)) {
            appSwitch.setVisibility(View.VISIBLE);
            boolean enabled = session.getBoolean("key_app_accessibility_enable", true);
            appSwitch.setChecked(enabled);
        } else {
            appSwitch.setVisibility(View.GONE);
        }
    }

    @Override
    public SwitchCompat getSwitch() {
        return appSwitch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DISPLAY_SHOW_CUSTOM is required for the switch installed by setupSwitch to appear.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        setContentView(R.layout.activity_single_fragment);

        session = new Session(this);

        // The switch must exist before onResume, which calls updateSwitchState on it.
        setupSwitch();

        appsFragment = new AccessibilityAppsFragment();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.root_container, appsFragment)
            .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret;

        // The Up arrow simply closes this screen.
        if (android.R.id.home == id) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume so a change to the global flag made elsewhere hides or shows the
        // switch.
        updateSwitchState();
    }
}
