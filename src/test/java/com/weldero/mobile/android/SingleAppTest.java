/*
 * Runs the app as a custom single-app build named "orders", which after sign-in opens that app in
 * AppViewActivity. The setup signs in before each test. One test checks that the bundled copy is
 * installed and shown. The other publishes a newer version on the gateway, signs out and in again
 * to fetch the app list anew, and updates through the side menu and its dialog. Page contents are
 * read from the file the app's web view last loaded.
 */
package com.weldero.mobile.android;

import android.app.AlertDialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.SingleAppUpdateActivity;
import com.weldero.mobile.android.views.AWWebView;

import host.AppHost;
import host.WebAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Single-app mode: after sign-in the one app is installed and opened, and updated from the side menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SingleAppTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        AppHost.setServer(gateway.url());
        gateway.setPolicy(false, false, true, 86400);
        // A custom build for one app, set once the Application has read its resources.
        AWContainerApp.appConfig.setIsCustomBuild(true);
        AWContainerApp.appConfig.setInSingleAppMode(true);
        AWContainerApp.appConfig.setSingleAppName("orders");
        // The flags above are set before launch, so the first start already takes the single-app
        // path and the tests only wait for the app screen.
        host.launch();
        host.waitForScreen(LoginActivity.class, 10000);
        host.signIn("alice", "secret1");
    }

    private static String page(AppViewActivity app) throws Exception {
        AWWebView web = (AWWebView) ((ViewGroup) app.findViewById(R.id.app_web_container)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        return new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), "UTF-8");
    }

    @Test
    public void signInOpensTheBundledApp() throws Exception {
        AppViewActivity app = host.waitForScreen(AppViewActivity.class, 20000);
        assertEquals("installed", AWContainerApp.mAppsListData.get("orders").installStatus);
        // The page is passed as the failure message, so a mismatch prints what was loaded.
        assertTrue(page(app), page(app).contains("Bundled copy"));
        assertTrue(AppHost.describe(app).contains("\"Orders\""));
    }

    @Test
    public void newerGatewayVersionUpdatesFromTheSideMenu() throws Exception {
        AppViewActivity app = host.waitForScreen(AppViewActivity.class, 20000);
        gateway.setAppVersion("orders", "1.1.0", "1.1.0");
        // The list is fetched again at the next sign-in.
        openSideMenu(app);
        app.findViewById(R.id.side_nav_logout).performClick();
        host.waitForScreen(LoginActivity.class, 10000);
        host.signIn("alice", "secret1");
        app = host.waitForScreen(AppViewActivity.class, 20000);
        // After the new sign-in the same app is marked updatable rather than installed.
        assertEquals("updatable", AWContainerApp.mAppsListData.get("orders").installStatus);

        openSideMenu(app);
        assertEquals(View.VISIBLE, app.findViewById(R.id.side_nav_update).getVisibility());
        app.findViewById(R.id.side_nav_update).performClick();
        host.waitForScreen(SingleAppUpdateActivity.class, 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wait watches for the positive button to become enabled, which the test takes as the
        // update being done.
        host.waitFor("the update", 20000, () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppViewActivity updated = host.waitForScreen(AppViewActivity.class, 10000);
        // Back on the app, its side menu drops the update entry and the page is the gateway's.
        host.waitFor("the update entry hidden", 5000,
                () -> updated.findViewById(R.id.side_nav_update).getVisibility() == View.GONE);
        assertEquals("installed", AWContainerApp.mAppsListData.get("orders").installStatus);
        // The page now comes from the gateway's version, recognised by its script reference.
        assertTrue(page(updated), page(updated).contains("js/app.js"));
    }

    /**
     * Taps the first left toolbar button and waits until the drawer is open at the start edge and
     * WebAppHost.frame reports true for the activity.
     */
    private void openSideMenu(AppViewActivity app) {
        app.findViewById(R.id.leftButtonOne).performClick();
        DrawerLayout drawer = app.findViewById(R.id.drawer_layout);
        host.waitFor("side menu open", 5000, () -> WebAppHost.frame(app) && drawer.isDrawerOpen(Gravity.START));
    }
}
