/*
 * Stands in for the system's handling of the app's services. A static map from service class name
 * to its ServiceController holds every service created so far; get, bindable, deliver and stopAll
 * all read or change it. Each public call first goes through application(), which empties the map
 * when Robolectric's application instance changes, so an earlier test's controllers are dropped
 * without being destroyed. deliver drains the shadow application's queues of started and stopped
 * services, and step pairs it with a 20 ms move of the clock and an idle of the main looper.
 */
package com.zenmelix.shou.host;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The system's part for the app's services (HOST.md): Robolectric creates none by itself. A
 * service that the app will bind is created first and its binder handed to bindService; deliver()
 * creates the services the app started and gives them their commands, and destroys those it
 * stopped or that stopped themselves.
 */
public final class SystemServices {
    /**
     * The application the map belongs to, compared by identity to notice a new test's application.
     */
    private static Application application;
    /**
     * Keyed by class name, so intents (whose components name a class) and Class objects find the
     * same entry; one controller per service class.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    private SystemServices() {
    }

    private static Application application() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
        }
        return application;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> type) {
        application();
        ServiceController<? extends Service> controller = running.get(type.getName());
        // The unchecked cast holds because each entry is stored under the name of its own class.
        return controller == null ? null : (T) controller.get();
    }

    /** Creates the service (as BIND_AUTO_CREATE would) and answers binds to it with its binder. */
    public static <T extends Service> T bindable(Class<T> type) {
        Application app = application();
        T service = get(type);
        if (service == null) {
            // The service is only created here; onBind is called by hand below instead of a real
            // bind.
            ServiceController<T> controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
            service = controller.get();
        }
        // Every later bindService to this component gets this binder; calling bindable again for a
        // running service calls its onBind again.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** Delivers the pending start and stop requests; true if there were any. */
    @SuppressWarnings("unchecked")
    public static boolean deliver() {
        Application app = application();
        boolean any = false;
        // The loop's update sets any after each taken intent. Starts are handled before stops, so
        // a service started and stopped in one pass is created, gets its command and is then
        // destroyed.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    // A service first started here is built with its start intent; the class comes
                    // from the intent's component, so an intent without one throws
                    // NullPointerException.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            // Every delivery, first or repeated, goes to the same instance with flags 0 and start
            // id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; any = true) {
            stop(intent.getComponent().getClassName());
        }
        // The keys are copied because stop removes entries from the map during the loop.
        for (String name : running.keySet().toArray(new String[0])) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                stop(name);
                any = true;
            }
        }
        return any;
    }

    /** One 20 ms step of the clock with real time, then the main looper and the service requests. */
    public static void step() throws InterruptedException {
        // The thread really sleeps as long as the clock advances, so threads that use real time
        // keep pace with the main looper's clock.
        Thread.sleep(20);
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        ShadowLooper.idleMainLooper();
        deliver();
    }

    /** Builds an accessibility service and connects it, as the system does once it is enabled. */
    public static <T extends AccessibilityService> T connect(Class<T> type) throws ReflectiveOperationException {
        T service = Robolectric.buildService(type).create().get();
        // onServiceConnected is protected, so it is reached by reflection; the service isn't put
        // in the running map, so stopAll never destroys it.
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        return service;
    }

    /** Destroys every service still running, as the system does when the app's process ends. */
    public static void stopAll() {
        application();
        for (String name : running.keySet().toArray(new String[0])) {
            stop(name);
        }
    }

    /**
     * A name not in the map is ignored, so a second stop of the same service does nothing.
     */
    private static void stop(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }
}
