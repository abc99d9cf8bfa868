package host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host side: the device's network going away and coming back, as the system reports it: the
 * active network changes, then each registered NetworkCallback hears onLost or onAvailable.
 */
public final class Network {
    private static NetworkInfo saved;

    private Network() {
    }

    public static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        android.net.Network network = cm.getActiveNetwork();
        if (connected) {
            scm.setActiveNetworkInfo(saved);
            network = cm.getActiveNetwork();
        } else {
            saved = cm.getActiveNetworkInfo();
            scm.setActiveNetworkInfo(null);
        }
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(scm.getNetworkCallbacks())) {
            if (connected) {
                cb.onAvailable(network);
            } else {
                cb.onLost(network);
            }
        }
    }
}
