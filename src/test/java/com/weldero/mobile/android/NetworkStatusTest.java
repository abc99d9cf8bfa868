package com.weldero.mobile.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import com.weldero.mobile.android.activities.PinSignInActivity;
import com.weldero.mobile.android.appControllers.SessionController;

import host.AppHost;
import host.Link;
import host.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Network status: the offline bar, reconnecting, the gateway reachability probe. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkStatusTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        gateway.setPolicy(false, false, true, 86400);
    }

    /** Types 1..6 into the PIN fields of the screen, one digit a field, as a person would. */
    private static void typePin(View v, int[] next) {
        if (v instanceof EditText) {
            v.requestFocus();
            ((EditText) v).setText(String.valueOf(++next[0]));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                typePin(((ViewGroup) v).getChildAt(i), next);
            }
        }
    }

    private static int offlineBarHeight(Activity a) {
        return ((AWActivity) a).getOfflineIndicatorView().getLayoutParams().height;
    }

    @Test
    public void offlineBarWhileTheNetworkIsGoneAndReconnectingSignsInAgain() {
        gateway.setPolicy(true, false, true, 86400);
        AppHost.setServer(gateway.url());
        host.launch();
        host.signIn("alice", "secret1");
        PinSetupActivity setup = host.waitForScreen(PinSetupActivity.class, 20000);
        typePin(setup.getWindow().getDecorView(), new int[1]);
        setup.findViewById(R.id.pin_setup_save_button).performClick();
        LibraryActivity library = host.waitForScreen(LibraryActivity.class, 20000);
        assertEquals(0, offlineBarHeight(library));

        // The network drops; signed out, the app starts offline with the PIN.
        Network.setConnected(false);
        library.findViewById(R.id.side_nav_logout).performClick();
        PinSignInActivity pin = host.waitForScreen(PinSignInActivity.class, 10000);
        typePin(pin.getWindow().getDecorView(), new int[1]);
        pin.findViewById(R.id.pin_signin_button).performClick();
        host.waitFor("the offline library", 10000,
                () -> host.current() instanceof LibraryActivity && offlineBarHeight(host.current()) > 0);
        Activity offline = host.current();
        assertTrue(AWContainerApp.mSessionController.isSignedInOffline());

        // The network comes back: after the app's settling time it asks to sign in again.
        Network.setConnected(true);
        host.waitForScreen(LoginActivity.class, 30000);
        host.signIn("alice", "secret1");
        host.waitFor("the bar to go", 10000, () -> host.current() == offline && offlineBarHeight(offline) == 0);
        assertTrue(AWContainerApp.mSessionController.isSignedInOnline());
    }

    @Test
    public void unreachableGatewayIsProbedUntilItAnswersAgain() throws Exception {
        try (Link link = new Link(gateway.url())) {
            AppHost.setServer(link.url());
            host.launch();
            host.signIn("alice", "secret1");
            LibraryActivity library = host.waitForScreen(LibraryActivity.class, 20000);
            SessionController session = AWContainerApp.mSessionController;

            // The gateway goes out of reach: back in the app, the library's fetch fails; the next
            // time the app is opened it shows the offline bar.
            host.settle(1500);
            link.setUp(false);
            host.leaveAndReturn();
            host.waitFor("the gateway to be out of reach", 20000, () -> !session.isCanSeeGateway());
            host.leaveAndReturn();
            host.waitFor("the offline bar", 5000, () -> offlineBarHeight(library) > 0);

            // It answers again: the app's probe, half a minute after the failure, finds it.
            link.setUp(true);
            host.waitFor("the probe to find the gateway", 40000, session::isCanSeeGateway);
            host.leaveAndReturn();
            host.waitFor("the offline bar to go", 5000, () -> offlineBarHeight(library) == 0);
        }
    }
}
