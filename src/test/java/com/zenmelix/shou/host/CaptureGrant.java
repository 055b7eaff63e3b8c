package com.zenmelix.shou.host;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

/**
 * The system's part in granting screen capture (HOST.md): the result data carries an
 * IMediaProjection binder made here, so the framework's own MediaProjection runs on it.
 */
public final class CaptureGrant {
    private CaptureGrant() {
    }

    public static Intent data() {
        Binder binder = new Binder();
        binder.attachInterface(new IMediaProjection.Default() {
            @Override
            public boolean canProjectVideo() {
                return true;
            }

            @Override
            public boolean isValid() {
                return true;
            }
        }, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }
}
