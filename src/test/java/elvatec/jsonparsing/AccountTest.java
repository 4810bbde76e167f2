package elvatec.jsonparsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvatec.android.firsttimeexp.FirstTimeExp;
import com.elvatec.android.homepage.Loginpagetab_new_ver;
import com.elvatec.android.homepagetour.Taketouractivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;

import elvatec.backend.BackendServer;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sign up, Facebook and Google sign-in, the tour. */
public class AccountTest extends AppTest {

    /**
     * Sign-in and sign-up finish on a background reply, so this polls until some activity has been
     * started and returns its class name. The array lets the lambda keep the intent it found.
     */
    private static String next() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0].getComponent().getClassName();
    }

    /**
     * Reads the user row that UserDatabaseHandler keeps on the device, which names the user the
     * app now treats as signed in.
     */
    private static String signedInName() {
        return new UserDatabaseHandler(org.robolectric.RuntimeEnvironment.getApplication()).Get_User().getUName();
    }

    /** Fills the form of SignupFragment, wherever it is held, and creates the account. */
    private static void signUp(Activity host, String username, String email, String password) {
        ((EditText) host.findViewById(R.id.editTextUserName)).setText(username);
        ((EditText) host.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) host.findViewById(R.id.editTextPassword)).setText(password);
        // All three fields are set before the click, so each call replaces the values left by the
        // previous one.
        host.findViewById(R.id.buttonCreateAccount).performClick();
    }

    @Test
    public void registerOpensTheSignUpTabAndTheSignInTabSignsIn() throws Exception {
        // Register opens the login tabs on page 0, which holds the create-account form.
        HomeFlipper home = Robolectric.buildActivity(HomeFlipper.class).setup().get();
        home.findViewById(R.id.register).performClick();
        Loginpagetab_new_ver tabs = start(nextStarted());
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.loginpager);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(tabs.findViewById(R.id.buttonCreateAccount));

        // Page 1 is the sign-in tab. Its username field is only visible after showlogin is
        // clicked.
        pager.setCurrentItem(1);
        tabs.findViewById(R.id.showlogin).performClick();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.editTextUserNameToLogin).getVisibility());
        ((EditText) tabs.findViewById(R.id.editTextUserNameToLogin)).setText("bob");
        ((EditText) tabs.findViewById(R.id.editTextPasswordToLogin)).setText("bob12345");
        tabs.findViewById(R.id.buttonSignIn).performClick();
        // The main tabs start only after the backend accepts the credentials, hence the polling
        // next.
        assertEquals(PageTitleStripFragmentActivity.class.getName(), next());
        assertEquals("bob", signedInName());
    }

    @Test
    public void signUpMakesANewUserAndOpensTheFirstTimePicks() throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        signin.findViewById(R.id.siginText).performClick();
        SignupActivity signup = start(nextStarted());

        // A malformed email gets an error on its field, and no account is created.
        signUp(signup, "newbie", "not-an-email", "secret1");
        assertNotNull(((EditText) signup.findViewById(R.id.editTextEmail)).getError());
        // A name that already exists in the backend comes back as the server's message in a toast.
        signUp(signup, "alice", "newbie@example.com", "secret1");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("That username is taken", ShadowToast.getTextOfLatestToast());

        // With valid fields the account is created and the first-time picks open. The backend
        // record keeps the email and password exactly as typed.
        signUp(signup, "newbie", "newbie@example.com", "secret1");
        assertEquals(FirstTimeExp.class.getName(), next());
        JSONObject user = BackendServer.store().userByName("newbie");
        assertEquals("newbie@example.com", user.getString("email"));
        assertEquals("secret1", user.getString("password"));
        assertEquals("newbie", signedInName());
    }

    @Test
    public void facebookSignsInItsProfile() throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        // The fb button starts the Facebook login activity, and a successful profile ends on the
        // first-time picks.
        signin.findViewById(R.id.fb).performClick();
        start(nextStarted());
        assertEquals(FirstTimeExp.class.getName(), next());
        // The backend user is found by its social_id, which combines the provider with the profile
        // id.
        JSONObject user = BackendServer.store().find("users", "social_id", "facebook:10001");
        assertEquals("farah@example.com", user.getString("email"));
        assertEquals(user.getString("username"), signedInName());
    }

    @Test
    public void aFailedFacebookSignInSaysSoAndGoesBack() throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        signin.findViewById(R.id.fb).performClick();
        // the profile request fails
        String profile = System.setProperty("elvatec.facebook.profile", "");
        FBLoginActivity fb;
        try {
            fb = start(nextStarted());
            // On failure the activity shows a toast and finishes itself, so the test waits for
            // isFinishing.
            waitFor(fb::isFinishing);
        } finally {
            if (profile == null) System.clearProperty("elvatec.facebook.profile");
            else System.setProperty("elvatec.facebook.profile", profile);
        }
        assertEquals("Facebook sign-in failed, try again.", ShadowToast.getTextOfLatestToast());

        // the sign-in itself fails
        ShadowToast.reset();
        // A fresh activity registers its callback with LoginManager. Reading that private field by
        // reflection lets the test call onError directly.
        fb = start(new Intent(signin, FBLoginActivity.class));
        Field callback = LoginManager.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((FacebookCallback<?>) callback.get(LoginManager.getInstance())).onError(new FacebookException());
        assertEquals("Facebook sign-in failed, try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(fb.isFinishing());
    }

    @Test
    public void googleSignsInTheDevicesGoogleAccount() throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        signin.findViewById(R.id.gp).performClick();
        // With no Google account on the device, the screen shows the no-account status instead of
        // signing in.
        GoogleLogin google = start(nextStarted());
        assertEquals(google.getString(R.string.google_no_account),
                ((TextView) google.findViewById(R.id.google_status)).getText().toString());

        // Adding an account to the shadow AccountManager gives the next attempt an account to use,
        // and the backend stores its email behind a google: prefix in social_id.
        shadowOf(AccountManager.get(signin)).addAccount(new Account("bob@example.com", "com.google"));
        signin.findViewById(R.id.gp).performClick();
        start(nextStarted());
        assertEquals(PageTitleStripFragmentActivity.class.getName(), next());
        assertEquals("google:bob@example.com", BackendServer.store().userByName("bob").getString("social_id"));
        assertEquals("bob", signedInName());
    }

    @Test
    public void theTourShowsItsPagesThenSignUp() throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        signin.findViewById(R.id.taketour).performClick();
        Taketouractivity tour = start(nextStarted());
        ViewPager pager = (ViewPager) tour.findViewById(R.id.tour_pager);
        assertNotNull(tour.findViewById(R.id.girl));
        pager.setCurrentItem(1);
        // Drains the main looper after each page change so the pager finishes its layout before
        // the page's views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(tour.findViewById(R.id.heart));
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // the sign-up slide offers no tour again
        assertEquals(View.GONE, tour.findViewById(R.id.taketour).getVisibility());
    }
}
