/*
 * Shows custom-layout toasts and launches MessageActivity, a screen that shows a message and icon
 * with quit, share and open-or-delete buttons for a content URI. startMessageActivity packs the
 * URI, message, icon, MIME type and delete flag into the intent. The activity reads them back in
 * onCreate, and its click listeners read them again from getIntent. The listeners send analytics
 * events only when a tracker is available.
 */
package io.vec.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenmelix.shou.ShouApplication;

import tv.two33.android.R;

public class ToastUtils {
    @SuppressLint("InflateParams")
    public static void showToast(Context context, int icon_id, String message, int duration) {
        Toast toast = new Toast(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because a toast view is not attached to one.
        View toastView = inflater.inflate(R.layout.toast_view, null);
        ((TextView) toastView.findViewById(R.id.message)).setText(message);
        if (icon_id > 0) {
            ((ImageView) toastView.findViewById(R.id.icon)).setImageResource(icon_id);
        }
        toast.setView(toastView);
        toast.setDuration(duration);
        toast.show();

    }

    public static void startMessageActivity(Context context,
                                            int iconId,
                                            boolean delete,
                                            String message,
                                            Uri uri,
                                            String mime) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.setData(uri);
        intent.putExtra("delete", delete);
        intent.putExtra("message", message);
        intent.putExtra("mime", mime);
        // An iconId of zero or less leaves the extra out, so MessageActivity falls back to
        // toast_icon.
        if (iconId > 0) {
            intent.putExtra("icon", iconId);
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    public static class MessageActivity extends Activity {
        Tracker tracker;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_message);
            // Every listener checks the tracker for null before sending an event.
            tracker = ((ShouApplication) getApplication())
                    .getTracker(ShouApplication.GATrackerName.APP_TRACKER);

            ((ImageView) findViewById(R.id.icon)).setImageResource(getIntent()
                    .getIntExtra("icon", R.drawable.toast_icon));
            ((TextView) findViewById(R.id.message)).setText(getIntent()
                    .getStringExtra("message"));
            ((Button) findViewById(R.id.quit)).setOnClickListener(new QuitClickListener(this));
            ((Button) findViewById(R.id.share)).setOnClickListener(new ShareClickListener(this));
            // When delete is set, the open button is relabelled and OpenClickListener deletes
            // instead of opening.
            final boolean delete = getIntent().getBooleanExtra("delete", false);
            Button open = (Button) findViewById(R.id.open);
            if (delete) {
                open.setText(R.string.alert_dialog_button_delete);
            }
            open.setOnClickListener(new OpenClickListener(this, delete));

        }

        static class QuitClickListener implements View.OnClickListener {
            final MessageActivity activity;

            QuitClickListener(MessageActivity activity) {
                this.activity = activity;
            }

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        }

        static class ShareClickListener implements View.OnClickListener {
            final MessageActivity activity;

            ShareClickListener(MessageActivity activity) {
                this.activity = activity;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                String mime = activity.getIntent().getStringExtra("mime");
                if ("video/*".equals(mime)) {
                    intent.putExtra(Intent.EXTRA_STREAM, activity.getIntent()
                            .getData());
                } else if ("text/plain".equals(mime)) {
                    intent.putExtra(Intent.EXTRA_TEXT, activity.getIntent()
                            .getData().toString());
                }
                intent.setType(mime);
                activity.startActivity(intent);
                if (activity.tracker != null) {
                    activity.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("OnClick").setAction("Share")
                            .setLabel("MessageActivity").build());
                }
            }
        }

        static class OpenClickListener implements View.OnClickListener {
            final MessageActivity activity;
            final boolean isDelete;

            OpenClickListener(MessageActivity activity, boolean isDelete) {
                this.activity = activity;
                this.isDelete = isDelete;
            }

            @Override
            public void onClick(View v) {
                if (isDelete) {
                    if (activity.tracker != null) {
                        activity.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("OnClick").setAction("Delete")
                                .setLabel("MessageActivity").build());
                    }
                    // This branch returns token and position to the caller instead of deleting.
                    // startMessageActivity sets none of result, token or position, so the branch
                    // is reached only when a launcher adds them; a missing position comes back as
                    // -1.
                    if (activity.getIntent().getBooleanExtra("result", false)) {
                        Intent intent = new Intent();
                        intent.putExtra("token", activity.getIntent()
                                .getStringExtra("token"));
                        intent.putExtra("position", activity.getIntent()
                                .getIntExtra("position", -1));
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    } else {
                        // Otherwise the content URI itself is deleted through the content resolver
                        // before the screen closes.
                        activity.getContentResolver().delete(activity.getIntent().getData(),
                                null, null);
                        activity.finish();
                    }
                } else {
                    if (activity.tracker != null) {
                        activity.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("OnClick").setAction("Video")
                                .setLabel("MessageActivity").build());
                    }
                    // The open path hands the URI and its MIME type to an ACTION_VIEW handler, and
                    // this screen stays open.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(activity.getIntent().getData(), activity.getIntent()
                            .getStringExtra("mime"));
                    activity.startActivity(intent);
                }

            }
        }
    }
}
