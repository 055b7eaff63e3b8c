/*
 * Lists the available mirroring targets as cards and starts screen mirroring to the card the user
 * taps. Device discovery from the bound AirPlayService, worker status broadcasts, connectivity
 * changes and validation callbacks are all posted to one DeviceHandler, so the device list, the
 * progress dialog and the switch to StreamingFragment are changed in dispatchMessage. onAttach
 * registers the two receivers and onDetach unregisters them. onActivityCreated creates the device
 * list and the handler, schedules a service start and queues the local browser device. The service
 * is unbound in both onStop and onDetach.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenmelix.shou.service.AirDevice;
import com.zenmelix.shou.service.AirPlay;
import com.zenmelix.shou.service.AirPlayService;
import com.zenmelix.shou.service.BrowserDevice;
import com.zenmelix.shou.service.ScreenWorkerService;

import io.vec.util.NetworkUtils;
import io.vec.util.ToastUtils;
import io.vec.util.WeakHandler;
import io.vec.util.widget.SingleCardView;

import java.util.ArrayList;
import java.util.List;

import tv.two33.android.R;

public class MirrorFragment extends Fragment {
    /**
     * Forwards each message to the fragment's dispatchMessage and drops it when getReference
     * returns null. Because the handler is created in onActivityCreated on the main thread, posts
     * from receivers and service callbacks are handled there.
     */
    static class DeviceHandler extends WeakHandler<MirrorFragment> {
        public DeviceHandler(MirrorFragment reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            MirrorFragment fragment = getReference();
            if (fragment != null) {
                fragment.dispatchMessage(msg);
            }
        }
    }

    /**
     * One listener is shared by every card, and the card's tag holds the AirDevice it shows, as
     * set in addDeviceView. When validation starts, both branches show a connecting dialog through
     * the handler. On failure they post WORKER_FINISHED to dismiss it and show a toast. On success
     * ScreenWorkerService is started, and its later STATUS_CHANGED broadcast drives the rest.
     */
    private View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AirDevice device = (AirDevice) v.getTag();

            switch (device.getType()) {
                // browser device
                case 1: {
                    ShouApplication.logTrackedEventFromContext(getActivity(),
                            "Content saving sharing", "Mirror", "Mirror to browser");

                    final BrowserDevice browserDevice = (BrowserDevice) device;
                    browserDevice.validateScreenMirror(getActivity(), new AirDevice.ScreenMirrorValidationListener() {
                        @Override
                        public void onValidationStarted() {
                            Message msg = handler.obtainMessage(MsgConstants.MSG_WHAT_CONNECTING,
                                    getString(R.string.progress_dialog_connecting_to_browser));
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onValidationFinished(boolean success, String resp) {
                            // Validation completes later, and by then the fragment may be
                            // detached, when getActivity would return null, so the result is
                            // dropped.
                            if (!isAdded()) {
                                return;
                            }

                            // This branch decides on a non-null resp alone and does not look at
                            // the success flag.
                            if (resp != null) {
                                ScreenWorkerService.startBrowserMirror(getActivity(), browserDevice);
                            } else {
                                handler.sendEmptyMessage(MsgConstants.MSG_WHAT_WORKER_FINISHED);
                                ToastUtils.showToast(getActivity(), 0,
                                        getString(R.string.toast_browser_screen_mirror_not_supported),
                                        Toast.LENGTH_LONG);
                            }
                        }
                    });
                    return;
                }
                // AirPlay device
                case 2: {
                    ShouApplication.logTrackedEventFromContext(getActivity(),
                            "Content saving sharing", "Mirror", "Mirror to airplay");

                    device.validateScreenMirror(getActivity(), new AirDevice.ScreenMirrorValidationListener() {
                        @Override
                        public void onValidationStarted() {
                            Message msg = handler.obtainMessage(MsgConstants.MSG_WHAT_CONNECTING,
                                    getString(R.string.progress_dialog_connecting_to_airplay, device.getName()));
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onValidationFinished(boolean success, String resp) {
                            if (!isAdded()) {
                                return;
                            }

                            if (success) {
                                // The validation response is handed to the worker along with the
                                // device.
                                ScreenWorkerService.startAirPlay(getActivity(), device, resp);
                            } else {
                                handler.sendEmptyMessage(MsgConstants.MSG_WHAT_WORKER_FINISHED);
                                ToastUtils.showToast(getActivity(), 0,
                                        getString(R.string.toast_airplay_screen_mirror_not_supported),
                                        Toast.LENGTH_LONG);
                            }
                        }
                    });
                    return;
                }
                // Any other device type has no mirror path, so tapping it does nothing.
                default:
                    return;
            }
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast reschedules. With Wi-Fi up this posts
            // TRY_START_SERVICE, which binds the service. Without Wi-Fi it posts START_SERVICE.
            scheduleServiceStart(NetworkUtils.isWifiConnected(context));
        }
    };

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zenmelix.shou.worker.STATUS_CHANGED".equals(intent.getAction())) {
                // A missing extra yields -1 and falls to the default branch, which reports it as a
                // worker error. Status 2 passes the device extra on with WORKER_RUNNING, and
                // status 4 only ends the progress dialog.
                int status = intent.getIntExtra("status", -1);
                switch (status) {
                    case 2:
                        handler.sendMessage(handler.obtainMessage(
                                MsgConstants.MSG_WHAT_WORKER_RUNNING, intent.getParcelableExtra("device")));
                        break;
                    case 4:
                        handler.sendEmptyMessage(MsgConstants.MSG_WHAT_WORKER_FINISHED);
                        break;
                    default:
                        handler.sendEmptyMessage(MsgConstants.MSG_WHAT_WORKER_ERROR);
                        break;
                }
            }
        }
    };

    private LinearLayout deviceContainer;
    private ProgressDialog progressDialog;
    /**
     * Devices that currently have a card in deviceContainer. contains and remove rely on
     * AirDevice.equals, while removeDeviceView matches cards by getId.
     */
    private List<AirDevice> devices;
    /**
     * Set from the result of bindService and cleared in unbindAirPlayService. onStop and onDetach
     * both unbind, so this flag keeps the second call from unbinding again.
     */
    boolean serviceBound = false;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    AirPlayService airPlayService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for the local binder that AirPlayService returns in the same
            // process.
            AirPlayService.LocalBinder binder = (AirPlayService.LocalBinder) service;
            airPlayService = binder.getService();
            // Discovery events reach this fragment only after this registration.
            airPlayService.setDeviceRefreshListener(deviceRefreshListener);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays until unbindService; the system connects it again.
            airPlayService = null;
        }
    };

    /**
     * Each callback is posted to the handler instead of touching views here, so card changes
     * happen on the handler's thread.
     */
    AirPlay.OnDeviceRefreshListener deviceRefreshListener = new AirPlay.OnDeviceRefreshListener() {
        @Override
        public void onDeviceAdded(AirDevice device) {
            handler.sendMessage(handler.obtainMessage(
                    MsgConstants.MSG_WHAT_AIRPLAY_ADDED, device));
        }

        @Override
        public void onDeviceRemoved(AirDevice device) {
            handler.sendMessage(handler.obtainMessage(
                    MsgConstants.MSG_WHAT_AIRPLAY_REMOVED, device));
        }
    };


    /**
     * what codes for DeviceHandler messages. Codes 1 and 2 are service-start steps, 11 to 15 track
     * the mirror worker, and 30 and 31 add and remove device cards.
     */
    protected static final class MsgConstants {
        public static final int MSG_WHAT_TRY_START_SERVICE = 1;

        public static final int MSG_WHAT_START_SERVICE = 2;

        public static final int MSG_WHAT_CONNECTING = 11;

        public static final int MSG_WHAT_WORKER_RUNNING = 13;

        public static final int MSG_WHAT_WORKER_FINISHED = 14;

        public static final int MSG_WHAT_WORKER_ERROR = 15;

        public static final int MSG_WHAT_AIRPLAY_ADDED = 30;

        public static final int MSG_WHAT_AIRPLAY_REMOVED = 31;
    }

    DeviceHandler handler;

    public static MirrorFragment newInstance() {
        return new MirrorFragment();
    }

    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MsgConstants.MSG_WHAT_CONNECTING: {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage((String) msg.obj);
                // Not cancelable, so it stays up until WORKER_RUNNING, WORKER_FINISHED,
                // WORKER_ERROR or onDestroyView dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                break;
            }
            case MsgConstants.MSG_WHAT_WORKER_RUNNING: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showStreamingFragment();
                break;
            }
            case MsgConstants.MSG_WHAT_WORKER_FINISHED:
            case MsgConstants.MSG_WHAT_WORKER_ERROR: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                break;
            }
            case MsgConstants.MSG_WHAT_TRY_START_SERVICE: {
                // Wi-Fi is checked again when the message is handled, since it may have dropped
                // after the message was posted. arg1 carries the delay in milliseconds before
                // START_SERVICE is sent; from scheduleServiceStart that is 10 * 1000 = 10 000 ms.
                if (NetworkUtils.isWifiConnected(getActivity())) {
                    startAndBindService();
                    handler.sendEmptyMessageDelayed(MsgConstants.MSG_WHAT_START_SERVICE, msg.arg1);
                }
                break;
            }
            case MsgConstants.MSG_WHAT_AIRPLAY_ADDED: {
                AirDevice device = (AirDevice) msg.obj;
                // Devices already present by equals are skipped, so the same device found again
                // keeps a single card.
                if (!devices.contains(device)) {
                    addDeviceView(device);
                    devices.add(device);
                }
                break;
            }
            case MsgConstants.MSG_WHAT_AIRPLAY_REMOVED: {
                AirDevice device = (AirDevice) msg.obj;
                if (devices.contains(device)) {
                    removeDeviceView(device);
                    devices.remove(device);
                }
                break;
            }
        }
    }

    private void addDeviceView(AirDevice device) {
        // Skipped when detached, because the card constructor and the icon lookup need the
        // activity.
        if (!isAdded()) {
            return;
        }

        SingleCardView cardView = new SingleCardView(getActivity());
        cardView.setTitle(device.getName());

        // Type 1 gets the browser icon and type 2 gets the other active icon. Any other type keeps
        // the card's default icon.
        switch (device.getType()) {
            // browser device
            case 1:
                cardView.setIcon(R.drawable.ic_mirroring_browser_active);
                break;
            // AirPlay device
            case 2:
                cardView.setIcon(R.drawable.ic_mirroring_airplay_active);
                break;
            default:
                break;
        }

        cardView.setTag(device);
        cardView.setOnClickListener(deviceClickListener);
        deviceContainer.addView(cardView);
    }

    /**
     * With Wi-Fi on, this posts a start attempt whose arg1 holds a 10 000 ms delay. With Wi-Fi
     * off, it posts START_SERVICE at once.
     */
    private void scheduleServiceStart(boolean wifiOn) {
        if (wifiOn) {
            handler.sendMessage(handler.obtainMessage(
                    MsgConstants.MSG_WHAT_TRY_START_SERVICE, 10 * 1000, 0));

        } else {
            handler.sendEmptyMessage(MsgConstants.MSG_WHAT_START_SERVICE);
        }
    }

    /**
     * Finds the card whose tagged device has the same getId and removes only the first match. The
     * loop breaks right after removing it, so the count read up front never indexes past the
     * shortened container.
     */
    private void removeDeviceView(AirDevice device) {
        int count = deviceContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            AirDevice rmDevice = (AirDevice) deviceContainer.getChildAt(i).getTag();
            if (rmDevice.getId().equals(device.getId())) {
                deviceContainer.removeViewAt(i);
                break;
            }
        }
    }

    /**
     * The browser target is built from the phone's current IP address and posted as an ADDED
     * message, so it goes through the same duplicate check and card creation as discovered
     * devices.
     */
    private void addBrowserDevice() {
        BrowserDevice browserDevice = BrowserDevice.create(NetworkUtils.getIpAddress(getActivity()),
                getString(R.string.activity_screen_device_browser_name));

        handler.sendMessage(handler.obtainMessage(MsgConstants.MSG_WHAT_AIRPLAY_ADDED,
                browserDevice));
    }

    private void startAndBindService() {
        Intent intent = new Intent(getActivity(), AirPlayService.class);
        intent.putExtra("refresh", true);

        // The service is started as well as bound, so it can keep running after this fragment
        // unbinds.
        getActivity().startService(intent);
        // Bound from this call on, whether or not the connection has arrived yet.
        serviceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindAirPlayService() {
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    public MirrorFragment() {
    }

    /**
     * This fragment must be nested in a parent fragment. The replace goes through the manager that
     * holds that parent, so it swaps root_frame in the parent's container, not in a child of this
     * fragment. commitAllowingStateLoss lets the swap run even if the activity has already saved
     * its state when the worker reports running.
     */
    public void showStreamingFragment() {
        FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
        transaction.replace(R.id.root_frame, StreamingFragment.newInstance());
        transaction.disallowAddToBackStack().commitAllowingStateLoss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // devices and handler have to exist before the two calls below, because both post to the
        // handler.
        devices = new ArrayList<AirDevice>();
        handler = new DeviceHandler(this);
        scheduleServiceStart(NetworkUtils.isWifiConnected(getActivity()));
        addBrowserDevice();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Receivers are tied to attach and detach, not to the view, so they stay registered across
        // view recreation.
        activity.registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
        activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        deviceContainer = (LinearLayout) inflater.inflate(R.layout.fragment_mirroring, container, false);
        return deviceContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every pending and delayed message, including a delayed START_SERVICE, so none of
        // them acts on the destroyed view or its dialog.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDetach() {
        unbindAirPlayService();

        getActivity().unregisterReceiver(connectivityReceiver);
        getActivity().unregisterReceiver(statusReceiver);

        super.onDetach();
    }

    @Override
    public void onStop() {
        // Unbinds on stop as well as on detach; serviceBound turns the later call into a no-op.
        unbindAirPlayService();
        super.onStop();
    }
}
