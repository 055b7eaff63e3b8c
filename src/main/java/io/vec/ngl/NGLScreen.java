/*
 * Talks to a separately running screen capture daemon. It finds the daemon's binder service
 * through the hidden ServiceManager, starts the daemon with su, asks it to quit with a one-way
 * transaction, and reads the screen size and captures through native calls. startDaemon polls for
 * the service until it appears, and the native calls give results only while the daemon runs.
 * Everything is static, so no instance state exists.
 */
package io.vec.ngl;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import io.vec.util.LogUtil;

import java.io.File;
import java.io.IOException;

/**
 * The screen daemon, which needs root: started with su, it registers the binder service
 * "ScreenComposerService" and captures the screen into the shared memory it is given. Without
 * root it never runs, so isServiceRunning stays false and startDaemon reports onFailed.
 */
public class NGLScreen {
    static {
        NGL.loadLibrary();
    }

    /**
     * The name the daemon registers; getService looks it up anew on each call, so every answer
     * reflects the current state.
     */
    private static final String SERVICE_NAME = "ScreenComposerService";
    /**
     * Sent with an empty payload; shutdown uses it as the quit request.
     */
    private static final int TRANSACTION_SHUTDOWN = IBinder.FIRST_CALL_TRANSACTION;
    /**
     * Looked up in nativeLibraryDir, where the installer places the APK's native libraries.
     */
    private static final String DAEMON_FILE = "libnglscreen.so";

    // Screen as the daemon captures it, in its current orientation; 0 while no daemon answers.
    static native int nativeGetScreenWidth();

    static native int nativeGetScreenHeight();

    static native int nativeGetScreenPixelFormat();

    // Shared memory id from NGLImage.allocateSharedMemory, which nativeCaptureScreen fills.
    static native boolean nativeSetSharedMemory(int id);

    static native boolean nativeResetSharedMemory();

    static native boolean nativeCaptureScreen();

    public interface DaemonStatusListener {
        void onStarted();

        void onFailed();
    }

    /**
     * ServiceManager is hidden from apps, so it is reached by reflection. Null when the daemon's
     * service is not registered.
     */
    private static IBinder getService() {
        try {
            // Any reflection failure, such as a missing method, is logged and treated as no
            // service.
            return (IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, SERVICE_NAME);
        } catch (Exception e) {
            LogUtil.log("NGLScreen", e);
            return null;
        }
    }

    public static boolean isServiceRunning() {
        return getService() != null;
    }

    public static void linkServiceDeath(IBinder.DeathRecipient recipient, int flags) throws RemoteException {
        IBinder service = getService();
        if (service == null)
            throw new RemoteException(SERVICE_NAME + " is not running");

        // The recipient hears when the daemon's process dies; a service that is missing now throws
        // instead.
        service.linkToDeath(recipient, flags);
    }

    /**
     * Asks the daemon to quit; does nothing when it is not running.
     */
    public static void shutdown() {
        IBinder service = getService();
        if (service != null) {
            Parcel data = Parcel.obtain();
            try {
                // FLAG_ONEWAY returns at once without a reply, so the reply Parcel can be null.
                service.transact(TRANSACTION_SHUTDOWN, data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                LogUtil.log("NGLScreen", e);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * Runs the daemon, which the APK carries among its native libraries, as root and waits up to
     * five seconds for its service. The listener is called on the main thread.
     */
    public static void startDaemon(final Context context, final DaemonStatusListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean started = false;
                File daemon = new File(context.getApplicationInfo().nativeLibraryDir, DAEMON_FILE);

                if (daemon.isFile()) {
                    try {
                        // exec returns as soon as su starts; the process is never waited for, and
                        // only its service is polled below.
                        Runtime.getRuntime().exec(new String[]{"su", "-c", daemon.getPath()});

                        // Checks up to 10 times, 500 ms apart, about 5 s in all; started holds the
                        // latest check, so the loop ends as soon as the service appears.
                        for (int i = 0; i < 10 && !(started = isServiceRunning()); i++) {
                            Thread.sleep(500);
                        }
                    } catch (IOException | InterruptedException e) {
                        // no su: the device is not rooted
                        LogUtil.log("NGLScreen", e);
                    }
                }

                // Copied into a final so the runnable can report it on the main looper.
                final boolean result = started;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            listener.onStarted();
                        } else {
                            listener.onFailed();
                        }
                    }
                });
            }
        }, "NGLScreenDaemon").start();
    }

    public static boolean isLandscape() {
        // Equal sides count as portrait; both read 0 while no daemon answers, so that case is
        // portrait too.
        return nativeGetScreenWidth() > nativeGetScreenHeight();
    }

    public static int getOrientedWidth() {
        // The native size already follows the current orientation, so no sides are swapped here.
        return nativeGetScreenWidth();
    }

    public static int getOrientedHeight() {
        return nativeGetScreenHeight();
    }
}
