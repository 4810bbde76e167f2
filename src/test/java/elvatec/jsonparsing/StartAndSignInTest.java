package elvatec.jsonparsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.elvatec.android.application.GlobalApplication;
import com.elvatec.android.application.settings.ElvatecSettings;
import com.elvatec.android.firsttimeexp.FirstTimeExp;
import com.elvatec.android.functionality.GetOfflineData;
import com.elvatec.android.webview.WebViewActivity;

import elvatec.backend.BackendServer;
import elvatec.page_title_Strip_Style.PageTitleStripFragmentActivity;
import elvatec.testing.AppTest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start and sign in, from the launcher. */
public class StartAndSignInTest extends AppTest {

    @Test
    public void loggedOutStartOffersSignInAndCachesTheSettingsAndTheTrendingPage() {
        // Signed out, the home screen shows both the sign-in and register entries.
        HomeFlipper home = Robolectric.buildActivity(HomeFlipper.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.siginText).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.register).getVisibility());
        // GlobalApplication takes the settings from the stand-in and caches them
        waitFor(() -> GetOfflineData.retriveOfflineResponse("Trending", home) != null
                && GetOfflineData.retriveOfflineResponse("elvatec_settings", home) != null);
        // The trending cache holds the raw response, which contains an "objects" array.
        assertTrue(GetOfflineData.retriveOfflineResponse("Trending", home).contains("\"objects\""));
        waitFor(() -> "local-apiai".equals(ElvatecSettings.APIAI_ACCESS_TOKEN));

        home.findViewById(R.id.siginText).performClick();
        assertEquals(SigninActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * A cached body without settings is not used: running startup again fetches the settings anew
     * and overwrites the cache. An empty MOBILE_CDN then leaves the built-in image CDN URL in
     * place.
     */
    @Test
    public void badCachedSettingsAreFetchedAgainAndAnEmptyCdnKeepsTheBuiltInOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> GetOfflineData.retriveOfflineResponse("elvatec_settings", app) != null);
        // an error body cached by an earlier run; the server's settings now name no CDN
        GetOfflineData.saveOfflineResponse("elvatec_settings", "{\"error\":\"expired\"}", app);
        BackendServer.store().db.getJSONObject("settings").put("MOBILE_CDN", "");
        // Calling onCreate again repeats application startup, which inspects the cached settings
        // written just above.
        app.onCreate();
        waitFor(() -> GetOfflineData.retriveOfflineResponse("elvatec_settings", app).contains("MOBILE_CDN"));
        // the refetch (an AsyncTask, run one at a time) has applied what it got
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countDown runs
        // only after the earlier-queued refetch task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        assertEquals(ElvatecSettings.ELVATEC_CDN_IMG_URL, GlobalApplication.getELVATEC_CDN_URL());
    }

    @Test
    public void loggedInStartWelcomesTheUserAndOpensTheMainTabsOrTheFirstTimePicks() throws Exception {
        // signIn stores a user first, so the home screen takes the signed-in branch: a welcome
        // toast, then the main tabs.
        signIn("alice");
        Robolectric.buildActivity(HomeFlipper.class).setup();
        waitFor(() -> ShadowToast.showedToast("Welcome alice"));
        assertEquals(PageTitleStripFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());

        // With the is_new_user flag cached as "true", the same start goes to the first-time picks
        // instead.
        GetOfflineData.saveOfflineResponse("is_new_user", "true", RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(HomeFlipper.class).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(FirstTimeExp.class.getName(), next[0].getComponent().getClassName());
    }

    /**
     * Fills and submits the form on a fresh SigninActivity, returning it so callers can read field
     * errors.
     */
    private SigninActivity signInWith(String username, String password) {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.editTextUserNameToLogin)).setText(username);
        ((EditText) signin.findViewById(R.id.editTextPasswordToLogin)).setText(password);
        signin.findViewById(R.id.buttonSignIn).performClick();
        return signin;
    }

    @Test
    public void goodPasswordSignsInToTheMainTabs() {
        signInWith("alice", "alice123");
        Intent[] next = new Intent[1];
        // The reply arrives off the main thread, so the test polls until an activity has been
        // started.
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(PageTitleStripFragmentActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("alice", new UserDatabaseHandler(RuntimeEnvironment.getApplication()).Get_User().getUName());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        signInWith("alice", "wrong123");
        waitFor(() -> ShadowToast.showedToast("Invalid username or password"));
        // A rejected sign-in stores no local user, so the stored name stays null.
        assertEquals(null, new UserDatabaseHandler(RuntimeEnvironment.getApplication()).Get_User().getUName());
        // the failed sign-in starts no chat login and stores no chat profile
        assertNull(GetOfflineData.retriveOfflineResponse("lyrLoggedInUserId", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void invalidFieldsAreRefusedBeforeAnyCall() {
        // A username containing a space, and then an empty password, each produce an error on
        // their own field from local checks.
        SigninActivity signin = signInWith("a b", "alice123");
        assertNotNull(((EditText) signin.findViewById(R.id.editTextUserNameToLogin)).getError());
        signin = signInWith("alice", "");
        assertNotNull(((EditText) signin.findViewById(R.id.editTextPasswordToLogin)).getError());
    }

    @Test
    public void forgotPasswordOpensTheWebView() {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        signin.findViewById(R.id.forgotpassword).performClick();
        assertEquals(WebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
