/*
 * Watches cellular and Wi-Fi networks and asks the session controller to refresh its network
 * status on every availability, unavailability or loss event. enable registers this callback with
 * the system connectivity service and unregister removes the same instance, so both must be called
 * on one object.
 */
package com.weldero.mobile.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class NetworkStatusReceiver extends ConnectivityManager.NetworkCallback {

    /**
     * Built once per instance; a network matches if it uses either transport.
     */
    final NetworkRequest mNetworkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build();

    public void enable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {
            manager.registerNetworkCallback(mNetworkRequest, this);
        }
    }

    public void unregister(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager != null) {
            manager.unregisterNetworkCallback(this);
        }
    }

    @Override
    public void onAvailable(Network network) {
        // No network details are passed on; each event just triggers the same refresh.
        AWContainerApp.mSessionController.updateNetworkStatus();
    }

    @Override
    public void onUnavailable() {
        AWContainerApp.mSessionController.updateNetworkStatus();
    }

    @Override
    public void onLost(Network network) {
        AWContainerApp.mSessionController.updateNetworkStatus();
    }
}
