package com.weldero.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.weldero.mobile.android.appControllers.SessionController;

import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.activities.PinSetupActivity;
import com.weldero.mobile.android.activities.PinSignInActivity;
import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.WipeActivity;

import host.AppHost;
import host.Network;
import host.gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J2 server, J4 ticket, J5 OAuth2, J6 anonymous, J9 log out, J10 network status: each from the start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SessionTest {
    private GatewayServer gateway;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        gateway = GatewayServer.start();
        gateway.setPolicy(false, false, true, 86400);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private String server() {
        return AppHost.app().getSharedPreferences("ClientPreferences", 0).getString("ServerAddress", null);
    }

    /** Types a URL on the server screen and taps save. */
    private ServerActivity typeServer(String url) {
        ServerActivity s = host.waitForScreen(ServerActivity.class, 10000);
        ((EditText) s.findViewById(R.id.server_edit_text)).setText(url);
        s.findViewById(R.id.server_save_button).performClick();
        return s;
    }

    private AlertDialog wipeDialog() {
        host.waitForScreen(WipeActivity.class, 10000);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void typedServerIsSavedAndAnotherServerGoesThroughTheWipe() throws Exception {
        GatewayServer second = GatewayServer.start();
        second.setPolicy(false, false, true, 86400);
        try {
            host.launch();
            typeServer(gateway.url());
            LoginActivity login = host.waitForScreen(LoginActivity.class, 10000);
            assertEquals(gateway.url(), server());

            host.waitFor("the sign-in form", 5000, () -> login.findViewById(R.id.login_settings) != null);
            login.findViewById(R.id.login_settings).performClick();
            SettingsActivity settings = host.waitForScreen(SettingsActivity.class, 5000);
            ListView list = settings.findViewById(R.id.settings_list_view);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            ServerActivity s = typeServer(second.url());

            // Cancelling the wipe keeps the old server and gives the controls back.
            wipeDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.waitForScreen(ServerActivity.class, 5000);
            assertEquals(gateway.url(), server());
            assertTrue(s.findViewById(R.id.server_save_button).isEnabled());

            s.findViewById(R.id.server_save_button).performClick();
            wipeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.waitForScreen(LoginActivity.class, 10000);
            assertEquals(second.url(), server());
            host.signIn("bob", "secret2");
            host.waitForScreen(LibraryActivity.class, 20000);
            assertEquals(1, second.clients().size());
            assertEquals(0, gateway.clients().size());
        } finally {
            second.stop();
        }
    }

    private static final String REDIRECT = "weldero-activeorders://?action=auth&method=";

    /**
     * Plays the WebView for the sign-in page: the page redirects to url; a URL the app does not
     * take over is loaded and fails, the custom scheme being unknown to the WebView.
     */
    private void redirect(String url) {
        OtdsWebViewActivity a = host.waitForScreen(OtdsWebViewActivity.class, 10000);
        WebView view = a.findViewById(R.id.webview);
        WebViewClient client = view.getWebViewClient();
        if (!client.shouldOverrideUrlLoading(view, url) && !a.isFinishing()) {
            client.onReceivedError(view, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return true; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
            }, new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_UNSUPPORTED_SCHEME; }
                public CharSequence getDescription() { return "net::ERR_UNKNOWN_URL_SCHEME"; }
            });
        }
    }

    @Test
    public void ticketFromTheSignInPageSignsIn() {
        gateway.setLoginMode(GatewayServer.LoginMode.TICKET);
        AppHost.setServer(gateway.url());
        host.launch();
        host.waitForScreen(OtdsWebViewActivity.class, 10000);
        CookieManager.getInstance().setCookie(gateway.url(), "OTDSTicket=" + gateway.signIn("carol", "secret3"));
        redirect(REDIRECT + "otds");
        host.waitForScreen(LibraryActivity.class, 20000);
        assertEquals("carol", AWContainerApp.mSessionController.getUsername());
        assertEquals(1, gateway.clients().size());
    }

    @Test
    public void oauthCodeSignsInAndTheRefreshTokenSignsInAgainSilently() {
        gateway.setLoginMode(GatewayServer.LoginMode.OAUTH2);
        gateway.setTokenLifetime(8);
        AppHost.setServer(gateway.url());
        host.launch();
        host.waitForScreen(OtdsWebViewActivity.class, 10000);
        redirect(REDIRECT + "oauth2&code=" + gateway.signIn("alice", "secret1"));
        Activity library = host.waitForScreen(LibraryActivity.class, 20000);
        SessionController session = AWContainerApp.mSessionController;
        assertEquals("oauth2", session.getLoginType());
        assertNotNull(session.getRefreshToken());

        // A later start, once the session has expired: the refresh token signs in, no sign-in page.
        host.waitFor("the session to expire", 15000, () -> !session.isSessionValid());
        host.launch();
        host.waitFor("a new library", 20000, () -> {
            assertFalse(host.current() instanceof OtdsWebViewActivity);
            return host.current() instanceof LibraryActivity && host.current() != library;
        });
        assertTrue(session.isSessionValid());
    }

    @Test
    public void anonymousAccessOpensTheLibraryWithoutSignIn() {
        gateway.setLoginMode(GatewayServer.LoginMode.ANONYMOUS);
        AppHost.setServer(gateway.url());
        AWContainerApp.appConfig.setIsAnonymousUser(true);
        host.launch();
        LibraryActivity library = host.waitForScreen(LibraryActivity.class, 20000);
        assertEquals("anonymous", AWContainerApp.mSessionController.getLoginType());
        assertFalse(library.findViewById(R.id.side_nav_logout).isShown());
    }

    @Test
    public void logOutFromTheSideMenuReturnsToSignIn() {
        AppHost.setServer(gateway.url());
        host.launch();
        host.signIn("alice", "secret1");
        LibraryActivity library = host.waitForScreen(LibraryActivity.class, 20000);
        library.findViewById(R.id.side_nav_logout).performClick();
        host.waitForScreen(LoginActivity.class, 10000);
        assertFalse(AWContainerApp.mSessionController.isSessionValid());
        host.signIn("alice", "secret1");
        host.waitForScreen(LibraryActivity.class, 20000);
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
        return ((com.weldero.mobile.android.activities.AWActivity) a).getOfflineIndicatorView().getLayoutParams().height;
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
    public void refusedTicketOrProfileAfterTheSignInPageShowsRetry() {
        gateway.setLoginMode(GatewayServer.LoginMode.TICKET);
        AppHost.setServer(gateway.url());
        Activity startup = host.launch();
        host.waitForScreen(OtdsWebViewActivity.class, 10000);
        CookieManager.getInstance().setCookie(gateway.url(), "OTDSTicket=unknown");
        redirect(REDIRECT + "otds");
        View retry = startup.findViewById(R.id.retry_button);
        host.waitFor("retry after a refused ticket", 10000, () -> host.current() == startup && retry.isShown());

        retry.performClick();
        host.waitForScreen(OtdsWebViewActivity.class, 10000);
        CookieManager.getInstance().setCookie(gateway.url(), "OTDSTicket=" + gateway.signIn("carol", "secret3"));
        gateway.setTokenLifetime(0); // the session token it hands out is refused at once
        redirect(REDIRECT + "otds");
        host.waitFor("retry after a refused profile", 10000, () -> host.current() == startup && retry.isShown());
    }
}
