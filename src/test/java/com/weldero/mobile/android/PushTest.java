/*
 * Checks push handling through the Firebase delivery entry point, for the app shown, the app in
 * the background, a message with no title and a tap after sign-out. A push goes to the app while a
 * screen shows and becomes a system notification after home; its tap opens the "orders" app with
 * that notification. A policy push reloads the device policy. Notifications are made on the
 * gateway, and its push data is handed to the messaging service, with one looper step after each
 * delivery.
 */
package com.weldero.mobile.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.LoginActivity;

import host.AppHost;
import host.Steps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: stored and broadcast while the app shows; a system notification opens the app; policy push. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTest extends GatewayFixture {
    @Before
    public void setUp() throws Exception {
        AppHost.setServer(gateway.url());
        // The first flag starts false: offline access is not permitted until the first test
        // changes it and sends a policy push.
        gateway.setPolicy(false, false, true, 86400);
    }

    /**
     * The shadow of the system notification service, whose contents are what the tests call the
     * tray.
     */
    private static ShadowNotificationManager tray() {
        return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void push(Map<String, String> data) {
        // After the delivery, one step runs the main-thread work the delivery posted.
        FirebaseMessagingService.deliver(AppHost.app(), data);
        host.step();
    }

    @Test
    public void pushIsStoredShownAndOpensTheApp() throws Exception {
        Steps.signInAndInstall(host, "alice", "secret1", "orders");
        long shown = gateway.postNotification("orders", "Order 20 ready", "Dock 4", "{\"id\":20}");
        push(gateway.pushData(shown));
        host.waitFor("the stored push", 5000, () -> AWContainerApp.mNotificationsData.containsKey(shown));
        // With the app in front, the push is stored but no system notification is posted.
        assertEquals(0, tray().size());

        host.home();
        long away = gateway.postNotification("orders", "Order 21 late", "Call the driver", "{\"id\":21}");
        push(gateway.pushData(away));
        host.waitFor("the system notification", 5000, () -> tray().size() == 1);
        // The notification is found under the push's sequence number, cast to int, as its id.
        Notification n = tray().getNotification(null, (int) away);
        assertEquals("Order 21 late", n.extras.getString(Notification.EXTRA_TITLE));

        n.contentIntent.send();
        AppViewActivity app = host.waitForScreen(AppViewActivity.class, 10000);
        assertEquals("orders", app.getAppName());
        assertEquals(away, (long) app.getOpeningNotification().seqNo);
        // Opening from the notification marks the stored push as read.
        assertTrue(AWContainerApp.mNotificationsData.get(away).read);

        assertFalse(AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
        gateway.setPolicy(true, false, true, 86400);
        push(gateway.policyPushData());
        // The policy push alone changes the permission, with no sign-in again.
        assertTrue(AWContainerApp.mMdmPolicyDataModel.offlineAccessPermitted);
    }

    /** A push whose notification block lacks a title is silent: it reaches the app, is not stored, and stops nothing. */
    @Test
    public void titlelessPushIsSilent() {
        Steps.signInAndInstall(host, "alice", "secret1", "orders");
        long seq = gateway.postNotification("orders", "Order 22", "Refresh", "{\"id\":22}");
        // Copied into a HashMap so the notification block can be replaced without changing the map
        // the gateway returned.
        Map<String, String> data = new HashMap<>(gateway.pushData(seq));
        data.put("aw_droid_notification", "{\"summary\":\"Refresh\"}");
        push(data);
        // With no result to await, a fixed pause gives the push time to be handled before checking
        // that nothing was stored or shown.
        host.settle(300);
        assertFalse(AWContainerApp.mNotificationsData.containsKey(seq));
        assertEquals(0, tray().size());
    }

    /** A tap on a push after signing out goes through sign-in, then opens the app with it. */
    @Test
    public void tapAfterSignOutSignsInThenOpensTheApp() throws Exception {
        LibraryActivity library = Steps.signInAndInstall(host, "alice", "secret1", "orders");
        library.findViewById(R.id.side_nav_logout).performClick();
        host.waitForScreen(LoginActivity.class, 10000);
        host.home();
        long seq = gateway.postNotification("orders", "Order 23 ready", "Dock 5", "{\"id\":23}");
        push(gateway.pushData(seq));
        host.waitFor("the system notification", 5000, () -> tray().size() == 1);

        // The tap happens while signed out, so sign-in must come first; afterwards the app still
        // opens with the tapped notification.
        tray().getNotification(null, (int) seq).contentIntent.send();
        host.waitForScreen(LoginActivity.class, 10000);
        host.signIn("alice", "secret1");
        AppViewActivity app = host.waitForScreen(AppViewActivity.class, 20000);
        assertEquals(seq, (long) app.getOpeningNotification().seqNo);
    }
}
