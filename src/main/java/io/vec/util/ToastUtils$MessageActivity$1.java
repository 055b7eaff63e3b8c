package io.vec.util;

import android.view.View;

/**
 * Quit button: closes the message screen.
 */
class ToastUtils$MessageActivity$1 implements View.OnClickListener {
    final ToastUtils$MessageActivity activity;

    ToastUtils$MessageActivity$1(ToastUtils$MessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
