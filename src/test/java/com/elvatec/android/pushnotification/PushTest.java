/*
 * Tests how FCMMessageReceiver turns push data into system notifications, how FCMTokenService
 * reports a refreshed token, and how PingService posts its notification and cancels it through its
 * actions. Each push passes a data map to onMessageReceived. The test then reads the posted
 * notification by id from the shadow NotificationManager and, from its content PendingIntent, the
 * intent a tap would launch. Whether anything posts depends on the stored "PushNotifs" response,
 * and where a tap leads depends on whether a user is signed in.
 */
package com.elvatec.android.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.notification.NotificationActivity;
import com.elvatec.android.search.CategoryresultsActivity;
import com.elvatec.android.webview.WebViewActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.messaging.RemoteMessage;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.HomeFlipper;
import elvatec.myprofile.MyProfileActivity;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.people.PeopleActivity;
import elvatec.testing.AppTest;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes as the push service delivers them, the token refresh, and the ping. */
public class PushTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** One push to a new service, as the push service delivers it. */
    private static void push(String... data) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        // Each call sets up a new service instance; the test for a running service below reuses
        // one instance for two pushes instead.
        Robolectric.setupService(FCMMessageReceiver.class).onMessageReceived(new RemoteMessage(map));
    }

    private static Intent tap(Notification n) {
        // The shadow returns the intent saved in the PendingIntent, which is what tapping the
        // notification launches.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void eachPushTypePostsANotificationThatOpensItsScreen() throws Exception {
        signIn("alice");
        // Pushes post only while "PushNotifs" reads "true"; the pending count is reset so the
        // first notification's number is 1.
        GetOfflineData.saveOfflineResponse("PushNotifs", "true", app());
        GlobalApplication.setPendingNotificationsCount(0);
        push("notif_type", "product_detail", "notif_string", "A pick for you", "pin_id", "3", "notif_image", "products/3.png");
        // Each notif_type posts under its own fixed notification id; product_detail uses id 2.
        Notification product = shadowOf(notifications()).getNotification(2);
        assertEquals("Elvatec", product.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A pick for you", product.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // notif_image gives the notification a big picture; the pushes below carry none, and their
        // EXTRA_PICTURE is null.
        assertNotNull(product.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(1, product.number);
        Intent open = tap(product);
        assertEquals(ImageDetailedViewPagerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("product_id"));
        // A tapped push opens the product with its pin_id as "product_id" and with "notified_user"
        // set to "yes".
        assertEquals("yes", open.getStringExtra("notified_user"));

        // Each row holds a type, one extra key and value (empty strings where none is sent), the
        // expected notification id and the screen a tap should open.
        Object[][] pushes = {
                {"people_page", "", "", 8, PeopleActivity.class},
                {"promo", "", "", 3, PageTitleStripFragmentActivity.class},
                {"promo_webview", "promo_url", "http://localhost/sale", 7, WebViewActivity.class},
                {"fb_friend_joined_elvatec", "actor_id", "2", 6, MyProfileActivity.class},
                {"tag_type", "tag_type", "#summer sale", 4, CategoryresultsActivity.class},
                {"others", "", "", 1, PageTitleStripFragmentActivity.class}};
        for (Object[] p : pushes) {
            push("notif_type", (String) p[0], "notif_string", "News", (String) p[1], (String) p[2]);
            Notification n = shadowOf(notifications()).getNotification((Integer) p[3]);
            assertNull(n.extras.get(Notification.EXTRA_PICTURE));
            assertEquals(((Class<?>) p[4]).getName(), tap(n).getComponent().getClassName());
        }
        // The extras sent with the push reach the tapped intent: promo_url becomes "origin" and
        // actor_id becomes "sub_id".
        assertEquals("http://localhost/sale", tap(shadowOf(notifications()).getNotification(7)).getStringExtra("origin"));
        assertEquals("2", tap(shadowOf(notifications()).getNotification(6)).getStringExtra("sub_id"));
        // The tag "#summer sale" becomes a first-page query of 21 with the leading '#' dropped and
        // the space percent-encoded.
        assertEquals("?format=json&limit=21&offset=0&tag=summer%20sale",
                tap(shadowOf(notifications()).getNotification(4)).getStringExtra("next_url"));
        push("notif_type", "update", "notif_string", "New version");
        // An update push's tap is a VIEW intent rather than one of the app's own screens.
        assertEquals(Intent.ACTION_VIEW, tap(shadowOf(notifications()).getNotification(5)).getAction());
    }

    @Test
    public void aServiceStillRunningPostsTheNextPushToo() throws Exception {
        signIn("alice");
        GetOfflineData.saveOfflineResponse("PushNotifs", "true", app());
        FCMMessageReceiver service = Robolectric.setupService(FCMMessageReceiver.class);
        // Two pushes to one running instance both stay posted under their ids 8 and 3, so the
        // second does not replace or lose the first.
        service.onMessageReceived(new RemoteMessage(Map.of("notif_type", "people_page", "notif_string", "News")));
        service.onMessageReceived(new RemoteMessage(Map.of("notif_type", "promo", "notif_string", "Sale")));
        assertEquals("News", shadowOf(notifications()).getNotification(8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Sale", shadowOf(notifications()).getNotification(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingIsPostedWithPushesOffOrForChatAndLoggedOutTheTapOpensHome() throws Exception {
        // With "PushNotifs" at "false" nothing is posted.
        GetOfflineData.saveOfflineResponse("PushNotifs", "false", app());
        push("notif_type", "product_detail", "notif_string", "A pick for you", "pin_id", "3");
        GetOfflineData.saveOfflineResponse("PushNotifs", "true", app());
        // A message carrying "layer-message-id" is not shown either, even with pushes on, so
        // nothing at all has been posted so far.
        push("layer-message-id", "m1", "notif_string", "Hi");
        assertEquals(0, shadowOf(notifications()).size());

        // No one is signed in here, so the product push's tap launches HomeFlipper instead of the
        // product.
        push("notif_type", "product_detail", "notif_string", "A pick for you", "pin_id", "3");
        assertEquals(HomeFlipper.class.getName(), tap(shadowOf(notifications()).getNotification(1)).getComponent().getClassName());
    }

    @Test
    public void aRefreshedTokenReachesTheBackendWithTheUsersAccessToken() throws Exception {
        signIn("alice");
        // The token is sent asynchronously, so the test waits for the store's "events" list to
        // fill.
        Robolectric.setupService(FCMTokenService.class).onTokenRefresh();
        JSONArray events = BackendServer.store().list("events");
        waitFor(() -> events.length() > 0);
        JSONObject sent = events.getJSONObject(0);
        assertEquals("pushtoken", sent.getString("kind"));
        assertEquals(1, sent.getInt("user"));
        // The event carries the signed-in user's id and the same token that register() returns.
        assertEquals(GoogleCloudMessaging.getInstance(app()).register(), sent.getString("token"));
    }

    @Test
    public void aPingPostsANotificationThatItsActionsCancel() throws Exception {
        // The ping is described by the action and extra names that PingService reads.
        Intent ping = new Intent(app(), PingService.class).setAction("com.example.android.pingme.ACTION_PING")
                .putExtra("com.example.android.pingme.EXTRA_MESSAGE", "Someone saved your product");
        PingService service = Robolectric.buildIntentService(PingService.class, ping).create().get();
        service.onHandleIntent(ping);
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("Someone saved your product", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(NotificationActivity.class.getName(), tap(n).getComponent().getClassName());
        assertEquals("Dismiss", n.actions[0].title);
        assertEquals("Snooze", n.actions[1].title);
        // Before each action, the ping is posted again, then the action's own intent is handled;
        // in both cases notification 1 is gone right after, so Dismiss and Snooze each cancel it.
        for (Notification.Action action : n.actions) {
            service.onHandleIntent(ping);
            service.onHandleIntent(shadowOf(action.actionIntent).getSavedIntent());
            assertNull(shadowOf(notifications()).getNotification(1));
        }
    }
}
