/*
 * Listens for the worker's status-change broadcast on behalf of one StreamingFragment, swapping in
 * the live screen and closing any pending stop dialog.
 */
package com.zenmelix.shou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for new Status.
 */
class StatusReceiver extends BroadcastReceiver {
    final StreamingFragment fragment;
    StatusReceiver(StreamingFragment streamingFragment) {
        fragment = streamingFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores broadcasts once the fragment is detached, since the calls below depend on its
        // activity.
        if (fragment.isAdded() && "com.zenmelix.shou.worker.STATUS_CHANGED".equals(intent.getAction())) {
            fragment.showLiveFragment();
            if (fragment.isAdded() && fragment.progressDialog != null) {
                fragment.progressDialog.dismiss();
                fragment.progressDialog = null;
            }
        }
    }

}
