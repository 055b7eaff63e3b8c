/*
 * Shows a progress view while the screen-broadcast backend is prepared, then swaps this fragment
 * for the next screen. onCreate loads a private preferences file, and onCreateView uses it to
 * reinstall the HTTPD files when the app's version code has grown. On Lollipop and later,
 * onCreateView asks for screen-capture permission and starts the root daemon without letting it
 * switch screens. On older versions the daemon's callbacks do the switch instead. Each path ends
 * in showLiveOrStreaming, which picks StreamingFragment or LiveFragment for root_frame, or in
 * showNoRootFragment when permission or the daemon fails.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelix.shou.service.ScreenWorkerService;

import io.vec.ngl.HTTPD;
import io.vec.ngl.NGLScreen;
import io.vec.util.ContextUtils;

import tv.two33.android.R;

public class BroadcastFragment extends Fragment {

    public static BroadcastFragment newInstance() {
        return new BroadcastFragment();
    }

    /**
     * Set in onCreateView. It is hidden just before this fragment is replaced in root_frame.
     */
    View progressView;

    /**
     * Starts the root daemon unless it is already running. Only when launchStreamingOnStarted is
     * true is the screen switched, at once or from the daemon's callbacks; on Lollipop and later
     * the capture-permission result does that instead.
     */
    private void launchDaemon(final boolean launchStreamingOnStarted) {
        if(NGLScreen.isServiceRunning()) {
            if(launchStreamingOnStarted) {
                showLiveOrStreaming();
            }
            ScreenWorkerService.start(getActivity());
        } else {
            NGLScreen.startDaemon(getActivity(), new NGLScreen.DaemonStatusListener() {
                @Override
                public void onStarted() {
                    if(launchStreamingOnStarted) {
                        showLiveOrStreaming();
                    }
                }

                @Override
                public void onFailed() {
                    if(launchStreamingOnStarted && isAdded()) {
                        progressView.setVisibility(View.GONE);
                        showNoRootFragment();
                    }
                }
            });
        }
    }

    @SuppressLint("NewApi")
    private void requestScreenCapture() {
        // When the worker service is already running with a recording type other than -1, the
        // permission prompt is skipped. Otherwise the prompt's answer comes back through
        // onActivityResult under requestCode.
        if(ScreenWorkerService.getRecordingType(getActivity()) != -1 && ScreenWorkerService.isRunning(getActivity())) {
            showLiveOrStreaming();
        } else {
            Intent captureIntent = ((MediaProjectionManager) getActivity().getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
            startActivityForResult(captureIntent, requestCode);
        }
    }


    /**
     * Assigned in onCreate, which runs before onCreateView calls upgradeDaemon to read it.
     */
    private SharedPreferences preferences;
    // Reinstall the daemon when the app version changed since the last install
    private void upgradeDaemon() {
        // A missing VERSION key reads as 0, so the first run with any version code above 0
        // installs. Later runs with an equal code skip the install.
        if(preferences.getInt("VERSION", 0) < ContextUtils.getVersionCode(getActivity())) {
            if (NGLScreen.isServiceRunning()) {
                NGLScreen.shutdown();
            }
            HTTPD.install(getActivity(), ScreenWorkerService.HTTPD_DIR);
            // The new code is stored only after the install call, so the next start compares
            // against this version.
            preferences.edit().putInt("VERSION", ContextUtils.getVersionCode(getActivity())).apply();
        }
    }

    final void showLiveOrStreaming() {
        // This is reached from daemon callbacks and activity results, which can arrive after the
        // fragment is detached, when getActivity and getFragmentManager cannot be used.
        if(isAdded()) {
            progressView.setVisibility(View.GONE);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (ScreenWorkerService.getRecordingType(getActivity()) != -1 && ScreenWorkerService.isRunning(getActivity())) {
                ft.replace(R.id.root_frame, StreamingFragment.newInstance());
            } else {
                ft.replace(R.id.root_frame, LiveFragment.newInstance());
            }
            // commitAllowingStateLoss lets a late callback switch screens even after the activity
            // saved its state. Leaving the transaction off the back stack keeps Back from
            // returning to this progress screen.
            ft.disallowAddToBackStack().commitAllowingStateLoss();

            ScreenWorkerService.start(getActivity());
        }
    }

    /**
     * Unlike showLiveOrStreaming, this has no isAdded check, so both callers check it first.
     */
    final void showNoRootFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.root_frame, NoRootFragment.newInstance());
        ft.disallowAddToBackStack().commitAllowingStateLoss();
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == this.requestCode) {
            // The user must approve and initProjection must return true. A denial or a failed
            // setup both end on NoRootFragment.
            if(resultCode == Activity.RESULT_OK && ScreenWorkerService.initProjection(getActivity(), data)) {
                showLiveOrStreaming();
            } else if(isAdded()) {
                progressView.setVisibility(View.GONE);
                showNoRootFragment();
            }
        }
    }

    private final int requestCode = 7777;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences(
                "native_daemon", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_broadcast, container, false);
        progressView = root.findViewById(android.R.id.progress);

        upgradeDaemon();

        // On Lollipop and later the daemon starts with false, so its onFailed shows nothing and
        // only the permission result switches screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestScreenCapture();
            launchDaemon(false);
        } else {
            launchDaemon(true);
        }

        return root;
    }
}
