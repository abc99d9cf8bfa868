/*
 * Drives the app through sign-in, PIN setup and a later offline start against the gateway fixture,
 * and checks that the PIN it saved is what unlocks the app. The first half stores a six-digit PIN
 * after an online sign-in. The second half closes every screen, waits for the session to lapse,
 * removes the network and starts again, expecting the PIN screen. A wrong PIN must raise the
 * incorrect-PIN dialog and leave the user on that screen, while the stored PIN must reach the
 * library signed in offline.
 */
package com.weldero.mobile.android;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import com.weldero.mobile.android.activities.PinSignInActivity;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A PIN set after sign-in signs in offline at a later start; a wrong PIN shows the error. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PinTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        // Each test points the app at this fixture's gateway before anything launches, so sign-in
        // reaches it.
        AppHost.setServer(gateway.url());
    }

    /**
     * Puts one character of the PIN into each field, in the order of the ids array. The PIN must
     * be at least as long as the array, or substring throws: "482916" fills six fields as 4, 8, 2,
     * 9, 1, 6.
     */
    private static void typePin(android.app.Activity a, int[] ids, String pin) {
        for (int i = 0; i < ids.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        }
    }

    @Test
    public void pinSetAfterSignInSignsInOfflineLater() {
        gateway.setTokenLifetime(8); // the session has expired by the later start
        host.launch();
        host.waitForScreen(LoginActivity.class, 10000);
        host.signIn("alice", "secret1");
        PinSetupActivity setup = host.waitForScreen(PinSetupActivity.class, 20000);
        typePin(setup, new int[] {R.id.set_pin_1, R.id.set_pin_2, R.id.set_pin_3, R.id.set_pin_4,
                R.id.set_pin_5, R.id.set_pin_6}, "482916");
        // Saving is what moves the flow on to the library; the stored value is checked only after
        // that screen appears.
        setup.findViewById(R.id.pin_setup_save_button).performClick();
        host.waitForScreen(LibraryActivity.class, 10000);
        assertTrue(AppHost.app().getSharedPreferences("ClientPreferences", 0).contains("encryptedPIN"));
        // The stored value must not equal the typed digits, so the PIN is not kept in its plain
        // form.
        assertFalse("482916".equals(AppHost.app().getSharedPreferences("ClientPreferences", 0)
                .getString("encryptedPIN", null)));

        // A later start: the user left the app, the session expired, the device is offline.
        while (host.current() != null) {
            // Each finish takes effect only after a step runs the looper; without the step,
            // current() would keep returning the same screen and the loop would not end.
            host.current().finish();
            host.step();
        }
        // The later start must find no valid session, or it would skip the PIN screen and go
        // straight to the library.
        host.waitFor("the session to expire", 10000, () -> !AWContainerApp.mSessionController.isSessionValid());
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity service reports the device as offline,
        // which is what makes the app offer PIN sign-in.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.launch();
        PinSignInActivity pin = host.waitForScreen(PinSignInActivity.class, 10000);
        int[] ids = {R.id.signin_pin_1, R.id.signin_pin_2, R.id.signin_pin_3, R.id.signin_pin_4,
                R.id.signin_pin_5, R.id.signin_pin_6};

        typePin(pin, ids, "123456");
        pin.findViewById(R.id.pin_signin_button).performClick();
        // One step lets the sign-in button's handler post the error dialog before the latest
        // dialog is read.
        host.step();
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(pin.getString(R.string.app_error_incorrect_pin),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
        // After the dialog is dismissed, the same PIN screen is still shown, so the correct PIN
        // can be typed into the same fields.
        assertTrue(host.current() instanceof PinSignInActivity);

        typePin(pin, ids, "482916");
        pin.findViewById(R.id.pin_signin_button).performClick();
        host.waitForScreen(LibraryActivity.class, 10000);
        assertTrue(AWContainerApp.mSessionController.isSignedInOffline());
    }
}
