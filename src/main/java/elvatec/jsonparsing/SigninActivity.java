/*
 * Sign-in screen for username and password. It also links to the tour, a password-reset web page,
 * sign-up, and the Google and Facebook login activities. A valid entry is turned into the same key
 * map the social logins use, with the social fields empty, and handed to `LoginFunctionality`.
 * Amplitude sessions run from `onResume` to `onPause`, and both the Up button and Back close the
 * screen.
 */
package elvatec.jsonparsing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.elvatec.android.functionality.FormValidators;
import com.elvatec.android.functionality.LoginFunctionality;
import com.elvatec.android.homepagetour.Taketouractivity;
import com.elvatec.android.parsingobjects.User;
import com.elvatec.android.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class SigninActivity extends Activity {

    private static final String TAG = SigninActivity.class.getName();
    private Activity activity;
    JSONArray contacts = null;
    ArrayList<HashMap<String, String>> contactList;
    String errored = null;
    private Boolean visible = false;
    private TextView forgotpassword;
    private EditText editTextUserName;
    private EditText editTextPassword;
    private ImageButton btnSignIn;
    private TextView signinText;
    User user; String user_logged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_signin_new_ver);

            // Kept as the context for intents started from the click listeners.
            activity = this;

        editTextUserName = (EditText) findViewById(R.id.editTextUserNameToLogin);
        editTextPassword = (EditText) findViewById(R.id.editTextPasswordToLogin);
        btnSignIn = (ImageButton) findViewById(R.id.buttonSignIn);
        signinText = (TextView) findViewById(R.id.siginText);

        final   ImageView taketour = (ImageView) findViewById(R.id.taketour);

        taketour.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent tourIntent = new Intent(activity, Taketouractivity.class);
                startActivity(tourIntent);
            }
        });
        //Load animation
        Animation animzoom = AnimationUtils.loadAnimation(activity, R.anim.zoom_tour);
        //Use start animation to execute animation
        taketour.startAnimation(animzoom);



        forgotpassword = (TextView) findViewById(R.id.forgotpassword);

        forgotpassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent forgotpass = new Intent(SigninActivity.this , WebViewActivity.class);
                // "origin" carries the page address that `WebViewActivity` opens, and "Name" its
                // title.
                forgotpass.putExtra("origin", "https://www.app-site.example/mobileapp/passreset/");
                forgotpass.putExtra("Name", "Password Reset");
                startActivity(forgotpass);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

            }
        });

        signinText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent signup = new Intent(SigninActivity.this, SignupActivity.class);
                startActivity(signup);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                // Finishing here means Back from sign-up does not return to this screen.
                finish();

            }
        });


        ImageView fb =    (ImageView) findViewById(R.id.fb);

         /*Google Plus Signin*/
         ImageView gp =   (ImageView) findViewById(R.id.gp);
        gp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Google sign-in runs in its own activity; this screen stays beneath it.
                Intent intent = new Intent(activity, GoogleLogin.class);
                activity.startActivity(intent);
        /*
         * Calling to GoogleLogin class
         *
         * */
               }
        });

       /*Facebook Signin*/
        fb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Facebook sign-in runs in its own activity, which keeps this screen underneath.
                Intent intent = new Intent(activity, FBLoginActivity.class);
                activity.startActivity(intent);
            }
        });





        //Listener for the button that logins //
        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Click feedback plays before validation, whatever the result.
                final Animation myAnimAlpha = AnimationUtils.loadAnimation(SigninActivity.this, R.anim.image_click);


                v.startAnimation(myAnimAlpha);

                String userName = editTextUserName.getText().toString();
                String password = editTextPassword.getText().toString();
                // Fixed values sent for every password login: the user is never new, and the email
                // is the literal "default".
                String new_user = "no";
                String email="default";

                // Checked in order, so only the first invalid field gets an error mark, and
                // nothing is sent until both pass.
                if (!FormValidators.isValidUsername(userName)) {
                    editTextUserName.setError("Invalid Username");
                }else if (!FormValidators.isValidPassword(password)) {
                    editTextPassword.setError("Invalid Password");
                } else {
                    // This uses the same key set as the Facebook login, with the social fields
                    // empty and auth_type "elvatec".
                    HashMap<String, String> tempidHashMap = new HashMap<String, String>();
                    tempidHashMap.put("username",userName);
                    tempidHashMap.put("password",password);
                    tempidHashMap.put("email",email);
                    tempidHashMap.put("new_user",new_user);
                    tempidHashMap.put("social_auth_username","");
                    tempidHashMap.put("social_auth_id","");
                    tempidHashMap.put("social_auth_firstname","");
                    tempidHashMap.put("social_auth_lastname","");
                    tempidHashMap.put("auth_type","elvatec");
                    tempidHashMap.put("social_auth_type","auth_user");
                    tempidHashMap.put("social_access_token", "");
                    // The new object is not kept; any login work it does starts from its
                    // constructor.
                    new LoginFunctionality(SigninActivity.this, tempidHashMap);
                }

            }

        });


    }


    @Override
    protected void onStart() {
        super.onStart();


    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with `endSession` in `onPause`, so each visible period is one session with one
        // screen event.
        Amplitude.startSession();
        Amplitude.logEvent("Signin Activity");


    }

    @Override
    protected void onPause() {
        super.onPause();
        Amplitude.endSession();

    }
    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets the back icon and enables the home button, so a tap on it arrives as
        // `android.R.id.home` below.
        getActionBar().setIcon(R.drawable.back);
        getActionBar().setHomeButtonEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves exactly like Back, which finishes the activity.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {

        // Only finishes this activity, returning to whatever screen opened it.
        finish();

    }

}
