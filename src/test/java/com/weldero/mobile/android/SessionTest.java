/*
 * Drives the app's session flows end to end under Robolectric, each from a fresh launch: saving
 * and changing the server, signing in with a ticket cookie or an OAuth2 code, reusing the refresh
 * token on a later start, anonymous access, and logging out. Every step goes through the inherited
 * host, which pumps the main looper and keeps the activity stack. Results are read back from the
 * inherited gateway's client list, from the session controller and from the ClientPreferences
 * file. Screens are awaited by class with a timeout, so a flow that stalls fails with a
 * description of the screen then on top.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ListView;

import com.weldero.mobile.android.appControllers.SessionController;

import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;
import com.weldero.mobile.android.activities.ServerActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.WipeActivity;

import host.AppHost;
import host.SignInPage;
import host.gateway.GatewayServer;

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
import static org.robolectric.Shadows.shadowOf;

/** Server, ticket, OAuth2, anonymous, log out: each from the start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SessionTest extends GatewayFixture {
    /**
     * Runs before each test, so this policy also holds in the tests that later switch the login
     * mode or token lifetime; its arguments go to the gateway as they stand.
     */
    @Before
    public void setUp() throws Exception {
        gateway.setPolicy(false, false, true, 86400);
    }

    /**
     * Reads the same ClientPreferences key that AppHost.setServer writes; null means no server has
     * been saved yet.
     */
    private String server() {
        return AppHost.app().getSharedPreferences("ClientPreferences", 0).getString("ServerAddress", null);
    }

    /** Types a URL on the server screen and taps save. */
    private ServerActivity typeServer(String url) {
        // Waits for the server screen first, so a caller can use this right after a tap that only
        // asks for that screen; the returned activity lets a later step tap save again without
        // retyping.
        ServerActivity s = host.waitForScreen(ServerActivity.class, 10000);
        ((EditText) s.findViewById(R.id.server_edit_text)).setText(url);
        s.findViewById(R.id.server_save_button).performClick();
        return s;
    }

    /**
     * The null check lets waitFor keep stepping while no alert has been shown yet; a match needs
     * the latest alert to be showing and its title to equal the resource text.
     */
    private static boolean notice(int title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing()
                && AppHost.app().getString(title).equals(String.valueOf(shadowOf(d).getTitle()));
    }

    /**
     * Once WipeActivity is on top, its confirmation is taken to be the latest dialog; the cast
     * fails if that dialog is not an AlertDialog.
     */
    private AlertDialog wipeDialog() {
        host.waitForScreen(WipeActivity.class, 10000);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void typedServerIsSavedAndAnotherServerGoesThroughTheWipe() throws Exception {
        // A second gateway with the same policy, so the server change differs only in the address;
        // the finally block stops it even when an assertion fails.
        GatewayServer second = GatewayServer.start();
        second.setPolicy(false, false, true, 86400);
        try {
            host.launch();
            // Not a web address, then one where no gateway answers the HEAD: an error, nothing saved.
            typeServer("127.0.0.1");
            host.waitFor("the invalid address notice", 5000, () -> notice(R.string.http_protocol_error_title));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            typeServer("http://127.0.0.1:1");
            host.waitFor("the server-not-found notice", 10000, () -> notice(R.string.settings_server_not_found_title));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // Neither rejected address reached the prefs, so the saved server is still unset.
            assertEquals(null, server());

            typeServer(gateway.url());
            LoginActivity login = host.waitForScreen(LoginActivity.class, 10000);
            assertEquals(gateway.url(), server());

            // The sign-in screen can be on top before its settings control is found, hence the
            // wait before the tap.
            host.waitFor("the sign-in form", 5000, () -> login.findViewById(R.id.login_settings) != null);
            login.findViewById(R.id.login_settings).performClick();
            SettingsActivity settings = host.waitForScreen(SettingsActivity.class, 5000);
            ListView list = settings.findViewById(R.id.settings_list_view);
            // Taps the first settings row, building its view through the adapter, which the next
            // call expects to have opened the server screen.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            ServerActivity s = typeServer(second.url());

            // Cancelling the wipe keeps the old server and gives the controls back.
            wipeDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.waitForScreen(ServerActivity.class, 5000);
            assertEquals(gateway.url(), server());
            assertTrue(s.findViewById(R.id.server_save_button).isEnabled());

            // Taps save again with the second address still in the field; this time the positive
            // button accepts the wipe and the new address is saved.
            s.findViewById(R.id.server_save_button).performClick();
            wipeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.waitForScreen(LoginActivity.class, 10000);
            assertEquals(second.url(), server());
            host.signIn("bob", "secret2");
            host.waitForScreen(LibraryActivity.class, 20000);
            // Bob registered only with the second gateway; the first has no client because no one
            // signed in while it was the server.
            assertEquals(1, second.clients().size());
            assertEquals(0, gateway.clients().size());
        } finally {
            second.stop();
        }
    }

    /**
     * The tests append "otds" for a ticket or "oauth2&code=" and a code to this prefix.
     */
    private static final String REDIRECT = SignInPage.REDIRECT;

    private void redirect(String url) {
        // Waits for the web sign-in screen before handing it and the URL to SignInPage.redirect,
        // so it can directly follow a launch.
        SignInPage.redirect(host.waitForScreen(OtdsWebViewActivity.class, 10000), url);
    }

    @Test
    public void ticketFromTheSignInPageSignsIn() {
        gateway.setLoginMode(GatewayServer.LoginMode.TICKET);
        AppHost.setServer(gateway.url());
        host.launch();
        host.waitForScreen(OtdsWebViewActivity.class, 10000);
        // The ticket that gateway.signIn gives for carol is put in the cookie store for the
        // gateway address before the redirect.
        CookieManager.getInstance().setCookie(gateway.url(), "OTDSTicket=" + gateway.signIn("carol", "secret3"));
        redirect(REDIRECT + "otds");
        host.waitForScreen(LibraryActivity.class, 20000);
        assertEquals("carol", AWContainerApp.mSessionController.getUsername());
        assertEquals(1, gateway.clients().size());
    }

    @Test
    public void oauthCodeSignsInAndTheRefreshTokenSignsInAgainSilently() {
        gateway.setLoginMode(GatewayServer.LoginMode.OAUTH2);
        // The test depends on this lifetime being short enough for the session to expire within
        // the 15000 ms wait below.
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
        // The earlier stack is not cleared, so the first library is still held below whatever this
        // launch opens.
        host.launch();
        // The assertFalse inside the condition fails the test at the first step that shows the
        // sign-in page; the condition holds only for a LibraryActivity other than the first one.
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
        // Both the gateway mode and the app config are set before launch, so the first start
        // already takes the anonymous path.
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
        // The session is already invalid once the sign-in screen is back, before the second
        // sign-in.
        assertFalse(AWContainerApp.mSessionController.isSessionValid());
        host.signIn("alice", "secret1");
        host.waitForScreen(LibraryActivity.class, 20000);
    }

    @Test
    public void refusedTicketOrProfileAfterTheSignInPageShowsRetry() {
        gateway.setLoginMode(GatewayServer.LoginMode.TICKET);
        AppHost.setServer(gateway.url());
        // The launcher activity is kept: both refusals are expected to bring it back on top with
        // its retry button.
        Activity startup = host.launch();
        host.waitForScreen(OtdsWebViewActivity.class, 10000);
        CookieManager.getInstance().setCookie(gateway.url(), "OTDSTicket=unknown");
        redirect(REDIRECT + "otds");
        View retry = startup.findViewById(R.id.retry_button);
        // Requires the launcher activity itself on top, not only a visible retry button.
        host.waitFor("retry after a refused ticket", 10000, () -> host.current() == startup && retry.isShown());

        // Retry opens the web sign-in again; this round the ticket is valid, and the refusal comes
        // at the profile step instead.
        retry.performClick();
        host.waitForScreen(OtdsWebViewActivity.class, 10000);
        CookieManager.getInstance().setCookie(gateway.url(), "OTDSTicket=" + gateway.signIn("carol", "secret3"));
        gateway.setTokenLifetime(0); // the session token it hands out is refused at once
        redirect(REDIRECT + "otds");
        host.waitFor("retry after a refused profile", 10000, () -> host.current() == startup && retry.isShown());
    }
}
