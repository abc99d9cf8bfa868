/*
 * Follows the activity feed end to end. Notifications are posted to the gateway and a poll pulls
 * them in. The badge then counts them, and the feed groups them per app and expands a group on
 * tap. Deleting one item, opening another into its app and deleting the whole group are checked
 * against the stored notifications and their unread count.
 */
package com.weldero.mobile.android;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;

import host.AppHost;
import host.Steps;
import host.Touch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Activity feed: the poll fills it grouped per app; open, read, delete; badge counts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationsTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        AppHost.setServer(gateway.url());
    }

    @Test
    public void feedGroupsOpensReadsAndDeletes() {
        // The policy is set before sign-in so it applies to the session this test creates.
        gateway.setPolicy(false, false, true, 86400);
        LibraryActivity library = Steps.signInAndInstall(host, "alice", "secret1", "orders");
        long first = gateway.postNotification("orders", "Order 17 ready", "Dock 2", "{\"id\":17}");
        long second = gateway.postNotification("orders", "Order 18 late", "Call the driver", "{\"id\":18}");
        long third = gateway.postNotification("orders", "Order 19 done", "Signed", "{\"id\":19}");
        // This one targets an app that is not installed. It is dropped, which is why the badge
        // shows 3 and not 4.
        gateway.postNotification("gone", "Not installed", "dropped", null);
        assertEquals("complete", Steps.poll(host));
        TextView badge = library.findViewById(R.id.app_header_activity_count);
        host.waitFor("badge 3", 5000, () -> "3".contentEquals(badge.getText()));

        library.findViewById(R.id.side_nav_activity).performClick();
        NotificationsActivity feed = host.waitForScreen(NotificationsActivity.class, 10000);
        // Group rows are found by app name and item rows by sequence number as a string.
        host.waitFor("the orders group", 5000, () -> Steps.row(feed, "orders") != null);
        assertEquals("3", count(feed));
        // Tapping the group expands it into its items.
        Touch.tap(Steps.row(feed, "orders").findViewById(R.id.lib_item_base));
        host.waitFor("the items", 5000, () -> Steps.row(feed, Long.toString(first)) != null);

        swipeAndDelete(Steps.row(feed, Long.toString(first)));
        host.waitFor("two left", 5000, () -> "2".equals(count(feed)));
        // Deleting the row also removes the stored notification.
        assertFalse(AWContainerApp.mNotificationsData.containsKey(first));

        Touch.tap(Steps.row(feed, Long.toString(second)).findViewById(R.id.lib_item_base));
        AppViewActivity app = host.waitForScreen(AppViewActivity.class, 10000);
        // The tapped item becomes the app's opening notification. It counts as read, leaving only
        // the third one unread.
        assertEquals(second, (long) app.getOpeningNotification().seqNo);
        assertEquals(1, AWContainerApp.mNotificationsData.getUnreadNotificationCount());
        host.settle(1200); // back is ignored for a second after the app resumes
        app.onBackPressed();
        host.waitForScreen(NotificationsActivity.class, 10000);

        // Deleting the group removes its remaining items, so nothing unread is left.
        swipeAndDelete(Steps.row(feed, "orders"));
        host.waitFor("the group gone", 5000, () -> Steps.row(feed, "orders") == null);
        assertFalse(AWContainerApp.mNotificationsData.containsKey(third));
        assertEquals(0, AWContainerApp.mNotificationsData.getUnreadNotificationCount());
    }

    private static String count(Activity feed) {
        return ((TextView) Steps.row(feed, "orders").findViewById(R.id.activity_count)).getText().toString();
    }

    /**
     * The swipe reveals the row's action button; stepping after each gesture lets the list update
     * before the next one.
     */
    private void swipeAndDelete(View row) {
        Touch.swipeLeft(row.findViewById(R.id.lib_item_base));
        host.step();
        row.findViewById(R.id.activity_action).performClick();
        host.step();
    }
}
