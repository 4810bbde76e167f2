/*
 * Holds the shared event-name strings and a single logging helper that sends an Amplitude event
 * tagged with the stored user. LogEvent reads the current user from UserDatabaseHandler, pushes
 * the user id and name as Amplitude user properties, then merges the caller's properties into the
 * event payload before logging it. Failures in either stage are reported as an EXCEPTION event
 * instead of being thrown to the caller.
 */
package com.elvatec.android.application.settings;

import android.content.Context;

import com.amplitude.api.Amplitude;

import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Every member is static, so callers pass these constants as the event_name argument of LogEvent
 * without creating an instance.
 */
public class ElvatecEventsClass {

    /*Follow Event*/
    public static String FOLLOW = "Follow";
    public static String HOMESCREEN = "HomeScreen";

    /*UnFollow Event*/
    public static String UNFOLLOW = "Unfollow";

    public static String SEARCH_PRODUCT = "Search";
    public static String SEARCH_PRODUCT_IMAGE = "ImageSearch";
    public static String NOTIFICATION_VISIT = "NotificationVisit";
    public static String IMAGESEARCH_FEEDBACK = "ImageSearch_feedback";
    public static String IMAGESEARCH_RESULT = "ImageSearch_result";
    public static String TAG_PRODUCT_VISIT = "TagVisit";
    public static String PRODUCT_SUBMIT = "Submit";

    public static String TRENDING_VISIT = "TrendingVisit";
    public static String TRENDING_MYDEALS = "TrendingMydeals";
    public static String TRENDING_LATEST = "TrendingLatestFragment";
    public static String TRENDING_POPULAR = "TrendingPopular";
    public static String TRENDING_MYSAVES = "TrendingMysaves";
    public static String FEED_VISIT = "FeedVisit";

    public static String PROFILE_VISIT = "ProfileVisit";
    public static String PROFILE_SETTINGS = "Profile_SettingsVisit";
    public static String PEOPLE_PAGE_VISIT = "PeoplepageVisit";
    public static String PRODUCT_DETAIL_VISIT = "ProductDetail";
    public static String PRODUCT_SAVE = "Save";
    public static String PRODUCT_UNSAVE = "UnSave";
    public static String EXCEPTION = "Exception";
    public static String NOTIFICATION_CLICKED = "NotificationClicked";
    public static String PUSH_NOTIFICATION_REGULAR = "InApp";
    public static String PUSH_NOTIFICATION_POPULAR_PRODUCT = "Popular_product";
    public static String PUSH_NOTIFICATION_TAGS = "Popular_tags";
    public static String PUSH_NOTIFICATION_PROMO_WEBVIEW = "Promo_webview";

    public static String PUSH_NOTIFICATION_PEOPLE = "people";
    public static String PUSH_NOTIFICATION_PROMO = "Promo";
    public static String PUSH_NOTIFICATION_FRIENDS = "Friend";
    public static String FACEBOOK_LOGIN = "FBLogin";

    /* Product */
    public static String PRODUCT_BUY = "Buy";
    public static String USER_SIGNUP = "SignUp";
    public static String USER_LOGIN = "Login";
    public static String USER_INVITE = "Invite";
    public static String SHARE_FEEDBACK = "Feedback";
    public static String SHARE_APP = "App";
    public static String SHARE_ACTIVITY = "Share";
    public static String WEBVIEW = "webview";
    public static String ORDERS = "Orders";
    public static String TOUR = "Tour";
    public static String WHATSAPP_ELVATEC = "Whatsapp";
    public static String ELVATEC_SUPPORT_CALL = "support_call";
    public static String APP_TRACKING_ACTION_INSTALL = "install";
    public static String APP_TRACKING_ACTION_REGISTER = "register";

    public static String FTEXP_REFRESH = "FtexpRefresh";
    public static String FTEXP_DONE = "FtexpDone";
    public static String PUSH_NOTIFICATION_RECEIVED = "PushNotificationReceived";
    public static String PUSH_NOTIFICATION_OPEN = "PushNotificationOpen";
    public static String CAMPAIGN_TAB = "CampaignTab";
    public static String PAYMENT_OPTION_POPUP = "PaymentOptionPopup";
    public static String CONTACT_POPUP = "ContactPopup";
    public static String ADDRESS_POPUP = "AddressPopup";
    public static String ORDER_POPUP = "OrderPopup";
    public static String MYORDERS_PLACE_ORDER = "MyOrdersPlaceOrder";
    public static String ORDER_CANCELLED = "OrderCancelled";
    public static String ORDER_DELIVERED = "OrderDelivered";
    public static String REWARDS_VISIT = "RewardsVisit";
    public static String REDEEM = "Redeem";

    public static String CHAT_CONVERSATION_LIST = "ConversationList";
    public static String CHAT_CONVERSATION_DETAIL = "ConversationDetail";

    /* Logs an Amplitude event with the current user's id and name plus the given properties */
    public static void LogEvent(Context context, String event_name, HashMap<String, String> event_properties) {
        // The handler is created before the null check on context, so it receives whatever context
        // the caller passed.
        UserDatabaseHandler userdb = new UserDatabaseHandler(context);
        //create a json
        JSONObject log_amplitude_data = new JSONObject();
        JSONObject log_amplitude_user_data = new JSONObject();
        //write the values onto the json
        if (context != null) {
            try {
                // Only the user name decides whether a user is present; the id is copied alongside
                // it without its own check.
                if (userdb.Get_User().getUName() != null) {
                    log_amplitude_data.put("user_id", userdb.Get_User().getID());
                    log_amplitude_data.put("username", userdb.Get_User().getUName());
                    log_amplitude_user_data.put("user_id", userdb.Get_User().getID());
                    log_amplitude_user_data.put("username", userdb.Get_User().getUName());
                } else {
                    // In org.json, put with a null value removes the key, so for an unnamed user
                    // neither object holds user_id or username.
                    log_amplitude_data.put("user_id", null);
                    log_amplitude_data.put("username", null);
                    log_amplitude_user_data.put("username", null);
                    log_amplitude_user_data.put("user_id", null);
                }
                // Sets the user properties on the shared Amplitude instance before the event is
                // logged, so they apply to this event as well as to later ones.
                Amplitude.getInstance().setUserProperties(log_amplitude_user_data);
            } catch (Exception e) {
                // Logs the partly filled user object under EXCEPTION; the main event is still
                // attempted in the second block below.
                Amplitude.getInstance().logEvent(ElvatecEventsClass.EXCEPTION, log_amplitude_user_data);
            }
        }
        try {
            if (event_properties != null) {
                // Caller properties are copied after the user fields, so a property named user_id
                // or username replaces the stored value.
                Iterator<String> keys = event_properties.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = event_properties.get(key);
                    // Values stay strings, so numbers reach Amplitude as text; for example
                    // {"query":"shoes"} with user 7 named "a" yields {user_id:7, username:"a",
                    // query:"shoes", Extra:"Amplitude"}.
                    log_amplitude_data.put(key, value);
                }
            }
            // Written last, so this tag replaces any caller property named Extra.
            log_amplitude_data.put("Extra", "Amplitude");
            Amplitude.getInstance().logEvent(event_name, log_amplitude_data);
        } catch (Exception e) {
            // On failure, whatever had been merged into the payload so far is logged under the
            // EXCEPTION name instead of event_name.
            Amplitude.getInstance().logEvent(ElvatecEventsClass.EXCEPTION, log_amplitude_data);
        }
    }

}
