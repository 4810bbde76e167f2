/*
 * Signs the user in through Facebook and hands the profile to the app's own login. Creating the
 * view clears any Facebook session, starts a read-permission login and registers a callback. On
 * success, a Graph "me" request fills `contact` from the profile and the access token, then
 * `setElvatecSession` builds the key map that `LoginFunctionality` receives. The static
 * `gotUserSession` flag keeps a second `LoginFunctionality` from starting once one has run.
 * `onActivityResult` must forward to `callbackmanager`, or the callback never fires; `ampdata`
 * gathers result and exception text that `onResume` logs as an event.
 */
package elvatec.jsonparsing;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.functionality.LoginFunctionality;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import elvatec.jsonparser.ServiceHandler;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *Facebook Signin Code
 *
 */
public class FBMainElvatecFragment extends Fragment {

    private ProgressBar progresssigin;
    private TextView fbsigninstatus;
    /**
     * Set by the background task when the server reports an error, the JSON fails to parse or
     * there is no response; a non-null value makes `onPostExecute` show it instead of logging in.
     */
    private String errored;
    /**
     * Static and replaced on every `onCreateView`, so `onActivityResult` always forwards to the
     * most recently created manager.
     */
    public static CallbackManager callbackmanager;
    private boolean  Facebooklogintryagain=true;
    /**
     * Holds the keys token, id, email, first_name, last_name and username, filled in the Graph
     * callback and read when the login map is built.
     */
    private HashMap<String, String> contact;
    /**
     * Static, so it outlives this fragment; once true, neither login path starts
     * `LoginFunctionality` again, and nothing in this file sets it back to false.
     */
    public static Boolean gotUserSession = false;
    /**
     * Event properties for the Facebook login event; a later put to the same key, such as
     * "Exception", overwrites the earlier value.
     */
    private HashMap<String,String> ampdata = new HashMap<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.c_fbloginlayout, container,
                false);


        // A fresh manager per view; the login result reaches the callback registered below only
        // through this instance.
        callbackmanager = CallbackManager.Factory.create();
        // Clears any current Facebook session so the login below starts without a cached token.
        LoginManager.getInstance().logOut();

        // Passing the fragment makes the login result return to this fragment's
        // `onActivityResult`.
        LoginManager.getInstance().logInWithReadPermissions
                (FBMainElvatecFragment.this, Arrays.asList("user_photos", "email" , "user_birthday", "public_profile"));




        // Registering after starting the login still works, because the result arrives later
        // through `onActivityResult`.
        LoginManager.getInstance().registerCallback(callbackmanager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        System.out.println("Success");
                        // Asks the Graph API for the signed-in user's own profile using the token
                        // from the login result.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject json,
                                            GraphResponse response) {
                                        // On a Graph error, the host activity is closed after the
                                        // toast, so the user goes back to the screen that opened
                                        // it.
                                        if (response.getError() != null) {
                                            System.out.println("ERROR");
                                            // Back to the sign-in screen, where it can be tried again
                                            Toast.makeText(getActivity(), "Facebook sign-in failed, try again.", Toast.LENGTH_LONG).show();
                                            getActivity().finish();
                                        } else {
                                            System.out.println("Success");
                                            try {

                                                String jsonresult = String.valueOf(json);
                                                System.out.println("JSON Result" + jsonresult);

                                                contact = new HashMap<String, String>();
                                                // The token is stored before the session check, so
                                                // it is present even when no login follows.
                                                contact.put("token",loginResult.getAccessToken().getToken());

                                                // If a session was already started, `contact` holds
                                                // only the token and no login is started.
                                                if(gotUserSession.equals(false))
                                                {
                                                    // Missing fields become empty strings and username
                                                    // falls back to id. For example,
                                                    // {"id":"42","email":"a@b"} gives first_name "" and
                                                    // username "42". Without an id, `getString("id")`
                                                    // throws, the catch below runs and
                                                    // `setElvatecSession` is skipped.
                                                    contact.put("id",(json.has("id")?json.getString("id"):""));
                                                    contact.put("email",(json.has("email")?json.getString("email"):""));
                                                    contact.put("first_name",(json.has("first_name")?json.getString("first_name"):""));
                                                    contact.put("last_name",(json.has("last_name")?json.getString("last_name"):""));
                                                    contact.put("username",(json.has("username")?json.getString("username"):json.getString("id")));
                                                    setElvatecSession();

                                                }


                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // Recorded so the exception text goes out with the
                                                // event logged in `onResume`.
                                                ampdata.put("Exception", "" + e);
                                            }




                                        }
                                    }
                                });
                        // Runs the request asynchronously; `onCompleted` fires once the response
                        // arrives.
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login only prints; the fragment and its activity stay open.
                        System.out.print("cancelled");

                    }

                    @Override
                    public void onError(FacebookException error) {
                        error.printStackTrace();
                        // A login error closes the host activity after the toast, like a Graph
                        // error does.
                        ampdata.put("Exception", "" + error);
                        Toast.makeText(getActivity(), "Facebook sign-in failed, try again.", Toast.LENGTH_LONG).show();
                        getActivity().finish();

                    }
                });

        return view;
    }

    /**
     * This is async task class to authenticate facebook users to login to elvatec
     */
    private class FBAuthenticatefb extends AsyncTask<String , Void , Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fetches the URL in `params[0]` with GET and parses the reply. A reply with an "error"
         * key sets `errored`; otherwise the profile fields are written into `contact`, which must
         * already exist from the Graph callback.
         */
        @Override
        protected Void doInBackground(String... params) {

            String url_login = params[0];
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(getActivity() , url_login , ServiceHandler.GET);

            // A null reply is treated as having no network.
            if(jsonStr != null)
            {

                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    if(jsonObj.has("error"))
                    {
                        errored = jsonObj.getString("error");

                    }
                    else
                    {

                        // Unlike the Graph path, id is required here: a missing id throws, and the
                        // catch sets the generic error.
                        contact.put("id",jsonObj.getString("id"));
                        contact.put("email",(jsonObj.has("email")?jsonObj.getString("email"):""));
                        contact.put("first_name",(jsonObj.has("first_name")?jsonObj.getString("first_name"):""));
                        contact.put("last_name",(jsonObj.has("last_name")?jsonObj.getString("last_name"):""));
                        contact.put("username",(jsonObj.has("username")?jsonObj.getString("username"):jsonObj.getString("id")));
                    }

                } catch (JSONException e) {
                    errored = "Something went wrong.";
                    ampdata.put("Exception", "" + e);
                }

            }
            else
            {

                errored = "No Network!"+" "+"Click for settings";

            }


            return null;
        }

        /**
         * Runs on the UI thread after `doInBackground`, so it can show toasts and start the login.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                ampdata.put("Result", "Processing");
                ampdata.put("mode", "facebook");
                if(errored != null){

                    Toast.makeText(getActivity() , errored , Toast.LENGTH_LONG).show();

                }
                else {
                    // The same key set that `setElvatecSession` builds, so both paths give
                    // `LoginFunctionality` identical input.
                    HashMap<String, String> tempidHashMap = new HashMap<String, String>();
                    tempidHashMap.put("social_auth_username",contact.get("username"));
                    tempidHashMap.put("social_auth_id",contact.get("id"));
                    tempidHashMap.put("social_auth_firstname",contact.get("first_name"));
                    tempidHashMap.put("social_auth_lastname",contact.get("last_name"));
                    tempidHashMap.put("auth_type","facebook");
                    tempidHashMap.put("social_auth_type","facebook");
                    tempidHashMap.put("social_access_token",contact.get("token"));
                    tempidHashMap.put("social_auth_email",contact.get("email"));
                    tempidHashMap.put("username", "");
                    tempidHashMap.put("password", "");
                    tempidHashMap.put("email",contact.get("email"));
                    tempidHashMap.put("new_user", "");

                    // This guard keeps a second LoginFunctionality from starting when both this
                    // task and setElvatecSession run.
                    if(gotUserSession.equals(false)) {
                        new LoginFunctionality(getActivity(), tempidHashMap);
                    }


                    // Set after the check whether or not a login was started here.
                    gotUserSession = true;
                }
            }
            catch (Exception e){
                e.printStackTrace();
                ampdata.put("Exception", "" + e);
            }
        }
    }

    /**
     * Setting elvatec session
     */
    public void setElvatecSession(){
        // Called from the Graph callback after `contact` is filled; the social fields come from
        // the profile, while the app's own username and password stay empty.
        try {
            ampdata.put("Result", "Processing");
            ampdata.put("mode", "facebook");
                HashMap<String, String> tempidHashMap = new HashMap<String, String>();
                tempidHashMap.put("social_auth_username",contact.get("username"));
                tempidHashMap.put("social_auth_id",contact.get("id"));
                tempidHashMap.put("social_auth_firstname",contact.get("first_name"));
                tempidHashMap.put("social_auth_lastname",contact.get("last_name"));
                tempidHashMap.put("auth_type","facebook");
                tempidHashMap.put("social_auth_type","facebook");
                tempidHashMap.put("social_access_token",contact.get("token"));
                tempidHashMap.put("social_auth_email",contact.get("email"));
                tempidHashMap.put("username", "");
                tempidHashMap.put("password", "");
                tempidHashMap.put("email",contact.get("email"));
                tempidHashMap.put("new_user", "");
                // Repeats the caller's check because this method is public; the flag becomes true
                // afterwards either way.
                if(gotUserSession.equals(false)) {
                    new LoginFunctionality(getActivity(), tempidHashMap);
                }
                gotUserSession = true;

        }
        catch (Exception e){
            e.printStackTrace();
            ampdata.put("Exception", "" + e);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Logs whatever `ampdata` holds at this moment, so entries added by the asynchronous Graph
        // callback appear only with a later resume.
        ElvatecEventsClass.LogEvent(getActivity(),ElvatecEventsClass.FACEBOOK_LOGIN,ampdata);



    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, none of the `FacebookCallback` methods would ever be called.
        callbackmanager.onActivityResult(requestCode, resultCode, data);

    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }
}
