package io.vec.util;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

class ToastUtils$MessageActivity$2 implements View.OnClickListener {
    final ToastUtils$MessageActivity activity;

    ToastUtils$MessageActivity$2(ToastUtils$MessageActivity activity) {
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
        // The tracker may be null, so analytics are skipped then.
        if (activity.tracker != null) {
            activity.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("OnClick").setAction("Share")
                    .setLabel("MessageActivity").build());
        }
    }
}
