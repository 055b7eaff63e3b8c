/*
 * Hosts a MediaFragment created with argument 1 and closes itself when the action bar's home item
 * is pressed; launch starts it from a given Context.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zenmelix.shou.base.BaseActivity;

import tv.two33.android.R;

public class RecordingsActivity extends BaseActivity {
    public static void launch(Context context) {
        context.startActivity(new Intent(context, RecordingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);
        // Adds MediaFragment.newInstance(1) to R.id.container on the first creation; a recreated
        // activity gets it back from the fragment manager.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, MediaFragment.newInstance(1));
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // Home finishes the activity instead of navigating to a parent, and every other item goes
        // to BaseActivity.
        if (android.R.id.home == item.getItemId()) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
}
