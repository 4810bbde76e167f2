/*
 * Acts as the app's Application object and as a static registry of process-wide state. onCreate
 * sets the built-in client id, base URL and CDN URL, then applies the CDN, API.AI token and
 * auto-response username from a cached settings response, starting a background refetch when the
 * cache is missing, has an empty CDN or fails to parse. It then sets up the image loader, the
 * stored user, Amplitude and Crashlytics, Facebook and the Layer SDK, and records itself as
 * sInstance. The Layer client, authentication provider and Picasso are built lazily through
 * sFlavor on first request and cached in static fields.
 */
package com.elvatec.android.application;

import ai.api.android.AIConfiguration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.chat.util.AuthenticationProvider;
import com.elvatec.android.chat.util.Log;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.parsingobjects.User;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.calroto.atlas.util.Util;
import com.calroto.atlas.util.picasso.requesthandlers.MessagePartRequestHandler;
import com.calroto.sdk.LayerClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.picasso.Picasso;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.util.Arrays;

import org.json.JSONObject;

public class GlobalApplication extends Application {
    /**
     * Every lazy Layer getter goes through this instance for the app id, the authentication
     * provider and the client.
     */
    private static Flavor                   sFlavor = new com.elvatec.android.chat.flavor.Flavor();
    private static Application              sInstance;
    private static LayerClient              sLayerClient;
    private static AuthenticationProvider   sAuthProvider;
    private static Picasso                  sPicasso;

    public static int pendingNotificationsCount                 = 0;

    private UserDatabaseHandler                 logged_user_db;
    private User logged_user;
    /**
     * These static settings are written in onCreate and again from getDefaultSettings' background
     * thread, so a reader may see either the cached or the refetched value.
     */
    private static String                       ELVATEC_BASE_URL;
    private static String                       ELVATEC_CDN_URL;
    private static Boolean                      ELVATEC_APP_MODE;
    private static String                       ELVATEC_CLIENT_ID;
    private static Context                      mContext;

    private static long                         chatUnreadCount  = 0;
    private static boolean                      isLayerSyncDone  = false;

    /**
     * Rebuilt on every getApiAiConfig call, so it always carries the token current at that moment.
     */
    private static AIConfiguration apiaiConfig;

    public static void initImageLoader(Context context) {
        // LIFO runs the most recently queued image task first, and only one decoded size per image
        // is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static int getPendingNotificationsCount() {
        return pendingNotificationsCount;
    }

    public static void setPendingNotificationsCount(int pendingNotifications) {
        GlobalApplication.pendingNotificationsCount = pendingNotifications;
    }

    public static String getELVATEC_BASE_URL() {
        return ELVATEC_BASE_URL;
    }

    public static void setELVATEC_BASE_URL(String elvatec_base_url) {
        ELVATEC_BASE_URL = elvatec_base_url;
    }

    public static Boolean getELVATEC_MODE() {
        return ELVATEC_APP_MODE;
    }

    public static void setELVATEC_MODE(Boolean elvatec_app_mode) {
        ELVATEC_APP_MODE = elvatec_app_mode;
    }

    public static String getELVATEC_CDN_URL() {
        return ELVATEC_CDN_URL;
    }

    public static void setELVATEC_CDN_URL(String elvatec_cdn_url) {
        ELVATEC_CDN_URL = elvatec_cdn_url;
    }

    public static String getELVATEC_CLIENT_ID() {
        return ELVATEC_CLIENT_ID;
    }

    public static void setELVATEC_CLIENT_ID(String elvatec_client_id_url) {
        ELVATEC_CLIENT_ID = elvatec_client_id_url;
    }

    public static Context getContext(){
        return mContext;
    }

    public static void setContext(Context context){
        mContext = context;
    }

    public static long getChatUnreadCount(){
        return chatUnreadCount;
    }

    public static void setChatUnreadCount(long _chatUnreadCount){
        chatUnreadCount = _chatUnreadCount;
    }

    public static boolean isLayerSyncDone(){
        return isLayerSyncDone;
    }

    public static void setIsLayerSyncDone(boolean _isLayerSyncDone){
        isLayerSyncDone = _isLayerSyncDone;
    }

    /**
     * The result starts with a space: "50" gives " You have earned 50 points.".
     */
    public static String formPointsEarnedString(String points_earned){
        return " You have earned "+points_earned+" points.";
    }


    @Override
    public void onCreate() {

        // Built-in values are set first so they stay in place when the cached settings are absent
        // or throw partway through.
        setELVATEC_CLIENT_ID(ElvatecSettings.ELVATEC_CLIENT_PRODUCTION);
        setELVATEC_BASE_URL(ElvatecSettings.ELVATEC_BASE_URL);
        setELVATEC_CDN_URL(ElvatecSettings.ELVATEC_CDN_IMG_URL);


        try
        {
            // Returns the raw response that getDefaultSettings saved under this key on an earlier
            // launch, or null when none was saved.
            String cooliyosettings = GetOfflineData.retriveOfflineResponse("elvatec_settings", getApplicationContext());
            if(cooliyosettings!=null){
                JSONObject elvatec_settings_jsonObj = new JSONObject(cooliyosettings);
                // An empty MOBILE_CDN starts a background refetch and keeps the built-in CDN
                // meanwhile. A missing key throws instead, and the catch below starts the refetch.
                if(!elvatec_settings_jsonObj.getString("MOBILE_CDN").equals("") && !elvatec_settings_jsonObj.getString("MOBILE_CDN").equals(null))
                    setELVATEC_CDN_URL(elvatec_settings_jsonObj.getString("MOBILE_CDN"));
                else
                    getDefaultSettings();
                // These two keys are read even after a refetch has started, so they come from the
                // cache until the background task overwrites them; a missing key throws into the
                // catch below.
                ElvatecSettings.APIAI_ACCESS_TOKEN = elvatec_settings_jsonObj.getString("APIAI_ACCESS_TOKEN");
                ElvatecSettings.CHAT_AUTO_RESPONSE_USERNAME = elvatec_settings_jsonObj.getString("CHAT_AUTO_RESPONSE_USERNAME");
            } else {
                getDefaultSettings();
            }

        } catch(Exception e){
            // Startup continues with whatever was set before the exception, and settings that
            // fail to parse are fetched again to replace the cache.
            e.printStackTrace();
            getDefaultSettings();
        }

        // mContext must be set before getLayerClient runs, since it passes mContext when enabling
        // Layer logging.
        setContext(getApplicationContext());
        initImageLoader(getApplicationContext());

        logged_user_db = new UserDatabaseHandler(this);

        // A stored user without a name counts as no logged-in user, so Amplitude and Crashlytics
        // start only when a name is stored.
        if(logged_user_db.Get_User().getUName()!=null){
            setUser(logged_user_db.Get_User());
            // Initialize Amplitude with the current user id
            Amplitude.getInstance().initialize(this, ElvatecSettings.AMPLITUDE_INIT_TOKEN, logged_user_db.Get_User().getUName());

            //Initalizing Fabric
            Crashlytics.start(this);
        }
        super.onCreate();

        //Initialize Facebook and marks when the app is activated
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);

        // Only notifies the Layer SDK; the client itself is built later by getLayerClient.
        LayerClient.applicationCreated(this);

        // The lazy getters pass sInstance to the Flavor and to Picasso, so they must not run
        // before this assignment.
        sInstance = this;
    }

    /**
     * Fetches settings on an AsyncTask, caches the raw response for the next launch, and applies
     * the CDN, token and username. An empty CDN, a null response or any error falls back to the
     * built-in CDN URL.
     */
    public void getDefaultSettings(){
        // This catch covers only creating and starting the task; failures inside doInBackground
        // are caught there.
        try {
            // Asyncronous call
            (new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Stays null unless a response arrived and its keys were read.
                    String CDN = null;
                    try
                    {
                        ServiceHandler sh = new ServiceHandler();
                        // POSTs with no parameters and yields the response body, or null when
                        // there is none.
                        String elvatec_settings = sh.makeServiceCall(getApplicationContext(), ElvatecSettings.APICall.ELVATEC_BACKEND_SETTINGS, ServiceHandler.POST, null);
                        // The response carries access tokens, so only its presence is logged
                        Log.d("Global setting - received: "+(elvatec_settings != null));
                        if (elvatec_settings != null) {
                            // The raw response is cached before it is parsed, so an unparseable
                            // response is still saved; on the next launch onCreate's catch then
                            // starts another fetch.
                            GetOfflineData.saveOfflineResponse("elvatec_settings",elvatec_settings,getApplicationContext());
                            JSONObject elvatec_settingsObj = new JSONObject(elvatec_settings);
                            // An empty MOBILE_CDN keeps the built-in CDN URL.
                            if (!elvatec_settingsObj.getString("MOBILE_CDN").equals(""))
                                GlobalApplication.setELVATEC_CDN_URL(elvatec_settingsObj.getString("MOBILE_CDN"));
                            // Holds the raw value even when it is empty, although the CDN URL was
                            // then left unchanged.
                            CDN = elvatec_settingsObj.getString("MOBILE_CDN");
                            // getApiAiConfig reads this token whenever it is called, so a config
                            // built before this line runs uses the cached or built-in token.
                            ElvatecSettings.APIAI_ACCESS_TOKEN = elvatec_settingsObj.getString("APIAI_ACCESS_TOKEN");
                            ElvatecSettings.CHAT_AUTO_RESPONSE_USERNAME = elvatec_settingsObj.getString("CHAT_AUTO_RESPONSE_USERNAME");
                        } else {
                            // A null response resets the CDN to the built-in URL, replacing any
                            // cached MOBILE_CDN that onCreate applied.
                            GlobalApplication.setELVATEC_CDN_URL(ElvatecSettings.ELVATEC_CDN_IMG_URL);
                        }
                    } catch (Exception e) {
                        // Any exception, including a missing key after the CDN was already
                        // updated, also resets the CDN to the built-in URL.
                        GlobalApplication.setELVATEC_CDN_URL(ElvatecSettings.ELVATEC_CDN_IMG_URL);
                    }
                    return CDN;
                }
                @Override
                protected void onPostExecute(String cdn) {
                    GlobalApplication.getELVATEC_BASE_URL();
                    GlobalApplication.getELVATEC_CDN_URL();
                    GlobalApplication.getELVATEC_CLIENT_ID();
                }
            }).execute();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setUser(User userdb) {
        logged_user = userdb;
    }

    /**
     * Null when onCreate found no stored user name.
     */
    public User getLogged_user() {
        return logged_user;
    }

    /**
     * Lets the app choose how the Layer app id, authentication provider and client are produced;
     * the instance in sFlavor is the one used.
     */
    public interface Flavor {
        String getLayerAppId();

        AuthenticationProvider generateAuthenticationProvider(Context context);

        LayerClient generateLayerClient(Context context, LayerClient.Options options);
    }

    public static Application getInstance() {
        return sInstance;
    }

    public static boolean routeLogin(Activity from) {
        // getAuthenticationProvider may itself build the Layer client and start authentication
        // before getLayerClient returns the cached client.
        return getAuthenticationProvider().routeLogin(getLayerClient(), getLayerAppId(), from);
    }

    /**
     * Returns without calling the callback when no client or app id is available.
     */
    public static void authenticate(Object credentials, AuthenticationProvider.Callback callback) {
        LayerClient client = getLayerClient();
        if (client == null) return;

        String layerAppId = getLayerAppId();
        if (layerAppId == null) return;

        AuthenticationProvider authProvider = getAuthenticationProvider();
        // Credentials and callback are stored on the provider before authenticate, because the
        // provider is the client's authentication listener and answers the challenge that follows.
        authProvider.setCredentials(credentials).setCallback(callback);
        client.authenticate();
    }

    public static void deauthenticate(final Util.DeauthenticationCallback callback) {
        Util.deauthenticate(getLayerClient(), new Util.DeauthenticationCallback() {
            @Override
            public void onDeauthenticationSuccess(LayerClient client) {
                // Credentials are cleared before the caller's callback runs, so the cached
                // provider no longer holds the previous user's credentials.
                getAuthenticationProvider().setCredentials(null);
                callback.onDeauthenticationSuccess(client);
            }

            @Override
            public void onDeauthenticationFailed(LayerClient client, String reason) {
                callback.onDeauthenticationFailed(client, reason);
            }
        });
    }

    public static LayerClient getLayerClient() {
        if (sLayerClient != null) return sLayerClient;

        // History syncs from each conversation's last message, and only parts of the three listed
        // MIME types download automatically.
        LayerClient.Options options = new LayerClient.Options()
                .historicSyncPolicy(LayerClient.Options.HistoricSyncPolicy.FROM_LAST_MESSAGE)
                .autoDownloadMimeTypes(Arrays.asList(
                        "text/plain",
                        "application/json+imageSize",
                        "image/jpeg+preview"
                ));

        sLayerClient = sFlavor.generateLayerClient(sInstance, options);
        // A null client is not cached, so the next call tries the Flavor again.
        if (sLayerClient == null) return null;

        LayerClient.setLoggingEnabled(mContext, true);
        // 204800 bytes is 200 KiB; auto-download applies only to parts up to this size.
        sLayerClient.setAutoDownloadSizeThreshold(204800L);
        // getLayerClient and getAuthenticationProvider call each other, and each assigns its own
        // field before calling the other, so the second call returns the cached value and the
        // recursion stops after one round in either order.
        sLayerClient.registerAuthenticationListener(getAuthenticationProvider());

        return sLayerClient;
    }

    public static String getLayerAppId() {
        return sFlavor.getLayerAppId();
    }

    public static AuthenticationProvider getAuthenticationProvider() {
        if (sAuthProvider != null) return sAuthProvider;

        sAuthProvider = sFlavor.generateAuthenticationProvider(sInstance);

        LayerClient layerClient = getLayerClient();
        if (layerClient == null) return sAuthProvider;
        // A provider that already holds credentials starts authentication as soon as it is
        // created.
        if (sAuthProvider.hasCredentials()) layerClient.authenticate();

        return sAuthProvider;
    }

    public static Picasso getPicasso() {
        if (sPicasso != null) return sPicasso;

        // Built once, with a handler that loads message parts through the Layer client, so the
        // first call also creates that client.
        sPicasso = new Picasso.Builder(sInstance)
                .addRequestHandler(new MessagePartRequestHandler(getLayerClient()))
                .build();
        return sPicasso;
    }

    public static String getLayerIdentityTokenURL() {
        return ElvatecSettings.APICall.ELVATEC_LAYER_IDENTITY_URL;
    }

    public static AIConfiguration getApiAiConfig() {
        // Uses the token as it stands now, English and the system recognizer.
        apiaiConfig = new ai.api.android.AIConfiguration(ElvatecSettings.APIAI_ACCESS_TOKEN, ai.api.AIConfiguration.SupportedLanguages.English, ai.api.android.AIConfiguration.RecognitionEngine.System);
        // The service URL is the built-in base URL, not the static copy, with "apiai/" appended,
        // so the base must end with a slash.
        apiaiConfig.setServiceUrl(ElvatecSettings.ELVATEC_BASE_URL + "apiai/");
        return apiaiConfig;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here so secondary dex files are loadable before onCreate and any class they
        // contain runs.
        MultiDex.install(this);
    }
}
