/*
 * Checks sign-in on the app's own form: a correct password reaches the library and registers one
 * client with the gateway, the gateway's policy is read back from saved preferences, and a wrong
 * password leaves an error on the sign-in screen.
 */
package com.weldero.mobile.android;

import android.widget.EditText;
import android.widget.TextView;

import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;

import host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Native sign-in against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        AppHost.setServer(gateway.url());
    }

    @Test
    public void nativeSignInOpensLibraryAndRegistersClient() {
        // signInToLibrary also saves the server and sets the gateway policy itself before
        // launching.
        host.signInToLibrary(gateway, "alice", "secret1");
        assertEquals(1, gateway.clients().size());
    }

    @Test
    public void policyForbiddingStoredPasswordsIsReadBackAtTheNextStart() {
        // Its arguments go to the gateway as they stand; the test asserts only that
        // canStorePassword comes back false.
        gateway.setPolicy(false, false, false, 0);
        host.launch();
        host.signIn("alice", "secret1");
        host.waitForScreen(LibraryActivity.class, 20000);
        // What the Application does at a process start: the policy comes back from the prefs.
        AWContainerApp.mMdmPolicyController.init();
        assertFalse(AWContainerApp.mMdmPolicyDataModel.canStorePassword);
    }

    @Test
    public void wrongPasswordShowsTheError() {
        host.launch();
        LoginActivity login = host.waitForScreen(LoginActivity.class, 10000);
        host.signIn("alice", "wrong");
        TextView error = login.findViewById(R.id.login_error);
        // Waits for the error to be both visible and non-empty, then checks that no other screen
        // replaced the form.
        host.waitFor("error text", 10000, () -> error.isShown() && error.getText().length() > 0);
        assertTrue(host.current() instanceof LoginActivity);
    }
}
