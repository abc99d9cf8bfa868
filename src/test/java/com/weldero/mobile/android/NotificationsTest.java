package com.weldero.mobile.android;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.appControllers.NotificationsController;

import host.AppHost;
import host.Touch;
import host.gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J15 activity feed: the poll fills it grouped per app; open, read, delete; badge counts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationsTest {
    private GatewayServer gateway;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        gateway = GatewayServer.start();
        AppHost.setServer(gateway.url());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Signs in, installs "orders" from the library row, as a user would. */
    private LibraryActivity signInAndInstallOrders() {
        gateway.setPolicy(false, false, true, 86400);
        host.launch();
        host.waitForScreen(LoginActivity.class, 10000);
        host.signIn("alice", "secret1");
        LibraryActivity library = host.waitForScreen(LibraryActivity.class, 20000);
        host.waitFor("the orders row", 10000, () -> library.getWindow().getDecorView().findViewWithTag("orders") != null);
        library.getWindow().getDecorView().findViewWithTag("orders").findViewById(R.id.lib_item_command).performClick();
        host.waitFor("orders installed", 20000, () -> AWContainerApp.isInstalled("orders"));
        return library;
    }

    /** Plays the poll timer's tick; returns "complete" or "error". */
    private String poll() {
        AtomicReference<String> done = new AtomicReference<>();
        NotificationsController.getInstance().loadListFromGateway(new NotificationsController.NotificationsLoadedCallback() {
            public void onComplete() {
                done.set("complete");
            }

            public void onError() {
                done.set("error");
            }
        });
        host.waitFor("the poll", 10000, () -> done.get() != null);
        return done.get();
    }

    private static View row(Activity a, Object tag) {
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void feedGroupsOpensReadsAndDeletes() {
        LibraryActivity library = signInAndInstallOrders();
        long first = gateway.postNotification("orders", "Order 17 ready", "Dock 2", "{\"id\":17}");
        long second = gateway.postNotification("orders", "Order 18 late", "Call the driver", "{\"id\":18}");
        long third = gateway.postNotification("orders", "Order 19 done", "Signed", "{\"id\":19}");
        gateway.postNotification("gone", "Not installed", "dropped", null);
        assertEquals("complete", poll());
        TextView badge = library.findViewById(R.id.app_header_activity_count);
        host.waitFor("badge 3", 5000, () -> "3".contentEquals(badge.getText()));

        library.findViewById(R.id.side_nav_activity).performClick();
        NotificationsActivity feed = host.waitForScreen(NotificationsActivity.class, 10000);
        host.waitFor("the orders group", 5000, () -> row(feed, "orders") != null);
        assertEquals("3", count(feed));
        Touch.tap(row(feed, "orders").findViewById(R.id.lib_item_base));
        host.waitFor("the items", 5000, () -> row(feed, Long.toString(first)) != null);

        swipeAndDelete(row(feed, Long.toString(first)));
        host.waitFor("two left", 5000, () -> "2".equals(count(feed)));
        assertFalse(AWContainerApp.mNotificationsData.containsKey(first));

        Touch.tap(row(feed, Long.toString(second)).findViewById(R.id.lib_item_base));
        AppViewActivity app = host.waitForScreen(AppViewActivity.class, 10000);
        assertEquals(second, (long) app.getOpeningNotification().seqNo);
        assertEquals(1, AWContainerApp.mNotificationsData.getUnreadNotificationCount());
        host.settle(1200); // back is ignored for a second after the app resumes
        app.onBackPressed();
        host.waitForScreen(NotificationsActivity.class, 10000);

        swipeAndDelete(row(feed, "orders"));
        host.waitFor("the group gone", 5000, () -> row(feed, "orders") == null);
        assertFalse(AWContainerApp.mNotificationsData.containsKey(third));
        assertEquals(0, AWContainerApp.mNotificationsData.getUnreadNotificationCount());
    }

    private static String count(Activity feed) {
        return ((TextView) row(feed, "orders").findViewById(R.id.activity_count)).getText().toString();
    }

    private void swipeAndDelete(View row) {
        Touch.swipeLeft(row.findViewById(R.id.lib_item_base));
        host.step();
        row.findViewById(R.id.activity_action).performClick();
        host.step();
    }
}
