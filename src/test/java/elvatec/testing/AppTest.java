package elvatec.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elvatec.android.parsingobjects.User;

import elvatec.backend.BackendServer;
import elvatec.jsonparsing.UserDatabaseHandler;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric against the backend stand-in, seeded anew for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @Before
    public void resetBackend() throws Exception {
        BackendServer.reset();
    }

    /**
     * Runs the main looper, its clock moving as real time does, until the condition holds
     * (background calls finish on their own threads).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs a seeded user in through the backend, storing them as the app's login does. */
    public static User signIn(String username) throws Exception {
        org.json.JSONObject u = BackendServer.store().userByName(username);
        String token = "test-" + username;
        u.put("access_token", token);
        User user = new User(u.getInt("id"), username, u.optString("first_name"), u.optString("last_name"), token);
        new UserDatabaseHandler(RuntimeEnvironment.getApplication()).Add_User(user);
        return user;
    }

    /** The activity the app started last, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
