/*
 * Reduces the active network to a yes-or-no answer about Wi-Fi.
 */
package com.dalnolix.marshmellonewsongs;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether downloads may run now: the screen's TrackStateTask starts queued ones only on Wi-Fi.
 */
public class NetworkCheck {

    /** True when the active network is a connected Wi-Fi one. */
    public static boolean isWifiConnected() {

        NetworkInfo info = NetworkUtil.activeNetwork();
        // Gives false for a Wi-Fi network that is still connecting and for a connected mobile
        // network.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
