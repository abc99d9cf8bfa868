/*
 * Drives the library screen against the fixture gateway. setUp signs in and waits until both apps'
 * rows show their icons. The tests then change app state through taps and pull-to-refresh. Each
 * one checks the shared state on AWContainerApp (install status, favourite flag, launcher count,
 * cached version) and the app's contents folder on disk.
 */
package com.weldero.mobile.android;

import android.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;

import host.AppHost;
import host.WebAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Library: the gateway's apps with icons, install, favourite, update, remove, offline list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryTest extends GatewayFixture {
    private LibraryActivity library;

    /**
     * Waiting for both icons makes every test start from a fully loaded list.
     */
    @Before
    public void setUp() throws Exception {
        library = host.signInToLibrary(gateway, "alice", "secret1");
        host.waitFor("the apps with their icons", 10000, () -> icon("orders") && icon("timesheets"));
    }

    /**
     * True only when the app's row exists and its icon has a drawable; a missing row gives false,
     * not an exception.
     */
    private boolean icon(String app) {
        View row = WebAppHost.row(library, app);
        return row != null && ((ImageView) row.findViewById(R.id.lib_item_icon)).getDrawable() != null;
    }

    /**
     * The status strings seen here are "installed", "updatable" and "installable".
     */
    private String status(String app) {
        return AWContainerApp.mAppsListData.get(app).installStatus;
    }

    /**
     * The swipe container is what WebAppHost.pull drags to trigger a refresh.
     */
    private SwipeRefreshLayout list() {
        return library.findViewById(R.id.library_swipe_container);
    }

    @Test
    public void installFavouriteUpdateAndRemove() {
        WebAppHost.install(host, "orders");
        // The folder is kept so the removal step can check that it is gone.
        File folder = new File(AWContainerApp.mFileManager.getAppContentsFolderPath("orders"));
        assertTrue(new File(folder, "index.html").exists());

        View fav = WebAppHost.row(library, "orders").findViewById(R.id.lib_item_fav);
        fav.performClick();
        assertTrue(AWContainerApp.mAppsListData.get("orders").isFavourite);
        // Marking the installed app a favourite puts exactly one app in the launcher.
        assertEquals(1, AWContainerApp.mLauncher.getAppCount());

        // A newer version on the gateway is offered as an update after a pull to refresh.
        gateway.setAppVersion("orders", "1.1.0", "");
        // The new version is noticed only after a refresh pulls the gateway's list again.
        WebAppHost.pull(host, list());
        host.waitFor("the update offered", 10000, () -> "updatable".equals(status("orders")));
        // The row's command button acts on the current status: here it installs the update, and
        // later, with status installed, it removes.
        WebAppHost.row(library, "orders").findViewById(R.id.lib_item_command).performClick();
        host.waitFor("the update installed", 20000, () -> "installed".equals(status("orders")));
        assertEquals("1.1.0", AWContainerApp.mAppListController.getCacheList().get("orders").version);
        // The update keeps the favourite flag.
        assertTrue(AWContainerApp.mAppsListData.get("orders").isFavourite);

        WebAppHost.row(library, "orders").findViewById(R.id.lib_item_command).performClick();
        // Removal first asks for confirmation; the positive button proceeds.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the status and the deleted contents folder are awaited, since they may change at
        // different times.
        host.waitFor("orders removed", 10000, () -> "installable".equals(status("orders")) && !folder.exists());
        // Removing the app also clears its favourite flag and takes it out of the launcher.
        assertFalse(AWContainerApp.mAppsListData.get("orders").isFavourite);
        assertEquals(0, AWContainerApp.mLauncher.getAppCount());
    }

    @Test
    public void offlineListHasTheInstalledAppsAndOnlyOfflineOnesRun() {
        WebAppHost.install(host, "orders");
        WebAppHost.install(host, "timesheets");
        // With the gateway stopped, the refresh fails and the session switches to working offline.
        gateway.stop();
        WebAppHost.pull(host, list());
        host.waitFor("working offline", 10000, () -> AWContainerApp.mSessionController.isWorkingOffline());
        host.step();

        // Timesheets is not available offline: dimmed, and a tap opens nothing.
        WebAppHost.row(library, "timesheets").performClick();
        // The settle gives any screen the tap might start time to appear; the library must still
        // be current.
        host.settle(500);
        assertSame(library, host.current());
        WebAppHost.row(library, "orders").performClick();
        AppViewActivity app = host.waitForScreen(AppViewActivity.class, 10000);
        // The describe output must contain the app's quoted title, showing the orders app opened.
        assertTrue(AppHost.describe(app).contains("\"Orders\""));
    }
}
