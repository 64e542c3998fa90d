/*
 * Drives MessageService the way a push arrives: each test builds the service with an intent and
 * calls startCommand. The stub FirebaseMessagingService turns that intent into onMessageReceived
 * (the MESSAGING_EVENT action, with String extras as the data map) or into onNewToken (a "token"
 * extra and no action). The tests then read what the service left behind: notifications in the
 * shadow NotificationManager, the badge count and token flag in AppUtils' cache, and the tokens
 * the stub server recorded. Tests that reach the network call TestSupport.server() first, which
 * also resets the server's data.
 */
package com.lornelin.kdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    private Context app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // StringKeys.enabled is static and outlives a test, so it is turned back on here because
        // the switch-off test changes it.
        StringKeys.enabled = true;
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Starts the service as Android does for a push message (image null: no "image" field). */
    private static void push(String title, String message, String image) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", title).putExtra("message", message);
        if (image != null) {
            intent.putExtra("image", image);
        }
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void textMessagePostsNotificationAndRaisesBadge() {
        // An empty "image" field is still a field; only a message without one is dropped, as
        // switchedOffOrWithoutImageFieldPostsNothing shows.
        push("New episode", "Episode 7 is out", "");
        List<Notification> all = notifications.getAllNotifications();
        assertEquals(1, all.size());
        Bundle extras = all.get(0).extras;
        assertEquals("New episode", extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Episode 7 is out", extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The badge count is kept as text under the "notification" cache key and goes up by one
        // per posted message: "1" here, then "2" after the next push.
        assertEquals("1", AppUtils.readCache(app, "notification"));
        push("Again", "Second", "");
        assertEquals("2", AppUtils.readCache(app, "notification"));
    }

    @Test
    public void imageMessageCarriesPicture() throws Exception {
        TestSupport.server();
        // No idling follows, so the picture must already be in the notification when push returns;
        // the stub server has to be running to answer for it.
        push("Poster", "With a picture", StringKeys.keys[32] + "vh01" + StringKeys.keys[33]);
        Notification n = notifications.getAllNotifications().get(0);
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("With a picture", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void switchedOffOrWithoutImageFieldPostsNothing() {
        // saveSettings stores the switch as it is at the call, so turning the field back on right
        // after shows that the service goes by the stored setting, not the live field.
        StringKeys.enabled = false;
        AppUtils.saveSettings(app);
        StringKeys.enabled = true;
        push("Off", "Not shown", "");
        assertEquals(0, notifications.size());

        StringKeys.enabled = true;
        AppUtils.saveSettings(app);
        push("No image", "Dropped", null);
        assertEquals(0, notifications.size());
        // Nothing was posted, so the badge count was never written, and readCache answers "" for
        // it.
        assertEquals("", AppUtils.readCache(app, "notification"));
    }

    @Test
    public void newTokenIsRegisteredAndCached() throws Exception {
        StubServer server = TestSupport.server();
        Intent intent = new Intent().putExtra("token", "tok-42");
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
        // Registration goes to the stub server off the main thread, so the test idles the looper
        // until the cache holds the server's "1" reply.
        assertTrue(TestSupport.idleUntil(() -> "1".equals(AppUtils.readCache(app, "token")), 5000));
        assertTrue(server.tokens().contains("tok-42"));

        // the backend answers "0" to an empty token: the token itself is kept
        Robolectric.buildService(MessageService.class, new Intent().putExtra("token", "")).create().startCommand(0, 1);
        // The server's "0" reply leaves "" in the cache, not "0", and the stub never adds an empty
        // token to server.tokens().
        assertTrue(TestSupport.idleUntil(() -> "".equals(AppUtils.readCache(app, "token")), 5000));
    }
}
