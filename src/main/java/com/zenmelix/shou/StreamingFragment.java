/*
 * Shows an active screen session with an elapsed-time counter and handles the stop, chat, share
 * and accessibility taps. Stop opens a non-cancelable progress dialog and asks ScreenWorkerService
 * to act. The StatusReceiver, registered between attach and detach, later closes that dialog and
 * swaps in LiveFragment once the recording type reads -1. Sharing uses the cached user's cast
 * token, or fetches the user and hands the result to UserLoadedAction or UserLoadErrorAction;
 * StreamingHandler reruns share() until a token is found. user, handler and progressDialog are
 * package-private so those helper classes can reach them.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.service.ScreenWorkerService;

import io.vec.util.kv.Session;
import io.vec.util.widget.CircleButton;

import rx.Subscription;
import rx.android.app.AppObservable;

import tv.two33.android.R;

/**
 * Shows the state of the running screen session and its controls.
 */
public class StreamingFragment extends BaseFragment implements View.OnClickListener {

    public static StreamingFragment newInstance() {
        return new StreamingFragment();
    }

    private Chronometer chronometer;

    private CircleButton stopButton;

    private TextView titleView;

    private TextView urlView;

    private TextView chatView;

    private TextView shareView;

    private View accessibilityEnableView;

    private View accessibilitySettingView;

    private Session session = null;
    private SharedPreferences gamePrefs;

    /**
     * Loaded from the stored account in onCreate and replaced by UserLoadedAction after each
     * fetch.
     */
    User user;

    UserAPI userApi;

    StreamingHandler handler;

    /**
     * Holds the dialog currently shown, if any; it is cleared by the receiver, by showShareDialog
     * and by onDestroyView.
     */
    ProgressDialog progressDialog;

    /**
     * Pending user fetch started by share(); it is unsubscribed in onDestroyView so that no result
     * arrives for a destroyed view.
     */
    private Subscription subscription;

    private BroadcastReceiver statusReceiver = new StatusReceiver(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on the activity for the lifetime of the attachment; onDetach unregisters the
        // same instance, and that pairing keeps the receiver from outliving the fragment.
        activity.registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userApi = new UserAPI(getActivity());
        user = userApi.getAccount();
        session = new Session(getActivity());
        handler = new StreamingHandler(this);
        // The "games" preferences supply the game label that showShareDialog reads.
        gamePrefs = getActivity().getSharedPreferences("games", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_streaming, container, false);
        chronometer = (Chronometer) view.findViewById(R.id.chronometer);
        stopButton = (CircleButton) view.findViewById(R.id.stop);
        titleView = (TextView) view.findViewById(R.id.title);
        urlView = (TextView) view.findViewById(R.id.url);
        chatView = (TextView) view.findViewById(R.id.chat);
        shareView = (TextView) view.findViewById(R.id.share);
        accessibilityEnableView = view.findViewById(R.id.accessibility_enable);
        accessibilitySettingView = view.findViewById(R.id.accessibility_setting);
        chatView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        accessibilityEnableView.setOnClickListener(this);
        accessibilitySettingView.setOnClickListener(this);
        return view;
    }

    /**
     * Dismisses the progress dialog and cancels the pending user request.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views that updateStatusViews sets are already bound.
        updateStatusViews();
        if (session != null) {
            // The service stores the session start time under this key. When the key is missing,
            // the default is the current elapsedRealtime, so the counter starts at 00:00. A stored
            // value has to use the same clock for the elapsed time to be right.
            chronometer.setBase(session.getLong("ScreenWorkService:RecordingStartedTime", SystemClock
                    .elapsedRealtime()));
        }
        chronometer.start();
    }

    private void showProgressDialog(int content) {
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable: it stays up until the status broadcast, the share flow or onDestroyView
        // closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(content));
        progressDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume because the accessibility flags can change on the settings
        // screen opened from this fragment.
        updateAccessibilityViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stop:
                // Chooses the stop message by recording type; any other type shows no dialog, but
                // the counter still stops and the action is still sent.
                switch (ScreenWorkerService.getRecordingType(getActivity())) {
                    case 0:
                        showProgressDialog(R.string.ticker_recording_stopped);
                        break;
                    case 3:
                        showProgressDialog(R.string.ticker_browser_stopped);
                        break;
                    case 2:
                        showProgressDialog(R.string.ticker_live_stopped);
                        break;
                    case 1:
                        showProgressDialog(R.string.ticker_airplay_stopped);
                        break;
                }
                if (chronometer != null) {
                    chronometer.stop();
                }
                // The outcome arrives later through the status broadcast, not through this call.
                ScreenWorkerService.sendRecordAction(getActivity());
                break;
            case R.id.chat:
                ShouApplication.logTrackedEventFromContext(getActivity(), "Content saving sharing", "Video selected", "");
                ChatActivity.launch(getActivity(), user);
                break;
            case R.id.share:
                share();
                break;
            case R.id.accessibility_enable:
            case R.id.accessibility_setting:
                // Both accessibility views open the same settings screen; updateAccessibilityViews
                // decides which one is visible.
                startActivity(new Intent(getActivity(), AccessibilityAppsActivity.class));
                break;
        }
    }

    /**
     * With a cached cast token the dialog opens at once. Otherwise the user is fetched behind a
     * progress dialog, and bindFragment ties delivery of the result to this fragment. The result
     * goes to UserLoadedAction, which may post message 0 so that StreamingHandler calls this
     * method again. user itself is assumed non-null.
     */
    final void share() {
        if (user.cast != null && !TextUtils.isEmpty(user.cast.token)) {
            showShareDialog(user.cast.token);
        } else {
            showProgressDialog(R.string.activity_screen_streaming_sharing);
            subscription = AppObservable.bindFragment(this, userApi.show(user.id)).subscribe(new UserLoadedAction(this), new UserLoadErrorAction(this));
        }
    }

    private void updateAccessibilityViews() {
        // The settings view appears only when both flags are true. The global flag defaults to
        // false and the per-app flag defaults to true, so a fresh install shows the enable view.
        if (session.getBoolean("key_accessibility_enable", false) && session.getBoolean("key_app_accessibility_enable", true)) {
            accessibilitySettingView.setVisibility(View.VISIBLE);
            accessibilityEnableView.setVisibility(View.GONE);
        } else {
            accessibilitySettingView.setVisibility(View.GONE);
            accessibilityEnableView.setVisibility(View.VISIBLE);
        }
    }

    private void updateStatusViews() {
        // Type 0 clears the URL and hides share and chat. Types 1 and 3 show the service's
        // recording URL and hide share and chat. Type 2 shows the user link and leaves share and
        // chat as laid out. Any other value leaves the layout's defaults.
        switch(ScreenWorkerService.getRecordingType(getActivity())) {
            case 0:
                titleView.setText(R.string.streaming_recording);
                urlView.setText("");
                shareView.setVisibility(View.INVISIBLE);
                chatView.setVisibility(View.INVISIBLE);
                break;
            case 3:
            case 1:
                urlView.setText(ScreenWorkerService.getRecordingUrl(getActivity()));
                shareView.setVisibility(View.INVISIBLE);
                chatView.setVisibility(View.INVISIBLE);
                titleView.setText(R.string.streaming_mirroring);
                break;
            case 2:
                titleView.setText(R.string.streaming_broadcasting);
                urlView.setText(getString(R.string.user_link, user.username));
                break;
        }
    }

    final void showShareDialog(String castToken) {
        if (isAdded()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        // A stored label selects the game-specific text, formatted with that label; without one,
        // the generic share text is used.
        String game = gamePrefs.getString("preference_key_label", null);
        String castLink = getString(R.string.cast_link, castToken);
        String shareContent;
        if (TextUtils.isEmpty(game)) {
            shareContent = getString(R.string.activity_screen_streaming_share);
        } else {
            shareContent = getString(R.string.activity_screen_streaming_share_game, game);
        }
        ShareDialogFragment dialogFragment = ShareDialogFragment.newInstance(shareContent, castLink, null);
        // Shown through the activity's platform FragmentManager rather than this fragment's
        // support manager.
        dialogFragment.show(getActivity().getFragmentManager(), null);
    }

    final void showLiveFragment() {
        // Swaps only when the service reports type -1. commitAllowingStateLoss lets the swap
        // happen even if the broadcast arrives after the activity has saved its state.
        if (ScreenWorkerService.getRecordingType(getActivity()) == -1) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame, LiveFragment.newInstance());
            transaction.disallowAddToBackStack().commitAllowingStateLoss();
        }
    }
}
