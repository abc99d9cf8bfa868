/*
 * Exercises the AWAuth bridge plugin as a web app's script sees it. The ticket test signs in
 * through the sign-in page and checks the gateway, online and authenticate answers. A forced
 * authenticate then opens the page over the app and answers with a new ticket once the page
 * returns, or with the kept one if the user backs out; a modal app view gets the same. The OAuth2
 * test signs in with a code, checks that a forced authobject renews the access token without any
 * page, and checks that otdsssoticket gives the same value twice.
 */
package com.weldero.mobile.android;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.OtdsWebViewActivity;

import host.AppHost;
import host.SignInPage;
import host.WebAppHost;
import host.gateway.GatewayServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** AWAuth: what a web app's script learns of the gateway and the session, and signing in again for it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AuthPluginTest extends GatewayFixture {
    /**
     * Prefix of the redirect URL; the suffixes "otds" and "oauth2&code=…" added below choose the
     * sign-in type.
     */
    private static final String REDIRECT = SignInPage.REDIRECT;

    @Before
    public void setUp() throws Exception {
        gateway.setPolicy(false, false, true, 86400);
        AppHost.setServer(gateway.url());
    }

    private WebAppHost.Result call(android.app.Activity view, String action, String args) throws Exception {
        // args is JSON array text; the answer is awaited for up to 15 seconds.
        return WebAppHost.exec(view, "AWAuth", action, new JSONArray(args)).await(host, 15000);
    }

    /** The sign-in page signs the user in: its ticket cookie, then the redirect the app takes over. */
    private void signInOnThePage(String user, String password) {
        OtdsWebViewActivity a = host.waitForScreen(OtdsWebViewActivity.class, 10000);
        // The cookie is set before the redirect below, so the ticket the gateway issued for this
        // user is already in place when the app handles it.
        CookieManager.getInstance().setCookie(gateway.url(), "OTDSTicket=" + gateway.signIn(user, password));
        SignInPage.redirect(a, REDIRECT + "otds");
    }

    @Test
    public void sessionAnswersAtOnceAndASignInAgainAnswersWhenThePageReturns() throws Exception {
        gateway.setLoginMode(GatewayServer.LoginMode.TICKET);
        host.launch();
        signInOnThePage("carol", "secret3");
        host.waitForScreen(LibraryActivity.class, 20000);
        AppViewActivity app = WebAppHost.open(host, "orders");

        // These plain calls answer straight away without leaving the app screen.
        assertEquals(gateway.url(), call(app, "gateway", "[]").value());
        assertEquals(true, call(app, "online", "[]").value());
        JSONObject auth = ((JSONObject) call(app, "authenticate", "[]").value()).getJSONObject("authData");
        assertEquals("otds", auth.getString("loginType"));
        assertEquals("Carol Chen", auth.getString("fullName"));
        // The ticket is kept to compare with the ones the forced calls return.
        String ticket = auth.getString("otdsticket");

        // Forced: the sign-in page opens over the app, and the script hears when it returns.
        WebAppHost.Call again = WebAppHost.exec(app, "AWAuth", "authenticate", new JSONArray("[true]"));
        signInOnThePage("carol", "secret3");
        // The same app activity instance must be back on top before the open call is awaited.
        host.waitFor("the app again", 10000, () -> host.current() == app);
        JSONObject renewed = ((JSONObject) again.await(host, 15000).value()).getJSONObject("authData");
        // A different ticket shows the forced call signed in again rather than answering from the
        // existing session.
        assertNotEquals(ticket, renewed.getString("otdsticket"));

        // The user leaves the page without signing in: the script hears of the session as it is.
        again = WebAppHost.exec(app, "AWAuth", "authenticate", new JSONArray("[true]"));
        // Backing out leaves the page with no cookie set and no redirect taken.
        host.waitForScreen(OtdsWebViewActivity.class, 10000).onBackPressed();
        host.waitFor("the app again", 10000, () -> host.current() == app);
        JSONObject kept = ((JSONObject) again.await(host, 15000).value()).getJSONObject("authData");
        // The answer carries the ticket from the last sign-in, unchanged.
        assertEquals(renewed.getString("otdsticket"), kept.getString("otdsticket"));

        // From a modal app view the same.
        WebAppHost.exec(app, "AWPage", "showModalAppWebView", new JSONArray("['index.html','Detail']"));
        ModalAppWebviewActivity modal = host.waitForScreen(ModalAppWebviewActivity.class, 10000);
        again = WebAppHost.exec(modal, "AWAuth", "authenticate", new JSONArray("[true]"));
        signInOnThePage("carol", "secret3");
        host.waitFor("the modal view again", 10000, () -> host.current() == modal);
        // From the modal view only success is checked, not the ticket.
        assertTrue(again.await(host, 15000).ok());
    }

    @Test
    public void oauthSessionRefreshesWithItsTokenAndGetsAnSsoTicket() throws Exception {
        gateway.setLoginMode(GatewayServer.LoginMode.OAUTH2);
        host.launch();
        OtdsWebViewActivity page = host.waitForScreen(OtdsWebViewActivity.class, 10000);
        WebView view = page.findViewById(R.id.webview);
        // The redirect with the code is handed straight to the page's web view client, as a
        // navigation would be; the code is whatever gateway.signIn returns.
        view.getWebViewClient().shouldOverrideUrlLoading(view, REDIRECT + "oauth2&code=" + gateway.signIn("alice", "secret1"));
        host.waitForScreen(LibraryActivity.class, 20000);
        AppViewActivity app = WebAppHost.open(host, "orders");

        // The access token before the refresh, to compare with the refreshed one.
        String token = AWContainerApp.mSessionController.getAccessToken();

        // A forced refresh renews the session with the refresh token, without a sign-in page.
        JSONObject auth = ((JSONObject) call(app, "authobject", "[true]").value()).getJSONObject("authData");
        assertEquals("oauth2", auth.getString("loginType"));
        assertNotEquals(token, auth.getString("accessToken"));
        // No sign-in page was opened, so the app is still the current screen.
        assertTrue(host.current() == app);

        WebAppHost.Result sso = call(app, "otdsssoticket", "[]");
        assertTrue(sso.toString(), sso.ok());
        // A second call returns a value equal to the first.
        assertEquals(sso.value(), call(app, "otdsssoticket", "[]").value());
    }
}
