/*
 * Holds the app's shared constants and a few mutable static fields that other classes read
 * directly. Backend URLs chain from one base: the base gives the media URL and the static user
 * image, and the nested APICall class puts "api/" after the base and a path after that for each
 * endpoint. The base comes from a system property read when the class is first loaded, so the
 * property must be set before any constant here is touched. The mutable fields for the chat token,
 * chat user name and campaign keep their defaults until some other code assigns them, and nothing
 * here synchronizes them. The shared image loader and its display options also live here.
 */
package com.elvatec.android.application.settings;

import elvatec.jsonparsing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings: the backend's URLs, tokens, payment and order codes, request codes and the
 * campaign state shared between screens.
 */
public final class ElvatecSettings {

    /** The backend; the system property elvatec.backend points it elsewhere. */
    public static final String ELVATEC_BASE_URL = System.getProperty("elvatec.backend", "http://localhost:8765/");
    public static final String ELVATEC_CDN_IMG_URL = ELVATEC_BASE_URL + "media/";
    public static final String ELVATEC_STATIC_USER_IMG = ELVATEC_CDN_IMG_URL + "static/user.png";
    public static final String ELVATEC_PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=elvatec.jsonparsing";
    /**
     * Ends in " - ", so any text concatenated after it reads as the continuation of the message.
     */
    public static final String ELVATEC_APP_SHARE_PROMO_MESSAGE = "Discover the coolest products handpicked for you - ";

    /**
     * These are literal compile-time constants, so each class that uses them holds its own copy of
     * the value and must be rebuilt if one changes. The URL constants are different: they are
     * built from a system property at run time, so they are not copied that way.
     */
    public static final String ELVATEC_CLIENT_PRODUCTION = "elvatec-android";
    public static final String APP_TOKEN = "elvatec-app";
    public static final String PLATFORM = "android";
    public static final String VERSION = "1.0";
    public static final String AMPLITUDE_INIT_TOKEN = "elvatec-amplitude";
    public static final String GCM_SENDER_ID = "elvatec-gcm";
    /** The anonymous identity that fetches the trending page for a visitor who is not signed in. */
    public static final String ELVATEC_COOLINCONGNIYO_TOKEN = "anonymous";
    /**
     * Kept as a string, not a number, and paired with the anonymous token above.
     */
    public static final String ELVATEC_COOLINCONGNIYO_UID = "0";

    /**
     * A key together with its two possible values. Comparisons with these are case-sensitive
     * string equality.
     */
    public static final String ELVATEC_TRENDING_RETURNING_USER = "trending_returning_user";
    public static final String ELVATEC_TRENDING_FIRST_TIME_USER_VALUE = "first_time";
    public static final String ELVATEC_TRENDING_REGULAR_USER_VALUE = "regular";

    // Set from the backend settings at start.
    public static String APIAI_ACCESS_TOKEN = "";
    /**
     * Starts as "" and stays empty until something assigns it, so a reader that runs before that
     * sees an empty string.
     */
    public static String CHAT_AUTO_RESPONSE_USERNAME = "";

    // The campaign shown in the Deals tab, once GET_CAMPAIGN_INFO has answered.
    public static boolean isCampaignAvlbl = false;
    /**
     * The campaign fields are plain, non-volatile statics. A value written on one thread has no
     * guaranteed visibility on another.
     */
    public static String campaignTag = "";
    public static String campaignTitle = "";
    public static boolean buyFromCampaign = false;

    /**
     * Payment method codes. They are upper case, like the payment status codes below.
     */
    public static final String PAYMENT_COD = "COD";
    public static final String PAYMENT_PAYU = "PAYU";
    public static final String PAYMENT_POINTS = "POINTS";
    public static final String PAYMENT_STATUS_INITIATED = "INITIATED";
    public static final String PAYMENT_STATUS_SUCCEEDED = "SUCCEEDED";
    public static final String PAYMENT_STATUS_FAILED = "FAILED";
    /**
     * These result values are lower case, unlike the payment statuses above, so they cannot be
     * compared with them interchangeably.
     */
    public static final String PAYU_SUCCESS = "success";
    public static final String PAYU_FAILURE = "failure";
    public static final int PAYU_ENVIRONMENT = 1;

    /**
     * Order states, all upper-case strings compared by value.
     */
    public static final String ORDER_STATUS_ORDER_PENDING = "PENDING";
    public static final String ORDER_STATUS_STYLIST_ASSIGNED = "STYLIST_ASSIGNED";
    public static final String ORDER_STATUS_ORDER_RECEIVED = "RECEIVED";
    public static final String ORDER_STATUS_ORDER_PLACED = "PLACED";
    public static final String ORDER_STATUS_ORDER_SHIPPED = "SHIPPED";
    public static final String ORDER_STATUS_ORDER_DELIVERED = "DELIVERED";
    public static final String ORDER_STATUS_ORDER_CANCELLED = "CANCELLED";

    /**
     * Attribute names for analytics events. The last three name the same three payment outcomes as
     * the status codes above.
     */
    public static final String AMP_ATTB_BUYSUPPORT = "buy_support";
    public static final String AMP_ATTB_BUYSUPPORT_ORDERPLACED = "order_placed";
    public static final String AMP_ATTB_PAYMENT_INITIATED = "payment_initiated";
    public static final String AMP_ATTB_PAYMENT_SUCCEEDED = "payment_succeeded";
    public static final String AMP_ATTB_PAYMENT_FAILED = "payment_failed";

    /**
     * The two address operations. Choosing between CREATE and UPDATE decides whether a new address
     * is made or an existing one is changed.
     */
    public static final String CREATE_ADDRESS = "CREATE";
    public static final String UPDATE_ADDRESS = "UPDATE";
    public static final String SLUG_PROFILE_ADDRESS = "profile";
    public static final String DEFAULT_MERCHANTNAME = "Elvatec";

    public static final int ORIGIN_FTEXP = 1;
    public static final int PUSH_NOTIF_VERSION = 2;
    public static final int EMAIL_SKIP_DAYS = 7;
    public static final String IMAGE_SEARCH_MOD_VALUE = "1";

    /**
     * The request codes 100, 101 and 102 are distinct so that a result handler can tell which of
     * the three requests returned.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    public static final int CAMERA_CAPTURE_CROP_PIC_CODE = 101;
    public static final int GALLERY_CAPTURE_REQUEST_CODE = 102;

    // Chat
    public static final String MIME_TYPE_PRODUCT = "application/json+productcard";
    /**
     * Attribute key and chat parameters used alongside the product-card MIME type above.
     */
    public static final String CHAT_ATTRIB_PRODUCT_DETAIL = "product_detail";
    public static final String paramTypeConvName = "Elvatec Support";
    public static final String paramTypeConvWelcome = "welcome";
    public static final String roleChatSupport = "chat_support";

    /** Alternating row backgrounds of the people lists. */
    public static final int[] LISTVIEW_COLORS = {0xFFFFFFFF, 0xFFF4F4F4};

    /** Icon of each badge a notification names (PinNotif upper-cases the name). */
    public static final Map<String, Integer> BADGE_ICONS = new HashMap<String, Integer>();
    static {
        // The keys are upper case. A badge name outside these three gets null from get, so a
        // caller must allow for a missing icon. The map is filled once, while the class is being
        // initialized.
        BADGE_ICONS.put("SAVER", R.drawable.badge_saver);
        BADGE_ICONS.put("SUBMITTER", R.drawable.badge_submitter);
        BADGE_ICONS.put("FOLLOWER", R.drawable.badge_follower);
    }

    /** Tag results of each row of R.array.subcategory, used when an image search finds nothing. */
    public static final String[] subcategoryurl = {
            "", "?format=json&limit=11&offset=0&tag=tops", "?format=json&limit=11&offset=0&tag=dresses",
            "?format=json&limit=11&offset=0&tag=shoes", "?format=json&limit=11&offset=0&tag=bags",
            "?format=json&limit=11&offset=0&tag=scarves",
            "", "?format=json&limit=11&offset=0&tag=decor", "?format=json&limit=11&offset=0&tag=kitchen",
            "?format=json&limit=11&offset=0&tag=lighting"};

    /**
     * Taken from the library's singleton when this class loads. The library needs that singleton
     * initialized with a configuration before it can display images.
     */
    public static final ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * A separate nested class, so the options are built only when Options is first accessed, not
     * when ElvatecSettings loads.
     */
    public static final class Options {
        /**
         * Images shown with these options are kept in both the memory cache and the disk cache.
         */
        public static final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    /** Backend endpoints; a query, id or path may be appended to each. */
    public static final class APICall {
        private static final String API = ELVATEC_BASE_URL + "api/";
        public static final String ELVATEC_BACKEND_SETTINGS = API + "settings/";
        public static final String ELVATEC_LOGIN = API + "login/";
        public static final String ELVATEC_APP_DOWNLOAD_TRACKING = API + "download_tracking/";
        public static final String ELVATEC_PUSHTOKEN = API + "pushtoken/";
        /**
         * Lies under the push-token path, so the clear action is a separate URL from registering a
         * token.
         */
        public static final String ELVATEC_CLEAR_PUSHTOKEN = API + "pushtoken/clear/";
        public static final String ELVATEC_TRENDING_API = API + "trending/";
        public static final String ELVATEC_TRENDING_API_LATEST = API + "trending/latest/";
        public static final String ELVATEC_TRENDING_API_POPULAR = API + "trending/popular/";
        public static final String ELVATEC_TRENDING_API_MYSAVES = API + "trending/mysaves/";
        public static final String ELVATEC_NEW_TRENDING = API + "trending/new/";
        public static final String ELVATEC_FEED_API = API + "feed/";
        public static final String ELVATEC_NEW_FEED = API + "feed/new/";
        public static final String ELVATEC_FEED_FOLLOW_PEOPLE = API + "feed/people/";
        public static final String ELVATEC_NOTIF_COUNT = API + "notifications/count/";
        public static final String ELVATEC_NOTIFICATION_API = API + "notifications/";
        public static final String ELVATEC_EMAIL_UPDATE = API + "email/update/";
        public static final String ELVATEC_GET_CAMPAIGN_INFO = API + "campaign/";
        public static final String ELVATEC_PRODUCT_DETAIL = API + "product/";
        public static final String ELVATEC_ALBUM = API + "album/";
        public static final String ELVATEC_SIMIPLAR_PRODUCTS = API + "similar/";
        public static final String ELVATEC_SAVE_PRODUCT = API + "save/";
        public static final String ELVATEC_UNSAVE_PRODUCT = API + "unsave/";
        public static final String ELVATEC_FOLLOW = API + "follow/";
        public static final String ELVATEC_UNFOLLOW = API + "unfollow/";
        public static final String ELVATEC_FOLLOW_USER = API + "follow/user/";
        public static final String ELVATEC_PEOPLE_URL = API + "people/";
        public static final String ELVATEC_GMAIL_CONTACT = API + "contacts/gmail/";
        public static final String ELVATEC_EMAIL_INVITE = API + "invite/";
        public static final String ELVATEC_STATS_URL = API + "stats/";
        public static final String ELVATEC_EDIT_PROFILE_URL = API + "profile/";
        public static final String ELVATEC_SEND_FEEDBACK = API + "feedback/";
        public static final String ELVATEC_UPDATE_CONTACT_DETAILS = API + "profile/contact/";
        public static final String ELVATEC_USER_DETAILS_UPDATE = API + "profile/details/";
        public static final String ELVATEC_GET_ADDRESSES = API + "addresses/";
        public static final String ELVATEC_CRUD_ADDRESS = API + "address/";
        /**
         * Creating an order uses "orders/" (plural) and processing one uses "order/" (singular).
         * The two differ by one letter.
         */
        public static final String ELVATEC_CREATE_ORDER = API + "orders/";
        public static final String ELVATEC_PROCESS_ORDER = API + "order/";
        public static final String ELVATEC_GENERATE_PAYU_HASH = API + "payu/hash/";
        public static final String ELVATEC_BUY_PRODUCT = API + "buy/";
        public static final String ELVATEC_GET_PRODUCTS = API + "products/";
        public static final String ELVATEC_FTEXP_GET_PRODUCTS = API + "ftexp/products/";
        public static final String ELVATEC_FTEXP_SAVE_PROUCTS = API + "ftexp/save/";
        public static final String ELVATEC_SEARCH_API = API + "search/";
        public static final String ELVATEC_IMAGE_UPLOAD = API + "image/upload/";
        public static final String ELVATEC_IMAGE_SEARCH = API + "image/search/";
        public static final String ELVATEC_SUBMIT_URL = API + "submit/url/";
        public static final String ELVATEC_SUBMIT_PRODUCT = API + "submit/";
        public static final String ELVATEC_LAYER_IDENTITY_URL = API + "chat/identity/";
        public static final String ELVATEC_LAYER_GET_SUPPORT_USERS = API + "chat/support/";
        public static final String ELVATEC_LAYER_GET_MERCHANT_USER = API + "chat/merchant/%s/";
        public static final String ELVATEC_LAYER_CREATE_CONVERSATION = API + "chat/conversation/";
        public static final String ELVATEC_LAYER_POST_APIAIRESPONSE = API + "chat/apiai/";
    }
}
