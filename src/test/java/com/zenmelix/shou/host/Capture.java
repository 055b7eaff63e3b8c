/*
 * Produces the result Intent that a screen-capture grant would return, built around a Binder whose
 * local interface is a dynamic IMediaProjection proxy. Code that reads the projection from the
 * Intent gets that proxy back through the binder.
 */
package com.zenmelix.shou.host;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * The system's answer when the user grants screen capture (HOST.md): the result data carries an
 * IMediaProjection binder, made here, that allows video; the framework's own MediaProjection and
 * virtual display run on it.
 */
public final class Capture {
    private Capture() {
    }

    public static Intent grant() {
        Binder binder = new Binder();
        // Answers only the calls that projection setup depends on; isValid and canProjectVideo
        // always say yes.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(Capture.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "isValid":
                        case "canProjectVideo":
                            return true;
                        case "applyVirtualDisplayFlags":
                            // Hands back the caller's display flags unchanged.
                            return args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            // Every other method gets a neutral value: false, 0 or null, by its
                            // return type.
                            return type == boolean.class ? false : type == int.class ? 0 : null;
                    }
                });
        // Attaching the proxy as the binder's local interface lets an in-process lookup of the
        // binder return the proxy itself, with no IPC.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }
}
