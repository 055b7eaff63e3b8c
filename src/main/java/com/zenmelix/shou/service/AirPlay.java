/*
 * Finds AirPlay receivers on the local network with multicast DNS and reports them to the listener
 * given at construction. startDiscovery takes a Wi-Fi multicast lock, binds a JmDNS instance to
 * the device's local address and watches the AirPlay service type. stopDiscovery undoes both and
 * clears the fields. A newly announced service is first asked for its details; only once it
 * resolves is it turned into an AirDevice and passed on as added, while removals are passed on
 * directly.
 */
package com.zenmelix.shou.service;

import android.content.Context;
import android.net.wifi.WifiManager;

import io.vec.util.LogUtils;
import io.vec.util.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class AirPlay {
	private Context context;
	private WifiManager.MulticastLock multicastLock;
	AirPlay.OnDeviceRefreshListener refreshListener;

	private ServiceListener serviceListener = new ServiceListener() {
		@Override
		public void serviceResolved(ServiceEvent ev) {

			LogUtils.log("AirPlay", "serviceResolved(%s)", ev);

			refreshListener.onDeviceAdded(AirDevice.from(ev.getInfo()));
		}

		@Override
		public void serviceRemoved(ServiceEvent ev) {
			LogUtils.log("AirPlay", "serviceRemoved(%s)", ev);
			refreshListener.onDeviceRemoved(AirDevice.from(ev.getInfo()));
		}

		@Override
		public void serviceAdded(ServiceEvent ev) {
			LogUtils.log("AirPlay", "serviceAdded(%s)", ev);
			// Requests the full record with a one-millisecond timeout; the answer arrives later
			// through serviceResolved.
			jmDNS.requestServiceInfo(ev.getType(), ev.getName(), 1);
		}
	};

	JmDNS jmDNS;


	public interface OnDeviceRefreshListener {
		public abstract void onDeviceAdded(AirDevice device);

		public abstract void onDeviceRemoved(AirDevice device);
	}

	public AirPlay(Context context, AirPlay.OnDeviceRefreshListener deviceRefreshListener) {
		this.context = context;
		refreshListener = deviceRefreshListener;
	}

	private void startScan() {
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			multicastLock = wm.createMulticastLock("ShouAirPlayLock");
			// A reference-counted lock needs one release per acquire, and stopScan releases it
			// once.
			multicastLock.setReferenceCounted(true);
			multicastLock.acquire();

			String address = NetworkUtils.getLocalIpAddress(context);
			jmDNS = JmDNS.create(InetAddress.getByName(address));
			jmDNS.addServiceListener("_airplay._tcp.local.", serviceListener);

			LogUtils.log("AirPlay", "AirPlay scanning: %s", address);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopScan() {
		if (jmDNS != null) {
			jmDNS.removeServiceListener("_airplay._tcp.local.", serviceListener);
			try {
				jmDNS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing the fields makes a second stopScan do nothing.
			jmDNS = null;
		}

		if (multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}
	}

	public void startDiscovery() {
		LogUtils.log("AirPlay", "startDiscovery()");
		startScan();
	}

	public void stopDiscovery() {
		LogUtils.log("AirPlay", "stopDiscovery()");
		stopScan();
	}
}
