/*
 * Opens an installed favourite app and checks the parts of a running app view. The web view loads
 * index.html from a local folder that also holds the Cordova scripts and the plugins folder, and
 * the screen shows the app's title. A bridge call to AWComponent check answers 1. The header
 * switcher marks the app's tile as running. Close app in the side menu returns to the library and
 * removes the app from the launcher's running apps.
 */
package com.weldero.mobile.android;

import android.view.View;
import android.view.ViewGroup;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.views.AWWebView;

import host.AppHost;
import host.WebAppHost;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Run an app: the app view, its web files, the bridge, switcher, side menu, close. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppViewTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        host.signInToLibrary(gateway, "alice", "secret1");
    }

    @Test
    public void openedAppRunsInTheCordovaViewAndCloses() throws Exception {
        WebAppHost.install(host, "orders");
        // Starring the app makes it a favourite, which is what gives it a tile in the switcher
        // checked below.
        WebAppHost.row((LibraryActivity) host.current(), "orders").findViewById(R.id.lib_item_fav).performClick();
        AppViewActivity app = WebAppHost.open(host, "orders");

        // The web view is taken as the container's first child.
        AWWebView web = (AWWebView) ((ViewGroup) app.findViewById(R.id.app_web_container)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/index.html"));
        File folder = new File(url.substring("file://".length())).getParentFile();
        for (String f : new String[] {"index.html", "cordova.js", "appworks.js", "cordova_plugins.js", "plugins"}) {
            assertTrue(f, new File(folder, f).exists());
        }
        assertTrue(AppHost.describe(app).contains("\"Orders\""));

        // The page asks through the bridge whether the component was installed for it.
        WebAppHost.Result check = WebAppHost.exec(app, "AWComponent", "check", new JSONArray("[\"signpad\",\"component\"]"))
                .await(host, 10000);
        assertTrue(check.toString(), check.ok());
        // Read through Number so the check holds whatever numeric type the bridge hands back.
        assertEquals(1, ((Number) check.value()).intValue());

        // Header: the switcher shows the favourite's tile, marked running.
        app.findViewById(R.id.rightButtonOne).performClick();
        // Gives the switcher 500 ms to show after the header button.
        host.settle(500);
        View tile = app.findViewById(R.id.main_app_switcher).findViewWithTag("orders");
        assertEquals(View.VISIBLE, tile.findViewById(R.id.app_tile_run).getVisibility());

        // Side menu: Close app.
        app.findViewById(R.id.leftButtonOne).performClick();
        DrawerLayout drawer = app.findViewById(R.id.drawer_layout);
        // Waits until the drawer is fully open at the start edge before its Close app entry is
        // clicked.
        host.waitFor("side menu open", 5000, () -> WebAppHost.frame(app) && drawer.isDrawerOpen(Gravity.START));
        app.findViewById(R.id.side_nav_app_close).performClick();
        host.waitForScreen(LibraryActivity.class, 10000);
        assertFalse(AWContainerApp.mLauncher.isRunning("orders"));
    }
}
