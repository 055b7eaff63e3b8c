/*
 * Collects the title, game, server and microphone setting for going live, and starts recording,
 * the recordings list or the live flow. The title lives in the "native_daemon" preferences and is
 * saved on pause and before starting. The game is stored in the "games" preferences and the server
 * in the default preferences, each from its chooser's callback. The views are redrawn from these
 * stores on resume and after every choice. A receiver registered for the whole attachment swaps
 * root_frame to StreamingFragment when the worker reports a running recording or live session.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.service.ScreenWorkerService;

import tv.two33.android.R;

/**
 * The idle broadcast screen in root_frame: title, game and server for going live, the microphone
 * switch, recording, the recordings list and, nested below, the mirror targets (MirrorFragment).
 * It moves to StreamingFragment once the worker service reports that a session has started.
 */
public class LiveFragment extends BaseFragment implements View.OnClickListener,
        AppChooserFragment.OnFragmentInteractionListener,
        ServerChooserFragment.OnFragmentInteractionListener {

    /**
     * Takes no arguments; all state comes from preferences.
     */
    public static LiveFragment newInstance() {
        return new LiveFragment();
    }

    /**
     * These four views are found in onCreateView and filled from preferences there and in
     * onResume.
     */
    private EditText titleInput;
    private TextView gameView;
    private TextView serverView;
    private CheckBox audioView;

    /**
     * "TITLE" is read by BroadcastActivity when it builds the stream URL.
     */
    private SharedPreferences daemonPrefs;
    /**
     * The chosen game, which AppChooserFragment pins and StreamingFragment puts in the share text.
     */
    private SharedPreferences gamePrefs;

    /**
     * Held only while its chooser is open, so the callback can dismiss it. It is cleared
     * afterwards.
     */
    private AppChooserFragment appChooser;
    private ServerChooserFragment serverChooser;

    /**
     * Registered in onAttach and unregistered in onDetach, like StreamingFragment's receiver.
     * Status 2 means the worker is running. Only recording (type 0) and live (type 2) are handled
     * here; the mirror types 1 and 3 are MirrorFragment's, which switches the screen itself.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status or type extra reads as -1, which matches no case. isAdded keeps the
            // fragment manager untouched when the fragment is not in an activity.
            if (isAdded() && "com.zenmelix.shou.worker.STATUS_CHANGED".equals(intent.getAction())
                    && intent.getIntExtra("status", -1) == 2) {
                int type = intent.getIntExtra("type", -1);
                if (type == 0 || type == 2) {
                    showStreamingFragment();
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on the activity itself, so onDetach must unregister on that same activity.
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
        // Both stores are private to the app and opened once per fragment instance.
        daemonPrefs = getActivity().getSharedPreferences("native_daemon", Context.MODE_PRIVATE);
        gamePrefs = getActivity().getSharedPreferences("games", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);
        titleInput = (EditText) view.findViewById(R.id.live_title);
        gameView = (TextView) view.findViewById(R.id.live_game_name);
        serverView = (TextView) view.findViewById(R.id.live_server_name);
        audioView = (CheckBox) view.findViewById(R.id.live_audio);

        view.findViewById(R.id.live_game).setOnClickListener(this);
        view.findViewById(R.id.live_server).setOnClickListener(this);
        view.findViewById(R.id.live_start).setOnClickListener(this);
        view.findViewById(R.id.live_record).setOnClickListener(this);
        view.findViewById(R.id.live_recordings).setOnClickListener(this);
        audioView.setOnClickListener(this);

        // Shows the last saved title, or nothing when none was saved.
        titleInput.setText(daemonPrefs.getString("TITLE", ""));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored MirrorFragment is kept; it must be a child so that its showStreamingFragment
        // reaches root_frame through getParentFragment().
        if (getChildFragmentManager().findFragmentById(R.id.live_mirror_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.live_mirror_container, MirrorFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume redraws all three values from the stored settings.
        updateGameView();
        updateServerView();
        // "0" is no audio; any other source records the microphone.
        audioView.setChecked(!"0".equals(Settings.getAudioSource(getActivity())));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps a typed but unsent title when the user leaves.
        saveTitle();
    }

    private void saveTitle() {
        // The title is stored trimmed, so one made only of spaces is stored as "".
        daemonPrefs.edit().putString("TITLE", titleInput.getText().toString().trim()).apply();
    }

    private void updateGameView() {
        String label = gamePrefs.getString("preference_key_label", null);
        // A null or empty label shows the hint instead of a game name.
        if (TextUtils.isEmpty(label)) {
            gameView.setText(R.string.activity_screen_live_game_hint);
        } else {
            gameView.setText(label);
        }
    }

    private void updateServerView() {
        // An empty label is the automatic choice, the same entry ServerChooserFragment falls back
        // to.
        String label = Settings.getServerLabel(getActivity());
        if (TextUtils.isEmpty(label)) {
            serverView.setText(R.string.pref_summary_misc_server);
        } else {
            serverView.setText(label);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_game:
                // Both choosers are framework DialogFragments, shown on the activity's framework
                // manager.
                appChooser = new AppChooserFragment();
                // Each chooser reports back to this fragment through onAppSelected or
                // onServerChosen.
                appChooser.setOnFragmentInteractionListener(this);
                appChooser.show(getActivity().getFragmentManager(), null);
                break;
            case R.id.live_server:
                serverChooser = new ServerChooserFragment();
                serverChooser.setOnFragmentInteractionListener(this);
                serverChooser.show(getActivity().getFragmentManager(), null);
                break;
            case R.id.live_audio:
                Settings.toggleAudioSource(getActivity());
                // The box is read back from the stored source rather than negated, so it always
                // shows what toggleAudioSource saved.
                audioView.setChecked(!"0".equals(Settings.getAudioSource(getActivity())));
                break;
            case R.id.live_start:
                // BroadcastActivity reads the title back, finds a server and starts the worker.
                saveTitle();
                startActivity(new Intent(getActivity(), BroadcastActivity.class));
                break;
            case R.id.live_record:
                // The event is logged before the worker is asked to record. The screen changes
                // later, when the receiver sees status 2 with type 0.
                ShouApplication.logTrackedEventFromContext(getActivity(), "Content saving sharing", "Record", "");
                ScreenWorkerService.startRecord(getActivity());
                break;
            case R.id.live_recordings:
                // Opens the separate recordings screen.
                RecordingsActivity.launch(getActivity());
                break;
        }
    }

    @Override
    public void onAppSelected(String packageName, String label) {
        // Package and label are written together, so the pinned game and its shown name always
        // match.
        gamePrefs.edit()
                .putString("preference_key_package_name", packageName)
                .putString("preference_key_label", label)
                .apply();
        // The chooser is dismissed and the field cleared, so a later tap creates a fresh chooser.
        if (appChooser != null) {
            appChooser.dismiss();
            appChooser = null;
        }
        updateGameView();
    }

    @Override
    public void onServerChosen(String label, String region) {
        // The keys Settings.getServerLabel and Settings.getServerRegion read.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("pref_key_misc_server_label", label)
                .putString("pref_key_misc_server_region", region)
                .apply();
        // Same as for the game chooser: dismiss, clear, then redraw the server view.
        if (serverChooser != null) {
            serverChooser.dismiss();
            serverChooser = null;
        }
        updateServerView();
    }

    final void showStreamingFragment() {
        // getFragmentManager is the manager that holds this fragment. Replacing root_frame removes
        // this screen together with its child MirrorFragment.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.root_frame, StreamingFragment.newInstance());
        // Nothing goes on the back stack, so Back does not return here. commitAllowingStateLoss
        // lets a broadcast that arrives after state was saved still switch the screen.
        transaction.disallowAddToBackStack().commitAllowingStateLoss();
    }
}
