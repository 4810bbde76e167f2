/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived first offers
 * each message to the LayerFcmService handler, and only when that handler leaves it does it copy
 * the data map into the shared extras Bundle and call parseMessage. parseMessage fills a
 * PinNotifClass from the extras (type, text, summary, type-specific fields and an optional
 * downloaded image) and hands it to sendNotification. sendNotification builds the notification and
 * calls getIntent, which picks the activity to open and also sets NOTIFICATION_ID, so it must run
 * before notify uses that ID. The pending-notification counter lives in GlobalApplication and is
 * reset after each notification is built.
 */
package com.elvatec.android.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.chat.util.Log;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.parsingobjects.PinNotifClass;
import com.elvatec.android.search.CategoryresultsActivity;
import com.elvatec.android.webview.WebViewActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calroto.sdk.services.LayerFcmService;

import elvatec.jsonparsing.HomeFlipper;
import elvatec.jsonparsing.R;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.myprofile.MyProfileActivity;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.people.PeopleActivity;
import elvatec.trending.ImageDetailedViewPagerActivity;

import java.io.BufferedInputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * This class handles messages received from FCM and shows them in notification bar.
 *
 */
public class FCMMessageReceiver extends FirebaseMessagingService {
    /**
     * Notification IDs, one per destination; reusing an ID replaces the notification already shown
     * under it, so a new message of the same kind overwrites the previous one rather than
     * stacking.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    public static final int NOTIFICATION_ID_CHAT_RECEIVED = 9;
    private final int NOTIFICATION_ID_NOTIFPAGE = 1;
    private final int NOTIFICATION_ID_IMAGEDETAILPAGE = 2;
    private final int NOTIFICATION_ID_TRENDING = 3;
    private final int NOTIFICATION_ID_TAGS = 4;
    private final int NOTIFICATION_ID_UPDATE = 5;
    private final int NOTIFICATION_ID_FRIENDS = 6;
    private final int NOTIFICATION_PROMO_WEBVIEW = 7;
    private final int NOTIFICATION_ID_PEOPLE_PAGE = 8;

    /**
     * Strings matched against notif_type (PRODUCT_DETAIL through FRIENDS, plus TAG_TYPE) and keys
     * read from the data payload; TAG_TYPE serves as both a type value and the key holding the tag
     * text.
     */
    private final String PRODUCT_DETAIL = "product_detail";
    private final String PROMO = "promo";
    private final String PROMO_WEBVIEW = "promo_webview";
    private final String PEOPLE_PAGE = "people_page";
    private final String UPDATE = "update";
    private final String FRIENDS = "fb_friend_joined_elvatec";
    private final String FRIEND_ID = "actor_id";
    private final String PROMO_URL = "promo_url";
    private final String PROMO_TITLE = "promo_title";
    private final String PROMO_SHAREMSG = "promo_sharemsg";
    private final String PIN_ID = "pin_id";
    private final String NOTIF_TYPE = "notif_type";
    private final String NOTIF_MSG = "notif_string";
    private final String NOTIF_IMG = "notif_image";
    private final String SUMMARY_TEXT = "summary_text";
    private final String USER_ID = "user_id";
    private final String TAG_TYPE = "tag_type";
    private final String TAG = "GcmIntentService";
    private final String NOTIFICATION_NUMBER = "Notification_NO";

    /**
     * Set by getIntent for each message and read by sendNotification when posting; as instance
     * state it only ever holds the latest message's destination.
     */
    private int NOTIFICATION_ID = 1;
    /**
     * Local copy of the counter held in GlobalApplication; parseMessage increments it, and
     * sendNotification displays and stores it before the shared value is reset to zero.
     */
    private static int pendingNotificationsCount;
    /**
     * Set on a non-empty message and reset when the next message arrives, so each message posts
     * at most one notification.
     */
    private Boolean notificationsent = false;
    private Bitmap largeBitmap = null;
    private BufferedInputStream buf = null;
    /**
     * Carries the stringified extras to both analytics events; each non-empty message overwrites
     * its single "data" entry.
     */
    private HashMap logdata = new HashMap<>();
    /**
     * Rebuilt from scratch for every message in onMessageReceived, so parseMessage and
     * sendNotification only see the current payload.
     */
    Bundle extras = null;

    @Override
    public void onMessageReceived(RemoteMessage message) {


        Log.w("fcm FCMMEssageReceiver");
        // A true result means the LayerFcmService handler consumed the message, so only messages
        // it leaves unhandled are shown here.
        if (!LayerFcmService.handleMessageReceived(message, this)) {
            extras = new Bundle();
            notificationsent = false;
            Map<String, String> data = message.getData();
            // Every data value is a String, so the Bundle holds only strings, which later code
            // reads back with get or getString.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            parseMessage();
        }
    }

    private void parseMessage() {
        // The count goes up for every message that reaches here, including empty ones that post
        // nothing; for example, two empty payloads followed by a real one put 3 on the
        // notification.
        pendingNotificationsCount = (GlobalApplication.getPendingNotificationsCount());
        pendingNotificationsCount = pendingNotificationsCount + 1;
        GlobalApplication.setPendingNotificationsCount(pendingNotificationsCount);

        if (!extras.isEmpty()) {

            logdata.put("data", extras.toString());
            if (!notificationsent) {

                notificationsent = true;
                final PinNotifClass p = new PinNotifClass();
                try {
                    /**
                     * Read the data sent from FCM
                     * initilize all the fields with values from the notification
                     * There can be many types of notifications like products, trending, friends joined etc
                     */
                    UserDatabaseHandler logged = new UserDatabaseHandler(this);
                    // A stored user with a non-null name counts as logged in; getIntent sends
                    // users who are not logged in to HomeFlipper whatever the type.
                    if (logged.Get_User().getUName() != null)
                        p.setUser_logged(true);
                    else
                        p.setUser_logged(false);

                    // Concatenating with "" turns a missing key into the text "null", so a payload
                    // without notif_type falls through to the default destination in getIntent
                    // instead of failing here.
                    p.setNotif_type("" + extras.get(NOTIF_TYPE));
                    p.setNotif_msg("" + extras.get(NOTIF_MSG));
                    // Without summary_text, the summary line falls back to the notif_summary_text
                    // string resource.
                    if (extras.containsKey(SUMMARY_TEXT))
                        p.setSummary_text("" + extras.get(SUMMARY_TEXT));
                    else
                        p.setSummary_text(getResources().getString(R.string.notif_summary_text));

                    // Fields specific to the notification type
                    if (p.getNotif_type().equals(TAG_TYPE))
                        p.setTag("" + extras.get(TAG_TYPE));
                    else if (p.getNotif_type().equals(PRODUCT_DETAIL))
                        p.setPin_id("" + extras.get(PIN_ID));
                    else if (p.getNotif_type().equals(FRIENDS))
                        p.setUser_friend_id("" + extras.get(FRIEND_ID));
                    else if (p.getNotif_type().equals(PROMO_WEBVIEW)) {
                        // Webview promos also carry a URL, a title and optional share text, which
                        // getIntent passes on to WebViewActivity.
                        p.setPromo_url("" + extras.get(PROMO_URL));
                        p.setPromo_title("" + extras.get(PROMO_TITLE));
                        if (extras.containsKey(PROMO_SHAREMSG))
                            p.setShare_message("" + extras.get(PROMO_SHAREMSG));
                        else
                            p.setShare_message(ElvatecSettings.ELVATEC_APP_SHARE_PROMO_MESSAGE);
                    }
                    // this is to read the image which is sent from the messasge and convert it into bitmap

                    URI u = new URI(extras.getString(NOTIF_IMG));
                    // A missing notif_image makes new URI throw. Any exception in this try block
                    // skips the remaining steps but still posts the notification, and because the
                    // image is fetched last, a failed or missing image still leaves the text
                    // fields set.
                    URL url;
                    // An absolute image address is used as given; a relative one such as img/a.jpg
                    // is appended to the CDN base URL from GlobalApplication.
                    if (u.isAbsolute()) {
                        url = new URL(extras.getString(NOTIF_IMG));
                    } else {
                        url = new URL(GlobalApplication.getELVATEC_CDN_URL() + extras.get(NOTIF_IMG));
                    }

                    // The download runs synchronously; if the stream cannot be decoded, the bitmap
                    // is null and sendNotification uses the big-text style instead.
                    p.setnotif_bigimage(BitmapFactory.decodeStream(url.openConnection().getInputStream()));
                } catch (Exception ex) {
                    ex.printStackTrace();

                }

                // Post notification of received message.
                sendNotification(p);
            }
        }
    }
// this function is to decide which activity to open based on the type of notification sent
    private Intent getIntent(PinNotifClass p) {

        // Besides returning the tap intent, each branch sets NOTIFICATION_ID; for example,
        // product_detail gives ID 2 and opens ImageDetailedViewPagerActivity with the pin id.
        Intent notificationIntent;

        // Build the notification according to which activity we want to open.
        if (p.getUser_logged()) {
            try {
                if (p.getNotif_type().equals(PRODUCT_DETAIL)) {
                    NOTIFICATION_ID = NOTIFICATION_ID_IMAGEDETAILPAGE;
                    notificationIntent = new Intent(this, ImageDetailedViewPagerActivity.class);
                    notificationIntent.putExtra("product_id", p.getPin_id());
                    notificationIntent.putExtra("Pin_number", "ONE");

                } else if (p.getNotif_type().equals(PEOPLE_PAGE)) {
                    NOTIFICATION_ID = NOTIFICATION_ID_PEOPLE_PAGE;
                    notificationIntent = new Intent(this, PeopleActivity.class);
                } else if (p.getNotif_type().equals(PROMO)) {
                    // Promo messages reuse the trending ID 3 and open the same activity as the
                    // default case.
                    NOTIFICATION_ID = NOTIFICATION_ID_TRENDING;
                    notificationIntent = new Intent(this, PageTitleStripFragmentActivity.class);
                } else if (p.getNotif_type().equals(PROMO_WEBVIEW)) {
                    NOTIFICATION_ID = NOTIFICATION_PROMO_WEBVIEW;
                    notificationIntent = new Intent(this, WebViewActivity.class);
                    notificationIntent.putExtra("origin", p.getPromo_url());
                    notificationIntent.putExtra("Name", p.getPromo_title());
                    notificationIntent.putExtra("sharemessage", p.getShare_message());
                } else if (p.getNotif_type().equals(FRIENDS)) {
                    NOTIFICATION_ID = NOTIFICATION_ID_FRIENDS;
                    notificationIntent = new Intent(this, MyProfileActivity.class);
                    notificationIntent.putExtra("sub_id", p.getUser_friend_id());

                } else if (p.getNotif_type().equals(UPDATE)) {
                    NOTIFICATION_ID = NOTIFICATION_ID_UPDATE;
                    // Update messages open the store listing URL with ACTION_VIEW rather than an
                    // activity of this app.
                    notificationIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(ElvatecSettings.ELVATEC_PLAYSTORE_URL));
                } else if (p.getNotif_type().equals(TAG_TYPE)) {
                    NOTIFICATION_ID = NOTIFICATION_ID_TAGS;
                    notificationIntent = new Intent(this, CategoryresultsActivity.class);
                    notificationIntent.putExtra("search_content", p.getTag());
                    // The tag query swaps spaces for %20 and strips '#', so "#summer sale" becomes
                    // tag=summer%20sale, asking for the first 21 results.
                    notificationIntent.putExtra("next_url", "?format=json&limit=21&offset=0&tag=" + p.getTag().replaceAll(" ", "%20").replace("#", ""));
                    notificationIntent.putExtra("base_url", ElvatecSettings.APICall.ELVATEC_TRENDING_API);
                } else {
                    NOTIFICATION_ID = NOTIFICATION_ID_NOTIFPAGE;
                    notificationIntent = new Intent(this, PageTitleStripFragmentActivity.class);
                }
            } catch (Exception ex) {
                // Any exception while building a typed intent falls back to the trending page with
                // ID 3.
                NOTIFICATION_ID = NOTIFICATION_ID_TRENDING;
                notificationIntent = new Intent(this, PageTitleStripFragmentActivity.class);
            }
        } else {

            //If the user is not logged in, open the HomeFlipper page
            NOTIFICATION_ID = NOTIFICATION_ID_NOTIFPAGE;
            notificationIntent = new Intent(this, HomeFlipper.class);
        }
        //Log the notification open flow
        ElvatecEventsClass.LogEvent(this, ElvatecEventsClass.PUSH_NOTIFICATION_OPEN,
                logdata);
        // The open event above is logged while the intent is built, which happens when the
        // notification is posted; "notified_user" marks the launch as coming from a notification.
        notificationIntent.putExtra("notified_user", "yes");
        // NEW_TASK lets the activity start from this service's context, and CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance of the target activity and removes those above
        // it.
        notificationIntent
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);

        return notificationIntent;

    }
// This method creates a notification and send it to the notification bar
    private void sendNotification(PinNotifClass pin) {
        // The received event is logged before the notifications setting is checked, so it is
        // recorded even when nothing is shown.
        ElvatecEventsClass.LogEvent(this, ElvatecEventsClass.PUSH_NOTIFICATION_RECEIVED,
                logdata);
        // build notification

        GetOfflineData.saveOfflineResponse(NOTIFICATION_NUMBER, String.valueOf(pendingNotificationsCount), FCMMessageReceiver.this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A downloaded image selects BigPictureStyle; otherwise BigTextStyle shows the full
        // message. Both use the fixed title and the pending count as the badge number.
        if(pin.getnotif_bigimage() != null) {
            mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle("Elvatec")
                    .setContentText(pin.getNotif_msg())
                    .setSmallIcon(R.drawable.cool_logo_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cool_logo_op_3))
                    .setAutoCancel(true)
                    .setNumber(pendingNotificationsCount)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pin.getnotif_bigimage()).
                            setBigContentTitle(pin.getNotif_msg()).setSummaryText(pin.getSummary_text()));
        } else {
            mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle("Elvatec")
                    .setContentText(pin.getNotif_msg())
                    .setSmallIcon(R.drawable.cool_logo_notif)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.cool_logo_op_3))
                    .setAutoCancel(true)
                    .setNumber(pendingNotificationsCount)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(pin.getNotif_msg()).setSummaryText(pin.getSummary_text()));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means an earlier pending intent for the same
        // target has its extras replaced by this one's.
        PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0, getIntent(pin), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        // Resetting here, before the setting check, means the next message starts counting from 1
        // again even if this one was not shown.
        GlobalApplication.setPendingNotificationsCount(0);

        // Only a stored PushNotifs value of "true" posts the notification; a missing value
        // suppresses it.
        if (GetOfflineData.retriveOfflineResponse("PushNotifs", FCMMessageReceiver.this) != null && GetOfflineData.retriveOfflineResponse("PushNotifs", FCMMessageReceiver.this).equals("true"))
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }

}
