/*
 * Answers questions about connectivity from ConnectivityManager, and finds an address for this
 * device. getIpAddress tries the Wi-Fi connection first and then falls back to scanning every
 * network interface. isNetworkDisallowed joins the user's network-type setting with the Wi-Fi
 * check, so callers can refuse to stream over mobile data.
 */
package io.vec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.zenmelix.shou.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The state of the device's network and its own addresses.
 */
public final class NetworkUtils {

    /**
     * Settings.getNetworkType value that allows only Wi-Fi (0, the default, allows any network).
     */
    private static final int NETWORK_TYPE_WIFI_ONLY = 1;

    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // The result is null when no network is active, which is why the callers check for null.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only a connected network whose type is TYPE_WIFI counts, so mobile data and other types
        // return false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the user allowed streaming over Wi-Fi only and the device is not on Wi-Fi.
     */
    public static boolean isNetworkDisallowed(Context context) {
        // For any network-type setting other than 1, including the default 0, this is always
        // false.
        return Settings.getNetworkType(context) == NETWORK_TYPE_WIFI_ONLY && !isWifiConnected(context);
    }

    /**
     * The Wi-Fi address as "a.b.c.d"; without one, getLocalIpAddress.
     */
    @SuppressWarnings("deprecation")
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing connection info is treated like "no address" (0), which leads to the interface
        // scan.
        int address = wifiManager.getConnectionInfo() == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        return address != 0 ? Formatter.formatIpAddress(address) : getLocalIpAddress(context);
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null when there is
     * none yet.
     */
    public static String getLocalIpAddress(Context context) {
        try {
            // Interfaces are checked in the order the system lists them, and the first match wins,
            // so a device with several networks may return any one of them.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // After logging, the method falls through and returns null.
            LogUtils.error("NetworkUtils", e);
        }
        return null;
    }
}
