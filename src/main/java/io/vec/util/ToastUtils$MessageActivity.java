package io.vec.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.zenmelix.shou.ShouApplication;

import tv.two33.android.R;

/**
 * Screen showing a message with quit, share and open or delete buttons. It reads the extras set by
 * ToastUtils.startMessageActivity.
 */
public class ToastUtils$MessageActivity extends Activity {
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // The application must be a ShouApplication or this cast throws.
        tracker = ((ShouApplication) getApplication())
                .getTracker(ShouApplication.GATrackerName.APP_TRACKER);

        ((ImageView) findViewById(R.id.icon)).setImageResource(getIntent()
                .getIntExtra("icon", R.drawable.toast_icon));
        ((TextView) findViewById(R.id.message)).setText(getIntent()
                .getStringExtra("message"));
        ((Button) findViewById(R.id.quit)).setOnClickListener(new ToastUtils$MessageActivity$1(this));
        ((Button) findViewById(R.id.share)).setOnClickListener(new ToastUtils$MessageActivity$2(this));
        // When delete is set, the open button is relabeled as delete and its listener deletes
        // instead of opening.
        final boolean delete = getIntent().getBooleanExtra("delete", false);
        Button open = (Button) findViewById(R.id.open);
        if (delete) {
            open.setText(R.string.alert_dialog_button_delete);
        }
        open.setOnClickListener(new ToastUtils$MessageActivity$3(this, delete));

    }
}
