/*
 * Reaches the connectivity service through the current application object, so callers never pass a
 * Context.
 */
package com.dalnolix.marshmellonewsongs;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers without a Context at hand.
 */
public class NetworkUtil {

    /** The active network, or null; callable from any thread. */
    static NetworkInfo activeNetwork() {

        ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {

        NetworkInfo info = activeNetwork();
        // A network that exists but is not yet connected counts as unavailable.
        return info != null && info.isConnected();
    }
}
