/*
 * Describes one mirror target, built either from an mDNS service record or from a Parcel, and
 * checks over HTTP whether an AirPlay receiver answers on its mirroring port. Identity rests on
 * the announced name alone, so a removal event, which lacks host and model, still finds its device
 * in a set or map. The five fields pass through the Parcel in one fixed order that the creator
 * reads back.
 */
package com.zenmelix.shou.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.jmdns.ServiceInfo;

/**
 * A mirror target: an AirPlay receiver found on the network, or (BrowserDevice) the local HTTP
 * server. Type 1 is a browser, told by its "browser:" model name; type 2 is AirPlay. Devices are
 * equal when their ids, the names they are announced under, are.
 */
public class AirDevice implements Parcelable {
	/**
	 * The announced service name, which doubles as the id used by equals and hashCode, so two
	 * records with the same name count as one device even if host or port differ.
	 */
	private final String friendlyName;
	private final String modelName;
	private final String hostName;
	private final int port;
	/**
	 * Carried through the constructor and the Parcel but read by no method here; from always sets
	 * it to 0.
	 */
	private final int delay;

	public interface ScreenMirrorValidationListener {
		public abstract void onValidationStarted();

		public abstract void onValidationFinished(boolean success, String resp);
	}

	public AirDevice(String friendlyName, String modelName, String hostName, int port, int delay) {
		this.friendlyName = friendlyName;
		this.modelName = modelName;
		this.hostName = hostName;
		this.port = port;
		this.delay = delay;
	}

	/**
	 * A removed service carries no address or TXT record, so host and model may be null; the id
	 * still matches the device that was added.
	 */
	public static AirDevice from(ServiceInfo info) {
		String[] addresses = info.getHostAddresses();
		// Only the first announced address is kept; with none the host is null.
		String host = addresses.length > 0 ? addresses[0] : null;
		return new AirDevice(info.getName(), info.getPropertyString("model"), host, info.getPort(), 0);
	}

	public int getType() {
		// A null model, as on a removed service, counts as AirPlay: "browser:chrome" gives 1,
		// while null or any other model gives 2.
		return modelName != null && modelName.startsWith("browser:") ? 1 : 2;
	}

	public String getName() {
		return friendlyName;
	}

	public String getId() {
		return friendlyName;
	}

	public String getHost() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Asks the receiver's mirroring port (7100) for its stream description. Success reports the
	 * URL that the mirror worker streams to.
	 */
	public void validateScreenMirror(final Context context, final ScreenMirrorValidationListener screenMirrorValidationListener) {
		// execute must be called from the main thread; the listener's two callbacks then run there
		// and only the HTTP request runs in the background.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				screenMirrorValidationListener.onValidationStarted();
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL("http://" + hostName + ":7100/stream.xml").openConnection();
					// Five seconds each to connect and to read, so an absent receiver reports
					// failure within about ten seconds.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					try {
						// Only a 200 answer counts; any other code, or any exception such as a
						// refused connection or a timeout, yields false.
						return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				screenMirrorValidationListener.onValidationFinished(success, success ? "http://" + hostName + ":7100/stream" : null);
			}
		}.execute();
	}

	@Override
	public boolean equals(Object o) {
		// A device with a null id equals nothing, not even itself, and its hash is 0.
		return o instanceof AirDevice && getId() != null && getId().equals(((AirDevice) o).getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the argument order in createFromParcel: name, model, host,
		// port, delay.
		dest.writeString(friendlyName);
		dest.writeString(modelName);
		dest.writeString(hostName);
		dest.writeInt(port);
		dest.writeInt(delay);
	}

	public static final Parcelable.Creator<AirDevice> CREATOR = new Parcelable.Creator<AirDevice>() {
		@Override
		public AirDevice createFromParcel(Parcel in) {
			return new AirDevice(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt());
		}

		@Override
		public AirDevice[] newArray(int size) {
			return new AirDevice[size];
		}
	};
}
