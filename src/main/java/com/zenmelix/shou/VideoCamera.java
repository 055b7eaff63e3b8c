/*
 * Full-screen camera preview that records to camera.ts on external storage only while a finger is
 * on the screen. onResume obtains and prepares the camera worker, then leaves it paused. onPause
 * releases it, so touch events between the two drive record and pause on the prepared worker.
 */
package com.zenmelix.shou;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import io.vec.ngl.NGLCameraWorker;
import io.vec.ngl.NGLView;
import io.vec.ngl.media.MediaProfile;

import tv.two33.android.R;

public class VideoCamera extends Activity {
    private NGLView preview;
    private NGLCameraWorker cameraWorker;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setFullscreenUi() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_camera);
        preview = (NGLView) findViewById(R.id.camera_preview);
        setFullscreenUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Released before super.onPause so the camera is freed whenever the activity leaves the
        // foreground; onResume obtains the worker again.
        cameraWorker.release();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraWorker = NGLCameraWorker.getInstance();
        cameraWorker.setPreview(preview);
        cameraWorker.setOutputFile(Environment.getExternalStorageDirectory()
                + "/camera.ts", null);
        cameraWorker.setProfile(MediaProfile.fromCamcorder());
        cameraWorker.prepare();
        // Paused right after prepare so that nothing is written until the first touch.
        cameraWorker.pause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Record while the screen is touched
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cameraWorker.record();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cameraWorker.pause();
                break;
        }
        return super.onTouchEvent(event);
    }

}
