/*
 * Signs a user in against the app backend from a prepared credentials map and then sets up the
 * session on the device. The constructor starts the Authenticate task. Its background step posts
 * the map, parses the user record, and writes it to the user database and the default preferences.
 * Its UI step reports the outcome, routes to the first-time or main screen, fetches backend
 * settings and logs an analytics event. Results pass between the two steps through the outer
 * fields errored, user and user_logged and the task's is_new_user, and errored staying null is
 * what marks a successful login.
 */
package com.elvatec.android.functionality;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.chat.util.ChatLoginUtil;
import com.elvatec.android.firsttimeexp.FirstTimeExp;
import com.elvatec.android.parsingobjects.User;

import elvatec.jsonparser.ServiceHandler;
import elvatec.jsonparsing.FBMainElvatecFragment;
import elvatec.jsonparsing.UserDatabaseHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginFunctionality {


    private static final String TAG = LoginFunctionality.class.getName();
    private boolean isNewUser = false;
    /**
     * Static, so every instance posts to the same login endpoint.
     */
    private static String URL = ElvatecSettings.APICall.ELVATEC_LOGIN;
    private Context context;
    /**
     * Stays null until a step fails, and then holds the message of whichever failure was recorded
     * last.
     */
    private String errored;
    private User user;
    /**
     * Holds the username of the user reloaded from the database and is used in the success toast
     * and the referrer report.
     */
    private String user_logged;
    private HashMap<String, String> hashdata = new HashMap<>();
    /**
     * Holds the analytics payload. Failure entries are added only when parsing throws, and success
     * entries only on the success path.
     */
    private HashMap<String, String> ampdata = new HashMap<>();
    /**
     * This query string is appended to the saves endpoint and asks for the first page of 11 liked
     * items.
     */
    private String next = "?limit=11&offset=0&type=like";

    private String saveResponse = "";
    /**
     * Holds the total count from the saves response. It stays 0 when that request fails or lacks
     * meta, which sends the user to the first-time screen.
     */
    private int saves_count = 0;

    /**
     * The map must hold auth_type and new_user, because the task reads both keys with no null
     * check. This same map object becomes hashdata and the request body.
     */
    public LoginFunctionality(Context context,
                              HashMap<String, String> tempidHashMap) {
        if (context != null) {
            this.context = context;
            // Assigned before execute, so onPreExecute can read auth_type from it.
            hashdata = tempidHashMap;
            // Starts as an empty User, which a successful login replaces with the row reloaded
            // from the database.
            user = new User();

            new Authenticate().execute(hashdata);
        } else {
            Toast.makeText(context, "Couldnt get any data. Try again",
                    Toast.LENGTH_LONG).show();
        }
    }

	/* Authenticate to get Session Token */

    private class Authenticate extends
            AsyncTask<HashMap<String, String>, Void, Void> {
        /**
         * Set from the server's is_new_user, and decides between the first-time screen and the
         * main screen.
         */
        private boolean is_new_user= false;
        /**
         * The progress dialog is shown only for "elvatec" auth. Other auth types show none.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            // The matching test in onPostExecute dismisses the dialog opened here.
            if (hashdata.get("auth_type").equals("elvatec"))
                MyProgressDialog.show(context, "", "", false, false, null);
        }

        protected Void doInBackground(HashMap<String, String>... passing) {
            ServiceHandler sh = new ServiceHandler();

            // passing[0] is the hashdata map, which Postdata turns into name-value pairs.
            List<NameValuePair> postdatastr = Postdata.getPostData(
                    context, passing[0]);
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(context, URL,
                    ServiceHandler.POST, postdatastr);

            // A null reply is treated as no network. Any non-null reply must parse as a JSON
            // object, or the outer catch reports a generic error.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // A reply with an error key is a failed login, and error_description is
                    // preferred as the message when it is present.
                    if (jsonObj.has("error")) {
                        if (jsonObj.has("error_description")) {
                            errored = jsonObj.getString("error_description");

                        } else {
                            errored = jsonObj.getString("error");
                        }

                    } else {

                        try {
                            // The id arrives as a string and must parse as an int. A non-numeric
                            // id lands in the NumberFormatException handler. A missing required
                            // key throws JSONException instead, which escapes this inner try to
                            // the outer catch.
                            int userid = Integer.parseInt(jsonObj.getString("id"));
                            String username = jsonObj.getString("username");
                            String firstname = jsonObj.getString("first_name");
                            String lastname = jsonObj.getString("last_name");
                            String token = jsonObj.getString("access_token");

                            // Preferences are written one by one as fields are read. If a later
                            // required key such as stats or roles is missing, the keys already
                            // written stay saved while the login still fails. A missing activated
                            // flag is stored as "false".
                            GetOfflineData
                                    .saveOfflineResponse(
                                            "is_activated",
                                            (jsonObj
                                                    .has("activated")) ? jsonObj
                                                    .getString("activated")
                                                    : "false", context);

                            GetOfflineData.saveOfflineResponse("UserType",
                                    passing[0].get("auth_type"), context);
                            GetOfflineData.saveOfflineResponse("PushNotifs",
                                    "true", context);

                            String mobile = "";
                            if (jsonObj.has("mobile_number")) {
                                mobile = jsonObj.getString("mobile_number");
                            }

                            String email_id = jsonObj.getString("email");
                            GetOfflineData.saveOfflineResponse("mobile_number",
                                    mobile, context);
                            GetOfflineData.saveOfflineResponse(
                                    "email_address", email_id, context);

                            GetOfflineData
                                    .saveOfflineResponse(
                                            "User_details",
                                            "{'mobile_number':" + mobile
                                                    + ",'email_address':'"
                                                    + email_id + "'}", context);


                            // user redemption zone
                            boolean redemption_enabled = jsonObj.getJSONObject("stats").getBoolean("redemption_enabled");
                            // Both stats values are stored as text; for example, true and 120
                            // become "true" and "120".
                            int total_points = jsonObj.getJSONObject("stats").getInt("total_points");
                            GetOfflineData.saveOfflineResponse("redemption_enabled", redemption_enabled  + "", context);
                            GetOfflineData.saveOfflineResponse("total_points", total_points + "", context);
                            // end user redemption zone

                            // Who is_new_user
                            GetOfflineData.saveOfflineResponse("is_new_user", jsonObj.getString("is_new_user"), context);

                            // Boolean.valueOf gives true only for the text true in any letter
                            // case, and any other value means a returning user.
                            is_new_user = Boolean.valueOf(jsonObj.getString("is_new_user"));

                            // Who is_support_user
                            boolean is_support_user = false;
                            JSONArray arrRoles = jsonObj.getJSONArray("roles");

                            if (arrRoles.length() > 0) {
                                // Matches a substring of the array's JSON text, so any role whose
                                // text contains roleChatSupport counts. An empty array leaves the
                                // value false.
                                is_support_user = arrRoles.toString().contains(ElvatecSettings.roleChatSupport);
                            }
                            Log.d("LOGIN is_support_user ", String.valueOf(is_support_user));

                            GetOfflineData.saveOfflineResponse("is_support_user", String.valueOf(is_support_user), context);

                            UserDatabaseHandler sign_up_in = new UserDatabaseHandler(
                                    context);
                            // The user is written to the database and then read back by username,
                            // so user and user_logged reflect the stored row.
                            sign_up_in.Add_User(new User(userid, username,
                                    firstname, lastname, token));
                            user = sign_up_in.Get_User_single(username);
                            user_logged = user.getUName();
                        } catch (NumberFormatException e) {

                            // A non-numeric id gives the generic message and marks the analytics
                            // payload as failed.
                            errored = "Couldnt get any data from the url. Try again";
                            ampdata.put("Exception", "" + e);
                            ampdata.put("Result", "Failure");

                        }
                    }
                } catch (JSONException e) {

                    errored = "Couldnt get any data from the url. Try again";
                    // Also clears the fragment's session flag, which the NumberFormatException
                    // path leaves alone.
                    FBMainElvatecFragment.gotUserSession=false;
                    ampdata.put("Exception", "" + e);
                    ampdata.put("Result", "Failure");

                }
            } else {
                // Neither this case nor an error reply adds anything to ampdata, so the event
                // below is logged without a Result entry.
                errored = "No Network";

            }

            return null;

        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (hashdata.get("auth_type").equals("elvatec"))
                MyProgressDialog.dismiss(context);

            try {
                // Both branches fall through to event logging below; the chat login and the cached
                // keys follow only a successful login.
                if (errored != null) {
                    Toast.makeText(context, errored, Toast.LENGTH_LONG)
                            .show();
                    MyProgressDialog.dismiss(context);

                } else {


                    //Track app referrer
                    SharedPreferences trackingDetail = context.getSharedPreferences("trackingDetail", Context.MODE_PRIVATE);
                    // An empty or missing referrer in the trackingDetail file skips the report.
                    final String playstoreCampaignReferrer = trackingDetail.getString("referrer", "");
                    if (!"".equals(playstoreCampaignReferrer)) {
                        trackAppRegistration(user_logged, playstoreCampaignReferrer);
                    }
                    //end


                    Toast.makeText(context,
                            user_logged + " signed in successfully",
                            Toast.LENGTH_SHORT).show();

                    // Passes the reloaded user's id and access token to PushNotificationToken with
                    // the CreateToken action.
                    new PushNotificationToken(context, user.getID(),
                            "CreateToken", user.getToken());

                    if (is_new_user) {
                        Intent newIntent = new Intent(context, FirstTimeExp.class);
                        newIntent.putExtra("UserObject", user);
                        context.startActivity(newIntent);

                    } else {
                        Intent newIntent = new Intent(context,
                                PageTitleStripFragmentActivity.class);
                        newIntent.putExtra("UserObject", user);
                        context.startActivity(newIntent);
                    }
                    // Runs asynchronously after the next screen's intent has been sent, so that
                    // screen can start before the CDN URL is updated.
                    getDefaultSettings();

                    // Success entries are added to ampdata only here, just before the event below
                    // logs them.
                    Amplitude.setUserId(user.getUName());
                    ampdata.put("Result", "Success");
                    ampdata.put("mode", hashdata.get("auth_type"));

                }

                // A new_user value of yes logs a signup event, and any other value logs a login
                // event.
                if (hashdata.get("new_user").equals("yes"))
                    ElvatecEventsClass.LogEvent(context,
                            ElvatecEventsClass.USER_SIGNUP, ampdata);
                else
                    ElvatecEventsClass.LogEvent(context,
                            ElvatecEventsClass.USER_LOGIN, ampdata);

                //login for chat
                if (errored == null) {
                    // Starts the chat session under the reloaded username, then caches that user's
                    // name, id, names and image under lyr-prefixed keys, with the id stored as
                    // decimal text.
                    new ChatLoginUtil(context, user.getUName()).login();
                    Log.d(TAG, "chat login username: " + user.getUName());

                    GetOfflineData.saveOfflineResponse("lyrLoggedInUserName", user.getUName(), context);
                    GetOfflineData.saveOfflineResponse("lyrLoggedInUserId", Integer.toString(user.getID()), context);
                    GetOfflineData.saveOfflineResponse("lyrLoggedInUserFirstName", user.getFname(), context);
                    GetOfflineData.saveOfflineResponse("lyrLoggedInUserLastName", user.getLname(), context);
                    GetOfflineData.saveOfflineResponse("lyrLoggedInUserImg", user.getUserImg(), context);
                }
                // end chat login

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports the install referrer for this registration with a GET to the tracking endpoint.
         * The server's reply is not read.
         */
        public void trackAppRegistration(final String username, final String playstoreCampaignReferrer) {

            // Declared final so the anonymous task can remove the referrer from the same
            // preferences file after the request.
            final SharedPreferences trackingDetail = context.getSharedPreferences("trackingDetail", Context.MODE_PRIVATE);

        /* Track App Registration */
            try {
                // Checked again so that a direct call with an empty referrer sends nothing.
                if (!"".equals(playstoreCampaignReferrer)) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {

                            List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
                            urlParams.add(new BasicNameValuePair("referrer", playstoreCampaignReferrer));
                            urlParams.add(new BasicNameValuePair("action", ElvatecEventsClass.APP_TRACKING_ACTION_REGISTER));
                            urlParams.add(new BasicNameValuePair("username", username));

                            ServiceHandler sh = new ServiceHandler();

                            sh.makeServiceCall(context, ElvatecSettings.APICall.ELVATEC_APP_DOWNLOAD_TRACKING, ServiceHandler.GET, urlParams);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            // Drop the stored referrer once it has been reported
                            trackingDetail.edit().remove("referrer").commit();
                        }
                    }.execute(null, null, null);
                }
            } catch (Exception e) {
            }

        }


        /**
         * Posts the user's id to the saves endpoint with the next query and caches the total count
         * as user_saves_count. It then opens the first-time screen when the count is 0 and the
         * main screen otherwise.
         */
        public void getSavesData() {
            try {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {


                        ServiceHandler sh = new ServiceHandler();

                        HashMap<String, String> postdatastr = new HashMap<>();
                        // Needs user to hold the logged-in user, so the request is only meaningful
                        // after Authenticate has succeeded.
                        postdatastr.put("profile_id", String.valueOf(user.getID()));
                        List<NameValuePair> postdatapair = Postdata.getPostData(
                                context, postdatastr);
                        saveResponse = sh.makeServiceCall(context,
                                ElvatecSettings.APICall.ELVATEC_TRENDING_API_MYSAVES
                                        + next, ServiceHandler.POST, postdatapair);
                        Log.d("Saves Response ", saveResponse);
                        if (saveResponse != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(saveResponse);

                                if (jsonObj.has("error")) {

                                    errored = jsonObj.getString("error");
                                } else {

                                    // The objects array is read only to require it. A missing
                                    // array throws JSONException, which leaves saves_count at 0.
                                    jsonObj.getJSONArray("objects");

                                    JSONObject meta = jsonObj.getJSONObject("meta");

                                    // A total_count of 7, for example, is stored as the string
                                    // "7".
                                    saves_count = meta.getInt("total_count");
                                    GetOfflineData.saveOfflineResponse("user_saves_count", String.valueOf(saves_count), context);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        } else {

                            // This shares the errored field with the login result.
                            errored = "Couldn't get any data from the url, try again!";
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        // A failed request leaves saves_count at 0, so it also opens the
                        // first-time screen.
                        if (saves_count == 0) {
                            Intent newIntent = new Intent(context,
                                    FirstTimeExp.class);
                            newIntent.putExtra("UserObject", user);
                            context.startActivity(newIntent);
                        } else {
                            Intent newIntent = new Intent(context,
                                    PageTitleStripFragmentActivity.class);
                            newIntent.putExtra("UserObject", user);
                            context.startActivity(newIntent);
                        }
                    }
                }.execute(null, null, null);
            } catch (Exception e) {
            }
        }

        /**
         * Caches the raw settings JSON and sets the CDN URL from a non-empty MOBILE_CDN. A null
         * response or any exception, including a missing MOBILE_CDN, falls back to
         * ELVATEC_CDN_IMG_URL.
         */
        public void getDefaultSettings() {

            new AsyncTask<Void, Void, String>() {

                protected String doInBackground(Void... params) {
                    String cdn = null;
                    try {
                        ServiceHandler sh = new ServiceHandler();

                        // Making a request to url and getting response
                        String elvatec_settings = sh.makeServiceCall(context,
                                ElvatecSettings.APICall.ELVATEC_BACKEND_SETTINGS,
                                ServiceHandler.POST, null);
                        // The raw JSON is cached before parsing, so it stays cached even when
                        // MOBILE_CDN is missing.
                        if (elvatec_settings != null) {
                            GetOfflineData.saveOfflineResponse("elvatec_settings",
                                    elvatec_settings, context);
                            JSONObject elvatec_settingsObj = new JSONObject(
                                    elvatec_settings);
                            // An empty MOBILE_CDN keeps the CDN URL set before.
                            if (!elvatec_settingsObj.getString("MOBILE_CDN").equals(""))
                                GlobalApplication.setELVATEC_CDN_URL(elvatec_settingsObj
                                        .getString("MOBILE_CDN"));
                            // The returned value is the raw MOBILE_CDN text, which may be empty.
                            // It stays null when the request fails or parsing throws.
                            cdn = elvatec_settingsObj.getString("MOBILE_CDN");

                        } else {
                            GlobalApplication.setELVATEC_CDN_URL(ElvatecSettings.ELVATEC_CDN_IMG_URL);
                        }

                    } catch (Exception e) {
                        GlobalApplication.setELVATEC_CDN_URL(ElvatecSettings.ELVATEC_CDN_IMG_URL);

                    }
                    return cdn;

                }

                protected void onPostExecute(String cdn) {
                    GlobalApplication.getELVATEC_BASE_URL();
                    GlobalApplication.getELVATEC_CDN_URL();
                    GlobalApplication.getELVATEC_CLIENT_ID();
                }

            }.execute();
        }
    }

}
