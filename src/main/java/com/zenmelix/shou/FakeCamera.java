/*
 * Shows a full-screen live camera preview. onCreate makes a TextureView the whole content and
 * registers this activity as its surface listener, then hides the system bars. The camera is
 * opened when the surface becomes available and is stopped and released when the surface is
 * destroyed, so the camera's lifetime follows the surface rather than the activity.
 */
package com.zenmelix.shou;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import io.vec.util.LogUtils;

import java.io.IOException;

public class FakeCamera extends Activity implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    private Camera camera;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setImmersiveMode() {
        // The current flags are kept, and each flag is ORed in only on API levels that define it.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            flags = flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = flags | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        setContentView(textureView);

        setImmersiveMode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Camera.open with no id opens the first back-facing camera.
        camera = Camera.open();
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (IOException ioe) {
            // A failed preview setup is only logged. The opened camera is still released later in
            // onSurfaceTextureDestroyed.
            LogUtils.error("FakeCamera", ioe);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        camera.stopPreview();
        camera.release();
        // Returning true tells TextureView to release the SurfaceTexture itself, since nothing
        // renders to it after the camera is released.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
