/*
 * Common base for activities: it sets up the support action bar to show a title and an up button
 * with no shadow, finishes the activity when that button is pressed, and opens and closes
 * analytics sessions in step with onStart and onStop.
 */
package com.zenmelix.shou.base;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;

import tv.two33.android.R;

public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped when the theme provides no support action bar, so subclasses without one still
        // start normally.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            getSupportActionBar().setElevation(0.0F);

            // The auto-mirrored back arrow flips in right-to-left layouts; setAutoMirrored exists
            // from KitKat on, so older versions keep the default indicator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final Drawable bg = getResources().getDrawable(R.drawable.ic_action_arrow_back);
                DrawableCompat.setAutoMirrored(bg, true);
                getSupportActionBar().setHomeAsUpIndicator(bg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up button just closes this activity, returning to whatever lies beneath it on
            // the back stack.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // google analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // flurry
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();

        // google analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // flurry
        FlurryAgent.onEndSession(this);
    }
}
