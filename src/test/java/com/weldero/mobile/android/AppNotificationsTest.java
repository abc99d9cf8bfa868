/*
 * Drives one app's notifications screen end to end against the fixture's gateway: notifications
 * are posted on the gateway and pulled in with a poll, then the screen is opened from the app's
 * side menu. The test checks several things. The rows group under New, Today and Older headers.
 * Opening the list sends one acknowledgement naming the app and the user. Tapping a row queues
 * that notification for the app view. Clear all empties both the list and the app's stored count.
 * openList and item find screens and rows, and texts flattens the list's text for regex matching.
 */
package com.weldero.mobile.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.activities.AppNotificationsActivity;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;

import host.AppHost;
import host.Steps;
import host.Touch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One app's notifications, from the app's side menu: sections, acknowledge, send to the app, clear. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppNotificationsTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        // The server is set before any screen starts, so the sign-in, install and polls in the
        // test all reach this gateway.
        AppHost.setServer(gateway.url());
    }

    private AppNotificationsActivity openList(AppViewActivity app) {
        // Only works while the app view is current, since the entry clicked here lives in its side
        // menu; the wait allows up to 10 seconds for the screen to appear.
        app.findViewById(R.id.side_nav_notifications).performClick();
        return host.waitForScreen(AppNotificationsActivity.class, 10000);
    }

    private static String texts(AppNotificationsActivity list) {
        // Trimmed so that an emptied list compares equal to "" after clear all.
        return AppHost.texts(list.findViewById(R.id.notifications_list_view)).trim();
    }

    @Test
    public void sectionsAcknowledgeSendAndClear() {
        gateway.setPolicy(false, false, true, 86400);
        LibraryActivity library = Steps.signInAndInstall(host, "alice", "secret1", "orders");
        long old = gateway.postNotification("orders", "Order 5 archived", "Closed", "{\"id\":5}");
        // Backdates the first notification by 90 days (90 × 24 × 3,600,000 = 7,776,000,000 ms), so
        // that it falls under Older rather than Today on a later opening.
        gateway.setCreated(old, System.currentTimeMillis() - 90L * 24 * 3600_000);
        // The returned sequence number is kept to check later that tapping this row queues exactly
        // this notification.
        long today = gateway.postNotification("orders", "Order 18 late", "Call the driver", "{\"id\":18}");
        assertEquals("complete", Steps.poll(host));
        Steps.row(library, "orders").performClick();
        AppViewActivity app = host.waitForScreen(AppViewActivity.class, 10000);

        AppNotificationsActivity list = openList(app);
        host.waitFor("the list", 5000, () -> texts(list).contains("Order 5 archived"));
        // On this first opening both rows follow a single New header, the backdated one included;
        // the regex must match the whole text, so any other order fails.
        assertTrue(texts(list), texts(list).matches("\"New\".*\"Order 18 late\".*\"Order 5 archived\".*"));
        // The acknowledgement reaches the gateway after the list shows, so it is polled for rather
        // than read at once.
        host.waitFor("the acknowledgement", 5000, () -> gateway.acknowledgements().size() == 1);
        assertEquals("orders", gateway.acknowledgements().get(0).get("appName"));
        assertEquals("alice", gateway.acknowledgements().get(0).get("user"));
        list.findViewById(R.id.notifications_cancel_button).performClick();
        host.waitForScreen(AppViewActivity.class, 5000);

        // Posted after the first viewing, this is the only row under New next time, while the two
        // seen ones move under Today and Older by their creation times.
        gateway.postNotification("orders", "Order 19 new", "Fresh", "{\"id\":19}");
        assertEquals("complete", Steps.poll(host));
        AppNotificationsActivity again = openList(app);
        host.waitFor("the list", 5000, () -> texts(again).contains("Order 19 new"));
        assertTrue(texts(again), texts(again).matches(
                "\"New\".*\"Order 19 new\".*\"Today\".*\"Order 18 late\".*\"Older\".*\"Order 5 archived\".*"));

        Touch.tap(item(again, "Order 18 late"));
        host.waitForScreen(AppViewActivity.class, 5000);
        // One entry, and its seqno is the number the gateway returned for Order 18, not for the
        // other two.
        JSONArray queued = app.getQueuedNotifications(true);
        assertEquals(1, queued.length());
        assertEquals(Long.toString(today), queued.optJSONObject(0).optString("seqno"));

        AppNotificationsActivity third = openList(app);
        third.findViewById(R.id.notifications_clear_all_button).performClick();
        // One step lets the clear take effect before the list is read.
        host.step();
        assertEquals("", texts(third));
        // The shared notifications store is emptied for the app too, not only the rows on screen.
        assertEquals(0, AWContainerApp.mNotificationsData.getNotificationCountForApp("orders"));
    }

    /** The touchable part of the list row showing this title. */
    private static View item(AppNotificationsActivity list, String title) {
        ViewGroup lv = list.findViewById(R.id.notifications_list_view);
        // Walks only the child views the list has laid out; children without a title view fail the
        // null check and are skipped.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.app_notification_title);
            // contentEquals compares with the CharSequence from getText without needing it to be a
            // String.
            if (t != null && title.contentEquals(t.getText())) {
                return lv.getChildAt(i).findViewById(R.id.app_notification_touchable_view);
            }
        }
        // The failure message carries the list's whole text, so a missing row shows what was there
        // instead.
        throw new AssertionError("no row " + title + " in " + texts(list));
    }
}
