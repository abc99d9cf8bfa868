/*
 * Tests the AWNotificationManager plugin as the app's script would call it. Notifications are
 * posted to the gateway, and their push payloads are handed to the messaging service. Opening the
 * system notification starts the app, whose script then reads the opening notification, listens
 * for live ones, removes one and manages topics. exec returns without waiting, so each check reads
 * the results collected on the returned Call.
 */
package com.weldero.mobile.android;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.weldero.mobile.android.activities.AppViewActivity;

import host.AppHost;
import host.Steps;
import host.WebAppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AWNotificationManager, called by the running app's script through the Cordova bridge. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationManagerPluginTest extends GatewayFixture {
    private static final String PLUGIN = "AWNotificationManager";

    @Before
    public void setUp() throws Exception {
        AppHost.setServer(gateway.url());
        gateway.setPolicy(false, false, true, 86400);
    }

    /**
     * Hands the gateway's push payload for this sequence number to the messaging service, as a
     * push would arrive. The step then lets the app handle it.
     */
    private void push(long seq) {
        FirebaseMessagingService.deliver(AppHost.app(), gateway.pushData(seq));
        host.step();
    }

    /**
     * Does not wait; results accumulate on the returned Call.
     */
    private static WebAppHost.Call exec(AppViewActivity app, String action, String args) throws Exception {
        return WebAppHost.exec(app, PLUGIN, action, new JSONArray(args));
    }

    @Test
    public void scriptReadsListensRemovesAndSubscribes() throws Exception {
        Steps.signInAndInstall(host, "alice", "secret1", "orders");
        // Leaving for the home screen means tapping the notification starts the app view anew.
        host.home();
        // The returned sequence number also serves as the system notification's id, cast to int
        // when it is looked up.
        long opening = gateway.postNotification("orders", "Order 30 ready", "Dock 1", "{\"id\":30}");
        push(opening);
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor("the system notification", 5000, () -> shadowOf(nm).size() == 1);
        // Sending the content intent stands in for the user tapping the notification.
        shadowOf(nm).getNotification(null, (int) opening).contentIntent.send();
        AppViewActivity app = host.waitForScreen(AppViewActivity.class, 10000);

        JSONObject got = (JSONObject) exec(app, "getOpeningNotification", "[true]").results().get(0).value();
        // Comparing the whole string also checks the field order and that message stays a
        // JSON-encoded string.
        assertEquals("{\"message\":\"{\\\"id\\\":30}\",\"seqno\":\"" + opening
                + "\",\"title\":\"Order 30 ready\",\"body\":\"Dock 1\"}", got.toString());
        WebAppHost.Result again = exec(app, "getOpeningNotification", "[]").results().get(0);
        // After the first read, a call without the flag fails with this message.
        assertEquals("App was not opened by notification.", again.value());
        assertFalse(again.ok());

        WebAppHost.Call listen = exec(app, "enablePushNotifications", "[]");
        long live = gateway.postNotification("orders", "Order 31 late", "Call", "{\"id\":31}");
        push(live);
        // A listener gets the payload while keepCallback stays set, so later pushes can reach the
        // same callback.
        assertEquals("{\"id\":31}", listen.results().get(0).value());
        assertTrue(listen.results().get(0).keepCallback());
        // A notification delivered to the listening app is marked read, and an acknowledgement
        // goes to the gateway.
        assertTrue(AWContainerApp.mNotificationsData.get(live).read);
        host.waitFor("the acknowledgement", 5000, () -> gateway.acknowledgements().size() > 0);
        exec(app, "disablePushNotifications", "[]");
        push(gateway.postNotification("orders", "Order 32", "Quiet", "{\"id\":32}"));
        // After disabling, a further push adds nothing to the listener's results.
        assertEquals(1, listen.results().size());

        // A notification the user opens from the app's list reaches the open listener.
        WebAppHost.Call opened = exec(app, "openListener", "[true]");
        // Sends the stored notification's bundle to the app, as opening it from the app's list
        // does.
        AWContainerApp.mLauncher.sendNotificationToApp(app, "orders", AWContainerApp.mNotificationsData.get(opening).toBundle());
        host.waitFor("the opened notification", 5000, () -> opened.results().size() == 1);
        assertEquals(Long.toString(opening), ((JSONObject) opened.results().get(0).value()).getString("seqno"));

        // removeNotification takes the sequence number as a string and deletes the stored entry.
        assertTrue(exec(app, "removeNotification", "[\"" + live + "\"]").results().get(0).ok());
        assertFalse(AWContainerApp.mNotificationsData.containsKey(live));

        exec(app, "registerForTopic", "[\"orders-dock-1\"]");
        exec(app, "registerForTopic", "[\"orders-dock-2\"]");
        exec(app, "unregisterFromTopic", "[\"orders-dock-1\"]");
        // Two registrations and one unregistration leave only the second topic.
        assertEquals(Arrays.asList("orders-dock-2"), List.copyOf(FirebaseMessaging.getInstance().getTopics()));
    }
}
