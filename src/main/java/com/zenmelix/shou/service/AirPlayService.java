/*
 * Runs AirPlay discovery and a local HTTP server on a background handler thread while the service
 * exists. Creating the service queues a start request, which in turn queues starting the server on
 * port 6778. Destroying the service queues a stop request, which queues stopping the server and
 * then ending the thread. Every request runs in dispatchMessage on that thread, so the AirPlay and
 * server fields change only there. Bound clients get the service itself through LocalBinder and
 * may set a listener that receives device changes.
 */
package com.zenmelix.shou.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import io.vec.ngl.HTTPD;
import io.vec.util.LogUtils;
import io.vec.util.WeakHandler;

public class AirPlayService extends Service {
	private final IBinder binder = new AirPlayService.LocalBinder(this);
	/**
	 * Written in onCreate on the main thread and read from other callers, so volatile makes those
	 * writes visible to them.
	 */
	private volatile AirPlayService.ServiceHandler handler;
	private volatile Looper looper;
	private AirPlay airPlay;
	private HTTPD httpd;

	AirPlay.OnDeviceRefreshListener deviceListener;

	/**
	 * deviceListener stays null until a client binds and sets it; devices found before that are
	 * not passed on.
	 */
	private AirPlay.OnDeviceRefreshListener deviceRefreshListener = new AirPlay.OnDeviceRefreshListener() {
		@Override
		public void onDeviceAdded(AirDevice device) {
			LogUtils.log("AirPlayService", "onDeviceAdded(%s)", device);

			if (deviceListener != null)
				deviceListener.onDeviceAdded(device);
		}

		@Override
		public void onDeviceRemoved(AirDevice device) {
			LogUtils.log("AirPlayService", "onDeviceRemoved(%s)", device);

			if (deviceListener != null)
				deviceListener.onDeviceRemoved(device);
		}
	};

	public void setDeviceRefreshListener(AirPlay.OnDeviceRefreshListener deviceRefreshListener) {
		this.deviceListener = deviceRefreshListener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.log("AirPlayService", "onBind(%s)", intent);

		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.log("AirPlayService", "onCreate()");

		HandlerThread thread = new HandlerThread("AirPlayServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		looper = thread.getLooper();
		handler = new AirPlayService.ServiceHandler(this, looper);
		handler.sendMessage(handler.obtainMessage(ACTION_DISCOVERY_START_REQUEST));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.log("AirPlayService", "onDestroy()");

		// The stop runs later on the handler thread, after any requests already queued.
		handler.sendMessage(handler.obtainMessage(ACTION_DISCOVERY_STOP_REQUEST));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can hand over a null intent, so the extra is read only when an intent
		// exists; an intent with refresh set to true restarts discovery.
		boolean refresh = intent != null && intent.getBooleanExtra("refresh", false);

		if (refresh)
			handler.sendMessage(handler.obtainMessage(ACTION_DISCOVERY_REFRESH_REQUEST));

		return START_STICKY;
	}

	private final static int ACTION_DISCOVERY_START_REQUEST = 0;
	private final static int ACTION_DISCOVERY_STOP_REQUEST = 1;
	private final static int ACTION_DISCOVERY_REFRESH_REQUEST = 2;
	private final static int ACTION_SCREEN_MIRROR_START_REQUEST = 3;
	private final static int ACTION_SCREEN_MIRROR_STOP_REQUEST = 4;

	private synchronized void dispatchMessage(Message msg) {
		LogUtils.log("AirPlayService", "handleMessage(%d)", msg.what);

		switch (msg.what) {
			case ACTION_DISCOVERY_START_REQUEST:
				// The server request is queued behind this one, so it runs after discovery has
				// started.
				handler.sendEmptyMessage(ACTION_SCREEN_MIRROR_START_REQUEST);
				// A repeated start request keeps the existing scanner.
				if (airPlay == null) {
					airPlay = new AirPlay(this, deviceRefreshListener);
					airPlay.startDiscovery();
				}
				break;

			case ACTION_DISCOVERY_STOP_REQUEST:
				handler.sendEmptyMessage(ACTION_SCREEN_MIRROR_STOP_REQUEST);
				if (airPlay != null) {
					airPlay.stopDiscovery();
					airPlay = null;
				}
				break;

			case ACTION_DISCOVERY_REFRESH_REQUEST:
				if (airPlay != null) {
					airPlay.stopDiscovery();
				}
				// Refresh always makes a new AirPlay, stopping any old one first, so the scan
				// starts over with a fresh JmDNS instance.
				airPlay = new AirPlay(this, deviceRefreshListener);
				airPlay.startDiscovery();
				break;

			case ACTION_SCREEN_MIRROR_START_REQUEST:
				if (httpd == null) {
					// Port 6778 matches the port BrowserDevice.create gives its devices.
					httpd = new HTTPD(ScreenWorkerService.HTTPD_DIR, 6778);
					httpd.start();
				}
				break;

			case ACTION_SCREEN_MIRROR_STOP_REQUEST:
				if (httpd != null) {
					httpd.stop();
					httpd = null;
				}
				// Only onDestroy's stop request asks for this, as its last step: the thread ends.
				looper.quit();
				break;

			default:
				break;
		}
	}

	public static class LocalBinder extends Binder {
		final AirPlayService service;

		public LocalBinder(AirPlayService service) {
			this.service = service;
		}

		public AirPlayService getService() {
			return service;
		}
	}

	static final class ServiceHandler extends WeakHandler<AirPlayService> {
		public ServiceHandler(AirPlayService target, Looper looper) {
			super(target, looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// When getReference gives null, the message is dropped.
			AirPlayService service = getReference();
			if (service != null)
				service.dispatchMessage(msg);
		}
	}
}
