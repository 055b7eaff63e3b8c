/*
 * Runs screen capture as a foreground service: it records to a file, mirrors to an AirPlay device
 * or a browser page, or streams live to a URL. Start requests come in as Intents through the
 * static helpers and onStartCommand, and notification buttons and other broadcasts come in through
 * actionReceiver. All of these become Messages that ServiceHandler passes to dispatchMessage, so
 * every state change runs on one looper. An NGLScreenWorker does the capture and reports back
 * through workerListener as more Messages, and `state` moves under `lock` from STOPPED to STARTING
 * to STARTED. The current recording type and URL are written to a Session so that other components
 * can read them through the static getters.
 */
package com.zenmelix.shou.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenmelix.shou.BroadcastActivity;
import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.Settings;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.VirtualCastAPI;
import com.zenmelix.shou.api.model.VirtualCast;

import io.vec.ngl.NGLScreen;
import io.vec.ngl.NGLScreenWorker;
import io.vec.ngl.NGLWorkerListener;
import io.vec.ngl.media.MediaProfile;
import io.vec.util.ContextUtils;
import io.vec.util.DeviceUtils;
import io.vec.util.IOUtils;
import io.vec.util.LogUtils;
import io.vec.util.TimeUtils;
import io.vec.util.ToastUtils;
import io.vec.util.UIUtils;
import io.vec.util.WeakHandler;
import io.vec.util.kv.Session;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.msgpack.MessagePack;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.two33.android.R;

/**
 * Keeps itself in the foreground through the notification built in updateNotification, and has no
 * binding interface, so Intents and broadcasts are its only inputs.
 */
public class ScreenWorkerService extends Service {
    private static final String TAG = "ScreenWorkerService";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The first delay of the file-size refresh, and also the step it grows by on each tick. The
     * delay goes 1000, 2000, 3000 ms and so on, up to a 60000 ms ceiling.
     */
    private static final int TIMER_DELAY = 1000;

    /**
     * These codes travel in the "type" Intent extra and are stored in the Session; -1 stands for
     * idle in both places.
     */
    private static final int TYPE_RECORDING = 0;
    private static final int TYPE_AIRPLAY = 1;
    private static final int TYPE_LIVE = 2;
    private static final int TYPE_BROWSER = 3;

    /**
     * Every handler message shares one `what` space: action codes 0–6, worker callbacks 71–75 and
     * internal timers 100–102. The ranges must not overlap, because removeMessages and the
     * dispatch switch match on these values alone.
     */
    private static final int MSG_TASK_CLEAN_UP = 100;
    private static final int MSG_TIMER_UPDATE = 101;
    private static final int MSG_TIMER_ACTIVE_APP = 102;

    private static final int MSG_WORKER_STARTED = 71;
    private static final int MSG_WORKER_STOPPED = 72;
    private static final int MSG_WORKER_START_FAILED = 73;
    private static final int MSG_WORKER_STOP_FAILED = 74;
    private static final int MSG_WORKER_ERROR_OCCURRED = 75;

    private static final int MSG_ACTION_TOGGLE_RECORDING = 0;
    private static final int MSG_ACTION_START_RECORDING = 1;
    private static final int MSG_ACTION_STOP_RECORDING = 2;
    private static final int MSG_ACTION_SET_ROTATION = 3;
    private static final int MSG_ACTION_RESTART_RECORDING = 4;
    private static final int MSG_ACTION_BLUR_SCREEN = 5;
    private static final int MSG_ACTION_CLEAN_SCREEN = 6;

    /**
     * Guards `state` and the calls made on `worker` while the handler and listener threads may be
     * touching them.
     */
    private Object lock = new Object();
    /**
     * STARTING covers both the wait for the worker to start and the wait for it to release. A
     * toggle during either wait is ignored, and only the worker callbacks move the state to
     * STARTED or STOPPED.
     */
    private int state = STATE_STOPPED;

    private static final int STATE_STOPPED = 0;
    private static final int STATE_STARTING = 1;
    private static final int STATE_STARTED = 2;

    /**
     * Static, so a projection granted through initProjection before the service starts is visible
     * to the instance that onStartCommand runs on.
     */
    private static MediaProjection projection;
    private int recordingType = TYPE_RECORDING;

    private NGLScreenWorker worker;
    /**
     * May be called on a worker thread, so it only turns each status into a handler message and
     * does no work of its own. The log text shows the mapping: 2 is started, 0 stopped, 4 start
     * failed, 3 stop failed and 5 error.
     */
    private NGLWorkerListener workerListener = new NGLWorkerListener() {
        @Override
        public void onWorkerUpdate(int status, int reason) {
            synchronized (ScreenWorkerService.this) {
                switch (status) {
                    case 2:
                        LogUtils.debug(TAG, "NGLWorkerListener.STATUS_STARTED");
                        handler.sendEmptyMessage(MSG_WORKER_STARTED);
                        break;
                    case 0:
                        LogUtils.debug(TAG, "NGLWorkerListener.STATUS_STOPPED");
                        handler.sendEmptyMessage(MSG_WORKER_STOPPED);
                        break;
                    case 4:
                        LogUtils.error(TAG, "NGLWorkerListener.STATUS_START_FAILED");
                        // The failure reason rides in arg1, and dispatchMessage later uses it to
                        // pick the toast text.
                        handler.sendMessage(Message.obtain(handler, MSG_WORKER_START_FAILED, reason, 0));
                        break;
                    case 3:
                        LogUtils.error(TAG, "NGLWorkerListener.STATUS_STOP_FAILED");
                        handler.sendEmptyMessage(MSG_WORKER_STOP_FAILED);
                        break;
                    case 5:
                        LogUtils.error(TAG, "NGLWorkerListener.STATUS_ERROR_OCCURRED");
                        handler.sendMessage(Message.obtain(handler, MSG_WORKER_ERROR_OCCURRED, reason, 0));
                        break;
                }
            }
        }
    };

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private RemoteViews statusView;

    /**
     * Reset to TIMER_DELAY in onRecordingStarted, so each recording begins with fast size
     * refreshes.
     */
    private int timerDelay = TIMER_DELAY;
    /**
     * Taken from System.nanoTime when the worker reports it has started; the stop handler and the
     * live cast info subtract it to get elapsed seconds.
     */
    private long startNanos = 0;
    private Session session = null;

    private CastAPI castApi = null;
    private VirtualCastAPI virtualCastApi = null;
    private Tracker tracker;

    /**
     * Bytes this app's UID has sent, measured when recording starts. The stop handler compares it
     * with the count at the end, and it skips that step when the value is -1.
     */
    private long txBytesAtStart;
    private ContextUtils.AppInfo foregroundApp = null;
    /**
     * Counts how many times each app label was seen in the foreground during a recording.
     * renameFileByApp uses the label with the highest count to prefix the file name.
     */
    private Map<String, Integer> frequency = new HashMap<>();
    /**
     * Package names collected during a recording; they are sent along in the VirtualCast record
     * built on stop.
     */
    private Set<String> usedPackages = new HashSet<>();

    /**
     * Turns incoming broadcasts into handler messages or direct actions. It runs on the main
     * thread while dispatchMessage may run on the background looper.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The configuration-change broadcast comes from the system without this package set,
            // so it is checked before the package filter below.
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                // rotation event
                handler.sendEmptyMessage(MSG_ACTION_SET_ROTATION);

            } else if (TextUtils.equals(intent.getPackage(), getPackageName())) {
                if ("com.zenmelix.shou.action.record".equals(action)) {
                    handler.sendEmptyMessage(MSG_ACTION_TOGGLE_RECORDING);

                } else if ("com.zenmelix.shou.action.quit".equals(action)) {
                    // Set before the stop message, so the clean-up that follows shuts NGLScreen
                    // down instead of going back to the idle notification.
                    stopping = true;
                    handler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);

                    BubbleService.stopBubbleService(context);

                    stopForeground(true);
                    stopSelf();

                } else if ("com.zenmelix.shou.action.broadcast".equals(action)) {
                    UIUtils.collapseStatusBar(ScreenWorkerService.this);
                    startActivity(new Intent(ScreenWorkerService.this, BroadcastActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                } else if ("com.zenmelix.shou.action.block_screen".equals(action)) {
                    handler.sendEmptyMessage(MSG_ACTION_BLUR_SCREEN);

                } else if ("com.zenmelix.shou.action.resume_screen".equals(action)) {
                    handler.sendEmptyMessage(MSG_ACTION_CLEAN_SCREEN);
                } else if ("com.zenmelix.shou.action_determin_application".equals(action)) {
                    // When this is passed as the message obj, MSG_TIMER_ACTIVE_APP records this
                    // package directly instead of polling for the foreground app.
                    String packageName = intent.getStringExtra("packageName");
                    handler.sendMessage(handler.obtainMessage(MSG_TIMER_ACTIVE_APP, packageName));
                }
            }
        }
    };

    private void registerActions(boolean register) {
        if (register) {
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.zenmelix.shou.action.record");
            actionFilter.addAction("com.zenmelix.shou.action.broadcast");
            actionFilter.addAction("com.zenmelix.shou.action.quit");
            actionFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            actionFilter.addAction("com.zenmelix.shou.action.block_screen");
            actionFilter.addAction("com.zenmelix.shou.action.resume_screen");
            actionFilter.addAction("com.zenmelix.shou.action_determin_application");

            // Only senders holding this permission can reach the receiver; this check applies to
            // every action in the filter.
            registerReceiver(actionReceiver, actionFilter, "tv.two33.android.permission.WORKER_ACTION", null);
        } else {
            unregisterReceiver(actionReceiver);
        }
    }

    /**
     * Set on the receiver thread and read by the handler, which is why it is volatile. Only
     * MSG_TASK_CLEAN_UP clears it.
     */
    volatile boolean stopping;
    private volatile int engine;

    private volatile Looper looper;
    volatile Handler handler;

    /**
     * Root of the files served for browser mirroring. resolveOutputPath reads template.html from
     * here and writes the page and the HLS output below it.
     */
    public static final String HTTPD_DIR = Settings.defaultRecordingDir + "/" + ".httpd";
    private volatile String outputUrl;
    private volatile String liveName;
    private volatile MediaProfile profile;
    private volatile AirDevice device;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use the static helpers and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver and the foreground notification are set up first; updateNotification is the
        // call that invokes startForeground.
        registerActions(true);
        setupStatusView();
        updateNotification();

        // This has to run after the notification is shown, because if neither a projection nor the
        // NGLScreen service is available, it calls stopSelf.
        registerProjectionCallback();

        session = new Session(this);
        // -1 marks the service as idle for getRecordingType until a recording actually starts.
        session.putInt("ScreenWorkerService:RecordingType", -1);

        castApi = new CastAPI(this);
        virtualCastApi = new VirtualCastAPI(this);
        tracker = ((ShouApplication) getApplication()).getTracker(ShouApplication.GATrackerName.APP_TRACKER);

        // Before Lollipop, messages are handled on a background HandlerThread. From Lollipop on,
        // they are handled on the looper of the thread running onCreate, which is the main thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final HandlerThread thread = new HandlerThread("ScreenWorkerServiceThread",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            looper = thread.getLooper();

            LogUtils.debug(TAG, "%s:%s", looper.toString(), Looper.getMainLooper().toString());

        } else {
            looper = Looper.myLooper();

            LogUtils.debug(TAG, "%s:%s", Looper.myLooper().toString(), Looper.getMainLooper().toString());
        }

        stopping = false;
        // Created last, after the looper has been picked. Until this line `handler` is null.
        handler = new ServiceHandler(this, looper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        registerActions(false);

        // Clears the same keys the stop paths clear, so a service killed mid-recording does not
        // leave the Session reporting an active recording.
        session.putInt("ScreenWorkerService:RecordingType", -1);
        session.remove("ScreenWorkService:RecordingUrl");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Capture needs either the NGLScreen service or a MediaProjection. When neither is
            // present, the service stops itself and ignores the Intent.
            if (NGLScreen.isServiceRunning() || projection != null) {
                // A missing or unknown type, as sent by start(), does nothing; the service just
                // stays running.
                int type = intent.getIntExtra("type", -1);

                switch (type) {
                    case TYPE_RECORDING:
                    case TYPE_AIRPLAY:
                    case TYPE_LIVE:
                    case TYPE_BROWSER:
                        Message startMsg = handler.obtainMessage(MSG_ACTION_START_RECORDING);
                        Bundle extra = new Bundle();
                        extra.putInt("type", type);
                        extra.putString("url", intent.getStringExtra("url"));
                        startMsg.setData(extra);

                        // Written before the message is queued, because the start and restart
                        // handling read liveName and device from these fields, not from the
                        // message.
                        liveName = intent.getStringExtra("live_name");
                        device = intent.getParcelableExtra("device");
                        handler.sendMessage(startMsg);
                        break;

                    default:
                        break;
                }
            } else {
                stopSelf();
            }
        }

        // If the system kills the service, it is not recreated; capture has to be requested again.
        return START_NOT_STICKY;
    }

    /**
     * Every message from the receiver, the listener, the timers and onStartCommand comes through
     * here on the handler's looper.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_ACTION_TOGGLE_RECORDING:
                LogUtils.debug(TAG, "MSG_ACTION_TOGGLE_RECORDING");

                synchronized (lock) {
                    // In STARTING, a toggle is dropped instead of being queued.
                    if (state == STATE_STOPPED) {
                        handler.sendEmptyMessage(MSG_ACTION_START_RECORDING);

                    } else if (state == STATE_STARTED) {
                        handler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
                    }
                }
                break;
            case MSG_ACTION_START_RECORDING:
                LogUtils.debug(TAG, "MSG_ACTION_START_RECORDING");

                // A manual start cancels any pending auto-restart, so the scheduled restart cannot
                // fire later and start a second session.
                handler.removeMessages(MSG_ACTION_RESTART_RECORDING);

                synchronized (lock) {
                    // Start requests made while STARTING or STARTED are ignored, so this builds
                    // only one worker per session.
                    if (state == STATE_STOPPED) {
                        state = STATE_STARTING;

                        // A new worker is created for each session, using the engine chosen in
                        // settings at that moment.
                        engine = Settings.getVideoSourceEngine(this);
                        worker = NGLScreenWorker.create(engine);
                        worker.setContext(this);
                        worker.setProjection(projection);
                        worker.setListener(workerListener);

                        Bundle extra = msg.getData();

                        if (extra != null && extra.getInt("type", TYPE_RECORDING) == TYPE_AIRPLAY) {
                            profile = Settings.createProfile102(this,
                                    DeviceUtils.getDisplayRotation(this));
                            recordingType = TYPE_AIRPLAY;
                            outputUrl = extra.getString("url");

                        } else if (extra != null && extra.getInt("type", TYPE_RECORDING) == TYPE_LIVE) {
                            outputUrl = extra.getString("url");

                            if (outputUrl.startsWith("rtmp")) {
                                profile = Settings.createProfile100(this,
                                        DeviceUtils.getDisplayRotation(this));
                            } else {
                                profile = Settings.createProfile104(this,
                                        DeviceUtils.getDisplayRotation(this));
                            }

                            recordingType = TYPE_LIVE;

                        } else if (extra != null && extra.getInt("type", TYPE_RECORDING) == TYPE_BROWSER) {
                            profile = Settings.createProfile(this,
                                    DeviceUtils.getDisplayRotation(this));
                            recordingType = TYPE_BROWSER;
                            // Browser mode writes under HTTPD_DIR. If the profile type is 1, the
                            // path returned is HTTPD_DIR/hls/index.m3u8.
                            outputUrl = resolveOutputPath(profile, HTTPD_DIR);

                        } else {
                            profile = Settings.createProfileForOutputFormat(this,
                                    DeviceUtils.getDisplayRotation(this));
                            recordingType = TYPE_RECORDING;
                            // Plain recording writes to the recording directory as a timestamp
                            // plus an extension taken from the profile type.
                            outputUrl = resolveOutputPath(profile, Settings.getRecordingDir(this));
                        }

                        // Published before the worker starts, so getRecordingType already shows
                        // the new type while the worker is still starting.
                        session.putInt("ScreenWorkerService:RecordingType", recordingType);

                        worker.setProfile(profile);
                        worker.setOutput(outputUrl, castApi.getHeaders());
                        worker.start();
                    }
                }
                break;
            case MSG_ACTION_STOP_RECORDING:
                LogUtils.debug(TAG, "MSG_ACTION_STOP_RECORDING");

                handler.removeMessages(MSG_ACTION_RESTART_RECORDING);

                synchronized (lock) {
                    // Moves to STARTING and releases the worker. The move to STOPPED happens only
                    // when the listener reports MSG_WORKER_STOPPED.
                    if (state == STATE_STARTED) {
                        state = STATE_STARTING;
                        worker.release();

                    } else if (stopping) {
                        handler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
                    }
                }
                break;
            case MSG_ACTION_SET_ROTATION:
                LogUtils.debug(TAG, "MSG_ACTION_SET_ROTATION");

                synchronized (lock) {
                    if (state == STATE_STARTED) {
                        // Rotation is pushed only to a running worker, converted to degrees
                        // through settings.
                        worker.setRotation(Settings.getRotationDegrees(this,
                                DeviceUtils.getDisplayRotation(this)));
                    }
                }
                break;

            case MSG_ACTION_RESTART_RECORDING:
                LogUtils.debug(TAG, "MSG_ACTION_RESTART_RECORDING");

                synchronized (lock) {
                    // Only AirPlay and live sessions restart. They go back through the static
                    // starters and onStartCommand, reusing the saved device, liveName and
                    // outputUrl; recording and browser sessions are not restarted.
                    if (state == STATE_STOPPED) {
                        switch (recordingType) {
                            case TYPE_AIRPLAY:
                                startAirPlay(this, device, outputUrl);
                                break;
                            case TYPE_LIVE:
                                startLive(this, liveName, outputUrl);
                                break;
                        }
                    }
                }
                break;
            case MSG_ACTION_BLUR_SCREEN: {
                LogUtils.debug(TAG, "MSG_ACTION_BLUR_SCREEN");
                synchronized (lock) {
                    if (state == STATE_STARTED) {
                        worker.startBlur();
                    }
                }
                break;
            }
            case MSG_ACTION_CLEAN_SCREEN: {
                LogUtils.debug(TAG, "MSG_ACTION_CLEAR_SCREEN");
                synchronized (lock) {
                    if (state == STATE_STARTED) {
                        worker.clearScreen();
                    }
                }
                break;
            }

            case MSG_WORKER_STARTED:
                LogUtils.debug(TAG, "MSG_WORKER_STARTED");

                synchronized (lock) {
                    // The only place `state` becomes STARTED.
                    state = STATE_STARTED;
                }

                UIUtils.collapseStatusBar(this);
                onRecordingStarted();
                broadcastStatus(2);
                break;
            case MSG_WORKER_STOPPED:
                LogUtils.debug(TAG, "MSG_WORKER_STOPPED");

                synchronized (lock) {
                    state = STATE_STOPPED;
                    // Clears the Session keys that getRecordingType and getRecordingUrl read, so
                    // other components see the service as idle.
                    session.putInt("ScreenWorkerService:RecordingType", -1);
                    session.remove("ScreenWorkService:RecordingUrl");
                }

                UIUtils.collapseStatusBar(this);
                handler.sendEmptyMessage(MSG_TASK_CLEAN_UP);

                // Only file recordings are renamed, announced with a toast and handed to the media
                // scanner, which uses the name after any rename.
                if (recordingType == TYPE_RECORDING) {
                    outputUrl = renameFileByApp(outputUrl);
                    ToastUtils.showToast(this, 0,
                            getString(R.string.toast_screencast_saved, outputUrl), Toast.LENGTH_LONG);
                    MediaScannerConnection.scanFile(this, new String[]{outputUrl},
                            new String[]{"video/*"}, null);
                }

                broadcastStatus(0);
                // The file size is measured only for file recordings; other types report 0. The
                // elapsed time is in seconds, so a nanoTime difference of 90e9 gives 90.0.
                long fileSize = (recordingType == TYPE_RECORDING ? new File(outputUrl).length() : 0);
                double recordingTime = (System.nanoTime() - startNanos) / 1e9;

                VirtualCast cast = VirtualCast.fromMediaProfile(profile, engine,
                        Settings.getOrientation(this), Settings.shouldShowTouches(this),
                        recordingTime, fileSize, usedPackages);

                if (tracker != null) {
                    String timeAction = "";
                    switch (recordingType) {
                        case TYPE_BROWSER:
                            timeAction = "Browser time";
                            break;
                        case TYPE_LIVE:
                            timeAction = "Broadcast time";
                            break;
                        case TYPE_AIRPLAY:
                            timeAction = "AirPlay time";
                            break;
                        case TYPE_RECORDING:
                            timeAction = "Record time";
                            break;
                    }

                    // Skipped when the start byte count was -1 or no time has passed. The value
                    // sent is the byte difference times 1000 divided by the seconds, cast to long.
                    if (txBytesAtStart != -1 && recordingTime > 0) {
                        long txBytesAtEnd = TrafficStats.getUidTxBytes(android.os.Process.myUid());
                        double speed = (txBytesAtEnd - txBytesAtStart) * 1000L / recordingTime;

                        tracker.send(new HitBuilders.TimingBuilder(
                                "Content saving sharing", timeAction, (long) speed).build());
                    }
                }

                // The session summary is uploaded in the background; the result is only logged.
                virtualCastApi.create(cast, new Callback<VirtualCast>() {
                    @Override
                    public void success(VirtualCast virtualCast, Response response) {
                        handleCreated(virtualCast, response);
                    }

                    private void handleCreated(VirtualCast virtualCast, Response response) {
                        LogUtils.debug(TAG, "mVirtualCastAPI.create() success!!!");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                    }
                });
                break;
            case MSG_WORKER_START_FAILED:
                LogUtils.error(TAG, "MSG_WORKER_START_FAILED");

                synchronized (lock) {
                    state = STATE_STOPPED;
                    session.putInt("ScreenWorkerService:RecordingType", -1);
                    session.remove("ScreenWorkService:RecordingUrl");
                }

                UIUtils.collapseStatusBar(this);

                // Reason 101 shows the recorder toast and 100 the source toast; any other reason
                // shows no toast.
                switch (msg.arg1) {
                    case 101:
                        ToastUtils.showToast(this, 0,
                                getString(R.string.toast_worker_start_failed_recorder), Toast.LENGTH_LONG);
                        break;

                    case 100:
                        ToastUtils.showToast(this, 0,
                                getString(R.string.toast_worker_start_failed_source), Toast.LENGTH_LONG);
                        break;
                }

                broadcastStatus(4);

                // With auto-restart on and the screen on, a restart is tried after 10000 ms. A
                // later start or stop removes it before it runs.
                if (Settings.isAutoRestartEnabled(this) && DeviceUtils.isScreenOn(this)) {
                    handler.sendEmptyMessageDelayed(MSG_ACTION_RESTART_RECORDING, 10000);
                }
                break;
            case MSG_WORKER_STOP_FAILED:
                LogUtils.error(TAG, "MSG_WORKER_STOP_FAILED");

                synchronized (lock) {
                    state = STATE_STOPPED;
                    session.putInt("ScreenWorkerService:RecordingType", -1);
                    session.remove("ScreenWorkService:RecordingUrl");
                }

                ToastUtils.showToast(this, 0,
                        getString(R.string.toast_worker_stop_failed), Toast.LENGTH_LONG);
                handler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
                broadcastStatus(3);
                break;
            case MSG_WORKER_ERROR_OCCURRED:
                LogUtils.error(TAG, "MSG_WORKER_ERROR_OCCURRED");

                synchronized (lock) {
                    state = STATE_STOPPED;
                    session.putInt("ScreenWorkerService:RecordingType", -1);
                    session.remove("ScreenWorkService:RecordingUrl");
                }

                String errorMsg = getString(R.string.toast_worker_error_occurred);
                // Starts with the generic message and replaces it for reasons 101 and 102.
                switch (msg.arg1) {
                    case 101:
                        errorMsg = getString(R.string.toast_worker_error_server_die);
                        break;
                    case 102:
                        errorMsg = getString(R.string.toast_worker_error_network_error);
                        break;
                }

                ToastUtils.showToast(this, 0, errorMsg, Toast.LENGTH_LONG);
                handler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
                broadcastStatus(5);

                if (Settings.isAutoRestartEnabled(this) && DeviceUtils.isScreenOn(this)) {
                    handler.sendEmptyMessageDelayed(MSG_ACTION_RESTART_RECORDING, 10000);
                }
                break;

            // Stops both timers first, so no size refresh or app sampling runs after the session
            // ends.
            case MSG_TASK_CLEAN_UP:
                LogUtils.debug(TAG, "MSG_TASK_CLEAN_UP: %s", stopping);
                handler.removeMessages(MSG_TIMER_UPDATE);
                handler.removeMessages(MSG_TIMER_ACTIVE_APP);

                // After a quit, the flag is cleared and NGLScreen is shut down; the notification
                // is left as is, since the service is going away. Otherwise the notification goes
                // back to idle.
                if (stopping) {
                    stopping = false;
                    NGLScreen.shutdown();

                } else {
                    onRecordingStopped();
                }
                break;
            case MSG_TIMER_UPDATE:
                // Reschedules itself before doing any work, so refreshes continue until clean-up
                // removes them. The delay grows by 1000 ms each tick until it reaches 60000.
                handler.sendEmptyMessageDelayed(MSG_TIMER_UPDATE, timerDelay);

                // Shows the current length of the output file in the notification.
                statusView.setTextViewText(R.id.size, IOUtils.formatFileSize(new File(outputUrl).length()));
                updateNotification();

                if (timerDelay < 60 * 1000) {
                    timerDelay += TIMER_DELAY;
                }
                break;

            case MSG_TIMER_ACTIVE_APP:
                // A package from the receiver is used as given. Before Lollipop, with no package,
                // it polls the foreground app and reschedules every 3000 ms. From Lollipop on,
                // with no package, the previous foregroundApp is counted again.
                if (msg.obj != null) {
                    foregroundApp = ContextUtils.getAppInfo(this, (String) msg.obj);

                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    foregroundApp = ContextUtils.getForegroundAppInfo(this, foregroundApp);
                    handler.sendEmptyMessageDelayed(MSG_TIMER_ACTIVE_APP, 3000);
                }

                if (foregroundApp != null) {
                    // Adds one to the label's count; for example {A:2} becomes {A:3}.
                    Integer count = frequency.get(foregroundApp.label) == null
                            ? 0 : frequency.get(foregroundApp.label);
                    frequency.put(foregroundApp.label, count + 1);
                    usedPackages.add(foregroundApp.packageName);

                    // In live mode, each sample is also posted with the elapsed seconds and sent
                    // to the worker as MessagePack data.
                    if (recordingType == TYPE_LIVE) {
                        castApi.postCastInfo(foregroundApp, (System.nanoTime() - startNanos) / 1e9);

                        try {
                            worker.sendData(new MessagePack().write(foregroundApp));

                        } catch (IOException e) {
                            LogUtils.exception(TAG, e);
                        }
                    }
                }
                break;
        }
    }

    /**
     * The status values are the listener's codes: 2 started, 0 stopped, 3, 4 and 5 failures.
     * Listeners also receive the type and device.
     */
    private void broadcastStatus(int status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenmelix.shou.worker.STATUS_CHANGED");
        broadcast.putExtra("type", recordingType);
        broadcast.putExtra("status", status);
        broadcast.putExtra("device", device);
        sendBroadcast(broadcast);

        // Status 2 shows the bubble only for live sessions with bubbles enabled. Every stop or
        // failure status stops the bubble and turns chat off.
        switch (status) {
            case 2:
                if (Settings.isBubbleEnabled(this)) {
                    if (recordingType == TYPE_LIVE) {
                        BubbleService.showBubble(this, recordingType == TYPE_LIVE);
                    }
                }
                break;
            case 0:
            case 3:
            case 4:
            case 5:
                BubbleService.stopBubbleService(this);
                ChatService.disableChat(this);
                break;
        }
    }

    /**
     * With a projection, the service stops when the projection ends. Otherwise it ties its life to
     * the NGLScreen service through deathRecipient; if linking fails, it stops at once.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerProjectionCallback() {
        if (projection != null) {
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopSelf();
                }
            }, null);
        } else {
            try {
                NGLScreen.linkServiceDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                LogUtils.error(TAG, "ScreenComposerService not started yet!");

                e.printStackTrace();

                stopSelf();
            }
        }
    }

    /**
     * When the NGLScreen service dies, a stop is queued for any active session and the service
     * stops itself.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            LogUtils.error(TAG, "ScreenComposerService has died!");
            handler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
            stopSelf();
        }
    };

    /**
     * Builds the notification layout with the chronometer stopped and the size at "0B". The
     * record, quit and broadcast buttons send broadcasts aimed at this package, which
     * actionReceiver handles.
     */
    private void setupStatusView() {
        statusView = new RemoteViews(getPackageName(), R.layout.status_bar);
        statusView.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", false);
        statusView.setTextViewText(R.id.size, "0B");

        Intent recordIntent = new Intent("com.zenmelix.shou.action.record");
        recordIntent.setPackage(getPackageName());
        statusView.setOnClickPendingIntent(R.id.record,
                PendingIntent.getBroadcast(this, 0, recordIntent, 0));

        Intent quitIntent = new Intent("com.zenmelix.shou.action.quit");
        quitIntent.setPackage(getPackageName());
        statusView.setOnClickPendingIntent(R.id.quit,
                PendingIntent.getBroadcast(this, 0, quitIntent, 0));

        Intent broadcastIntent = new Intent("com.zenmelix.shou.action.broadcast");
        broadcastIntent.setPackage(getPackageName());
        statusView.setOnClickPendingIntent(R.id.broadcast,
                PendingIntent.getBroadcast(this, 0, broadcastIntent, 0));
    }

    /**
     * The first call builds the notification and calls startForeground. Later calls rebuild it
     * from the current statusView and repost it under the same ID.
     */
    private void updateNotification() {
        if (notificationBuilder == null) {
            // Replaces statusView with a new layout, so changes made to the old views before this
            // first build are lost.
            setupStatusView();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new Notification.Builder(getApplicationContext());
            notificationBuilder.setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(true)
                    .setAutoCancel(false);

            notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_idle);

            Intent intent = new Intent(this, ScreenActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tells ScreenActivity that it was opened from this notification.
            intent.putExtra("intent_extra_from", "intent_extra_from_service");
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT));

            startForeground(NOTIFICATION_ID, notificationBuilder
                    .setContent(statusView).build());

        } else {
            final Notification notification = notificationBuilder.setContent(statusView).build();

            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Maps the profile type to a container extension. Types 2–6 give .mkv, .mp4, .mov, .flv and
     * .avi, and any other type gives .ts.
     */
    private String extensionFor(MediaProfile profile) {
        String extension;
        switch (profile.getProfileType()) {
            case 2:
                extension = ".mkv";
                break;

            case 3:
                extension = ".mp4";
                break;

            case 4:
                extension = ".mov";
                break;

            case 5:
                extension = ".flv";
                break;

            case 6:
                extension = ".avi";
                break;

            default:
                extension = ".ts";
                break;
        }

        return extension;
    }

    /**
     * Creates the output directory if needed, then returns either the fixed HLS playlist path or
     * outDir plus a timestamped file name.
     */
    private String resolveOutputPath(MediaProfile profile, String outDir) {
        String outFile = "", outFullPath = "";

        File f = new File(outDir);

        if (!f.exists()) {
            f.mkdirs();
        }

        // With profile type 1, the hls directory is emptied or created. The page template is
        // written out with the device's host and port, so `device` must be set. The result is
        // always HTTPD_DIR/hls/index.m3u8, whatever outDir is.
        if (profile != null && profile.getProfileType() == 1) {
            File d = new File(HTTPD_DIR + "/hls");

            if (!d.exists()) {
                d.mkdirs();

            } else {
                IOUtils.cleanDirectory(d, false);
            }

            Writer fw = null;
            FileReader fr = null;
            BufferedReader br = null;
            BufferedWriter bw = null;

            // Fill the browser page template with the device's address.
            try {
                fr = new FileReader(HTTPD_DIR + "/template.html");
                br = new BufferedReader(fr);
                fw = new FileWriter(HTTPD_DIR + "/__.html");
                bw = new BufferedWriter(fw);

                String line = br.readLine();

                while (line != null) {
                    // Every {{SERVER}} placeholder in the line becomes "host:port"; lines without
                    // it are copied unchanged.
                    line = line.replaceAll("\\{\\{SERVER\\}\\}", device.getHost() + ":" + device.getPort());
                    bw.write(line);

                    line = br.readLine();
                }

            } catch (Exception e) {
                // A missing or unreadable template is only logged; the playlist path is still
                // returned.
                e.printStackTrace();

            } finally {
                IOUtils.closeQuietly(bw);
                IOUtils.closeQuietly(fw);
                IOUtils.closeQuietly(br);
                IOUtils.closeQuietly(fr);
            }

            outFullPath = HTTPD_DIR + "/hls" + "/index.m3u8";

            return outFullPath;

        } else {
            // For example, profile type 3 gives outDir + "/" + timestamp + ".mp4".
            outFile = TimeUtils.currentFileTimestamp() + extensionFor(profile);

        }

        outFullPath = outDir + "/" + outFile;

        return outFullPath;
    }

    /**
     * Chooses the label with the highest count; because the test is a strict >, a tie keeps the
     * first key in HashMap order. For example, {A:5, B:3} turns ".../x.mp4" into ".../A-x.mp4".
     * With no samples, or if renameTo fails, the original path is returned.
     */
    private String renameFileByApp(String recordingFile) {
        String decision = null;
        int max = 0;

        for (String key : frequency.keySet()) {
            LogUtils.verbose(TAG, "Frequency--%s: %d", key, frequency.get(key));

            if (frequency.get(key) > max) {
                max = frequency.get(key);
                decision = key;
            }
        }

        LogUtils.info(TAG, "Decision--%s", decision);

        if (!TextUtils.isEmpty(decision)) {
            decision = IOUtils.sanitizeFileName(decision);

            LogUtils.info(TAG, "Decision--%s", decision);

            String appName = decision + "-";

            // The index just after the last slash. With no slash it is 0, and the whole string
            // gets the prefix.
            int index = recordingFile.lastIndexOf("/") + 1;
            String originalName = recordingFile.substring(index);
            String finalName = recordingFile.substring(0, index) + appName + originalName;

            LogUtils.debug(TAG, "renameFileBasedOnApplication: %s, %s, %s",
                    recordingFile, originalName, finalName);

            File from = new File(recordingFile);
            File to = new File(finalName);

            if (from.renameTo(to)) {
                recordingFile = finalName;
            }
        }

        return recordingFile;
    }

    /**
     * Holds the service through WeakHandler and drops any message that arrives after getReference
     * returns null.
     */
    static final class ServiceHandler extends WeakHandler<ScreenWorkerService> {
        public ServiceHandler(ScreenWorkerService owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ScreenWorkerService owner = getReference();
            if (owner != null) {
                owner.dispatchMessage(msg);
            }
        }
    }

    /**
     * Sends no type, so onStartCommand only runs its projection and service check.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, ScreenWorkerService.class));
    }

    @SuppressLint("NewApi")
    public static boolean initProjection(final Context context, final Intent data) {
        projection = ((MediaProjectionManager) context.getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, data);

        return projection != null;
    }

    public static void startRecord(Context context) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra("type", TYPE_RECORDING);
        context.startService(intent);
    }

    public static void startAirPlay(Context context, AirDevice device, String url) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra("type", ScreenWorkerService.TYPE_AIRPLAY);
        intent.putExtra("device", device);
        intent.putExtra("url", url);
        context.startService(intent);
    }

    public static void startLive(Context context, String name, String url) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra("type", ScreenWorkerService.TYPE_LIVE);
        intent.putExtra("live_name", name);
        intent.putExtra("url", url);
        context.startService(intent);
    }

    /**
     * No URL is passed; the output path is built from HTTPD_DIR and the device's address.
     */
    public static void startBrowserMirror(Context context, AirDevice device) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra("type", ScreenWorkerService.TYPE_BROWSER);
        intent.putExtra("device", device);
        context.startService(intent);
    }

    /**
     * Triggers the same toggle as the notification's record button.
     */
    public static void sendRecordAction(Context context) {
        Intent intentAction = new Intent("com.zenmelix.shou.action.record");
        intentAction.setPackage(context.getPackageName());
        context.sendBroadcast(intentAction);
    }

    /**
     * Returns -1 when idle or when no value has been written.
     */
    public static int getRecordingType(Context context) {
        return new Session(context).getInt("ScreenWorkerService:RecordingType", -1);
    }

    /**
     * Finds the service by comparing the class name and package of each running service.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(
                    "com.zenmelix.shou.service.ScreenWorkerService"))
                if (service.service.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Returns "" unless browser mirroring is running, the only mode that writes this key.
     */
    public static String getRecordingUrl(Context context) {
        return new Session(context).getString("ScreenWork" +
                "Service:RecordingUrl", "");
    }

    /**
     * Clears the app statistics from the last session and records the start time and byte count.
     * It then switches the notification to its active look; which timers run depends on the type.
     */
    private void onRecordingStarted() {
        frequency.clear();
        usedPackages.clear();

        startNanos = System.nanoTime();
        txBytesAtStart = android.net.TrafficStats
                .getUidTxBytes(android.os.Process.myUid());
        // The start time is saved in the Session as elapsedRealtime, so other components can read
        // it.
        session.putLong("ScreenWork" +
                "Service:RecordingStartedTime", SystemClock.elapsedRealtime());

        timerDelay = TIMER_DELAY;

        statusView.setViewVisibility(R.id.broadcast, View.GONE);
        statusView.setImageViewResource(R.id.record, R.drawable.ic_notification_stop_dark);
        // The chronometer base is set to now and it is started, so it counts from zero.
        statusView.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", true);

        // Recording runs both the size and app timers and live runs only the app timer. AirPlay
        // and browser show their target in the size field instead.
        switch (recordingType) {
            case TYPE_RECORDING:
                handler.sendEmptyMessageDelayed(MSG_TIMER_ACTIVE_APP, 1000);
                handler.sendEmptyMessageDelayed(MSG_TIMER_UPDATE, timerDelay);
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_recording);
                notificationBuilder.setTicker(getString(R.string.ticker_recording_started));
                break;
            case TYPE_AIRPLAY:
                statusView.setTextViewText(R.id.size, getString(R.string.ticker_airplay_mirroring_to, device.getName()));
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_mirroring);
                notificationBuilder.setTicker(getString(R.string.ticker_airplay_started));
                break;
            case TYPE_LIVE:
                handler.sendEmptyMessageDelayed(MSG_TIMER_ACTIVE_APP, 1000);
                statusView.setTextViewText(R.id.size, getString(R.string.ticker_live_casting_to, liveName));
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_casting);
                notificationBuilder.setTicker(getString(R.string.ticker_live_started));
                break;
            case TYPE_BROWSER:
                String host = device.getHost() + ":" + device.getPort();
                String mirroringText = getString(R.string.ticker_browser_mirroring_to, host);
                statusView.setTextViewText(R.id.size, mirroringText);
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_mirroring);
                notificationBuilder.setTicker(getString(R.string.ticker_browser_started));
                session.putString("ScreenWork" +
                        "Service:RecordingUrl", mirroringText);
                break;

        }

        updateNotification();
    }

    /**
     * Puts the notification back to idle: the broadcast button is visible again, the chronometer
     * is stopped and the size reads "0B". The ticker text depends on the type.
     */
    private void onRecordingStopped() {
        statusView.setViewVisibility(R.id.broadcast, View.VISIBLE);
        statusView.setImageViewResource(R.id.record, R.drawable.ic_notification_start_dark);
        statusView.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", false);
        statusView.setTextViewText(R.id.size, "0B");

        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_idle);

        if (recordingType == TYPE_RECORDING) {
            notificationBuilder.setTicker(getString(R.string.ticker_recording_stopped));
        } else if (recordingType == TYPE_AIRPLAY) {
            notificationBuilder.setTicker(getString(R.string.ticker_airplay_stopped));
        } else if (recordingType == TYPE_LIVE) {
            notificationBuilder.setTicker(getString(R.string.ticker_live_stopped));
        } else if (recordingType == TYPE_BROWSER) {
            notificationBuilder.setTicker(getString(R.string.ticker_browser_stopped));
        }

        updateNotification();
    }
}
