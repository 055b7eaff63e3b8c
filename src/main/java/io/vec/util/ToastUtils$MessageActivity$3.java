package io.vec.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Open button. In delete mode it deletes, otherwise it opens the data URI with its MIME type.
 */
class ToastUtils$MessageActivity$3 implements View.OnClickListener {
    final ToastUtils$MessageActivity activity;
    final boolean isDelete;

    ToastUtils$MessageActivity$3(ToastUtils$MessageActivity activity, boolean isDelete) {
        this.activity = activity;
        this.isDelete = isDelete;
    }

    @Override
    public void onClick(View arg0) {
        if (isDelete) {
            if (activity.tracker != null) {
                activity.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("OnClick").setAction("Delete")
                        .setLabel("MessageActivity").build());
            }
            // When the launching intent sets "result", nothing is deleted here. The token and
            // position (-1 if absent) go back to the caller, which does the deletion.
            if (activity.getIntent().getBooleanExtra("result", false)) {
                Intent intent = new Intent();
                intent.putExtra("token", activity.getIntent()
                        .getStringExtra("token"));
                intent.putExtra("position", activity.getIntent()
                        .getIntExtra("position", -1));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                // Otherwise the data URI is deleted through the content resolver, then the screen
                // closes.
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
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(activity.getIntent().getData(), activity.getIntent()
                    .getStringExtra("mime"));
            activity.startActivity(intent);
        }

    }
}
