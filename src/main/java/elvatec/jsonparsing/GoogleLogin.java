package elvatec.jsonparsing;

import android.accounts.Account;
import android.accounts.AccountManager;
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

/**
 * Google sign-in with the Google account on the device (AccountManager, type com.google). The
 * account is handed to LoginFunctionality with auth_type "google", in the key set
 * FBMainElvatecFragment uses for facebook.
 */
public class GoogleLogin extends Activity {

    static final String ACCOUNT_TYPE = "com.google";

    /**
     * The name of the Google account signed in, or null once signed out. While it is on the device
     * the next sign-in takes it again; otherwise the first Google account is taken.
     */
    private static String signedInAccount = null;

    private ProgressBar progress;
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_googlelogin);
        progress = (ProgressBar) findViewById(R.id.google_progress);
        status = (TextView) findViewById(R.id.google_status);

        Account account = signIn(AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE));
        if (account == null) {
            progress.setVisibility(View.GONE);
            status.setText(R.string.google_no_account);
            Toast.makeText(this, R.string.google_no_account, Toast.LENGTH_LONG).show();
            return;
        }
        status.setText(getString(R.string.google_signing_in, account.name));

        // The account's name is its e-mail; the part before '@' stands for the username.
        String email = account.name;
        String username = email.indexOf('@') > 0 ? email.substring(0, email.indexOf('@')) : email;

        HashMap<String, String> tempidHashMap = new HashMap<String, String>();
        tempidHashMap.put("social_auth_username", username);
        tempidHashMap.put("social_auth_id", email);
        tempidHashMap.put("social_auth_firstname", "");
        tempidHashMap.put("social_auth_lastname", "");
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

    /** The signed-in account if still on the device, else the first one; null when there is none. */
    private static synchronized Account signIn(Account[] accounts) {
        for (Account account : accounts) {
            if (account.name.equals(signedInAccount))
                return account;
        }
        if (accounts.length == 0)
            return null;
        signedInAccount = accounts[0].name;
        return accounts[0];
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
