/*
 * Checks three ways the app wipes its data: a different user signing in on the device, an admin
 * wipe delivered by push, and saving a new server address. Before each wipe the test records the
 * client ID and the certificate of the preferences key. Afterwards it checks that both changed and
 * that the saved user, the server where it applies, and the notifications cache file are gone.
 * Screens are driven through the inherited host and confirmations through the latest shown dialog.
 */
package com.weldero.mobile.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.activities.WipeActivity;

import host.AppHost;
import host.gateway.GatewayServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wipes of a new user, an admin push and a new server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WipeTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        gateway.setPolicy(false, false, true, 86400);
        // Saved before each test, so the launch goes straight to sign-in on the inherited gateway.
        AppHost.setServer(gateway.url());
    }

    private static SharedPreferences prefs() {
        return AppHost.app().getSharedPreferences("ClientPreferences", 0);
    }

    private static Certificate prefsKey() throws Exception {
        // Loads the key store provider the host installs, with no stream or password, and returns
        // the certificate under the preferences key alias, or null if there is none; a different
        // certificate after a wipe shows the key was made anew.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks.getCertificate("AWClientPrefsKey");
    }

    private void signIn(String user, String password) {
        // Waits for the sign-in screen before typing, so it can directly follow a launch.
        host.waitForScreen(LoginActivity.class, 10000);
        host.signIn(user, password);
    }

    /** The library's notifications are loaded and their cache file written. */
    private void waitForNotificationsCache() {
        // Waiting for the file before a wipe gives meaning to its absence afterwards.
        host.waitFor("the notifications cache", 10000,
                () -> AWContainerApp.mFileManager.getNotificationsCacheFile().exists());
    }

    @Test
    public void newUserAndAdminWipesClearDataPrefsAndKey() throws Exception {
        gateway.setTokenLifetime(8); // Alice's session expires after she leaves
        host.launch();
        signIn("alice", "secret1");
        host.waitForScreen(LibraryActivity.class, 20000);
        // Raised once Alice is in, so only her token has the short lifetime and Bob's session
        // lasts through the test.
        gateway.setTokenLifetime(3600);
        String aliceClient = prefs().getString("ClientID", null);
        Certificate aliceKey = prefsKey();
        waitForNotificationsCache();

        // Alice's session ends; Bob signs in on the same device and accepts the wipe.
        while (host.current() != null) {
            host.current().finish();
            host.step();
        }
        host.waitFor("the session to expire", 10000, () -> !AWContainerApp.mSessionController.isSessionValid());
        host.launch();
        signIn("bob", "secret2");
        host.waitForScreen(WipeActivity.class, 10000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message must be the user-change wording, not the new-server wording the other test
        // expects.
        assertEquals(AppHost.app().getString(R.string.wipe_dialog_body_user), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForScreen(LibraryActivity.class, 20000);
        assertEquals("bob", prefs().getString("Username", null));
        // Bob gets a new client ID and a new preferences key, showing that Alice's were not kept.
        assertNotEquals(aliceClient, prefs().getString("ClientID", null));
        assertNotEquals(aliceKey, prefsKey());

        // Once Bob's notifications are saved, the admin wipes the device by push: the app confirms
        // and returns to the start.
        waitForNotificationsCache();
        // Compared below with the clientId in the gateway's wipe confirmation.
        String bobClient = AWContainerApp.mSessionController.getClientId();
        Certificate bobKey = prefsKey();
        FirebaseMessagingService.deliver(AppHost.app(), gateway.adminWipe());
        // Exactly one confirmation must reach the gateway, naming Bob's client and the type
        // "wipe".
        host.waitFor("the wipe confirmation", 10000, () -> gateway.wipeConfirmations().size() == 1);
        Map<String, String> confirmation = gateway.wipeConfirmations().get(0);
        assertEquals(bobClient, confirmation.get("clientId"));
        assertEquals("wipe", confirmation.get("type"));
        host.waitForScreen(StartupActivity.class, 10000);
        // The earlier user-wipe dialog is excluded, so only a new showing alert counts as the
        // notice.
        host.waitFor("the wipe notice", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForScreen(ServerActivity.class, 10000);
        // Server, user name and cache file are gone and the key replaced after the admin wipe.
        assertFalse(prefs().contains("ServerAddress"));
        assertFalse(prefs().contains("Username"));
        assertFalse(AWContainerApp.mFileManager.getNotificationsCacheFile().exists());
        assertNotEquals(bobKey, prefsKey());
    }

    @Test
    public void newServerWipeClearsTheOldServersData() throws Exception {
        host.launch();
        signIn("alice", "secret1");
        LibraryActivity library = host.waitForScreen(LibraryActivity.class, 20000);
        waitForNotificationsCache();
        String aliceClient = prefs().getString("ClientID", null);
        Certificate aliceKey = prefsKey();
        // Logs Alice out first, so the server is changed through the sign-in screen's settings.
        library.findViewById(R.id.side_nav_logout).performClick();
        LoginActivity login = host.waitForScreen(LoginActivity.class, 10000);

        GatewayServer other = GatewayServer.start();
        try {
            host.waitFor("the sign-in form", 10000, () -> login.findViewById(R.id.login_settings) != null);
            login.findViewById(R.id.login_settings).performClick();
            SettingsActivity settings = host.waitForScreen(SettingsActivity.class, 10000);
            ListView rows = settings.findViewById(R.id.settings_list_view);
            // Clicks the first row by position alone, passing no view.
            rows.performItemClick(null, 0, 0);
            ServerActivity server = host.waitForScreen(ServerActivity.class, 10000);
            ((EditText) server.findViewById(R.id.server_edit_text)).setText(other.url());
            server.findViewById(R.id.server_save_button).performClick();
            host.waitForScreen(WipeActivity.class, 10000);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The new-server wording, distinct from the user-wipe body checked in the other test.
            assertEquals(AppHost.app().getString(R.string.wipe_dialog_body), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.waitForScreen(LoginActivity.class, 10000);
            assertEquals(other.url(), prefs().getString("ServerAddress", null));
            // After the wipe the new server is saved, while Alice's client ID, user name, cache
            // file and key are not kept.
            assertNotEquals(aliceClient, AWContainerApp.mSessionController.getClientId());
            assertFalse(prefs().contains("Username"));
            assertFalse(AWContainerApp.mFileManager.getNotificationsCacheFile().exists());
            assertNotEquals(aliceKey, prefsKey());
        } finally {
            other.stop();
        }
    }
}
