/*
 * Checks that a gatewayUrl from the managed configuration bundle becomes the server the app signs
 * in to. The test starts its own gateway without a fixture, builds the host with that bundle and
 * signs in through the login screen. It then asserts that the address saved in preferences and the
 * gateway's registered clients match.
 */
package com.weldero.mobile.android;

import android.os.Bundle;

import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;

import host.AppHost;
import host.gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;

/** The managed configuration's gatewayUrl is the server the app signs in to. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ManagedConfigTest {
    @Test
    public void managedGatewayUrlBecomesTheServer() throws Exception {
        // There is no fixture here, so the gateway is stopped in the finally block even when an
        // assertion fails.
        GatewayServer gateway = GatewayServer.start();
        try {
            Bundle managed = new Bundle();
            managed.putString("gatewayUrl", gateway.url());
            // The host is built with the managed bundle, so no server is set by hand before
            // launch.
            AppHost host = new AppHost(managed);
            gateway.setPolicy(false, false, true, 86400);
            host.launch();
            host.waitForScreen(LoginActivity.class, 10000);
            host.signIn("carol", "secret3");
            host.waitForScreen(LibraryActivity.class, 20000);
            // The managed URL is stored as the preference ServerAddress in ClientPreferences.
            assertEquals(gateway.url(), AppHost.app().getSharedPreferences("ClientPreferences", 0)
                    .getString("ServerAddress", null));
            // Exactly one client must have registered with the gateway after sign-in.
            assertEquals(1, gateway.clients().size());
        } finally {
            gateway.stop();
        }
    }
}
