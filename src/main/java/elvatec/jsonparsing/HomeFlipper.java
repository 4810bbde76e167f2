/*
 * Splash screen that routes the user on launch. It reads a "_build/" segment from a VIEW intent's
 * URI. If a stored user name exists, it marks the user as a regular trending user, clears saved
 * buy ids, initialises Amplitude with that name, and after 500 ms opens the first-time experience
 * or the main tab screen, finishing itself. Otherwise it initialises Amplitude anonymously and
 * caches the trending feed in the background for the first visit. It also wires sign-in and
 * register buttons, saves GPS coordinates, and moves the task to the back on Back instead of
 * closing.
 */
package elvatec.jsonparsing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecEventsClass;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.firsttimeexp.FirstTimeExp;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.homepage.Loginpagetab_new_ver;
import com.crashlytics.android.Crashlytics;
import com.examplegps.gps.UserGPSTracker;

import elvatec.jsonparser.ServiceHandler;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Homescreen splash screen OfflineData checking offlinedata regular user CheckState
 */
public class HomeFlipper extends Activity {
    private TextView siginText;
    /**
     * Delay in milliseconds before a logged-in user leaves the splash screen.
     */
    private static int SPLASH_TIME_OUT = 500;
    /**
     * Read from the offline store; decides between the first-time experience and the main screen.
     */
    public boolean is_new_user=false;
    public Context context = null;
  
    private Uri targetUri;
    /**
     * The path segment that follows "_build/" in a VIEW intent's URI.
     */
    String build;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homescreen_layout);
        context = this;
      
        Crashlytics.start(this);

        // Any failure while parsing the URI is swallowed, leaving `build` null.
        try{
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                String targetUriText = null;
                targetUri = getIntent().getData();
                if(targetUri !=null) {
                    int index;
                    targetUriText = targetUri.toString();
                    String searchstring = "_build/";
                    // For text ending in "_build/MOB/page", index + 6 points at the slash, the
                    // substring after it is "MOB/page", and `build` becomes "MOB". With no "/"
                    // after the segment, `indexOf` returns -1, `substring` throws, and the empty
                    // catch absorbs it.
                    index = targetUriText.indexOf(searchstring);
                    if (index != -1) {
                        index += 6;
                        String afterBuild = targetUriText.substring(index + 1);
                        build =afterBuild.substring(0, afterBuild.indexOf("/"));
                        if (build.equals("MOB")) {
                        }

                    }
                }
            }
        }
        catch (Exception e){
        }




        final ImageButton Register = (ImageButton) findViewById(R.id.register);
        // Source of the stored user; a non-null user name below counts as already logged in.
        UserDatabaseHandler logged = new UserDatabaseHandler(this);
        final ImageView splashScreen = (ImageView) findViewById(R.id.splashScreen);
        siginText = (TextView) findViewById(R.id.siginText);

        siginText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent signin = new Intent(HomeFlipper.this, SigninActivity.class);
                startActivity(signin);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

            }
        });

        /**
         * Check here if user has logged in or not
         * If user has logged in skip the login step and push the user to logged in menu
         */
        // Getting user details if user is already logged in or not



        if(logged.Get_User().getUName() != null){


            // Flags this device as a returning regular user for the trending data.
            GetOfflineData.saveOfflineResponse(ElvatecSettings.ELVATEC_TRENDING_RETURNING_USER, ElvatecSettings.ELVATEC_TRENDING_REGULAR_USER_VALUE, getApplicationContext());
            //saving null values for clicked_buy_ids
            GetOfflineData.saveBuyIds("Clicked_Buy_Ids" ,new ArrayList<String>(),this);
            // A logged-in user sees only the splash image, with no sign-in or register options.
            splashScreen.setImageResource(R.drawable.splashscreen);
            siginText.setVisibility(View.GONE);
            Register.setVisibility(View.GONE);

            // Uses the stored user name as the Amplitude user id.
            Amplitude.getInstance().initialize(HomeFlipper.this, ElvatecSettings.AMPLITUDE_INIT_TOKEN, logged.Get_User().getUName());
            // The flag is stored as a string; `Boolean.valueOf` gives true only for "true",
            // ignoring case.
            if ((GetOfflineData.retriveOfflineResponse("is_new_user",this))!=null) {
                is_new_user = Boolean.valueOf(GetOfflineData.retriveOfflineResponse("is_new_user",this));
            }
            // Posted to the main thread after `SPLASH_TIME_OUT`; `finish()` keeps Back from
            // returning to the splash screen.
            new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(HomeFlipper.this, getResources().getString(R.string.Welcome) + " " +  logged.Get_User().getUName(), Toast.LENGTH_SHORT).show();

                            Intent next;
                            if(is_new_user)
                                next = new Intent(HomeFlipper.this, FirstTimeExp.class);
                            else
                               next = new Intent(HomeFlipper.this, PageTitleStripFragmentActivity.class);

                            startActivity(next);
                            finish();

                        }
                    }

                    , SPLASH_TIME_OUT);

        }
        else{

            // No user id is given, since nobody is logged in.
            Amplitude.getInstance().initialize(HomeFlipper.this, ElvatecSettings.AMPLITUDE_INIT_TOKEN);


        /*Caches the trending data for a user who is not logged in*/
            AsyncTask<Void, Void, Void> cacheAsync = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        /*
                        * creating a handler instance
                        * setting authourization post data
                        * calling makeServiceCallPushToken
                        *
                        * */

                        //making service call
                        ServiceHandler sh = new ServiceHandler();

                        // Authorization fields sent as the POST body of the trending call.
                        List<NameValuePair> postdata = new ArrayList<NameValuePair>();
                        postdata.add(new BasicNameValuePair("token_type", "A"));
                        postdata.add(new BasicNameValuePair("token", ElvatecSettings.ELVATEC_COOLINCONGNIYO_TOKEN));
                        postdata.add(new BasicNameValuePair("client_id", GlobalApplication.getELVATEC_CLIENT_ID()));
                        postdata.add(new BasicNameValuePair("user_id", ElvatecSettings.ELVATEC_COOLINCONGNIYO_UID));

                        // Requests the first 11 items from offset 0.
                        String jsonstr = sh.makeServiceCallPushToken(HomeFlipper.this, ElvatecSettings.APICall.ELVATEC_TRENDING_API + "?limit=11&offset=0&mode=0&otherfilter=", ServiceHandler.POST, ElvatecSettings.ELVATEC_COOLINCONGNIYO_TOKEN, postdata);
                        // The user is marked as a first-time user with cached data only if reading
                        // "Trending" back returns non-null.
                        GetOfflineData.saveOfflineResponse("Trending", jsonstr, getApplicationContext());
                        if( GetOfflineData.retriveOfflineResponse("Trending", HomeFlipper.this) != null){

                            //The data has been cached so marking the user as a first time user with cached data
                            GetOfflineData.saveOfflineResponse(ElvatecSettings.ELVATEC_TRENDING_RETURNING_USER, ElvatecSettings.ELVATEC_TRENDING_FIRST_TIME_USER_VALUE, getApplicationContext());

                        }


                    }catch (Exception e){
                        // A failure is only printed, so nothing is marked as cached.
                        e.printStackTrace();
                        e.getMessage();
                    }

                    return null;
                }
            };

            cacheAsync.execute(null, null, null);
        }

        // Listener for the Register Button //
        Register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Opens the tab screen with "setpage" set to "0".
                Intent signup = new Intent(HomeFlipper.this, Loginpagetab_new_ver.class);
                signup.putExtra("setpage", "0");
                startActivity(signup);


            }

        });
        UserGPSTracker gps;
        // Coordinates are saved only when the tracker reports that a location is available.
        gps = new UserGPSTracker(HomeFlipper.this);

        // Check if GPS enabled
        if(gps.canGetLocation()){

            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();
            // Stored as strings in the offline store under "Userlatitude" and "Userlongitude".
            GetOfflineData.saveOfflineResponse("Userlatitude",String.valueOf(latitude),HomeFlipper.this);
            GetOfflineData.saveOfflineResponse("Userlongitude",String.valueOf(longitude),HomeFlipper.this);

        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On API 5 and above the framework calls `onBackPressed` itself; below that, a first,
        // non-repeated Back press is routed there by hand.
        if (Build.VERSION.SDK_INT < 5){
              if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        // Back hides the app instead of finishing this activity, so the splash screen stays in
        // place.
        MoveToBackground();
    }

    private void MoveToBackground(){
        // `true` moves the whole task back even when this activity is not the task root.
        moveTaskToBack(true);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with `endSession` in `onPause`; the home screen event is logged on each start.
        Amplitude.getInstance().startSession();
        ElvatecEventsClass.LogEvent(HomeFlipper.this, ElvatecEventsClass.HOMESCREEN , null);

    }


    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onPause() {
        super.onPause();
        Amplitude.getInstance().endSession();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
