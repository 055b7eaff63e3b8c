/*
 * Shows a non-cancelable progress dialog while starting a live screen broadcast, and closes itself
 * when the dialog is dismissed. startBroadcast checks network policy, resolves the region
 * (defaulting to "auto"), registers a status receiver and asks ServerAPI for a server address. On
 * success it builds the stream URL from the address plus device, settings and optional title query
 * strings, then starts ScreenWorkerService with it. The dialog is dismissed by the worker's
 * STATUS_CHANGED broadcast, by a missing address, or by a request failure. onDestroy unregisters
 * the receiver and dismisses the dialog.
 */
package com.zenmelix.shou;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenmelix.shou.api.ServerAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Server;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.service.ScreenWorkerService;

import io.vec.util.DeviceUtils;
import io.vec.util.NetworkUtils;
import io.vec.util.ToastUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.two33.android.R;

public class BroadcastActivity extends BaseActivity {
    /**
     * Tracks registration because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered;
    private ServerAPI serverApi = null;
    UserAPI userApi = null;
    ProgressDialog progressDialog;
    SharedPreferences prefs;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is already finishing are ignored.
            if(!isFinishing() && "com.zenmelix.shou.worker.STATUS_CHANGED".equals(intent.getAction()) && (progressDialog!=null)) {
                progressDialog.dismiss();
            }
        }
    };

    private void showProgress(int messageId) {
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so only the dismiss paths in this class can end the wait.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(messageId));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, for success or failure, ends the activity.
                finish();
            }
        });
        progressDialog.show();
    }

    private void startBroadcast() {
        // When the network is disallowed, the user sees a toast and the activity closes without
        // contacting the server.
        if (NetworkUtils.isNetworkDisallowed(this)) {
            ToastUtils.showToast(this, 0, getString(R.string.toast_network_only_wifi), Toast.LENGTH_LONG);
            finish();
            return;
        }

        String region = Settings.getServerRegion(this);
        if (TextUtils.isEmpty(region)) region = "auto";
        ShouApplication.logTrackedEventFromContext(this, "Content saving sharing", "Broadcast", "");

        if (!receiverRegistered) {
            registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
            receiverRegistered = true;
        }

        serverApi.getServerAddress(region, new Callback<Server>() {
            @Override
            public void success(Server serverInfo, Response response) {
                if (serverInfo == null || TextUtils.isEmpty(serverInfo.address)) {
                    // An empty or missing address ends the flow with no broadcast started.
                    if (progressDialog != null) progressDialog.dismiss();
                    return;
                }

                String serverAddress = serverInfo.address;
                String title = prefs.getString("TITLE", "");
                if (!TextUtils.isEmpty(title)) {
                    // The title becomes an extra query parameter, so "My Game" turns into
                    // "&title=My%20Game"; an empty title adds nothing.
                    title = "&title=" + Uri.encode(title);
                }

                String queryString = DeviceUtils.buildQueryString(BroadcastActivity.this) +
                        Settings.buildQueryString(BroadcastActivity.this) + title;
                // The dialog stays up after this call until the worker broadcasts STATUS_CHANGED.
                ScreenWorkerService.startLive(BroadcastActivity.this, new UserAPI(BroadcastActivity.this).getAccount().username, serverAddress + queryString);
            }

            @Override
            public void failure(RetrofitError error) {
                UserAPI.handlerError(error, BroadcastActivity.this);
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProgress(R.string.activity_screen_streaming_checking);
        prefs = getSharedPreferences("native_daemon", Context.MODE_PRIVATE);
        serverApi = new ServerAPI(this);
        userApi = new UserAPI(this);
        startBroadcast();
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
        // The dialog is dismissed before the activity's window goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
