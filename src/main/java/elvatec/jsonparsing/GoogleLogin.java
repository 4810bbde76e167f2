package elvatec.jsonparsing;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.elvatec.android.functionality.LoginFunctionality;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in. Stands in for the Google sign-in service, which we don't have: the Google
 * profile is a local one taken from the system property elvatec.google.profile (JSON with id,
 * email, first_name, last_name). The signed-in profile is handed to LoginFunctionality with
 * auth_type "google", in the key set FBMainElvatecFragment uses for facebook.
 */
public class GoogleLogin extends Activity {

    static final String PROFILE_PROPERTY = "elvatec.google.profile";
    static final String DEFAULT_PROFILE =
            "{\"id\":\"20001\",\"email\":\"gita@example.com\",\"first_name\":\"Gita\",\"last_name\":\"Menon\"}";

    /**
     * The Google account signed in on this device, or null once signed out. The next sign-in takes
     * the profile from the setting again.
     */
    private static JSONObject signedInAccount = null;

    private ProgressBar progress;
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_googlelogin);
        progress = (ProgressBar) findViewById(R.id.google_progress);
        status = (TextView) findViewById(R.id.google_status);

        JSONObject account = signIn();
        if (account == null) {
            progress.setVisibility(View.GONE);
            status.setText(R.string.google_profile_error);
            Toast.makeText(this, R.string.google_profile_error, Toast.LENGTH_LONG).show();
            return;
        }
        status.setText(getString(R.string.google_signing_in, account.optString("email")));

        String id = account.optString("id");
        String email = account.optString("email");
        // Google gives no username: the part of the e-mail before '@' stands for it, else the id.
        String username = account.has("username") ? account.optString("username")
                : (email.indexOf('@') > 0 ? email.substring(0, email.indexOf('@')) : id);

        HashMap<String, String> tempidHashMap = new HashMap<String, String>();
        tempidHashMap.put("social_auth_username", username);
        tempidHashMap.put("social_auth_id", id);
        tempidHashMap.put("social_auth_firstname", account.optString("first_name"));
        tempidHashMap.put("social_auth_lastname", account.optString("last_name"));
        tempidHashMap.put("auth_type", "google");
        tempidHashMap.put("social_auth_type", "google");
        tempidHashMap.put("social_access_token", "");
        tempidHashMap.put("social_auth_email", email);
        tempidHashMap.put("username", "");
        tempidHashMap.put("password", "");
        tempidHashMap.put("email", email);
        tempidHashMap.put("new_user", "");
        new LoginFunctionality(GoogleLogin.this, tempidHashMap);
    }

    /**
     * Returns the signed-in account, signing in the configured profile first if none is. A
     * profile that is not JSON or has no id gives null.
     */
    private static synchronized JSONObject signIn() {
        if (signedInAccount == null) {
            try {
                JSONObject profile = new JSONObject(System.getProperty(PROFILE_PROPERTY, DEFAULT_PROFILE));
                if (profile.optString("id").equals(""))
                    return null;
                signedInAccount = profile;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return signedInAccount;
    }

    /**
     * Forgets the signed-in Google account. Called on logout.
     */
    public static synchronized void signOutGoogleAccount() {
        signedInAccount = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getActionBar().setIcon(R.drawable.back);
        getActionBar().setHomeButtonEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Amplitude.startSession();
        Amplitude.logEvent("Google Login");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Amplitude.endSession();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
