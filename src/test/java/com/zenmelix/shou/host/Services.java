package com.zenmelix.shou.host;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The system's part for started services (HOST.md): each service the app starts is created once
 * and handed its start intents; stopping it destroys it.
 */
public final class Services {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> created = new HashMap<>();

    /** Delivers every start intent sent so far to the service of that class; others wait. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T deliver(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) created.get(type.getName());
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!type.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                created.put(type.getName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        return controller == null ? null : controller.get();
    }

    /** Builds an accessibility service and connects it, as the system does once it is enabled. */
    public static <T extends AccessibilityService> T connect(Class<T> type) throws ReflectiveOperationException {
        T service = Robolectric.buildService(type).create().get();
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        return service;
    }

    /** Destroys every service made here, as the system does when they stop. */
    public void stopAll() {
        for (ServiceController<? extends Service> controller : created.values()) {
            controller.destroy();
        }
        created.clear();
    }
}
