/*
 * Holds an application context set through setContext and answers isConnected from
 * ConnectivityManager's active network. setContext must run before isConnected, since context
 * starts null.
 */
package com.melmetia.neweminemsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has an active, connected network.
 */
public class NetworkChecker {

    private static Context context;

    public static void setContext(Context context) {
        // Keeping the application context rather than the caller's avoids holding an Activity
        // alive.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network at all counts as not connected.
        return info != null && info.isConnected();
    }
}
