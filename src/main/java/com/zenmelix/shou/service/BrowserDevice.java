/*
 * Describes a screen-mirroring target served through the app's own HTTP server rather than a
 * discovered AirPlay receiver, and validates it by waiting for the phone to have a local network
 * address.
 */
package com.zenmelix.shou.service;

import android.content.Context;
import android.os.AsyncTask;

import io.vec.util.NetworkUtils;

public class BrowserDevice extends AirDevice {
	public BrowserDevice(String friendlyName, String modelName, String hostName, int port, int delay) {
		super(friendlyName, modelName, hostName, port, delay);
	}

	public static BrowserDevice create(String location, String name) {
		// Port 6778 is the one AirPlayService's HTTPD listens on, and location becomes the host
		// name.
		return new BrowserDevice(name, "browser:__key__browser__shou__", location, 6778, 1);
	}

	@Override
	public void validateScreenMirror(final Context context, final ScreenMirrorValidationListener screenMirrorValidationListener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				screenMirrorValidationListener.onValidationStarted();
			}

			@Override
			protected String doInBackground(Void... voids) {
				// Wait up to five seconds for a local address to become available
				for (int i = 0; i < 5; i++) {
					// Checks about once a second; if an address first appears on the third check,
					// the task returns it after about two seconds of sleeping.
					if (NetworkUtils.getLocalIpAddress(context) != null) {
						return NetworkUtils.getLocalIpAddress(context);
					}
					else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt is only printed, and the loop goes on with the next
							// check.
							e.printStackTrace();
						}
					}
				}
				return NetworkUtils.getLocalIpAddress(context);
			}

			@Override
			protected void onPostExecute(String resolvedAddress) {
				// Validation succeeds exactly when an address was found, and that address is
				// passed along.
				screenMirrorValidationListener.onValidationFinished(resolvedAddress != null, resolvedAddress);
			}
		}.execute();
	}
}
